/*
 * Callback for an activity switch, given both the previous and the new activity.
 */
package com.veldetix.sdk.view;

import android.app.Activity;

public interface AFOnChangeActivityListener {
	void onChangeActivity(Activity previous, Activity current);
}
