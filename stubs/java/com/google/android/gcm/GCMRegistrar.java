/*
 * Small replacement of the GCM client library's GCMRegistrar: the four members the Unity bridge
 * calls. There is no GCM service here, so register() makes the registration id itself, from the
 * sender ids and a random part, and keeps it in the app's preferences as the client would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The app's manifest must ask for the network, which registering needs. */
	public static void checkManifest(Context context) {
		String[] permissions = null;
		try {
			permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info for " + context.getPackageName());
		}
		if (permissions == null || !Arrays.asList(permissions).contains(android.Manifest.permission.INTERNET)) {
			throw new IllegalStateException("Application does not declare android.permission.INTERNET");
		}
	}

	/** The stored registration id, or "" before one is had. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String registrationId = String.join("-", senderIds) + ":" + UUID.randomUUID();
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}
}
