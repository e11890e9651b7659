package com.garterio.garterio;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.garterio.garterio.model.Culture;
import com.garterio.garterio.util.CallbackInterface;

import java.util.List;

/**
 * Launcher: once the location client has settled, finds the country, stores it as the "location"
 * preference and asks the server for its culture, then goes on to the update or the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the polling and the error views run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View progressBar;
    private TextView txtError;
    private View btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToyotaExploreApplication.getInstance().setLanguage();
        setContentView(R.layout.activity_splash);
        ToyotaExploreApplication.getInstance().setImmersiveMode(this);

        progressBar = findViewById(R.id.progressBar);
        txtError = (TextView) findViewById(R.id.txtError);
        btnRetry = findViewById(R.id.btnRetry);

        waitForGoogleServices();
    }

    /**
     * isConnectedToGoogleServices stays null while the client connects.
     */
    private void waitForGoogleServices() {
        if (ToyotaExploreApplication.getInstance().isConnectedToGoogleServices == null) {
            // Polls every 100 ms, without a limit, until the field becomes true or false.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForGoogleServices();
                }
            }, 100);
        } else {
            checkForUpdates();
        }
    }

    /**
     * The country comes from the last location where there is one with an address, else from the
     * locale.
     */
    private void checkForUpdates() {
        ToyotaExploreApplication app = ToyotaExploreApplication.getInstance();
        String country = null;

        if (app.isConnectedToGoogleServices) {
            // This is null when no location has ever been stored.
            Location location = LocationServices.FusedLocationApi.getLastLocation(app.googleApiClient);
            if (location != null) {
                try {
                    // Any failure of the lookup, or a result without an address, leaves the
                    // country null for the locale fallback.
                    List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        country = addresses.get(0).getCountryCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (country == null) {
            // This may be an empty string, which is then stored as the location.
            country = getResources().getConfiguration().locale.getCountry();
        }

        // Stored before the request, so the language screen later reads the same country.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("location", country).apply();

        Culture.checkForUpdates(country, new CallbackInterface() {
            @Override
            public void send(final Object obj, final Error error) {
                // runOnUiThread runs at once on the UI thread and otherwise posts there, so the
                // views are only touched from that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChecked(obj, error);
                    }
                });
            }
        });
    }

    /**
     * A culture to import goes to the update; nothing to import, or an error with a culture
     * already stored, goes to the main screen; an error without one is shown with a retry.
     */
    private void onChecked(Object obj, Error error) {
        if (obj != null) {
            Intent intent = new Intent(this, UpdateActivity.class);
            intent.putExtra("isUpdatingApp", true);
            // The culture is passed as its toString text, which UpdateActivity has to read back.
            intent.putExtra("cultureToUpdate", obj.toString());
            startActivity(intent);
            finish();
        } else if (error == null || Culture.getCurrentCulture() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            progressBar.setVisibility(View.GONE);
            txtError.setText(error.getMessage());
            txtError.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public with a View argument, the shape an XML onClick handler needs.
     */
    public void retry(View view) {
        txtError.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // A retry repeats the location lookup as well.
        checkForUpdates();
    }
}
