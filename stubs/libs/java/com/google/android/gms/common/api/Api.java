package com.google.android.gms.common.api;

/**
 * Stand-in of Google Play services' Api for this app: an API a client is built with, known by its
 * identity.
 */
public final class Api {
}
