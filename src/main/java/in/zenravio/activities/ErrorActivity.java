/*
 * Shows one of two error layouts chosen by the "ErrorCode" string extra: "0" gives the no-network
 * layout, while any other value or no value gives the generic one.
 */
package in.zenravio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import in.zenravio.R;

public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String errorCode = getIntent().getStringExtra("ErrorCode");
        // callers may start this screen without an error code
        if (errorCode == null) {
            errorCode = "";
        }

        // A null code would make the string switch throw, hence the empty default above.
        switch (errorCode) {
            case "0":
                setContentView(R.layout.activity_error_no_network);
                break;
            default:
                setContentView(R.layout.activity_error);
                break;
        }
    }

    public void close(View view){
        finish();
    }
}
