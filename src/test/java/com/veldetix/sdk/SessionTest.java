package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;

import org.junit.Test;

import standin.StandInServer;

public class SessionTest extends SdkTestCase {
	@Test
	public void sessionSendsTheDeviceAndStoresWhatComesBack() {
		int sessions = received("/sessions").size();
		startSession();

		StandInServer.Received session = last("/sessions");
		assertEquals(sessions + 1, received("/sessions").size());
		assertEquals(API_KEY, session.params.get("api_key"));
		assertEquals(ANDROID_ID, session.params.get("device_id"));
		assertEquals("2.5.7", session.params.get("app_version"));
		assertTrue(AFUserProfile.getInstance().getDeviceMarketAppId().startsWith("dma-"));
		// The server's config is kept and read back.
		assertEquals(StandInServer.CONNECTION_TIMEOUT, AFConfig.getConnectionTimeoutInterval());
		assertEquals(StandInServer.CUSTOM_PARAMS_TIMER, AFConfig.getCustomParamsTimerInterval());
		assertEquals(StandInServer.CONNECTION_TIMEOUT / 1000, VeldeTix.getTimeoutInterval());
		VeldeTix.setTimeoutInterval(3);
		assertEquals(3, VeldeTix.getTimeoutInterval());
		assertTrue(exceptions.isEmpty());
	}

	@Test
	public void mistakesAreReportedToTheListener() {
		assertNull(VeldeTix.getInstance(null));
		assertEquals(AFExceptionCode.NO_ACTIVITY.getType(), exceptions.get(0).getType());

		int sessions = received("/sessions").size();
		VeldeTix.setApiKey("");
		VeldeTix.getInstance(activity).startSession();
		assertEquals(AFExceptionCode.NO_APIKEY.getType(), exceptions.get(1).getType());
		settle(200);
		assertEquals(sessions, received("/sessions").size());

		VeldeTix.setApiKey("not-a-key");
		VeldeTix.getInstance(activity).startSession();
		await(() -> exceptions.size() == 3);
		assertEquals(101, exceptions.get(2).getType());
		assertEquals("unknown api_key: not-a-key", exceptions.get(2).getMessage());
		assertNull(AFUserProfile.getInstance().getDeviceMarketAppId());
	}
}
