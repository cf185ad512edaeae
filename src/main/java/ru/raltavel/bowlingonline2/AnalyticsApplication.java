package ru.raltavel.bowlingonline2;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class named in the manifest; it owns the one analytics Tracker of the app.
 */
public class AnalyticsApplication extends Application {

    private static final String ANALYTICS_TRACKING_ID = "UA-XXXXXXXX-X";

    private Tracker tracker;

    /**
     * Makes the Tracker on the first call and returns that same Tracker after.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_TRACKING_ID);
        }
        return tracker;
    }
}
