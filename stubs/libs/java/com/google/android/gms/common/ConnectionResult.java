package com.google.android.gms.common;

/**
 * Stand-in of Google Play services' ConnectionResult for this app: why a client failed to connect.
 * The stand-in client never fails, so none is ever made.
 */
public final class ConnectionResult {
}
