/*
 * Reads two string extras from the starting intent, shows one as the screen title and loads the
 * other as a URL in the embedded WebView.
 */
package in.zenravio.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;

/**
 * Shows the page given by the "Url" extra under the "Title" extra.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        // With no Title extra, setText receives null and the title shows empty.
        titleText.setText(getIntent().getStringExtra("Title"));

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("Url"));
    }
}
