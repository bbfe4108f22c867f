package com.veldetix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.SdkTestCase;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class VeldeTixPluginTest extends SdkTestCase {
	@Before
	public void setUpUnity() {
		int queued = server.received("/ad_requests/queued").size();
		UnityPlayer.currentActivity = activity;
		VeldeTixPlugin.init(API_KEY);
		VeldeTixPlugin.startSession();
		await(() -> AFUserProfile.getInstance().getDeviceMarketAppId() != null && server.received("/ad_requests/queued").size() > queued
				&& VeldeTixPlugin.isInit);
	}

	static List<String> unityMessages(String prefix) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.startsWith(prefix)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	List<StandInServer.Received> purchasesOf(String itemId) {
		List<StandInServer.Received> list = new ArrayList<StandInServer.Received>();
		for (StandInServer.Received r : received("/purchases")) {
			if (itemId.equals(r.params.get("item_id"))) {
				list.add(r);
			}
		}
		return list;
	}

	void loadAndShow(int slot) {
		VeldeTixPlugin.load(slot);
		await(() -> AFRequestManager.getInstance().getLoadedImpressionRequest(slot) != null);
		VeldeTixPlugin.show(slot);
		await(() -> VeldeTixPlugin.isDefaultViewVisible());
	}

	@Test
	public void aGameUsesTheSdkThroughTheBridge() {
		VeldeTixPlugin.signIn("unity-user");
		assertEquals("unity-user", VeldeTixPlugin.getSignedUserId());
		await(() -> last("/user_sessions") != null && "unity-user".equals(last("/user_sessions").params.get("user_id")));

		int uploads = received("/app_users/").size();
		VeldeTixPlugin.setCustomParameter("level", 4L);
		await(() -> received("/app_users/").size() > uploads && last("/app_users/").params.get("custom_parameters").contains("\"level\""));

		VeldeTixPlugin.load();
		await(() -> AFRequestManager.getInstance().getLoadedImpressionRequest(1) != null);
		VeldeTixPlugin.show();
		await(() -> VeldeTixPlugin.isDefaultViewVisible());
		VeldeTixPlugin.closeDefaultViewWhenVisible();
		await(() -> !VeldeTixPlugin.isDefaultViewVisible());

		String item = "unity-gem-" + System.nanoTime();
		VeldeTixPlugin.logPurchase("{\"ItemId\":\"" + item + "\",\"ItemName\":\"Gems\",\"CurrencyCode\":\"JPY\",\"Price\":120.0,"
				+ "\"PurchaseType\":0,\"PurchaseDate\":\"12/17/2026 10:30:00\",\"OrderId\":\"order-" + item + "\","
				+ "\"ReceiptData\":\"data\",\"Signature\":\"sig\"}");
		await(() -> purchasesOf(item).size() == 1);
		StandInServer.Received purchase = purchasesOf(item).get(0);
		assertEquals("120.0", purchase.params.get("price"));
		assertEquals("JPY", purchase.params.get("currency_code"));
		assertEquals("unity-user", purchase.params.get("user_id"));

		VeldeTixPlugin.setRewardItemListener("Game", "OnReward");
		loadAndShow(3);
		await(() -> unityMessages("Game.OnReward(").size() == 2);
		assertTrue(unityMessages("Game.OnReward(").get(0).contains("\"itemId\":\"gem\""));
		VeldeTixPlugin.checkRewardItems(false);
		await(() -> unityMessages("Game.OnReward(").size() == 4);
		assertEquals(2, VeldeTixPlugin.getAvailableRewardItems().size());

		assertEquals("VeldeTix SDK", VeldeTixPlugin.getAppName(activity));
	}

	@Test
	public void aClickedPromotionReachesUnityAsPurchaseJson() {
		VeldeTixPlugin.setPromotionListener("Shop", "OnPromotion");
		loadAndShow(4);
		ViewGroup content = activity.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0).performClick();
		List<String> promotions = unityMessages("Shop.OnPromotion(");
		assertEquals(1, promotions.size());
		assertTrue(promotions.get(0).contains("\"ItemId\":\"starter-pack\""));
		assertTrue(promotions.get(0).contains("\"ActionToken\":\"action-"));
	}

	@Test
	public void theGcmSenderIdRegistersAndItsIdBecomesThePushId() {
		VeldeTixPlugin.setGCMSenderId("sender-1");
		await(() -> !GCMRegistrar.getRegistrationId(activity).isEmpty());
		String registrationId = GCMRegistrar.getRegistrationId(activity);
		assertTrue(registrationId.startsWith("sender-1:"));
		VeldeTixPlugin.setGCMSenderId("sender-1");
		await(() -> last("/push_notifications/register") != null
				&& registrationId.equals(last("/push_notifications/register").params.get("push_id")));
	}

	@Test
	public void anUnreadablePurchaseIsDropped() {
		String item = "dropped-" + System.nanoTime();
		VeldeTixPlugin.logPurchase("{\"ItemId\":\"" + item + "\",");
		VeldeTixPlugin.logPurchase("{\"ItemId\":\"" + item + "\",\"OrderId\":\"o\",\"PurchaseDate\":\"17.12.2026\"}");
		VeldeTixPlugin.logPurchase("");
		settle(300);
		assertTrue(purchasesOf(item).isEmpty());
		assertTrue(AFPurchaseManager.getInstance().isEmpty());
		assertFalse(VeldeTixPlugin.isDefaultViewVisible());
	}
}
