package com.zendabex.debug;

import android.util.Log;

/**
 * SDK logging. A failed Assert is logged, not thrown, so a broken assumption never stops the map.
 */
public class dbglog {
	private static final String TAG = "MapsSDK";

	public static void Log(String message) {
		Log(message, Log.DEBUG);
	}

	/**
	 * level is an android.util.Log priority, e.g. 3 (DEBUG).
	 */
	public static void Log(String message, int level) {
		Log.println(level, TAG, String.valueOf(message));
	}

	public static void Assert(boolean condition, String message) {
		if (!condition) {
			Log.println(Log.WARN, TAG, "Assertion failed: " + message);
		}
	}
}
