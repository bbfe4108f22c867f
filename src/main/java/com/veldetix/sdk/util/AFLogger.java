package com.veldetix.sdk.util;

import android.util.Log;

/**
 * d: debug lines; i_ex and e_ex: the lines an app developer is meant to see.
 */
public class AFLogger {
	private static final String TAG = "VeldeTix";

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void d(Object sender, String message) {
		d(sender.getClass().getSimpleName() + " " + message);
	}

	public static void i_ex(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void e_ex(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
