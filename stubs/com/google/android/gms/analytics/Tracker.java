/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation the
 * registry does not serve. Only the members that the game calls; there is no analytics server.
 * See README.md.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the hits it is sent, in order, and logs them.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        hits.add(new HashMap<>(hit));
        Log.i(TAG, trackingId + ": " + hit);
    }

    /**
     * Stand-in only: the hits sent so far.
     */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
