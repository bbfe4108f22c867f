/*
 * Covers purchase logging through AFPurchaseManager. Each logPurchase first asks /purchases/index
 * for an index and then posts the purchase with that index, its price, currency and receipt, one
 * purchase after another. A refusal reaches the AFPurchaseExceptionListener. Busy answers are
 * retried, and a purchase still queued is sent again after the next session. A clicked promotion
 * ad passes its purchase to the promotion listener and tags later purchases with its action token
 * until cancelPromotionPurchase. Item ids end in System.nanoTime(), so earlier tests' purchases
 * don't match purchasesOf.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.request.AFRequestManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

public class PurchaseTest extends SdkTestCase {
	/**
	 * Records each failure as "item: type message", the form the refusal test compares against.
	 */
	final List<String> failures = new ArrayList<String>();
	final AFPurchaseExceptionListener failureListener = new AFPurchaseExceptionListener() {
		public void onException(AFPurchase purchase, AFException e) {
			failures.add(purchase.getItemId() + ": " + e.getType() + " " + e.getMessage());
		}
	};

	/**
	 * Builds a real-currency purchase whose receipt carries orderId; with a null orderId the
	 * server refuses it.
	 */
	static AFPurchase purchase(String itemId, String orderId) {
		return new AFPurchase.Builder(AFPurchase.Type.REAL_CURRENCY).setItemId(itemId).setItemName("Item " + itemId)
				.setCurrencyCode("EUR").setPrice(1.99).setPurchaseDate(new Date()).setReceipt(orderId, "data-" + orderId, "sig").build();
	}

	/**
	 * received("/purchases") also returns the /purchases/index requests, so the exact path is
	 * compared before the item id.
	 */
	List<StandInServer.Received> purchasesOf(String itemId) {
		List<StandInServer.Received> list = new ArrayList<StandInServer.Received>();
		for (StandInServer.Received r : received("/purchases")) {
			if (r.path.equals("/purchases") && itemId.equals(r.params.get("item_id"))) {
				list.add(r);
			}
		}
		return list;
	}

	@Test
	public void eachPurchaseAsksItsIndexThenIsSent() {
		VeldeTix veldeTix = startSession();
		int before = server.received("/purchases").size();
		String a = "sword-" + System.nanoTime(), b = "shield-" + System.nanoTime();
		veldeTix.logPurchase(purchase(a, "order-" + a), failureListener);
		veldeTix.logPurchase(purchase(b, "order-" + b), failureListener);
		// Waiting for b and for an empty manager means both purchases have gone through.
		await(() -> purchasesOf(b).size() == 1 && AFPurchaseManager.getInstance().isEmpty());

		// The four requests after before are, in order: the index for a, a, the index for b, b. So
		// each purchase is sent in full before the next one asks for its index.
		List<StandInServer.Received> sent = server.received("/purchases").subList(before, before + 4);
		assertEquals("/purchases/index", sent.get(0).path);
		assertEquals(a, sent.get(1).params.get("item_id"));
		assertEquals("/purchases/index", sent.get(2).path);
		assertEquals(b, sent.get(3).params.get("item_id"));
		StandInServer.Received first = sent.get(1);
		assertEquals("1.99", first.params.get("price"));
		assertEquals("EUR", first.params.get("currency_code"));
		assertTrue(first.params.get("receipt").contains("\"order_id\":\"order-" + a + "\""));
		// b's index is a's plus 1.
		assertEquals(Integer.parseInt(first.params.get("purchase_index")) + 1, Integer.parseInt(sent.get(3).params.get("purchase_index")));
		assertTrue(failures.isEmpty());
	}

	@Test
	public void aRefusedPurchaseReachesTheListener() {
		VeldeTix veldeTix = startSession();
		String item = "gem-" + System.nanoTime();
		veldeTix.logPurchase(purchase(item, null), failureListener);
		await(() -> !failures.isEmpty());
		// The refusal arrives with its type and the server's message, and the purchase is dropped
		// from the manager.
		assertEquals(item + ": 201 receipt without order id or item", failures.get(0));
		assertTrue(AFPurchaseManager.getInstance().isEmpty());
	}

	@Test
	public void aBusyServerIsRetriedAndWhatIsLeftGoesAfterTheNextSession() {
		VeldeTix veldeTix = startSession();
		String item = "potion-" + System.nanoTime();
		// One answer and its three retries are busy.
		server.setBusy("/purchases", 4);
		veldeTix.logPurchase(purchase(item, "order-" + item), failureListener);
		// Once the retries are used up no further request goes out, yet the purchase stays queued.
		await(() -> purchasesOf(item).size() == 4);
		settle(3 * StandInServer.RETRY_MILLISECONDS);
		assertEquals(4, purchasesOf(item).size());
		assertFalse(AFPurchaseManager.getInstance().isEmpty());

		// The new session sends the queued purchase a fifth time, now answered normally, which
		// empties the queue.
		veldeTix.startSession();
		await(() -> AFPurchaseManager.getInstance().isEmpty());
		assertEquals(5, purchasesOf(item).size());
		assertTrue(failures.isEmpty());
	}

	@Test
	public void aClickedPromotionGoesToItsListenerAndTagsTheNextPurchases() {
		VeldeTix veldeTix = startSession();
		final List<AFPurchase> promotions = new ArrayList<AFPurchase>();
		VeldeTix.setPromotionListener(new AFPromotionListener() {
			public void onPromotion(AFPurchase promotionPurchase) {
				promotions.add(promotionPurchase);
			}
		});
		// Slot 4 loads a promotion ad; clicking its image calls the listener before performClick
		// returns.
		veldeTix.load(4);
		await(() -> AFRequestManager.getInstance().getLoadedImpressionRequest(4) != null);
		veldeTix.show(4);
		ViewGroup content = activity.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0).performClick();
		assertEquals(1, promotions.size());
		assertEquals("starter-pack", promotions.get(0).getItemId());
		String actionToken = promotions.get(0).getActionToken();
		assertTrue(actionToken.startsWith("action-"));

		String item = "starter-pack-" + System.nanoTime();
		// The next purchase carries the promotion's action token.
		veldeTix.logPurchase(purchase(item, "order-" + item));
		await(() -> purchasesOf(item).size() == 1);
		assertEquals(actionToken, purchasesOf(item).get(0).params.get("action_token"));

		// After cancelling, later purchases carry no action token.
		veldeTix.cancelPromotionPurchase();
		String other = "other-" + System.nanoTime();
		veldeTix.logPurchase(purchase(other, "order-" + other));
		await(() -> purchasesOf(other).size() == 1);
		assertNull(purchasesOf(other).get(0).params.get("action_token"));
	}

	@Test
	public void purchaseTypesByNumber() {
		assertEquals(AFPurchase.Type.REAL_CURRENCY, AFPurchase.Type.fromInteger(0));
		assertEquals(AFPurchase.Type.VIRTUAL_CURRENCY, AFPurchase.Type.fromInteger(1));
		// A number outside the known types gives null.
		assertNull(AFPurchase.Type.fromInteger(7));
	}
}
