/*
 * Callback AFRewardManager invokes once per reward item it hands out.
 */
package com.veldetix.sdk.reward;

public interface AFRewardClaimListener {
	void onRewardClaim(AFRewardItem rewardItem);
}
