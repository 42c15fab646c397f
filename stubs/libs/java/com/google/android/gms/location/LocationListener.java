package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in of Google Play services' location LocationListener for this app.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
