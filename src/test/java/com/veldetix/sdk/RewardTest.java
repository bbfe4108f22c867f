/*
 * Covers rewarded ads. start sets a claim listener that collects AFRewardItems, and show(slot)
 * loads and displays an ad, returning its AdInfo so a test can follow its impression id and reward
 * token. A shown rewarded ad sends one request to /ad_impressions/{id}/rewarded and passes its
 * items to the listener. The items stay available, and checkRewardItems hands them out again,
 * until finishRewardClaim takes their token. Here slot 3 gives a valid reward of two items, 5 a
 * reward the server calls invalid, and 6 a reward that arrives after a click and a new session.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardClaimListener;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.reward.AFRewardManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RewardTest extends SdkTestCase {
	/**
	 * Items handed to the claim listener, in order and including repeats.
	 */
	final List<AFRewardItem> claimed = new ArrayList<AFRewardItem>();
	VeldeTix veldeTix;

	VeldeTix start() {
		veldeTix = startSession();
		VeldeTix.setRewardClaimListener(new AFRewardClaimListener() {
			public void onRewardClaim(AFRewardItem rewardItem) {
				claimed.add(rewardItem);
			}
		});
		return veldeTix;
	}

	/** Loads the slot and shows its ad; answers the ad. */
	AdInfo show(int slot) {
		veldeTix.load(slot);
		await(() -> AFRequestManager.getInstance().getLoadedImpressionRequest(slot) != null);
		AdInfo adInfo = AFRequestManager.getInstance().getLoadedImpressionRequest(slot).getAdInfo();
		veldeTix.show(slot);
		return adInfo;
	}

	/**
	 * Counts the reward requests sent for this ad's impression.
	 */
	int rewardedRequests(AdInfo adInfo) {
		return received("/ad_impressions/" + adInfo.impression.adImpressionId + "/rewarded").size();
	}

	@Test
	public void aShownRewardedAdHandsItsItemsUntilTheClaimIsFinished() {
		start();
		AdInfo adInfo = show(3);
		// One reward hands two items; the second carries the reward identifier as its token.
		await(() -> claimed.size() == 2);
		String token = adInfo.reward.rewardIdentifier;
		assertEquals("gem", claimed.get(0).getItemId());
		assertEquals(10, claimed.get(0).getQuantity());
		assertEquals(token, claimed.get(1).getToken());
		// The request sends adInfo.reward.token, not the reward identifier.
		assertEquals(adInfo.reward.token, last("/ad_impressions/" + adInfo.impression.adImpressionId + "/rewarded").params.get("token"));
		assertEquals(2, veldeTix.getAvailableRewardItems().size());

		// checkRewardItems hands the two unfinished items out again, making 4.
		veldeTix.checkRewardItems();
		assertEquals(4, claimed.size());
		// Finishing the claim removes its items, so the next check hands nothing.
		veldeTix.finishRewardClaim(token);
		assertTrue(veldeTix.getAvailableRewardItems().isEmpty());
		veldeTix.checkRewardItems();
		assertEquals(4, claimed.size());
	}

	@Test
	public void aRewardAlreadyKeptIsNotClaimedTwice() {
		start();
		AdInfo adInfo = show(3);
		await(() -> claimed.size() == 2);
		// Asking again for a reward already kept sends no second request and hands nothing new.
		AFRewardManager.requestReward(adInfo);
		settle(300);
		assertEquals(1, rewardedRequests(adInfo));
		assertEquals(2, claimed.size());
	}

	@Test
	public void finishingOneClaimLeavesTheOthers() {
		start();
		AdInfo first = show(3);
		await(() -> claimed.size() == 2);
		AdInfo second = show(3);
		await(() -> claimed.size() == 4);
		// Finishing the first token leaves the second reward's two items.
		veldeTix.finishRewardClaim(first.reward.rewardIdentifier);
		List<AFRewardItem> left = veldeTix.getAvailableRewardItems();
		assertEquals(2, left.size());
		assertEquals(second.reward.rewardIdentifier, left.get(0).getToken());
	}

	@Test
	public void aRewardTheServerCallsInvalidHandsNothing() {
		start();
		AdInfo adInfo = show(5);
		await(() -> rewardedRequests(adInfo) == 1);
		// settle leaves room for any late hand-out.
		settle(300);
		assertTrue(claimed.isEmpty());
		assertTrue(veldeTix.getAvailableRewardItems().isEmpty());
	}

	@Test
	public void aQueuedRewardArrivesAfterTheNextSession() {
		start();
		AdInfo adInfo = show(6);
		ViewGroup content = activity.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0).performClick();
		await(() -> server.isClicked(Integer.parseInt(adInfo.impression.adImpressionId)));
		assertTrue(claimed.isEmpty());

		veldeTix.startSession();
		await(() -> claimed.size() == 2);
		assertEquals(adInfo.reward.rewardIdentifier, claimed.get(0).getToken());
	}
}
