package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Plain stand-in for the Google Analytics tracker of Google Play services: it keeps and sends
 * nothing.
 */
public class Tracker {

    /**
     * Nothing is reported, so the setting has no effect.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    /**
     * Nothing is tracked automatically, so the setting has no effect.
     */
    public void enableAutoActivityTracking(boolean enable) {
    }

    /**
     * The hit is dropped.
     */
    public void send(Map<String, String> params) {
    }
}
