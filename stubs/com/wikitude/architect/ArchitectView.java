package com.wikitude.architect;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain stand-in for the AR SDK's camera and renderer view. It recognises nothing, checks no
 * licence key and draws a plain dark background; it keeps the page URL it loads, every JavaScript
 * string it is handed and its URL listener, and invokeUrl plays the page's part.
 */
public class ArchitectView extends FrameLayout {

    public interface ArchitectUrlListener {
        boolean urlWasInvoked(String url);
    }

    private String url;

    private final List<String> javascriptCalls = new ArrayList<>();

    private ArchitectUrlListener urlListener;

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(24, 24, 24));
    }

    /**
     * Features beyond image tracking; the stand-in offers none.
     */
    public static int getSupportedFeaturesForDevice(Context context) {
        return 0;
    }

    public void onCreate(StartupConfiguration config) {
    }

    public void onPostCreate() {
    }

    public void registerUrlListener(ArchitectUrlListener listener) {
        this.urlListener = listener;
    }

    public void load(String url) throws IOException {
        // Only stores the URL; nothing is fetched, so IOException is never thrown.
        this.url = url;
    }

    public String getSdkVersion() {
        // Fixed text, not a real SDK version number.
        return "0.0-stand-in";
    }

    public void callJavascript(String js) {
        javascriptCalls.add(js);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public String getUrl() {
        return url;
    }

    /**
     * Every string handed to callJavascript, oldest first.
     */
    public List<String> getJavascriptCalls() {
        return Collections.unmodifiableList(javascriptCalls);
    }

    /**
     * Passes an architectsdk:// URL to the registered listener as the page would; returns the
     * listener's answer, or false when there is none or the URL has another scheme.
     */
    public boolean invokeUrl(String url) {
        if (urlListener == null || !url.startsWith("architectsdk://"))
            return false;
        return urlListener.urlWasInvoked(url);
    }
}
