package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in of Google Play services' LocationServices for this app.
 */
public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
