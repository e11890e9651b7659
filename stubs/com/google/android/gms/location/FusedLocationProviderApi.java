package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Plain stand-in for the fused location provider of Google Play services: the last location is
 * the platform LocationManager's last known one, GPS first, then network.
 */
public class FusedLocationProviderApi {

    /**
     * Null when the device knows no location or the app may not read it.
     */
    public Location getLastLocation(GoogleApiClient client) {
        // Works with an unconnected client; Play services throws IllegalStateException there.
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return null;
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }
}
