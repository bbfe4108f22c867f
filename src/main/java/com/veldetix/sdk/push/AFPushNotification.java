/*
 * Holds a built Notification together with the Context and id needed to post it; all three fields
 * are final, so an instance never changes after construction, and each getter returns its value as
 * given.
 */
package com.veldetix.sdk.push;

import android.app.Notification;
import android.content.Context;

/**
 * A notification built from a push, with what posting it needs.
 */
public class AFPushNotification {
	private final Context context;
	private final Notification notification;
	private final int notificationId;

	public AFPushNotification(Context context, Notification notification, int notificationId) {
		this.context = context;
		this.notification = notification;
		this.notificationId = notificationId;
	}

	public Context getContext() {
		return context;
	}

	public Notification getNotification() {
		return notification;
	}

	public int getNotificationId() {
		return notificationId;
	}
}
