/*
 * Holds one ad impression parsed from an ad response: the tokens and timings of the impression,
 * the image and link to show, the reward terms, and an optional promoted item. The four parts are
 * inner, non-static classes, so each must be created from an AdInfo instance, as the fields below
 * do and as parseImpression does with adInfo.new Promotion().
 */
package com.veldetix.ads;

import com.veldetix.sdk.reward.AFRewardItem;

import java.util.List;

/**
 * One ad impression as the server handed it: its ids and tokens, what it shows, its reward and the
 * item it promotes.
 */
public class AdInfo {
	/**
	 * Order matters: parseImpression uses the server's reward_logic_type as an index into
	 * values(), so 0 is LOGIC_NONE and 3 is LOGIC_ACTION_CHECK, and reordering these constants
	 * changes what each number means.
	 */
	public static enum REWARD_LOGIC_TYPE {
		LOGIC_NONE,
		LOGIC_DISPLAY,
		LOGIC_CLICK,
		LOGIC_ACTION_CHECK
	}

	/**
	 * Chosen by index too, so the server's reward_type 1 means REWARD.
	 */
	public static enum REWARD_TYPE {
		NONE,
		REWARD
	}

	public class Impression {
		public String accessToken;
		public String adImpressionId;
		public String installIdentifier;
		public String testToken;
		public long requestTime;
	}

	public class Content {
		public int viewIndex;
		public String imageUrl;
		public String linkUrl;
		public long imageDownloadTime;
	}

	public class Reward {
		public boolean valid = false;
		public REWARD_LOGIC_TYPE logicType = REWARD_LOGIC_TYPE.LOGIC_NONE;
		public REWARD_TYPE type = REWARD_TYPE.NONE;
		public String token;
		public long expireSeconds;
		public String rewardIdentifier;
		public List<AFRewardItem> items;
	}

	public class Promotion {
		public String itemId;
		public String itemName;
		public String currencyCode;
		public double price;
		public String actionToken;
	}

	public Impression impression = new Impression();
	public Content content = new Content();
	public Reward reward = new Reward();
	/** Null unless the ad promotes an item. */
	public Promotion promotion = null;

	private String userId = null;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Test mode depends only on whether the server sent a test token.
	 */
	public boolean isTestModeEnabled() {
		return impression.testToken != null;
	}
}
