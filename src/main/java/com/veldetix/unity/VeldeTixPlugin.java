/*
 * Exposes the VeldeTix SDK to Unity scripts as static methods. Most copy their arguments into
 * final locals and post a Runnable that fetches the SDK through VeldeTix.getInstance with
 * UnityPlayer.currentActivity and calls one SDK method. Some, such as getTestDeviceId,
 * getAvailableRewardItems, isDefaultViewVisible and setTimeoutInterval, run on the caller's thread
 * and can return values. Static fields carry state between calls: isInit is set by the Runnable
 * that init posts and is read by isDefaultViewVisible, and signedUserId mirrors the last sign-in
 * request. Reward and promotion callbacks reach Unity as JSON strings through UnitySendMessage.
 */
package com.veldetix.unity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.reward.AFRewardClaimListener;
import com.veldetix.sdk.reward.AFRewardItem;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.List;

/**
 * Bridge from Unity to VeldeTix. Most calls are posted to the UI thread with runOnUiThread, so
 * they return before the SDK has done the work.
 */
public class VeldeTixPlugin {
	/**
	 * Gson target for logPurchase: Gson matches JSON keys to these field names exactly, so the
	 * Unity side must use the same capitalised names. Absent numeric keys leave Price and
	 * PurchaseType at 0.
	 */
	class AFPurchaseJson {
		@SuppressWarnings("unused")
		public Date PurchaseDate;
		@SuppressWarnings("unused")
		public String OrderId;
		@SuppressWarnings("unused")
		public String ReceiptData;
		@SuppressWarnings("unused")
		public String Signature;
		@SuppressWarnings("unused")
		public String ItemId;
		@SuppressWarnings("unused")
		public String ItemName;
		@SuppressWarnings("unused")
		public String CurrencyCode;
		@SuppressWarnings("unused")
		public double Price;
		@SuppressWarnings("unused")
		public int PurchaseType;

		private AFPurchaseJson() {}
	}

	/**
	 * Stays false from the start of init until its posted Runnable has created the SDK instance on
	 * the UI thread.
	 */
	public static boolean isInit = false;
	/**
	 * Holds the last value given to setGCMSenderId, null included.
	 */
	public static String gcmSenderId = null;
	/**
	 * Written on the caller's thread by each sign-in and sign-out method, so it reflects the
	 * request even before the posted SDK call has run.
	 */
	static String signedUserId = null;

	/**
	 * The API key is set at once on the calling thread, before the posted Runnable creates the
	 * instance. isInit is reset first, so a repeated init makes isDefaultViewVisible report false
	 * again until the new Runnable finishes.
	 */
	public static void init(String apiKey) {
		VeldeTix.setApiKey(apiKey);
		
		isInit = false;
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			VeldeTix.getInstance(UnityPlayer.currentActivity);
    			isInit = true;
    		}
    	});
	}
	
	/**
	 * A null sender id is only stored, and nothing is posted.
	 */
	public static void setGCMSenderId(String gcmSenderId) {
		VeldeTixPlugin.gcmSenderId = gcmSenderId;
		
		if (gcmSenderId != null) {
			final String _gcmSenderId = gcmSenderId;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Device and manifest checks run before any registration. Any Exception or
						// Error from them or later steps is logged under the "VeldeTix" tag and
						// swallowed, so the failure never reaches Unity.
						GCMRegistrar.checkDevice(UnityPlayer.currentActivity);
						GCMRegistrar.checkManifest(UnityPlayer.currentActivity);
						String pushRegistrationId = GCMRegistrar.getRegistrationId(UnityPlayer.currentActivity);
						// With no stored id, registration is started. The id just read, still
						// empty in that case, is passed to the SDK below anyway.
						if (pushRegistrationId.equals("")) {
							GCMRegistrar.register(UnityPlayer.currentActivity, _gcmSenderId);
						}

						VeldeTix.getInstance(UnityPlayer.currentActivity).setPushRegistrationIdentifier(pushRegistrationId);
					}
					catch (Exception e) {
						Log.w("VeldeTix", "setGCMSenderId failed: " + e.getMessage());
					}
					catch (Error err) {
						Log.w("VeldeTix", "setGCMSenderId failed: " + err.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Lets the Unity side hand over an id it obtained itself, bypassing the GCMRegistrar steps
	 * above.
	 */
	public static void setGCMPushRegistrationIdentifier(String pushRegistrationId) {
		final String _pushRegistrationId = pushRegistrationId;
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			VeldeTix.getInstance(UnityPlayer.currentActivity).setPushRegistrationIdentifier(_pushRegistrationId);
    		}
    	});
	}
	
	public static void startSession() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).startSession();
			}
		});
	}

	/**
	 * The id is recorded synchronously; the SDK sign-in happens later on the UI thread.
	 */
	public static void signIn(String userId) {
		signedUserId = userId;
		final String _userId = userId;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).signIn(_userId);
			}
		});
	}

	/**
	 * Clears signedUserId, as signOut does.
	 */
	public static void signInAsGuest() {
		signedUserId = null;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).signInAsGuest();
			}
		});
	}

	/**
	 * Unlike the no-argument guest sign-in, this keeps the given id in signedUserId.
	 */
	public static void signInAsGuest(String userId) {
		signedUserId = userId;
		final String _userId = userId;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).signInAsGuest(_userId);
			}
		});
	}

	public static void signOut() {
		signedUserId = null;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).signOut();
			}
		});
	}

	/**
	 * Returns the bridge's own record of the last sign-in call, not a value read back from the
	 * SDK.
	 */
	public static String getSignedUserId() {
		return signedUserId;
	}

	public static void load() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).load();
			}
		});
	}

	public static void load(int eventIndex) {
		final int _eventIndex = eventIndex;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).load(_eventIndex);
			}
		});
	}

	public static void show() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).show();
			}
		});
	}

	public static void show(int eventIndex) {
		final int _eventIndex = eventIndex;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).show(_eventIndex);
			}
		});
	}

	/**
	 * Visibility check and close happen in the same UI-thread Runnable. Only View.VISIBLE triggers
	 * the close; INVISIBLE or GONE leave the view alone.
	 */
	public static void closeDefaultViewWhenVisible() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				int visible = VeldeTix.getInstance(UnityPlayer.currentActivity).getDefaultViewVisibility();

				if (visible == View.VISIBLE) {
					VeldeTix.getInstance(UnityPlayer.currentActivity).closeDefaultView();
				}
			}
		});
	}


	/**
	 * Synchronous. Before init's Runnable has run, it posts instance creation and returns false.
	 * Afterwards it queries the SDK directly on the caller's thread, and any Exception or Error
	 * also yields false.
	 */
	public static boolean isDefaultViewVisible() {
		boolean isVisible = false;

		if (!isInit) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					VeldeTix.getInstance(UnityPlayer.currentActivity);
				}
			});
		}

		// After Initialization
		else {
			try {
				int visible = VeldeTix.getInstance(UnityPlayer.currentActivity).getDefaultViewVisibility();

				isVisible = (visible == View.VISIBLE);
			}
			catch (Error e) {}
			catch (Exception e) {}
		}

		return isVisible;
	}

	public static void closeDefaultView() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).closeDefaultView();
			}
		});
	}

	/**
	 * Forwarded as setNumberOfInAppPurchases.
	 */
	public static void setInAppPurchaseCount(int count) {
		final int _count = count;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setNumberOfInAppPurchases(_count);
			}
		});
	}

	/**
	 * The String-keyed and int-indexed overloads below each accept boolean or long values and
	 * forward unchanged to the matching setCustomParameterValue.
	 */
	public static void setCustomParameter(String key, boolean value) {
		final String _key = key;
		final boolean _value = value;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setCustomParameterValue(_key, _value);
			}
		});
	}

	public static void setCustomParameter(String key, long value) {
		final String _key = key;
		final long _value = value;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setCustomParameterValue(_key, _value);
			}
		});
	}

	/**
	 * Adds amount to a custom parameter, whereas incrEventCounter below targets
	 * incrEventCounterValue.
	 */
	public static void incrCustomParameterValue(String key, long amount) {
		final String _key = key;
		final long _amount = amount;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).incrCustomParameterValue(_key, _amount);
			}
		});
	}

	public static void incrEventCounter(String key, long amount) {
		final String _key = key;
		final long _amount = amount;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).incrEventCounterValue(_key, _amount);
			}
		});
	}

	public static void setCustomParameter(int index, boolean value) {
		final int _index = index;
		final boolean _value = value;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setCustomParameterValue(_index, _value);
			}
		});
	}

	public static void setCustomParameter(int index, long value) {
		final int _index = index;
		final long _value = value;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setCustomParameterValue(_index, _value);
			}
		});
	}

	public static void resetCustomProfile(String key) {
		final String _key = key;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).resetCustomProfile(_key);
			}
		});
	}

	/**
	 * Applied immediately through the static SDK setter; no instance or UI thread is needed.
	 */
	public static void setTimeoutInterval(int timeoutInterval) {
		VeldeTix.setTimeoutInterval(timeoutInterval);
	}

	public static void setPrintTestDeviceId(boolean isPrinting) {
		final boolean _isPrinting = isPrinting;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setPrintTestDeviceId(_isPrinting);
			}
		});
	}

	// This function doesn't run on UI thread.
	public static String getTestDeviceId() {
		// Calls getInstance from the caller's thread and returns the id synchronously.
		return VeldeTix.getInstance(UnityPlayer.currentActivity).getTestDeviceId();
	}

	/**
	 * Unlike getTestDeviceId, the value only goes to the log, from the UI thread.
	 */
	public static void printTestDeviceIdByLog() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				String testDeviceId = VeldeTix.getInstance(UnityPlayer.currentActivity).getTestDeviceId();
				Log.i("VeldeTix", "VeldeTix.getTestDeviceId() = " + testDeviceId);
			}
		});
	}
	
	public static void printReferrerByLog() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				String referrer = VeldeTix.getInstance(UnityPlayer.currentActivity).getReferrer();
				Log.i("VeldeTix", "VeldeTix.getReferrer() = " + referrer);
			}
		});
	}

	public static void setReferrer(String referrer) {
		final String _referrer = referrer;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setReferrer(_referrer);
			}
		});
	}
	
    @SuppressLint("NewApi")
	public static String getAppName(Context context) {
		String appName = null;
		try {
			int stringId = context.getApplicationInfo().labelRes;
			appName = context.getApplicationContext().getString(stringId);
			
	        //Fail safe app name
			if (appName == null) {
				appName = "app_name is not set";
			}
        } catch (Exception e){
        	//Fail safe app name
        	appName = "app_name is not set";
        }
        return appName;
    }

	/**
	 * The flag is passed through unchanged to the SDK.
	 */
	public static void checkRewardItems(boolean isSynchronized) {
		final boolean _isSynchronized = isSynchronized;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix veldetix = VeldeTix.getInstance(UnityPlayer.currentActivity);
				veldetix.checkRewardItems(_isSynchronized);
			}
		});
	}
	
	// This function doesn't run on UI thread.
	public static List<AFRewardItem> getAvailableRewardItems() {
		// Returns the SDK's list directly to the caller on its own thread.
		return VeldeTix.getInstance(UnityPlayer.currentActivity).getAvailableRewardItems();
	}
	
	// Forwards reward claims to the given Unity game object and method as JSON
	public static void setRewardItemListener(String gameObjectName, String methodName) {
		final String _gameObjectName = gameObjectName;
		final String _methodName = methodName;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// getInstance runs before the static listener is set, so the SDK exists when
				// claims can arrive. A null object or method name clears the listener instead.
				VeldeTix.getInstance(UnityPlayer.currentActivity);
				if (_gameObjectName != null && _methodName != null) {
					VeldeTix.setRewardClaimListener(new AFRewardClaimListener() {
						@Override
						public void onRewardClaim(AFRewardItem rewardItem) {
							// Each claim reaches Unity as the item's toJson string, sent to the
							// captured object and method.
							UnityPlayer.UnitySendMessage(_gameObjectName, _methodName, rewardItem.toJson());
						}
					});
				}
				else {
					VeldeTix.setRewardClaimListener(null);
				}
			}
		});
	}
	
	public static void finishRewardClaim(String rewardClaimToken) {
		final String _rewardClaimToken = rewardClaimToken;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix veldetix = VeldeTix.getInstance(UnityPlayer.currentActivity);
				veldetix.finishRewardClaim(_rewardClaimToken);
			}
		});
	}

	/**
	 * Same scheme as setRewardItemListener, but each promotion purchase is sent as toPluginJson.
	 */
	public static void setPromotionListener(String gameObjectName, String methodName) {
		final String _gameObjectName = gameObjectName;
		final String _methodName = methodName;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity);
				if (_gameObjectName != null && _methodName != null) {
					VeldeTix.setPromotionListener(new AFPromotionListener() {
						@Override
						public void onPromotion(AFPurchase promotionPurchase) {
							UnityPlayer.UnitySendMessage(_gameObjectName, _methodName, promotionPurchase.toPluginJson());
						}
					});
				}
				else {
					VeldeTix.setPromotionListener(null);
				}
			}
		});
	}
	
	public static void cancel() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).cancel();
			}
		});
	}

	public static void cancelPromotionPurchase() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).cancelPromotionPurchase();
			}
		});
	}

	// The purchase is passed from Unity as a JSON string
	public static void logPurchase(String purchaseJson) {
		// Parsing happens inside the UI-thread Runnable, so a malformed string only prints a stack
		// trace and nothing goes back to Unity.
		final String jsonStr = purchaseJson;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// PurchaseDate must be in month/day/year, 24-hour form matching this pattern,
					// or Gson throws and the purchase is dropped.
					Gson gson = new GsonBuilder()
					.setDateFormat("MM/dd/yyyy HH:mm:ss")
					.create();
					AFPurchaseJson json = gson.fromJson(jsonStr, AFPurchaseJson.class);
					// Gson returns null for empty input, so this turns it into an exception that
					// the catch below handles.
					if (json == null) {
						throw new Exception("Invalid purchaseJson");
					}
					
					// The integer PurchaseType is mapped through AFPurchase.Type.fromInteger. The
					// receipt is built from the order id, receipt data and signature together.
					AFPurchase purchase = new AFPurchase.Builder(AFPurchase.Type.fromInteger(json.PurchaseType))
					.setItemId(json.ItemId)
					.setItemName(json.ItemName)
					.setCurrencyCode(json.CurrencyCode)
					.setPrice(json.Price)
					.setPurchaseDate(json.PurchaseDate)
					.setReceipt(json.OrderId, json.ReceiptData, json.Signature)
					.build();

					// Errors the SDK reports later through this listener are only logged.
					VeldeTix.getInstance(UnityPlayer.currentActivity).logPurchase(purchase, new AFPurchaseExceptionListener() {
						@Override
						public void onException(AFPurchase purchase, AFException e) {
							Log.e("VeldeTix", "AFPurchaseExceptionListener.onException = " + e.getMessage());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Although the setter is static like setTimeoutInterval, it is still posted to the UI thread.
	 */
	public static void setTestMode(boolean enabled) {
		final boolean _enabled = enabled;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				VeldeTix.setTestMode(_enabled);
			}
		});
	}
}
