/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation the
 * registry does not serve. Only the members that the game calls; there is no analytics server.
 * See README.md.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
