/*
 * Stores the referrer extra of an incoming broadcast in shared preferences and copies it into the
 * shared DeviceInfo. getReferrer reads the stored value back.
 */
package com.veldetix.sdk.referer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.util.AFSharedPreference;

/**
 * Keeps the install referrer that the INSTALL_REFERRER broadcast brings; the session sends it.
 */
public class AFRefererReciever extends BroadcastReceiver {
	private static final String REFERRER_KEY = "install_referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without a referrer extra leaves the stored value as it was.
		if (referrer != null) {
			setReferrer(context, referrer);
		}
	}

	public static String getReferrer(Context context) {
		return AFSharedPreference.getString(context, REFERRER_KEY);
	}

	public static void setReferrer(Context context, String referrer) {
		AFSharedPreference.putString(context, REFERRER_KEY, referrer);
		// Writing both the preference and the in-memory copy keeps DeviceInfo in step with what a
		// later getReferrer returns.
		DeviceInfo.sharedDevice().referrer = referrer;
	}
}
