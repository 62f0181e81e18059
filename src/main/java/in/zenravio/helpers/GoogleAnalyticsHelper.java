/*
 * Sends one screen-view hit per call: it fetches the analytics instance, sets local batching to
 * 1800 seconds, creates a fresh tracker with exception reporting, names the screen and sends. The
 * static fields keep only the last instance and tracker.
 */
package in.zenravio.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    public static void trackScreenView(Context screen, String name) {
        analytics = GoogleAnalytics.getInstance(screen);
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
