/*
 * Shows at most one overlay at a time over the current activity. show takes a slot's loaded ad
 * from AFRequestManager, and display builds the overlay. When the image is not cached yet, display
 * fetches it on a background thread and retries on the main thread. Once the overlay is added, it
 * reports the display, may request a reward, and calls the listener. A touch on the image sends a
 * click, may request a reward, and opens the promotion or link. closeDefaultView removes the
 * overlay and calls onClose at most once. It also runs when the activity changes, since the
 * singleton registers itself for that.
 */
package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFShowListener;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.packet.AFClickPacket;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;

/**
 * Puts an ad over the current activity: its image, which opens the ad when touched, and a close
 * button.
 */
public class AFViewManager implements AFOnChangeActivityListener {
	private static AFViewManager instance = null;

	private FrameLayout defaultView = null;
	/**
	 * True from a completed display until closeDefaultView runs.
	 */
	private boolean isShowing = false;
	/**
	 * Reset on every display and set by a touch on the image, so it reflects only the current
	 * overlay.
	 */
	private boolean isUserClicked = false;
	private boolean isDeviceIdVisible = false;
	/**
	 * The listener of the current overlay. It is cleared on close, so onClose fires at most once.
	 */
	private AFShowListener showListener = null;

	public static synchronized AFViewManager getInstance() {
		if (instance == null) {
			// Registration happens only when the singleton is created, so the listener is added
			// once.
			instance = new AFViewManager();
			AFActivityManager.getInstance().addChangeActivityListener(instance);
		}
		return instance;
	}

	@Override
	public void onChangeActivity(Activity previous, Activity current) {
		// The view belongs to the activity it was added to.
		closeDefaultView(false);
	}

	public void show(boolean animated, AFShowListener listener) {
		// Slot 1 is the default.
		show(1, animated, listener);
	}

	public void show(int index, boolean animated, AFShowListener listener) {
		AFImpressionRequest request = AFRequestManager.getInstance().getLoadedImpressionRequest(index);
		if (request == null) {
			AFLogger.i_ex("show(" + index + "): no ad is loaded");
			if (listener != null) {
				listener.onShow(false);
			}
			return;
		}
		// The loaded ad is consumed here, before display runs, so a slot's ad is taken only once
		// even if display then finds no activity.
		AFRequestManager.getInstance().removeImpressionRequest(request);
		display(request.getAdInfo(), animated, listener);
	}

	public void showMessageBoxCampaign(AFImpressionRequest request) {
		// Message box campaigns are not in the slot map, so nothing is removed; they always
		// animate and have no listener.
		display(request.getAdInfo(), true, null);
	}

	private void display(final AdInfo adInfo, final boolean animated, final AFShowListener listener) {
		final Activity activity = AFActivityManager.getInstance().getActivity();
		byte[] image = AFImageCacheTable.getInstance().get(adInfo.content.imageUrl);
		// The activity is checked before the image, so a missing activity fails right away, even
		// for an uncached image.
		if (activity == null) {
			if (listener != null) {
				listener.onShow(false);
			}
			return;
		}
		if (image == null) {
			// A campaign's image is fetched on first show.
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				public void run() {
					try {
						AFImageCacheTable.getInstance().fetch(adInfo.content.imageUrl, AFConfig.getContentTimeoutInterval());
					} catch (Exception e) {
						AFLogger.e_ex("image: " + e);
					}
					main.post(new Runnable() {
						public void run() {
							if (AFImageCacheTable.getInstance().get(adInfo.content.imageUrl) != null) {
								display(adInfo, animated, listener);
							} else if (listener != null) {
								listener.onShow(false);
							}
						}
					});
				}
			}).start();
			return;
		}
		// A previous overlay is closed without animation, and its listener gets onClose before the
		// new listener is stored.
		closeDefaultView(false);
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

		defaultView = new FrameLayout(activity);
		// An alpha of 160 out of 255 gives a black backdrop at about 63% opacity.
		defaultView.setBackgroundColor(Color.argb(160, 0, 0, 0));
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickAd(adInfo);
			}
		});
		defaultView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button closeButton = new Button(activity);
		closeButton.setText("Close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDefaultView(true);
			}
		});
		// The close button sits in the top end corner, over the image.
		defaultView.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		if (isDeviceIdVisible) {
			TextView deviceIdView = new TextView(activity);
			deviceIdView.setTextColor(Color.WHITE);
			deviceIdView.setText(VeldeTix.getInstance(activity).getTestDeviceId());
			defaultView.addView(deviceIdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
		}
		// addContentView layers the overlay over the activity's existing content.
		activity.addContentView(defaultView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (animated) {
			// The overlay starts fully transparent, then fades in after the configured delay.
			defaultView.setAlpha(0f);
			defaultView.animate().alpha(1f).setStartDelay(AFConfig.getDelayAnimationDuration()).setDuration(AFConfig.getShowAnimationDuration());
		}
		isShowing = true;
		// State is set before the display report and the callback below, so a listener that closes
		// from onShow sees a shown overlay.
		isUserClicked = false;
		showListener = listener;

		AFRequestManager.getInstance().requestDisplay(adInfo);
		// LOGIC_DISPLAY rewards on display; LOGIC_CLICK rewards in onClickAd.
		if (adInfo.reward.logicType == AdInfo.REWARD_LOGIC_TYPE.LOGIC_DISPLAY) {
			AFRewardManager.requestReward(adInfo);
		}
		if (listener != null) {
			listener.onShow(true);
		}
	}

	private void onClickAd(AdInfo adInfo) {
		isUserClicked = true;
		// The click packet is queued without a handler.
		AFClickPacket packet = new AFClickPacket(adInfo.impression.accessToken, adInfo.impression.adImpressionId, adInfo.impression.testToken);
		packet.setTimeout(AFRequestManager.getInstance().getTimeout());
		AFHttpPacketProcessor.getInstance().addPacket(packet);
		if (adInfo.reward.logicType == AdInfo.REWARD_LOGIC_TYPE.LOGIC_CLICK) {
			AFRewardManager.requestReward(adInfo);
		}
		// A promotion takes precedence over the link; with neither, only the click is reported.
		if (adInfo.promotion != null) {
			AFPurchaseManager.getInstance().onPromotionClicked(adInfo);
		} else if (adInfo.content.linkUrl != null) {
			Activity activity = AFActivityManager.getInstance().getActivity();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.content.linkUrl));
			// NEW_TASK is added to the view intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// If starting the activity fails, the failure is logged and onClick still follows.
				activity.startActivity(intent);
			} catch (Exception e) {
				AFLogger.e_ex("cannot open " + adInfo.content.linkUrl + ": " + e);
			}
		}
		// onClick fires whichever path the touch took.
		if (showListener != null) {
			showListener.onClick();
		}
	}

	public void closeDefaultView(boolean animated) {
		if (defaultView == null) {
			return;
		}
		final View view = defaultView;
		// defaultView is cleared first, so a nested call, such as one from onClose, returns at
		// once; the local copy still lets the removal finish.
		defaultView = null;
		boolean wasShowing = isShowing;
		isShowing = false;
		Runnable remove = new Runnable() {
			public void run() {
				// The parent check lets the removal run safely on a view already detached, for
				// example with its activity.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
			}
		};
		if (animated) {
			view.animate().cancel();
			// With animation, the view is removed only when the fade-out ends.
			view.animate().alpha(0f).setStartDelay(0).setDuration(AFConfig.getCloseAnimationDuration()).withEndAction(remove);
		} else {
			remove.run();
		}
		// onClose fires only for an overlay that was shown. The listener is cleared before the
		// call, so a re-entrant close cannot fire it twice.
		if (wasShowing && showListener != null) {
			AFShowListener listener = showListener;
			showListener = null;
			listener.onClose();
		}
	}

	public void setDeviceIdVisible(boolean isVisible) {
		isDeviceIdVisible = isVisible;
	}

	public int getDefaultViewVisibility() {
		// GONE is reported whenever no overlay is shown.
		return (isShowing && defaultView != null) ? defaultView.getVisibility() : View.GONE;
	}

	public boolean isUserClickedDefaultView() {
		return isUserClicked;
	}
}
