package in.zenravio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import in.zenravio.helpers.ConfigHelper;

/**
 * Hands the share text, with the patient's promo code, to the system's share chooser and closes.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, ConfigHelper.getShareString());
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        finish();
    }
}
