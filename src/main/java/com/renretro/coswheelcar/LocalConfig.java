/*
 * Holds a process-wide, mutable country string that starts empty.
 */
package com.renretro.coswheelcar;

public class LocalConfig {
	public static String country = "";
}
