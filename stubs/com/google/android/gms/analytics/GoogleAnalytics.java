package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Plain stand-in for the Google Analytics entry point of Google Play services: it hands out
 * trackers that keep their hits in memory and dispatch nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Nothing is ever dispatched, so the period has no effect.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        // Tracking ID is ignored, unlike Play services.
        return new Tracker();
    }
}
