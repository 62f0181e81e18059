/*
 * Gives the app's activities shared screen behaviour: back and goBack simply finish, and a
 * progress overlay spins a gear icon. A background push registration closes the screen when it is
 * done. Subclass layouts must contain progressView and progressIcon.
 */
package in.zenravio.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import in.zenravio.R;

public class BaseActivity extends Activity {
    @Override

    public void onBackPressed() {
        finish();
    }

    public void goBack(View v) { finish(); }

    /**
     * Must be called on the UI thread, unlike HideProgressBar, which posts itself there so
     * background callbacks can use it.
     */
    protected void ShowProgressBar() {
        findViewById(R.id.progressView).setVisibility(View.VISIBLE);
        ImageView imgGear = (ImageView) findViewById(R.id.progressIcon);

        // One full turn about the icon's centre per second, repeated without end.
        RotateAnimation r = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        r.setDuration(1000);
        r.setRepeatCount(Animation.INFINITE);
        imgGear.startAnimation(r);
    }

    protected void HideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressView).setVisibility(View.GONE);
            }
        });
    }

    protected void registerWithNotificationHubs() {
        // call off to gcm asynchronously:
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    gcm.register(ConfigHelper.SENDER_ID);
                    return null;
                } catch(Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs whether registration succeeded or returned its exception: the overlay is
                // hidden and the activity closed either way.
                HideProgressBar();
                finish();
            }
        }.execute(null, null, null);
    }

}
