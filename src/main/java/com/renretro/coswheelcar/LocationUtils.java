package com.renretro.coswheelcar;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

public class LocationUtils {

    /**
     * Looks up the country of the newest last known location with Geocoder and stores its name in
     * LocalConfig.country. The caller must hold a location permission. Without a location or an
     * address the stored country stays as it was.
     */
    public static void getCNBylocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        if (location == null) {
            CWUtils.Log("########### no last known location");
            return;
        }

        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryName() != null) {
                LocalConfig.country = addresses.get(0).getCountryName();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        CWUtils.Log("########### country:" + LocalConfig.country);
    }
}
