/*
 * Shared app-wide values: a request code, message codes for the location service, file names such
 * as the one CWUtils reads and writes for the last connection, a speed sample time, and mutable
 * static current-location fields.
 */
package com.renretro.coswheelcar;

/**
 * Define some global constants.
 */
public class Constants {
    public static final int REQUEST_CONNECTION = 10001;

    //message for the location service.
    public static final int MSG_LOCATION_START = 0;
    public static final int MSG_LOCATION_FINISH = 1;
    public static final int MSG_LOCATION_STOP = 2;

public static  String mapDataFile = "map_data";
public static  String lastConnectionFile = "connect_data";
public static float speedSampleTime = 10;

    //the current location
    public static String location = "NONE";
    public static double localLatitude = 0;
    public static double localLongitude = 0;

    public static final boolean USE_LD = false;
}
