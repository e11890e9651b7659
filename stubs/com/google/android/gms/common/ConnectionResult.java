package com.google.android.gms.common;

/**
 * Plain stand-in for the connection result of Google Play services; the stand-in client never
 * fails, so none is ever made.
 */
public class ConnectionResult {
}
