/*
 * Covers the message box. loadMesageBox sends the chosen type to /message_box and passes the JSON
 * array of campaigns to the listener. Each campaign carries a token that is itself a JSON object
 * with an id, and that token drives both showMesageBoxCampaign and trackCampaignAction, each of
 * which reports a display as a PUT to /ad_impressions/{id}. Bad tokens are ignored by show but
 * reported as INVALID_TOKEN by tracking, and an error answer from the server goes to onFailure
 * instead of onResponse.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.veldetix.sdk.etc.AFCampaignActionType;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFMessageBoxType;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MessageBoxTest extends SdkTestCase {
	/**
	 * Responses and failures are kept apart so a test can wait on one and check that the other
	 * stayed empty.
	 */
	final List<String> responses = new ArrayList<String>();
	final List<AFException> failures = new ArrayList<AFException>();
	final AFJSONResponseListener listener = new AFJSONResponseListener() {
		public void onResponse(String json) {
			responses.add(json);
		}

		public void onFailure(AFException e) {
			failures.add(e);
		}
	};

	@Test
	public void campaignsAreListedShownAndTracked() {
		VeldeTix veldeTix = startSession();
		veldeTix.setMessageBoxType(AFMessageBoxType.DEFAULT);
		veldeTix.loadMesageBox(listener);
		await(() -> !responses.isEmpty());
		// AFMessageBoxType.DEFAULT is sent as "0".
		assertEquals("0", last("/message_box").params.get("message_box_type"));
		JsonArray campaigns = JsonParser.parseString(responses.get(0)).getAsJsonArray();
		assertEquals(2, campaigns.size());
		String token = campaigns.get(0).getAsJsonObject().get("token").getAsString();
		// The token's id is the impression id used in the tracking path.
		String id = JsonParser.parseString(token).getAsJsonObject().get("id").getAsString();

		veldeTix.showMesageBoxCampaign(token);
		await(() -> veldeTix.getDefaultViewVisibility() == View.VISIBLE);
		veldeTix.closeDefaultView();

		// Shown, then tracked: two displays.
		await(() -> received("/ad_impressions/" + id).size() == 1);
		veldeTix.trackCampaignAction(AFCampaignActionType.DISPLAY, token);
		await(() -> received("/ad_impressions/" + id).size() == 2);
		assertEquals("PUT", last("/ad_impressions/" + id).method);
		// No exception was reported along the way.
		assertTrue(exceptions.isEmpty());
	}

	@Test
	public void badTokensShowNothingOrReportInvalidToken() {
		VeldeTix veldeTix = startSession();
		veldeTix.loadMesageBox(listener);
		await(() -> !responses.isEmpty());
		// A negative id and a non-JSON token both show nothing and report nothing.
		veldeTix.showMesageBoxCampaign("{\"id\":-5}");
		veldeTix.showMesageBoxCampaign("not json");
		settle(200);
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
		assertTrue(exceptions.isEmpty());

		veldeTix.trackCampaignAction(AFCampaignActionType.DISPLAY, "not json");
		veldeTix.trackCampaignAction(AFCampaignActionType.DISPLAY, "{\"id\":-5}");
		// Tracking with the same two tokens reports INVALID_TOKEN once for each, already when the
		// calls return.
		assertEquals(2, exceptions.size());
		assertEquals(AFExceptionCode.INVALID_TOKEN.getType(), exceptions.get(0).getType());
		assertEquals(AFExceptionCode.INVALID_TOKEN.getType(), exceptions.get(1).getType());
	}

	@Test
	public void anErrorResponseIsAFailure() {
		VeldeTix veldeTix = startSession();
		// Changing the key after the session has started makes the message box request fail, so
		// only onFailure is called.
		VeldeTix.setApiKey("revoked-key");
		veldeTix.loadMesageBox(listener);
		await(() -> !failures.isEmpty());
		assertTrue(responses.isEmpty());
	}
}
