/*
 * Queues purchases and sends them one at a time, each as two packets: an index request, whose
 * answer supplies a purchase index, and then the purchase packet carrying that index. The entry at
 * the head of the queue stays there while it is in flight, and isRequesting stops a second send
 * from starting. Success or refusal removes the entry and starts the next one. Packet results
 * arrive on the main thread through AFHttpPacketHandler, and timed retries are posted back to the
 * main thread, while the shared state is guarded by this object's lock. Purchases logged after
 * onPromotionClicked carry that promotion's tokens until clearActionTracking.
 */
package com.veldetix.sdk.iap;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPurchaseIndexPacket;
import com.veldetix.sdk.packet.AFPurchasePacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFTimer;

import java.util.Date;
import java.util.LinkedList;
import java.util.TimerTask;

/**
 * Sends logged purchases one at a time: the purchase index first, then the purchase. A server error
 * with a retry timer is retried after it; a refusal reaches the purchase's exception listener; a
 * purchase that could not be sent stays queued for the next session.
 */
public class AFPurchaseManager {
	/**
	 * Bounds the timer retries in onFailure; a success resets the count to zero.
	 */
	private static final int MAX_RETRY = 3;
	private static AFPurchaseManager instance = null;

	/**
	 * The head is the entry being sent, or the next one to send.
	 */
	private final LinkedList<Entry> queue = new LinkedList<Entry>();
	/**
	 * True from the moment startRequest picks the head until onFailure runs or the purchase packet
	 * succeeds.
	 */
	private boolean isRequesting = false;
	private int retryCount = 0;
	private final AFTimer retryTimer = new AFTimer();
	/**
	 * Set by onPromotionClicked; while it is non-null, every purchase logged is tagged with its
	 * action token and with the matching test token.
	 */
	private AdInfo.Promotion trackedPromotion = null;
	private String trackedTestToken = null;

	private static class Entry {
		final AFPurchase purchase;
		final AFPurchaseExceptionListener listener;
		/**
		 * Taken when the entry is created, so it stands for the time of logging; it serves as the
		 * fallback purchase date and as the base for the delay offset.
		 */
		final long loggedAt = System.currentTimeMillis();

		Entry(AFPurchase purchase, AFPurchaseExceptionListener listener) {
			this.purchase = purchase;
			this.listener = listener;
		}
	}

	public static synchronized AFPurchaseManager getInstance() {
		if (instance == null) {
			instance = new AFPurchaseManager();
		}
		return instance;
	}

	/**
	 * Stamps the current user and any tracked promotion onto the purchase before queuing it, so
	 * later changes to the profile or to tracking do not alter an entry already queued; then it
	 * tries to start sending.
	 */
	public synchronized void logPurchase(AFPurchase purchase, AFPurchaseExceptionListener listener) {
		purchase.setUserId(AFUserProfile.getInstance().getUserId());
		if (trackedPromotion != null) {
			purchase.setActionToken(trackedPromotion.actionToken);
			purchase.setTestToken(trackedTestToken);
		}
		queue.add(new Entry(purchase, listener));
		startRequest();
	}

	/**
	 * A clicked promotion: its item goes to the promotion listener, and the purchases logged after
	 * it carry its action token.
	 */
	public synchronized void onPromotionClicked(AdInfo adInfo) {
		// The promotion must be non-null, because its fields are read below; the tokens are kept
		// for later logPurchase calls.
		trackedPromotion = adInfo.promotion;
		trackedTestToken = adInfo.impression.testToken;
		AFPurchase purchase = new AFPurchase.Builder(AFPurchase.Type.REAL_CURRENCY)
				.setItemId(adInfo.promotion.itemId)
				.setItemName(adInfo.promotion.itemName)
				.setCurrencyCode(adInfo.promotion.currencyCode)
				.setPrice(adInfo.promotion.price)
				.build();
		purchase.setActionToken(adInfo.promotion.actionToken);
		AFPromotionListener listener = AFGlobal.getPromotionListener();
		if (listener != null) {
			listener.onPromotion(purchase);
		}
	}

	/**
	 * After this, logPurchase no longer adds an action token or a test token.
	 */
	public synchronized void clearActionTracking() {
		trackedPromotion = null;
		trackedTestToken = null;
	}

	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * Lets a caller allow MAX_RETRY more timer retries for an entry whose retries ran out.
	 */
	public synchronized void resetRetry() {
		retryCount = 0;
	}

	/**
	 * Does nothing while a send is in flight or when the queue is empty, so calls from
	 * logPurchase, the retry timer and the handlers can overlap harmlessly.
	 */
	public synchronized void startRequest() {
		if (isRequesting || queue.isEmpty()) {
			return;
		}
		isRequesting = true;
		// peek rather than poll: the entry stays queued until it succeeds or is refused, so a
		// failure with no retry leaves it to be sent again.
		final Entry entry = queue.peek();
		AFPurchaseIndexPacket indexPacket = new AFPurchaseIndexPacket();
		indexPacket.setTimeout(AFRequestManager.getInstance().getTimeout());
		indexPacket.setHttpPacketHandler(new AFHttpPacketHandler<AFPurchaseIndexPacket>() {
			@Override
			public void onFinish(AFPurchaseIndexPacket packet) {
				if (packet.isError()) {
					onFailure(entry, packet.getException(), packet.getRetryTimerMilliseconds());
					return;
				}
				// A purchase without its own date is reported with the time it was logged.
				Date date = entry.purchase.getPurchaseDate() != null ? entry.purchase.getPurchaseDate() : new Date(entry.loggedAt);
				// Whole seconds between logging and this send; for example, 90,500 ms gives 90,
				// since the integer division truncates.
				long delayOffset = (System.currentTimeMillis() - entry.loggedAt) / 1000;
				AFPurchasePacket purchasePacket = new AFPurchasePacket(entry.purchase, packet.getPurchaseIndex(), date, delayOffset);
				purchasePacket.setTimeout(AFRequestManager.getInstance().getTimeout());
				purchasePacket.setHttpPacketHandler(new AFPurchasePacketHandler(entry));
				AFHttpPacketProcessor.getInstance().addPacket(purchasePacket);
			}
		});
		AFHttpPacketProcessor.getInstance().addPacket(indexPacket);
	}

	@SuppressLint("HandlerLeak")
	class AFPurchasePacketHandler extends AFHttpPacketHandler<AFPurchasePacket> {
		private final Entry entry;

		AFPurchasePacketHandler(Entry entry) {
			this.entry = entry;
		}

		@Override
		public void onFinish(AFPurchasePacket packet) {
			if (packet.isError()) {
				onFailure(entry, packet.getException(), packet.getRetryTimerMilliseconds());
				return;
			}
			// onFinish runs on the main thread, not inside a synchronized method, so the shared
			// state is changed under the manager's lock here.
			synchronized (AFPurchaseManager.this) {
				queue.remove(entry);
				retryCount = 0;
				isRequesting = false;
			}
			// Called after the lock block; startRequest takes the lock itself and sends the next
			// queued entry.
			startRequest();
		}
	}

	/**
	 * retryMilliseconds: above 0, the server asks for a retry after that time; below 0, it refused
	 * the purchase; 0, no answer came, and the purchase waits for the next session.
	 */
	private synchronized void onFailure(Entry entry, AFException e, long retryMilliseconds) {
		// Cleared first, so that the retry timer or a later logPurchase can start a send again.
		isRequesting = false;
		AFLogger.e_ex("purchase " + entry.purchase.getItemId() + " failed: " + e.getMessage());
		if (retryMilliseconds > 0) {
			// Once three retries are used up, no timer is started; the entry stays at the head
			// until something calls startRequest again.
			if (retryCount < MAX_RETRY) {
				retryCount++;
				// The timer fires on its own thread, so startRequest is posted to the main looper,
				// the same thread the packet handlers run on.
				final Handler main = new Handler(Looper.getMainLooper());
				retryTimer.start(retryMilliseconds, new TimerTask() {
					public void run() {
						main.post(new Runnable() {
							public void run() {
								startRequest();
							}
						});
					}
				});
			}
		} else if (retryMilliseconds < 0) {
			// A refused purchase is dropped before its listener is told, and the next entry is
			// started so the queue keeps moving.
			queue.remove(entry);
			if (entry.listener != null) {
				entry.listener.onException(entry.purchase, e);
			}
			startRequest();
		}
	}
}
