/*
 * Requests server confirmation of an ad's reward, and on a valid answer records it for the current
 * user, then hands its items to the app's listener. Two JSON strings live in per-user shared
 * preferences: an archive of reward identifiers already received, and a map from each claim token
 * to its items. The app finishes a claim with finishRewardClaim. Until then,
 * getAvailableRewardItems and checkRewardItems can return or re-deliver the claim's items. Each
 * store is read, changed and written back whole on every update.
 */
package com.veldetix.sdk.reward;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.packet.AFRewardPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Confirms rewards with the server and keeps, per user, the claims not yet finished (their items)
 * and the rewards already received.
 */
public class AFRewardManager {
	/**
	 * Both keys are stored through the WithUser preference calls, so each user has separate claims
	 * and archive.
	 */
	private static final String CLAIMS_KEY = "reward_claims";
	private static final String ARCHIVE_KEY = "reward_archive";

	/**
	 * Asks the server to confirm an ad's reward; a valid one is kept and its items handed to the
	 * listener.
	 */
	public static void requestReward(final AdInfo adInfo) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		// Test-mode ads skip the archive check, so the same reward can be requested again;
		// non-reward ads and a missing context return at once.
		if (adInfo.reward.type != AdInfo.REWARD_TYPE.REWARD || context == null
				|| (hasArchivedReward(context, adInfo) && !adInfo.isTestModeEnabled())) {
			return;
		}
		AFRewardPacket packet = new AFRewardPacket(adInfo.impression.adImpressionId, adInfo.reward.token, adInfo.impression.testToken);
		packet.setTimeout(AFRequestManager.getInstance().getTimeout());
		packet.setHttpPacketHandler(new AFRewardPacketHandler(adInfo));
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	@SuppressLint("HandlerLeak")
	static class AFRewardPacketHandler extends AFHttpPacketHandler<AFRewardPacket> {
		private final AdInfo adInfo;

		AFRewardPacketHandler(AdInfo adInfo) {
			this.adInfo = adInfo;
		}

		@Override
		public void onFinish(AFRewardPacket packet) {
			// On a failed packet the exception is reported and nothing is stored or delivered.
			if (packet.isError()) {
				AFGlobal.onExceptionCaught(packet.getException());
				return;
			}
			Context context = AFActivityManager.getInstance().getApplicationContext();
			// Validity is read from the AdInfo the response parsed; a missing context also stops
			// the reward from being stored.
			if (!packet.getAdInfo().reward.valid || context == null) {
				return;
			}
			// rewardIdentifier is the key in both stores. Each item is rebuilt with it as token,
			// so finishRewardClaim(item.getToken()) finds this claim.
			String claimToken = adInfo.reward.rewardIdentifier;
			List<AFRewardItem> items = new ArrayList<AFRewardItem>();
			if (adInfo.reward.items != null) {
				for (AFRewardItem item : adInfo.reward.items) {
					items.add(new AFRewardItem(claimToken, item.getItemId(), item.getItemName(), item.getQuantity()));
				}
			}
			// The archive is a set, so a repeated identifier is not added twice. It is written
			// before the claim, and both are written before the listener hears of the items.
			Set<String> archive = getArchive(context);
			archive.add(claimToken);
			AFSharedPreference.putStringWithUser(context, ARCHIVE_KEY, new Gson().toJson(archive));
			Map<String, List<AFRewardItem>> claims = getClaims(context);
			// A claim with the same token is replaced rather than merged.
			claims.put(claimToken, items);
			putClaims(context, claims);
			notifyListener(items);
		}
	}

	private static void notifyListener(List<AFRewardItem> items) {
		AFRewardClaimListener listener = AFGlobal.getRewardClaimListener();
		// With no listener set, the items are still kept in the claims store, and checkRewardItems
		// can deliver them later.
		if (listener != null) {
			for (AFRewardItem item : items) {
				listener.onRewardClaim(item);
			}
		}
	}

	private static Set<String> getArchive(Context context) {
		String json = AFSharedPreference.getStringWithUser(context, ARCHIVE_KEY);
		// A missing key, or JSON that parses to null, gives an empty LinkedHashSet, which keeps
		// identifiers in insertion order.
		Set<String> archive = json == null ? null : new Gson().<Set<String>>fromJson(json, new TypeToken<LinkedHashSet<String>>() {}.getType());
		return archive == null ? new LinkedHashSet<String>() : archive;
	}

	private static Map<String, List<AFRewardItem>> getClaims(Context context) {
		String json = AFSharedPreference.getStringWithUser(context, CLAIMS_KEY);
		Map<String, List<AFRewardItem>> claims = json == null ? null
				: new Gson().<Map<String, List<AFRewardItem>>>fromJson(json, new TypeToken<LinkedHashMap<String, List<AFRewardItem>>>() {}.getType());
		// Like getArchive, a missing or null store yields an empty map, kept in insertion order.
		return claims == null ? new LinkedHashMap<String, List<AFRewardItem>>() : claims;
	}

	private static void putClaims(Context context, Map<String, List<AFRewardItem>> claims) {
		AFSharedPreference.putStringWithUser(context, CLAIMS_KEY, new Gson().toJson(claims));
	}

	/** Whether this ad's reward was already received by this user. */
	public static boolean hasArchivedReward(Context context, AdInfo adInfo) {
		// A null identifier always gives false, so such rewards never count as archived.
		return adInfo.reward.rewardIdentifier != null && getArchive(context).contains(adInfo.reward.rewardIdentifier);
	}

	public static void finishRewardClaim(Context context, String token) {
		Map<String, List<AFRewardItem>> claims = getClaims(context);
		// An unknown token writes nothing back.
		if (claims.remove(token) != null) {
			putClaims(context, claims);
		}
	}

	/**
	 * Hands the items of the unfinished claims to the listener again; isSynchronized is kept for
	 * callers of the older form and changes nothing.
	 */
	public static void checkRewardItems(Context context, boolean isSynchronized, boolean notify) {
		if (notify) {
			// Items from every unfinished claim are sent again, one callback per item.
			notifyListener(getAvailableRewardItems(context));
		}
	}

	public static List<AFRewardItem> getAvailableRewardItems(Context context) {
		List<AFRewardItem> items = new ArrayList<AFRewardItem>();
		// Flattens every claim's items, in the stored order of the claims.
		for (List<AFRewardItem> claimItems : getClaims(context).values()) {
			items.addAll(claimItems);
		}
		return items;
	}

	public static List<AFRewardItem> convertJsonToRewardItem(List<AFImpressionPacket.RewardItemJson> itemJsons) {
		List<AFRewardItem> items = new ArrayList<AFRewardItem>();
		if (itemJsons != null) {
			for (AFImpressionPacket.RewardItemJson json : itemJsons) {
				// Items converted here have a null token, so they belong to no claim.
				items.add(new AFRewardItem(null, json.item_id, json.item_name, json.quantity));
			}
		}
		return items;
	}
}
