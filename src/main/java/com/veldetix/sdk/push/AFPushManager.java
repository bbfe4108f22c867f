/*
 * Tracks the push registration id in a static field that is also saved to shared preferences, and
 * registers it with the server, retrying on a timer when the server asks. It is also an
 * activity-change listener: whenever an activity comes up whose intent carries a push token, it
 * sends a push-run packet and removes the token so the report goes out once. The static helpers
 * build a notification whose intent copies the push's extras, so the activity opened from it is
 * recognized in this way.
 */
package com.veldetix.sdk.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPushRegistrationPacket;
import com.veldetix.sdk.packet.AFPushRunPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFOnChangeActivityListener;
import com.google.gson.Gson;

import java.util.TimerTask;

/**
 * Keeps the push registration id and registers it with the server; turns this SDK's pushes into
 * notifications and, when the activity they open comes up, reports the push as opened.
 */
public class AFPushManager implements AFOnChangeActivityListener {
	/** The extra that marks a push of this SDK: its AFPushToken as JSON. */
	public static final String EXTRA_PUSH_TOKEN = "push_token";
	/**
	 * The extra whose text becomes the notification's body.
	 */
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * The shared-preferences key under which the id is kept between runs.
	 */
	private static final String PUSH_ID_KEY = "push_registration_id";
	/**
	 * The notification channel id used on API 26 and later.
	 */
	private static final String CHANNEL_ID = "veldetix";

	private static AFPushManager instance = null;
	/**
	 * Static, so the setters and getters work before getInstance has been called.
	 */
	private static String pushRegistrationId = null;

	private final AFTimer retryTimer = new AFTimer();
	/**
	 * Marks the one registration request whose result still counts; replacing it or clearing it
	 * makes older results be ignored.
	 */
	private AFPushRegistrationPacket pendingPacket = null;

	/**
	 * The token a push carries; it is sent back whole when the push is opened.
	 */
	public static class AFPushToken {
		public int push_notification_id;
	}

	/**
	 * The first call registers for activity changes and checks the current activity, so a push
	 * that started the app is reported even if it opened before this manager existed.
	 */
	public static synchronized AFPushManager getInstance() {
		if (instance == null) {
			instance = new AFPushManager();
			AFActivityManager.getInstance().addChangeActivityListener(instance);
			instance.reportOpenedPush(AFActivityManager.getInstance().getActivity());
		}
		return instance;
	}

	public static void setPushRegistrationId(String registrationId) {
		// Null, empty and unchanged ids are ignored, so nothing is saved or announced twice.
		if (registrationId == null || registrationId.length() == 0 || registrationId.equals(getPushRegistrationId())) {
			return;
		}
		pushRegistrationId = registrationId;
		Context context = AFActivityManager.getInstance().getApplicationContext();
		if (context != null) {
			// Saved only when an application context is available; otherwise the id lives only in
			// memory for this run.
			AFSharedPreference.putString(context, PUSH_ID_KEY, registrationId);
		}
		// Tells AFGlobal that the id changed, and only after the new id is stored.
		AFGlobal.onPushRegistrationChanged();
	}

	public static String getPushRegistrationId() {
		return pushRegistrationId;
	}

	/** Takes up the id that an earlier run kept, and watches for opened pushes. */
	public static void validatePushRegistration() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		// The saved id is loaded only when none is in memory, so an id set during this run is not
		// overwritten.
		if (pushRegistrationId == null && context != null) {
			pushRegistrationId = AFSharedPreference.getString(context, PUSH_ID_KEY);
		}
		// Called for its side effects: it creates the manager, registers it for activity changes,
		// and reports a push that opened the current activity.
		getInstance();
	}

	public synchronized void requestRegistration() {
		// Stops any pending retry and forgets the previous request before starting a new one.
		cancelRegistrationRequest();
		if (pushRegistrationId == null) {
			return;
		}
		final AFPushRegistrationPacket packet = new AFPushRegistrationPacket();
		pendingPacket = packet;
		packet.setTimeout(AFRequestManager.getInstance().getTimeout());
		packet.setHttpPacketHandler(new AFHttpPacketHandler<AFPushRegistrationPacket>() {
			@Override
			public void onFinish(AFPushRegistrationPacket finished) {
				synchronized (AFPushManager.this) {
					// A result from a request that was cancelled or replaced is dropped here, on
					// the main thread, under the same lock that requestRegistration uses.
					if (pendingPacket != finished) {
						return;
					}
					pendingPacket = null;
				}
				if (finished.isError()) {
					AFGlobal.onExceptionCaught(finished.getException());
					return;
				}
				AFPushRegistrationResult result = finished.getAFPushRegistrationResult();
				AFLogger.d("push registration: " + result.status);
				// Only RETRY schedules another attempt, after the number of milliseconds the
				// server gave; any other status ends the flow.
				if (result.status == AFPushRegistrationResult.PUSH_REG_STATUS.RETRY) {
					// The timer fires on its own thread, so requestRegistration is posted back to
					// the main looper.
					final Handler main = new Handler(Looper.getMainLooper());
					retryTimer.start(result.retryTimerMilliseconds, new TimerTask() {
						public void run() {
							main.post(new Runnable() {
								public void run() {
									requestRegistration();
								}
							});
						}
					});
				}
			}
		});
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	/**
	 * Results that arrive after this are ignored, because pendingPacket no longer matches them.
	 */
	public synchronized void cancelRegistrationRequest() {
		retryTimer.stop();
		pendingPacket = null;
	}

	@Override
	public void onChangeActivity(Activity previous, Activity current) {
		reportOpenedPush(current);
	}

	/** An activity opened from a push's notification reports the push, once. */
	private void reportOpenedPush(Activity activity) {
		// isFrescaNotification also checks that the token parses, so the fromJson below receives
		// text that parsed once already.
		if (activity == null || !isFrescaNotification(activity.getIntent())) {
			return;
		}
		Intent intent = activity.getIntent();
		AFPushToken token = new Gson().fromJson(intent.getStringExtra(EXTRA_PUSH_TOKEN), AFPushToken.class);
		// The token is removed from the intent, so later activity changes that see the same intent
		// do not report the push again.
		intent.removeExtra(EXTRA_PUSH_TOKEN);
		AFPushRunPacket packet = new AFPushRunPacket(token);
		packet.setTimeout(AFRequestManager.getInstance().getTimeout());
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	public static boolean isFrescaNotification(Intent intent) {
		if (intent == null || intent.getStringExtra(EXTRA_PUSH_TOKEN) == null) {
			return false;
		}
		try {
			// A token that fails to parse, or that Gson turns into null, counts as no push.
			return new Gson().fromJson(intent.getStringExtra(EXTRA_PUSH_TOKEN), AFPushToken.class) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Kept for older callers; it returns just the Notification from the wrapper.
	 */
	@Deprecated
	public static Notification generateNotification(Context context, Intent intent, Class<?> receiverClass, String appName, int notificationImageResourceId, long notiTimeStamp) {
		return generateAFPushNotification(context, intent, receiverClass, appName, notificationImageResourceId, notiTimeStamp).getNotification();
	}

	/**
	 * Builds the push's notification: the app name as its title, the push's message as its text;
	 * tapping it opens receiverClass with the push's extras.
	 */
	@SuppressLint("NewApi")
	public static AFPushNotification generateAFPushNotification(Context context, Intent intent, Class<?> receiverClass, String appName, int notificationImageResourceId, long notiTimeStamp) {
		// Keeps the low 31 bits, so the id is a non-negative int; for example, 0x100000005 gives
		// 5. The same id is used as the PendingIntent request code and as the notify id.
		int notificationId = (int) (notiTimeStamp & 0x7fffffff);
		Intent openIntent = new Intent(context, receiverClass);
		// Copies every extra, the push token included, so the opened activity passes
		// isFrescaNotification and gets reported.
		openIntent.putExtras(intent);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code;
		// FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, openIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// Notification channels exist from API 26; creating the channel on each call is harmless,
		// since Android keeps one channel per id and only updates its name.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Notification notification = builder
				.setSmallIcon(notificationImageResourceId)
				.setContentTitle(appName)
				.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
				.setWhen(notiTimeStamp)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		return new AFPushNotification(context, notification, notificationId);
	}

	/**
	 * Builds the notification and shows it right away, in one call.
	 */
	public static void showNotification(Context context, Intent intent, Class<?> receiverClass, String appName, int notificationImageResourceId, long notiTimeStamp) {
		showNotification(generateAFPushNotification(context, intent, receiverClass, appName, notificationImageResourceId, notiTimeStamp));
	}

	/**
	 * A later notification with the same id replaces the earlier one.
	 */
	public static void showNotification(AFPushNotification notification) {
		NotificationManager manager = (NotificationManager) notification.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notification.getNotificationId(), notification.getNotification());
	}

	/** The id arrives in the registration broadcast's "registration_id" extra. */
	public static void handleBaiduPushRegistration(Intent intent) {
		// A null intent is ignored; setPushRegistrationId in turn ignores a missing or empty
		// extra.
		if (intent != null) {
			setPushRegistrationId(intent.getStringExtra("registration_id"));
		}
	}
}
