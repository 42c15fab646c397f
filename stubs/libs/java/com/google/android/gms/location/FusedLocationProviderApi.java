package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in of Google Play services' FusedLocationProviderApi for this app: the last known location
 * comes from Android's LocationManager, GPS first, then network.
 */
public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		if (!client.hasConnectedApi(LocationServices.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
		}
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		return null;
	}
}
