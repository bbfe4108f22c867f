/*
 * Describes one purchase to report: the item, its price, the kind of currency, and the store
 * receipt, plus the user, action token and test token, which only this package sets.
 * AFPurchaseManager fills in those three when it queues a purchase or builds one from a promotion.
 * Instances come only from Builder, since the constructor is private. getReceipt and toPluginJson
 * each serialize the fields with Gson into a different JSON shape: a snake-case receipt for the
 * server, and a record under the plugin side's names.
 */
package com.veldetix.sdk.iap;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A purchase to log: the item, its price and currency, the store's receipt, and, once logged, the
 * user and any promotion's action token.
 */
public class AFPurchase {
	/** The kind of currency paid; its number is the Unity bridge's PurchaseType. */
	public enum Type {
		/**
		 * getType gives the number written as PurchaseType, so REAL_CURRENCY is written as 0.
		 */
		REAL_CURRENCY(0),
		VIRTUAL_CURRENCY(1);

		private final int type;

		Type(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		/** Null for a number that names no type. */
		public static Type fromInteger(int type) {
			// A linear scan over the two constants; for example, 1 gives VIRTUAL_CURRENCY, and 5
			// matches nothing, so the method returns null.
			for (Type value : values()) {
				if (value.type == type) {
					return value;
				}
			}
			return null;
		}
	}

	private Type currencyType;
	private String itemId;
	private String itemName;
	private String currencyCode;
	private double price;
	private Date purchaseDate;
	private String orderId;
	private String receiptData;
	private String signature;
	private String actionToken;
	private String testToken;
	private String userId;

	/**
	 * Only Builder calls this, so every purchase gets its currency type at creation.
	 */
	private AFPurchase(Type currencyType) {
		this.currencyType = currencyType;
	}

	/**
	 * Every setter writes straight into the one AFPurchase made in the constructor, and build
	 * returns that same object, so a setter called after build still changes the purchase already
	 * handed out.
	 */
	public static class Builder {
		private final AFPurchase purchase;

		public Builder(Type type) {
			purchase = new AFPurchase(type);
		}

		public Builder setItemId(String itemId) {
			purchase.itemId = itemId;
			return this;
		}

		public Builder setItemName(String itemName) {
			purchase.itemName = itemName;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			purchase.currencyCode = currencyCode;
			return this;
		}

		public Builder setPrice(double price) {
			purchase.price = price;
			return this;
		}

		public Builder setPurchaseDate(Date purchaseDate) {
			purchase.purchaseDate = purchaseDate;
			return this;
		}

		/**
		 * The three receipt parts are set together and kept apart; getReceipt and toPluginJson
		 * each combine them in their own way.
		 */
		public Builder setReceipt(String orderId, String receiptData, String signature) {
			purchase.orderId = orderId;
			purchase.receiptData = receiptData;
			purchase.signature = signature;
			return this;
		}

		public AFPurchase build() {
			return purchase;
		}
	}

	public Type getCurrencyType() {
		return currencyType;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public double getPrice() {
		return price;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	/** The store's receipt as one JSON text: order id, receipt data and signature. */
	public String getReceipt() {
		// A new map and a new Gson are made on each call; with a default Gson, any of the three
		// values that is null is left out of the text.
		Map<String, String> receipt = new HashMap<String, String>();
		receipt.put("order_id", orderId);
		receipt.put("receipt_data", receiptData);
		receipt.put("signature", signature);
		return new Gson().toJson(receipt);
	}

	public String getActionToken() {
		return actionToken;
	}

	/**
	 * Package-private setters: AFPurchaseManager fills these in, so callers outside the package
	 * cannot set them.
	 */
	void setActionToken(String actionToken) {
		this.actionToken = actionToken;
	}

	public String getTestToken() {
		return testToken;
	}

	void setTestToken(String testToken) {
		this.testToken = testToken;
	}

	public String getUserId() {
		return userId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	/** The purchase under the names the Unity side uses. */
	public String toPluginJson() {
		// Values that are null, such as a missing actionToken, are dropped by the default Gson, so
		// the plugin side must treat missing keys as empty.
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("ItemId", itemId);
		json.put("ItemName", itemName);
		json.put("CurrencyCode", currencyCode);
		// Written as a JSON number, so a price of 1.99 comes out as 1.99 rather than as text.
		json.put("Price", price);
		// Written as the type's number rather than its name, so VIRTUAL_CURRENCY comes out as 1.
		json.put("PurchaseType", currencyType == null ? null : currencyType.getType());
		json.put("OrderId", orderId);
		json.put("ReceiptData", receiptData);
		json.put("Signature", signature);
		json.put("ActionToken", actionToken);
		if (purchaseDate != null) {
			// US locale with a month/day/year order and a 24-hour clock, so the text does not
			// depend on the device's language; the format object is made on each call.
			json.put("PurchaseDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(purchaseDate));
		}
		return new Gson().toJson(json);
	}
}
