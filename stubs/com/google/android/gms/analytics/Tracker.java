package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the Google Analytics tracker of Google Play services: it keeps every hit it
 * is sent in a list that a run can read and sends nothing anywhere.
 */
public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();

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

    public synchronized void send(Map<String, String> params) {
        hits.add(params);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }
}
