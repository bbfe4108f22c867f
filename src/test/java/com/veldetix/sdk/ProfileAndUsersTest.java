/*
 * Exercises the per-user profile data kept in AFConfig. Custom parameters, event counters and
 * purchase counts are batched into one PUT to /app_users/. Each counter moves through its incr,
 * sending and value fields as an upload is in flight, succeeds or fails. A key may be either a
 * parameter or a counter, not both. Server data is merged without overwriting values flagged new
 * locally. Signing in switches the user whose data is read and sent with /user_sessions. The
 * counter helper reads one field of a counter's map.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.packet.AFProfilePacket;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

public class ProfileAndUsersTest extends SdkTestCase {
	/**
	 * The key must already have a counter map, because the second get is called on whatever the
	 * first returns.
	 */
	Object counter(String key, String field) {
		return AFConfig.getEventCounterMap().get(key).get(field);
	}

	@Test
	public void parametersAndCountersReachTheServerInOneUpload() {
		VeldeTix veldeTix = startSession();
		// Counts earlier uploads so the test can show that all five changes went up in exactly one
		// more request.
		int uploads = received("/app_users/").size();
		veldeTix.setCustomParameterValue("level", 5);
		veldeTix.setCustomParameterValue("vip", true);
		veldeTix.incrEventCounterValue("stage_clear", 2);
		veldeTix.setNumberOfInAppPurchases(3);
		VeldeTix.setIsInAppPurchasedUser(true);
		// A value of 2 means the upload succeeded and the sent amount was moved into value; settle
		// then leaves room for a second upload, which the count check would catch.
		await(() -> Long.valueOf(2).equals(counter("stage_clear", "value")));
		settle(StandInServer.CONNECTION_TIMEOUT / 10);

		assertEquals(uploads + 1, received("/app_users/").size());
		StandInServer.Received upload = last("/app_users/");
		assertEquals("PUT", upload.method);
		// Parameters are sent flagged new and keep their type; the counter is sent as its sending
		// amount.
		assertTrue(upload.params.get("custom_parameters").contains("\"level\":{\"new_data_flag\":\"true\",\"value\":5}"));
		assertTrue(upload.params.get("custom_parameters").contains("\"vip\":{\"new_data_flag\":\"true\",\"value\":true}"));
		assertTrue(upload.params.get("event_counters").contains("\"sending\":2"));
		assertEquals("3", upload.params.get("paid_count"));
		assertEquals("true", upload.params.get("paid_flag"));
		assertEquals(3, veldeTix.getNumberOfInAppPurchases());
		assertEquals(5, veldeTix.getCustomParameterValue("level"));
		assertTrue(veldeTix.getCustomParameterBooleanValue("vip"));
		// After a successful upload nothing is left in sending.
		assertEquals(0L, counter("stage_clear", "sending"));
		assertTrue(AFUserProfile.getInstance().getAppUserId() != null);
	}

	@Test
	public void aKeyIsOneKindOnly() {
		VeldeTix veldeTix = startSession();
		// Each later call reuses a key already taken by the other kind; it is refused with an
		// error log and changes nothing.
		veldeTix.setCustomParameterValue("gold", 7);
		veldeTix.incrEventCounterValue("gold");
		veldeTix.incrEventCounterValue("wins");
		veldeTix.setCustomParameterValue("wins", true);

		assertNull(AFConfig.getEventCounterMap().get("gold"));
		assertFalse(veldeTix.hasCustomParameterValue("wins"));
		assertEquals(7, veldeTix.getCustomParameterValue("gold"));
		String errors = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VeldeTix")) {
			if (item.type == Log.ERROR) {
				errors += item.msg + "\n";
			}
		}
		assertTrue(errors.contains("unique key \u2018gold\u2019 is already set as a custom parameter"));
		assertTrue(errors.contains("unique key \u2018wins\u2019 is already set as an event counter"));
	}

	@Test
	public void theServersProfileKeepsALocalChangeFlaggedNew() {
		VeldeTix veldeTix = startSession();
		veldeTix.setCustomParameterValue("local", 1);
		// Builds a server profile by hand, with both entries flagged not new and doubles as
		// values, as parsed JSON numbers would be.
		AFProfilePacket.CustomProfile profile = new AFProfilePacket().new CustomProfile();
		profile.custom_parameters = new HashMap<String, HashMap<String, Object>>();
		profile.custom_parameters.put("local", entry(9.0, "false"));
		profile.custom_parameters.put("remote", entry(3.6, "false"));
		AFConfig.updateDataFromServer(profile);
		// local keeps the local 1 because setting it locally flagged it new; remote takes the
		// server's 3.6 and is read back as the int 4, not 3.
		assertEquals(1, veldeTix.getCustomParameterValue("local"));
		assertEquals(4, veldeTix.getCustomParameterValue("remote"));
	}

	HashMap<String, Object> entry(Object value, String flag) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("value", value);
		map.put("new_data_flag", flag);
		return map;
	}

	@Test
	public void aFailedUploadGivesItsCountsBack() {
		VeldeTix veldeTix = startSession();
		// With a refused key the upload fails, and the 3 must go back from sending to incr.
		VeldeTix.setApiKey("revoked-key");
		int uploads = received("/app_users/").size();
		veldeTix.incrEventCounterValue("deaths", 3);
		await(() -> received("/app_users/").size() > uploads);
		await(() -> Long.valueOf(3).equals(counter("deaths", "incr")) && Long.valueOf(0).equals(counter("deaths", "sending")));

		// The timer starts again after a failure: with the key back, the same count arrives.
		VeldeTix.setApiKey(API_KEY);
		// Once the key works again, the retried upload moves the 3 into value and clears incr.
		await(() -> Long.valueOf(3).equals(counter("deaths", "value")));
		assertEquals(0L, counter("deaths", "incr"));
	}

	@Test
	public void signInSignOutAndGuests() {
		VeldeTix veldeTix = startSession();
		// Counted before sign-in so the wait can spot the new /user_sessions request.
		int signIns = received("/user_sessions").size();
		veldeTix.signIn("alice");
		await(() -> received("/user_sessions").size() > signIns && "alice".equals(last("/user_sessions").params.get("user_id"))
				&& AFUserProfile.getInstance().getAppUserId() != null);
		// A named sign-in is sent with user_type "1".
		assertEquals("1", last("/user_sessions").params.get("user_type"));
		assertEquals("alice", veldeTix.getSignedUserId());
		String aliceAppUserId = AFUserProfile.getInstance().getAppUserId();

		veldeTix.signInAsGuest("guest-7");
		assertEquals("guest-7", veldeTix.getSignedUserId());
		veldeTix.signOut();
		// After signOut, the signed user id falls back to the device's Android id.
		assertEquals(ANDROID_ID, veldeTix.getSignedUserId());
		veldeTix.signIn("alice");
		// Signing alice in again gives back the app user id she had before.
		await(() -> aliceAppUserId.equals(AFUserProfile.getInstance().getAppUserId()));
	}

	/** Signs the user in and waits for the server's answer. */
	void signIn(VeldeTix veldeTix, String user) {
		veldeTix.signIn(user);
		await(() -> AFUserProfile.getInstance().getAppUserId() != null);
	}

	@Test
	public void eachUsersParametersAreHisOwn() {
		VeldeTix veldeTix = startSession();
		signIn(veldeTix, "alice");
		veldeTix.setCustomParameterValue("level", 30);
		signIn(veldeTix, "bob");
		// Bob starts without a level; alice's 30 is not visible to him.
		assertFalse(veldeTix.hasCustomParameterValue("level"));
		veldeTix.setCustomParameterValue("level", 2);
		veldeTix.signIn("alice");
		// The switch back is immediate locally: alice's 30 can be read right away, and her sign-in
		// request then carries it.
		assertEquals(30, veldeTix.getCustomParameterValue("level"));
		await(() -> {
			Map<String, String> signIn = last("/user_sessions").params;
			return "alice".equals(signIn.get("user_id")) && signIn.get("custom_parameters").contains("\"value\":30");
		});
	}
}
