/*
 * Gathers SDK-wide constants, enums and static listener slots, and routes lifecycle events to the
 * managers. The host installs listeners through the setters; onExceptionCaught and onStartLoad
 * forward to them when one is set. AFConfig calls onLogicValueChanged after each profile change so
 * that request caches depending on logic values are dropped. The session hooks coordinate push
 * registration, purchase retries and the flush of queued requests. onUserChanged reloads the new
 * user's profile and stops any pending upload.
 */
package com.veldetix.sdk.etc;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFExceptionListener;
import com.veldetix.sdk.AFLoadListener;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardClaimListener;
import com.veldetix.sdk.util.AFLogger;

public class AFGlobal {
	
	public static final String SDK_VERSION = "2.5.7";
	
	/**
	 * Evaluates to "VeldeTix Android 2.5.7".
	 */
	public static final String USER_AGENT = "VeldeTix Android " + SDK_VERSION;
			
	public static final String STYLEABLE_NAME = "veldetix";
	/**
	 * Sentinels meaning no valid event or image size index.
	 */
	public static final int INVALID_EVENT_INDEX = -1;
	public static final int INVALID_IMAGE_SIZE_INDEX = -1;
	public static final int INTERSTITIAL_IMAGE_SIZE_INDEX = 0;
	
	public static enum OS_TYPE {
		INVALID,
		IOS,
		ANDROID
	}
	
	public static enum DEFAULT_VIEW_TYPE {
		NATIVE,
		WEB,
		DEEP_LINK,
		NO_MESSAGE,
		INVALID
	}
	
	public static enum SCREEN_ORIENTATION {
		INVALID,
		PORTRAIT,
		LANDSCAPE,
	};

	public static enum NETWORK_STATUS {
		NONE,
		WI_FI,
		MOBILE
	}
	
	/**
	 * Names of image assets used by the bar, logo, close button and push button states.
	 */
	public static final class asset {
	
		public static final String bar_background_image = "fresca_top.png";
		public static final String logo_image = "fresca_logo.png";
		public static final String close_button_image = "fresca_btn_close.png";
		
		public static final String push_btn_default = "fresca_push_btn_d.png";
		public static final String push_btn_pressed = "fresca_push_btn_s.png";
		public static final String push_btn_focused = "fresca_push_btn_f.png";
	
	}	
		
	
	// Listener
	
	private static AFExceptionListener exceptionListener = null;
	private static AFLoadListener loadListener = null;
	private static AFRewardClaimListener rewardClaimListener = null;
	private static AFPromotionListener promotionListener = null;
	private static AFContentRequestListener contentRequestListener = null;
	
	public static void setExceptionListener(AFExceptionListener listener) {
		exceptionListener = listener;
	}
	
	/**
	 * Without a listener the exception is only logged, and only in test mode.
	 */
	public static void onExceptionCaught(AFException e) {
		if (exceptionListener == null) {
			if (AFConfig.isTestMode()) {
				AFLogger.e_ex("onException() = " + e.getMessage());
			}
		} else {
			exceptionListener.onExceptionCaught(e);
		}
	}
	
	public static void setLoadListener(AFLoadListener l) {
		loadListener = l;
	}		
	
	public static void onStartLoad() {
		if (loadListener != null) {
			loadListener.onStart();
		}
	}
		
	public static AFRewardClaimListener getRewardClaimListener() {
		return rewardClaimListener;
	}

	public static void setRewardClaimListener(AFRewardClaimListener listener) {
		rewardClaimListener = listener;
	}
	
	public static AFPromotionListener getPromotionListener() {
		return promotionListener;
	}

	public static void setPromotionListener(AFPromotionListener listener) {
		promotionListener = listener;
	}
	
	public static AFContentRequestListener getContentRequestListener() {
		return contentRequestListener;
	}

	public static void setContentRequestListener(AFContentRequestListener listener) {
		contentRequestListener = listener;
	}
	
	public static void onLogicValueChanged() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.clearCacheByLogics();
		AFLogger.d("onLogicValueChanged");
	}
	
	
	
	// flag
	private static boolean shouldUpdatePushRegistration = false;
	
	/**
	 * Requests push registration at once and clears the deferred flag so onFinishSession does not
	 * repeat it.
	 */
	public static void onPushRegistrationChanged() {
		AFLogger.d("onPushRegistrationChanged = true");
		AFPushManager.getInstance().requestRegistration();
		shouldUpdatePushRegistration = false;
	}
	
	/**
	 * Cancels any pending registration request when a session starts.
	 */
	public static void onStartSession() {
		AFLogger.d("onStartSession = cancelRegistrationRequest");
		AFPushManager.getInstance().cancelRegistrationRequest();
		shouldUpdatePushRegistration = false;
	}
	
	/**
	 * At most one of push registration or the purchase retry runs here, and push registration
	 * takes precedence. Both require a device market app id.
	 */
	public static void onFinishSession() {
		if(shouldUpdatePushRegistration && AFUserProfile.getInstance().getDeviceMarketAppId() != null) {
			AFLogger.d("onFinishSession = AFPushManager.requestRegistration");
			AFPushManager.getInstance().requestRegistration();
			shouldUpdatePushRegistration = false;
		}
		else if(!AFPurchaseManager.getInstance().isEmpty() && AFUserProfile.getInstance().getDeviceMarketAppId() != null) {
			AFLogger.d("onFinishSession = AFPurchaseManager.startRequest");
			AFPurchaseManager.getInstance().resetRetry();
			AFPurchaseManager.getInstance().startRequest();
		} else {
			AFLogger.d("onFinishSession = do nothing");
		}
		
		// Queued requests are sent whichever branch ran above.
		AFRequestManager.getInstance().sendQueuedRequests();
	}
	
	/**
	 * Reloads the new user's stored parameters first, then drops user-dependent caches and
	 * purchase tracking, then stops the upload timer so the previous user's pending upload does
	 * not fire.
	 */
	public static void onUserChanged() {
		AFConfig.initializeCustomParameters();
		AFRequestManager.getInstance().clearCacheByUserChanging();
		AFPurchaseManager.getInstance().clearActionTracking();
		AFConfig.stopCustomParameterTimer();
	}
	
}
