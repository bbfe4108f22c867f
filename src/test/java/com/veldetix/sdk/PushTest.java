/*
 * Checks push notifications. A registration id is registered once at /push_notifications/register
 * and then sent with /sessions. A busy answer leads to a second registration after a timer.
 * isFrescaNotification rejects a plain message and a non-JSON token but accepts a JSON token.
 * showNotification builds a notification whose tap opens the given activity, and that open is then
 * reported to /push_notifications/{id} with the token.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veldetix.sdk.push.AFPushManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class PushTest extends SdkTestCase {
	/**
	 * Target of the notification; only its class name is checked.
	 */
	static class GameActivity extends Activity {
	}

	/**
	 * Counts the register requests for this id alone, so registrations made by other tests are
	 * ignored.
	 */
	int registrations(String pushId) {
		int count = 0;
		for (StandInServer.Received r : received("/push_notifications/register")) {
			count += pushId.equals(r.params.get("push_id")) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aNewRegistrationIdIsRegisteredOnceAndSentWithSessions() {
		VeldeTix veldeTix = startSession();
		String id = "id-" + System.nanoTime();
		VeldeTix.setPushRegistrationId(id);
		await(() -> registrations(id) == 1);
		// Handling the same id again must not register it a second time.
		VeldeTix.handlePushRegistration(id);
		veldeTix.startSession();
		await(() -> id.equals(last("/sessions").params.get("push_id")));
		// settle leaves room for a second registration to show up if one were sent.
		settle(200);
		assertEquals(1, registrations(id));
	}

	@Test
	public void aRetryStatusRegistersAgainAfterItsTimer() {
		startSession();
		String id = "id-" + System.nanoTime();
		// One busy answer: the first try fails and the retry makes two.
		server.setBusy("/push_notifications/register", 1);
		// The id is passed as the registration_id extra of a broadcast intent.
		Intent broadcast = new Intent().putExtra("registration_id", id);
		VeldeTix.handleBaiduPushRegistration(broadcast);
		await(() -> registrations(id) == 2);
	}

	@Test
	public void onlyThisSdksPushesAreItsOwn() {
		assertFalse(VeldeTix.isFrescaNotification(new Intent().putExtra("message", "hello")));
		assertFalse(VeldeTix.isFrescaNotification(new Intent().putExtra(AFPushManager.EXTRA_PUSH_TOKEN, "not json")));
		assertTrue(VeldeTix.isFrescaNotification(new Intent().putExtra(AFPushManager.EXTRA_PUSH_TOKEN, "{\"push_notification_id\":3}")));
	}

	@Test
	public void aShownPushOpensItsActivityAndIsReported() throws Exception {
		startSession();
		String token = server.createPush(ANDROID_ID, "Your energy is full");
		// The push id is the token with every non-digit removed.
		int id = Integer.parseInt(token.replaceAll("\\D", ""));
		Intent push = new Intent().putExtra(AFPushManager.EXTRA_PUSH_TOKEN, token).putExtra(AFPushManager.EXTRA_MESSAGE, "Your energy is full");
		assertTrue(VeldeTix.isFrescaNotification(push));

		VeldeTix.showNotification(activity, push, GameActivity.class, "Game", android.R.drawable.ic_dialog_info, 1234L);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Your energy is full", shadowOf(notification).getContentText().toString());
		assertEquals("Game", shadowOf(notification).getContentTitle().toString());

		// Sending the content intent starts GameActivity; building it and calling getInstance
		// reports the open together with the original token.
		notification.contentIntent.send();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
		Activity game = Robolectric.buildActivity(GameActivity.class, opened).setup().get();
		VeldeTix.getInstance(game);
		await(() -> server.isPushOpened(id));
		assertEquals(token, last("/push_notifications/" + id).params.get("push_token"));
	}
}
