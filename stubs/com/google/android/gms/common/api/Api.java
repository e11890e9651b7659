package com.google.android.gms.common.api;

/**
 * Plain stand-in for an API handle of Google Play services; it only marks which API a client asks
 * for.
 */
public class Api {
}
