/*
 * A static debug logger with one tag, whose switch is a static field, so one call turns logging on
 * for every caller in the process.
 */
package com.galvivo.eb01.ble;

import android.util.Log;

/**
 * Debug log, written only after setIsDebug(true).
 */
public class L {
	private static final String TAG = "EB01";
	private static boolean isDebug = false;

	public static void setIsDebug(boolean isDebug) {
		L.isDebug = isDebug;
	}

	public static void d(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}
}
