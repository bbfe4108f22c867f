/*
 * Serves as the single entry point of the SDK, passing each call on to static managers for
 * configuration, requests, views, push, rewards, purchases, referrer and user profile. getInstance
 * creates the singleton and registers the caller's Activity with AFActivityManager, and most
 * instance methods later read that activity or its application context. startSession and load both
 * need an API key from setApiKey; without one they report NO_APIKEY and return before any device
 * or network work. The instance itself holds only the message box type; all other state lives in
 * the managers it calls.
 */
package com.veldetix.sdk;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.etc.AFCampaignActionType;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFMessageBoxType;
import com.veldetix.sdk.etc.AFUserType;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.push.AFPushNotification;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardClaimListener;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFViewManager;
import com.google.gson.Gson;

import java.util.List;

public class VeldeTix {

	/**
	 * Created lazily inside the synchronized getInstance; the constructor is private, so that
	 * method is the only way to get it.
	 */
	private static VeldeTix instance = null;
	/**
	 * Sent with every message box request made by loadMesageBox; it stays DEFAULT until
	 * setMessageBoxType changes it.
	 */
	private AFMessageBoxType messageBoxType = AFMessageBoxType.DEFAULT;

	private VeldeTix() {
	}

	/**
	 * The singleton is created even when context is null, but a null context is reported as
	 * NO_ACTIVITY and the caller gets null. Each call with a non-null activity replaces the one
	 * stored before, so passing the current foreground activity keeps later calls pointed at it.
	 */
	public static synchronized VeldeTix getInstance(Activity context) {
		if (instance == null) {
			instance = new VeldeTix();
		}
		if (context == null) {
			AFLogger.e_ex(new AFException(AFExceptionCode.NO_ACTIVITY).getMessage());
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_ACTIVITY));
			return null;
		}

		// Called only so the view manager singleton exists before the activity is registered; the
		// return value is discarded.
		AFViewManager.getInstance();
		AFActivityManager.getInstance().setActivity(context);
		return instance;
	}

	public static void setApiKey(String apiKey) {
		AFConfig.setApiKey(apiKey);
	}

	@Deprecated
	public static void setCustomParameter(int key, long value) {
		AFConfig.setCustomParameter(key, value);
	}

	public static void setPushRegistrationId(String registrationId) {
		AFPushManager.setPushRegistrationId(registrationId);
	}

	@Deprecated
	public static void setCustomParameter(int key, boolean value) {
		AFConfig.setCustomParameter(key, value);
	}

	@Deprecated
	public static void setInAppPurchaseCount(int count) {
		AFConfig.setInAppPurchaseCount(count);
	}

	@Deprecated
	public static void setIsInAppPurchasedUser(boolean isInAppPurchasedUser) {
		AFConfig.setIsInAppPurchasedUser(isInAppPurchasedUser);
	}

	public static void setExceptionListener(AFExceptionListener listener) {
		AFGlobal.setExceptionListener(listener);
	}

	/**
	 * The interval is given in seconds and stored in milliseconds, so 30 becomes 30000; the int
	 * product overflows for intervals above about 2,147,483 seconds.
	 */
	public static void setTimeoutInterval(int interval) {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.setTimeout(interval * 1000);
	}

	/**
	 * Integer division truncates, so a stored timeout of 2500 ms reads back as 2 seconds.
	 */
	public static int getTimeoutInterval() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		return (int)(requestManager.getTimeout() / 1000);
	}

	public static void setTestMode(boolean isTestMode) {
		AFConfig.setTestMode(isTestMode);
	}

	public static Activity getActivity() {
		return AFActivityManager.getInstance().getActivity();
	}

	/**
	 * Order: key check, device data fetch, push registration check, global session start notice,
	 * then the session request. A failure while fetching device data is reported but does not stop
	 * the session.
	 */
	public void startSession() {
		String apiKey = AFConfig.getApiKey();
		if (apiKey == null || apiKey.length() == 0) {
			AFLogger.e_ex(new AFException(AFExceptionCode.NO_APIKEY).getMessage());
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_APIKEY));
			return;
		}

		DeviceInfo device = DeviceInfo.sharedDevice();
		try {
			device.fetchData(AFActivityManager.getInstance().getActivity());
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(e));
		}

		AFPushManager.validatePushRegistration();
		AFGlobal.onStartSession();

		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.requestSession();
		// In test mode the registered activity is dereferenced to log its simple class name, so it
		// must be set by getInstance first.
		if (AFConfig.isTestMode()) {
			Activity testActivity = AFActivityManager.getInstance().getActivity();
			String testClass = testActivity.getClass().getSimpleName();
			AFLogger.i_ex("startSession() with " + testClass);
		}
	}

	/**
	 * Index 1 is the default used when no index is given.
	 */
	public void load() {
		load(1);
		return;
	}

	/**
	 * Runs the same key check and device fetch as startSession but skips push validation and the
	 * session start notice before loading the given index.
	 */
	public void load(int index) {
		String apiKey = AFConfig.getApiKey();
		if (apiKey == null || apiKey.length() == 0) {
			AFLogger.e_ex(new AFException(AFExceptionCode.NO_APIKEY).getMessage());
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_APIKEY));
			return;
		}
		DeviceInfo device = DeviceInfo.sharedDevice();
		// Exceptions from fetchData are wrapped in AFException and passed to the global handler,
		// not rethrown.
		try {
			device.fetchData(AFActivityManager.getInstance().getActivity());
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(e));
		}
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.load(index);
	}

	/**
	 * Passes a null listener, so no show callback is delivered.
	 */
	public void show() {
		show(null);
	}

	public void show(AFShowListener listener) {
		AFViewManager viewManager = AFViewManager.getInstance();
		viewManager.show(true, listener);
	}

	public void show(int index) {
		show(index, null);
	}

	public void show(int index, AFShowListener listener) {
		AFViewManager viewManager = AFViewManager.getInstance();
		viewManager.show(index, true, listener);
	}

	public void closeDefaultView() {
		AFViewManager viewManager = AFViewManager.getInstance();
		viewManager.closeDefaultView(true);
	}

	public void cancel() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.cancelAllRequests();
	}

	/**
	 * Clears two separate caches: the image cache table and the request manager's cache.
	 */
	public void clearCache() {
		AFImageCacheTable imageCacheTable = AFImageCacheTable.getInstance();
		imageCacheTable.clear();
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.clearCache();
	}

	/**
	 * Device data is fetched only while uniqueId is still null, so later calls reuse the stored
	 * id. If the fetch fails, the result is still null.
	 */
	public String getTestDeviceId() {
		DeviceInfo device = DeviceInfo.sharedDevice();
		if (device.uniqueId == null) {
			try {
				device.fetchData(AFActivityManager.getInstance().getActivity());
			} catch (Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
		}
		return device.uniqueId;
	}

	public void setPrintTestDeviceId(boolean isVisible) {
		AFViewManager viewManager = AFViewManager.getInstance();
		viewManager.setDeviceIdVisible(isVisible);
	}

	/**
	 * Same effect as the static setPushRegistrationId and handlePushRegistration; all three hand
	 * the id to AFPushManager.
	 */
	public void setPushRegistrationIdentifier(String registrationId){
		AFPushManager.setPushRegistrationId(registrationId);
	}

	public static boolean isFrescaNotification(Intent intent) {
		return AFPushManager.isFrescaNotification(intent);
	}

	@Deprecated
	public static Notification generateNotification(Context context, Intent intent, Class<?> receiverClass, String appName, int notificationImageResourceId, long notiTimeStamp) {
		return AFPushManager.generateNotification(context, intent, receiverClass,appName, notificationImageResourceId, notiTimeStamp);
	}

	public static AFPushNotification generateAFPushNotification(Context context, Intent intent, Class<?> receiverClass, String appName, int notificationImageResourceId, long notiTimeStamp) {
		return AFPushManager.generateAFPushNotification(context, intent, receiverClass,appName, notificationImageResourceId, notiTimeStamp);
	}

	public static void showNotification(Context context, Intent intent, Class<?> receiverClass, String appName, int notificationImageResourceId, long notiTimeStamp){
		AFPushManager.showNotification(context,intent,receiverClass,appName,notificationImageResourceId,notiTimeStamp);
	}

	public static void showNotification(AFPushNotification notification){
		AFPushManager.showNotification(notification);
	}

	public static void handlePushRegistration(String registrationId){
		AFPushManager.setPushRegistrationId(registrationId);
	}

	public static void handleBaiduPushRegistration(Intent intent){
		AFPushManager.handleBaiduPushRegistration(intent);
	}

	public int getDefaultViewVisibility(){
		AFViewManager viewManager = AFViewManager.getInstance();
		return viewManager.getDefaultViewVisibility();
	}

	public static void setLoadListener(AFLoadListener loadListener) {
		AFGlobal.setLoadListener(loadListener);
	}

	public static boolean isUserClickedDefaultView() {
		AFViewManager viewManager = AFViewManager.getInstance();
		return viewManager.isUserClickedDefaultView();
	}

	/**
	 * Reward, referrer and custom profile calls use the application context of the registered
	 * activity, not the activity itself.
	 */
	public void finishRewardClaim(String tokenId) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFRewardManager.finishRewardClaim(context, tokenId);
	}

	/**
	 * Always passes false as the first flag; only the deprecated overload lets the caller choose
	 * it.
	 */
	public void checkRewardItems() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFRewardManager.checkRewardItems(context, false, true);
	}

	@Deprecated
	public void checkRewardItems(boolean isSynchronized) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFRewardManager.checkRewardItems(context, isSynchronized, true);
	}

	@Deprecated
	public List<AFRewardItem> getAvailableRewardItems() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		return AFRewardManager.getAvailableRewardItems(context);
	}

	public String getReferrer() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		return AFRefererReciever.getReferrer(context);
	}

	public void setReferrer(String referrer) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFRefererReciever.setReferrer(context, referrer);
	}

	public long getCustomParameterValue(String key) {
		return AFConfig.getCustomParameter(key);
	}

	public long getCustomParameterValue(int key) {
		return AFConfig.getCustomParameter(key);
	}

	public boolean hasCustomParameterValue(String key) {
		return AFConfig.hasCustomParameter(key);
	}

	public boolean hasCustomParameterValue(int key) {
		return AFConfig.hasCustomParameter(key);
	}

	public void setCustomParameterValue(String key, long value) {
		AFConfig.setCustomParameter(key, value);
	}

	public void setCustomParameterValue(int key, long value) {
		AFConfig.setCustomParameter(key, value);
	}

	public void setCustomParameterValue(String key, boolean value) {
		AFConfig.setCustomParameter(key, value);
	}

	public void setCustomParameterValue(int key, boolean value) {
		AFConfig.setCustomParameter(key, value);
	}

	/**
	 * Increments by a delta of 1.
	 */
	public void incrCustomParameterValue(String key) {
		this.incrCustomParameterValue(key, 1);
	}

	@Deprecated
	public void incrCustomParameterValue(int key) {
		this.incrCustomParameterValue(key, 1);
	}

	public void incrCustomParameterValue(String key, long delta) {
		AFConfig.incrCustomParameterValue(key, delta);
	}

	/**
	 * The int key is turned into its decimal string, so key 7 updates the same counter as the
	 * string key "7".
	 */
	@Deprecated
	public void incrCustomParameterValue(int key, long delta) {
		String intKey = Integer.toString(key);
		AFConfig.incrCustomParameterValue(intKey, delta);
	}

	/**
	 * Increments the event counter named by key by 1.
	 */
	public void incrEventCounterValue(String key) {
		this.incrEventCounterValue(key, 1);
	}

	public void incrEventCounterValue(String key, long delta) {
		AFConfig.incrEventCounter(key, delta);
	}

	public boolean getCustomParameterBooleanValue(String key) {
		return AFConfig.getBooleanCustomParameter(key);
	}
	public boolean getCustomParameterBooleanValue(int key) {
		return AFConfig.getBooleanCustomParameter(key);
	}
	@Deprecated
	public void setNumberOfInAppPurchases(int eventCount) {
		AFConfig.setInAppPurchaseCount(eventCount);
	}

	@Deprecated
	public int getNumberOfInAppPurchases() {
		return AFConfig.getInAppPurchaseCount();
	}

	public void resetCustomProfile(String key) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFConfig.resetCustomProfile(context, key);
	}

	@Deprecated
	public void resetNumberOfInAppPurchases () {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFConfig.resetInAppPurchaseCount(context);
	}


	/**
	 * A null exception listener is passed on to the purchase manager.
	 */
	public void logPurchase(AFPurchase purchase) {
		logPurchase(purchase, null);
	}

	public void logPurchase(AFPurchase purchase, AFPurchaseExceptionListener exceptionListener) {
		AFPurchaseManager manager = AFPurchaseManager.getInstance();
		manager.logPurchase(purchase, exceptionListener);
	}

	/**
	 * Clears the purchase manager's action tracking state.
	 */
	public void cancelPromotionPurchase() {
		AFPurchaseManager manager = AFPurchaseManager.getInstance();
		manager.clearActionTracking();
	}

	public static void setRewardClaimListener(AFRewardClaimListener listener) {
		AFGlobal.setRewardClaimListener(listener);
	}

	public static void setPromotionListener(AFPromotionListener listener) {
		AFGlobal.setPromotionListener(listener);
	}

	public void signIn(String userName) {
		AFUserProfile.getInstance().userSignIn(userName, AFUserType.USER);
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("signIn(" + userName + ")");
		}
		return;
	}

	public void signInAsGuest() {
		AFUserProfile.getInstance().userSignIn(null, AFUserType.GUEST);
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("signInAsGuest()");
		}
		return;
	}

	public void signInAsGuest(String guestId) {
		AFUserProfile.getInstance().userSignIn(guestId, AFUserType.GUEST);
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("signInAsGuest(" + guestId + ")");
		}
		return;
	}

	/**
	 * Returns the same result as getSignedUserId.
	 */
	public String getSignnedUserId() {
		return getSignedUserId();
	}

	/**
	 * Returns the profile id whenever it is non-null, or when the user type is neither GUEST nor
	 * NONE even if the id is null. Otherwise it falls back to the device id: a guest signed in
	 * with a null id gets getTestDeviceId(), while a USER with a null id gets null.
	 */
	public String getSignedUserId() {
		AFUserType userType = AFUserProfile.getInstance().getUserType();
		String userId = AFUserProfile.getInstance().getUserId();
		if((userType != AFUserType.GUEST && userType != AFUserType.NONE) || userId != null)
			return AFUserProfile.getInstance().getUserId();
		else
			return getTestDeviceId();
	}

	/**
	 * Signing out is a guest sign-in with a null id, so getSignedUserId then returns the device
	 * id.
	 */
	public void signOut() {
		signInAsGuest();
	}

	public void setMessageBoxType(AFMessageBoxType messageBoxType){
		this.messageBoxType = messageBoxType;
		return;
	}

	public AFMessageBoxType getMessageBoxType(){
		return this.messageBoxType;
	}

	/**
	 * Sends the profile's current user id, which can be null for a guest, together with the stored
	 * message box type.
	 */
	public void loadMesageBox(AFJSONResponseListener listener) {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		String userId = AFUserProfile.getInstance().getUserId();
		requestManager.requestMessageBox(userId, this.messageBoxType, listener);
		return;
	}

	/**
	 * Looks up an impression that the request manager already holds for this token. An unknown
	 * token does nothing, with no report.
	 */
	public void showMesageBoxCampaign(String token) {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		AFImpressionRequest impression = requestManager.getImpressionRequestByMessageBoxToken(token);
		if(impression == null)
			return;
		AFViewManager viewManager = AFViewManager.getInstance();
		viewManager.showMessageBoxCampaign(impression);
		return;
	}

	/**
	 * token must be a JSON object whose id field is read, for example {"id":42} leads to
	 * requestMessageBoxDisplay(42). If parsing throws, or gives null so that t.id throws,
	 * INVALID_TOKEN is reported instead.
	 */
	public void trackCampaignAction(AFCampaignActionType actionType, String token) {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		Gson parser = new Gson();
		try {
			Token t = parser.fromJson(token, Token.class);
			requestManager.requestMessageBoxDisplay(t.id);
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.INVALID_TOKEN));
			return;
		}
		return;
	}

	/**
	 * Target type for Gson parsing in trackCampaignAction; its one field maps to the JSON key id.
	 */
	public class Token {
		/**
		 * Stays 0 when the JSON has no id key.
		 */
		int id;
	}
}
