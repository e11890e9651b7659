/*
 * Application subclass that publishes itself as a static singleton in onCreate. It then checks the
 * database for updates and applies the stored language. Next it creates the Google Analytics
 * tracker, starts a Google API client for LocationServices, and copies a versioned asset folder
 * into the files dir. It also gives activities helpers for immersive mode and styled toolbar
 * titles, plus static file copy and delete helpers. isConnectedToGoogleServices follows the
 * client: null while connecting, then true or false from the callbacks.
 */
package com.garterio.garterio;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.garterio.garterio.ui.CustomTypefaceSpan;
import com.garterio.garterio.util.DatabaseHandler;
import com.garterio.garterio.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ToyotaExploreApplication extends Application implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static ToyotaExploreApplication singleton;

    /**
     * Returns null until onCreate has run.
     */
    public static ToyotaExploreApplication getInstance(){
        return singleton;
    }

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    public GoogleApiClient googleApiClient;
    /**
     * A boxed Boolean so null can mean "not known yet".
     */
    public Boolean isConnectedToGoogleServices;

    @Override
    public void onCreate(){
        super.onCreate();
        // Must come first; calls further down, such as copyAssetFolder's getInstance(), depend on
        // it.
        singleton = this;

        // Database
        DatabaseHandler.getInstance().checkForUpdatesToDatabase();

        // Language
        setLanguage();

        // Google Analytics
        analytics = GoogleAnalytics.getInstance(this);
        // Analytics dispatch period, in seconds.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker(getString(R.string.GACode));
        tracker.enableExceptionReporting(true);
        tracker.enableAutoActivityTracking(true);

        // Google API LocationServices Client
        connectToGoogleApiClient();

        // AR module
        copyAssetFolder(getAssets(), "Ar_Module_v" + getString(R.string.ar_module_version), getInstance().getFilesDir().toString());
    }

    public void connectToGoogleApiClient() {
        // Create an instance of GoogleAPIClient
        isConnectedToGoogleServices = null;
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    public void setImmersiveMode(Activity activity) {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them for a
        // moment only.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void setToolbarTitle(String title, Toolbar toolbar, Activity activity) {
        SpannableString s = new SpannableString(title);
        // Both spans cover the whole title, from index 0 to its length.
        s.setSpan(new CustomTypefaceSpan(activity, activity.getString(R.string.font_toyota_bold)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.top_bar_text_color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setTitle(s);
    }

    /**
     * Copies recursively unless index_<version>.html already exists in toPath. That marker check
     * is repeated at every level, each against its own subfolder path. Returns true only when
     * every nested copy succeeded; returns false when skipped or on any exception.
     */
    private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            boolean res = true;
            String[] files = assetManager.list(fromAssetPath);

            File file = new File(toPath);
            if (!new File(toPath + "/index_" + getInstance().getString(R.string.ar_module_version) + ".html").exists()) {
                file.mkdirs();
                for (String f : files) {
                    // AssetManager.list gives names only, so type is decided by name: a name with
                    // a dot is copied as a file, anything else as a folder.
                    if (f.contains(".")) {
                        res &= copyAsset(assetManager, fromAssetPath + "/" + f, toPath + "/" + f);
                    } else {
                        res &= copyAssetFolder(assetManager, fromAssetPath + "/" + f, toPath + "/" + f);
                    }
                }

                return res;
            } else {
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the asset, creates the target file and streams it over; any exception is printed and
     * reported as false.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream in;
            OutputStream out;

            in = assetManager.open(fromAssetPath);
            (new File(toPath)).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries to delete out and copies in either way; both streams are closed after the copy.
     */
    public static void copyFileAndDeleteIfExists(String in, String out) throws Exception
    {
        File file = new File(out);
        boolean deleted = file.delete();

        if (deleted) {
            InputStream fis = new FileInputStream(in);
            FileOutputStream fos = new FileOutputStream(out);
            copyFile(fis, fos);
            fis.close();
            fos.close();
        }
        else {
            InputStream fis = new FileInputStream(in);
            FileOutputStream fos = new FileOutputStream(out);
            copyFile(fis, fos);
            fis.close();
            fos.close();
        }
    }

    /**
     * The result of delete is ignored, so a missing file is not an error.
     */
    public static void deleteIfExists(String out) throws Exception
    {
        File file = new File(out);
        boolean deleted = file.delete();
        if (deleted) {
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It neither flushes nor closes either stream;
     * the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The three callbacks are what turn isConnectedToGoogleServices from null into true or
        // false.
        isConnectedToGoogleServices = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        isConnectedToGoogleServices = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        isConnectedToGoogleServices = false;
    }

    public void setLanguage() {
        // A stored "default", or no stored value, leaves the system language in place; any other
        // value goes to Utils.changeLanguage.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "default");

        if (!language.equals("default"))
            Utils.changeLanguage(language);
    }

}
