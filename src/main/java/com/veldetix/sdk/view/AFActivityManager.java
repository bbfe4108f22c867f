/*
 * Keeps one process-wide holder, created lazily by getInstance, for the current Activity.
 * Registered listeners are told whenever setActivity swaps in a different reference. The first
 * non-null activity set while none is held also reloads stored user ids and config.
 * getApplicationContext returns null until an activity is present.
 */
package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;

import java.util.ArrayList;
import java.util.List;

public class AFActivityManager {
	private static AFActivityManager instance = null;
	private Activity activity = null;
	List<AFOnChangeActivityListener> listeners = null;
	
	public static AFActivityManager getInstance() {
		if (instance == null) {
			instance = new AFActivityManager();
		}
		return instance;
	}
	
	private AFActivityManager() {
		this.listeners = new ArrayList<AFOnChangeActivityListener>();
	}
	
	/**
	 * isReload is true only when nothing is held and a non-null activity arrives, so passing null
	 * or a second activity skips the reload. Listeners see the previous and new activity before
	 * that reload runs.
	 */
	public void setActivity(Activity activity) {
		boolean isReload = false;
		if (getActivity() == null) {
			AFViewManager.getInstance();
			if (activity != null) {
				isReload = true;
			}
		}
		if (getActivity() != activity) {
			Activity prevActivity = getActivity();
			this.activity = activity;
			for (AFOnChangeActivityListener listener : listeners) {
				listener.onChangeActivity(prevActivity, activity);
			}
		}
		if (isReload) {
			// First activity set: reload stored user ids and config
			AFUserProfile.getInstance().loadUserIdValues();
			AFConfig.restoreConfig(activity.getApplicationContext());
		}
	}
	
	public Activity getActivity() {
		return this.activity;
	}
	
	public Context getApplicationContext() {
		return (this.activity == null) ? null : this.activity.getApplicationContext();
	}

	public void addChangeActivityListener(AFOnChangeActivityListener listener) {
		listeners.add(listener);
	}
}
