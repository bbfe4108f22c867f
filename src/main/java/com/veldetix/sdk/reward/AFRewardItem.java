package com.veldetix.sdk.reward;

import com.google.gson.Gson;

/**
 * One item of a reward; token is the claim it belongs to, which finishRewardClaim takes.
 */
public class AFRewardItem {
	private String token;
	private String itemId;
	private String itemName;
	private int quantity;

	public AFRewardItem(String token, String itemId, String itemName, int quantity) {
		this.token = token;
		this.itemId = itemId;
		this.itemName = itemName;
		this.quantity = quantity;
	}

	public String getToken() {
		return token;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public int getQuantity() {
		return quantity;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}
}
