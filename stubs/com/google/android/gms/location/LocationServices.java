package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Plain stand-in for the location services entry point of Google Play services.
 */
public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
