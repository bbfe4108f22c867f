/*
 * Receives the purchase that AFPurchaseManager builds from a clicked promotion's item.
 */
package com.veldetix.sdk.iap;

public interface AFPromotionListener {
	void onPromotion(AFPurchase promotionPurchase);
}
