/*
 * Keeps process-wide SDK settings and the user's custom profile in one lazily created instance,
 * which callers reach only through static methods. A config sent by the server is cached in memory
 * and stored as JSON in shared preferences. When one of its fields is nonzero, that value replaces
 * the built-in timeout or animation duration. Custom parameters and event counters live in two
 * string-keyed maps. Each setter or counter increment saves both maps when an application context
 * exists, clears logic-based request caches through AFGlobal, and arms a single timer that later
 * asks the request manager to upload the profile. Event counters follow an incr/sending handshake
 * driven by handleEventCounters, and updateDataFromServer merges server replies back in.
 */
package com.veldetix.sdk.etc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.packet.AFProfilePacket;
import com.veldetix.sdk.packet.AFSessionPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class AFConfig {
	
	// custom parameter related ==================================================================================
    public static final int EVENT_COUNTER_STATUS_IDLING = 0;
    /**
     * States passed to handleEventCounters: SENDING moves pending increments into "sending", DONE
     * discards them, and FAIL moves them back into "incr".
     */
    public static final int EVENT_COUNTER_STATUS_SENDING = 1;
    public static final int EVENT_COUNTER_STATUS_DONE = 2;
    public static final int EVENT_COUNTER_STATUS_FAIL = -1;
	
	/**
	 * Preference key that updateConfig writes the config JSON under and restoreConfig reads it
	 * from.
	 */
	private static final String CONFIG_KEY = "fresca_config";
	
	/**
	 * These two keys are stored through the user-scoped preference helpers, so each user keeps a
	 * separate copy of both maps.
	 */
	private static final String CUSTOM_PARAM_KEY = "custom_parameter_data";
	private static final String EVENT_COUNTER_KEY = "event_counter_data";
	
	/**
	 * Legacy key that is only read by getOldStickinessData and deleted by removeOldStickinessData.
	 */
	private static final String OLD_STICKINESS_CUSTOM_PARAM_KEY = "stickiness_custom_parameters";

	/**
	 * Upload delay used when no config is cached or its custom_params_timer_milliseconds is 0.
	 */
	private static final long kDefaultCustomParamsTimerInterval = 10000;

	/**
	 * Static rather than per instance. It stays at SENDING after a SENDING call so that repeated
	 * SENDING calls are ignored until DONE or FAIL returns it to IDLING.
	 */
	private static int currentEventCounterStatus = EVENT_COUNTER_STATUS_IDLING;
	// -----------------------------------------------------------------------------------------------------------------

	// about session
	private static final long kDefaultConnectionTimeoutInterval = 11000;
	/**
	 * With the connection timeout above and the animation durations below, these are the values
	 * the getters return when no config is cached or the matching config field is 0.
	 */
	private static final long kDefaultMessageTimeoutInterval = 10000;
	private static final long kDefaultContentTimeoutInterval = 5000;

	// view
	private static final long kDefaultDelayAnimationDuration = 250;
	private static final long kDefaultShowAnimationDuration = 300;
	private static final long kDefaultCloseAnimationDuration = 300;

	/**
	 * Created on the first getInstance call; every static accessor goes through it.
	 */
	private static AFConfig instance = null;

	private String apiKey;
	private boolean isTestMode; // more logs

	// about user profile
	private Map<String, HashMap<String, Object>> customParameters = new HashMap<String, HashMap<String, Object>>();
	/**
	 * In both maps each key maps to a small map. Custom parameters hold "value" and
	 * "new_data_flag". Event counters hold "value", "incr" (local increments not yet uploaded) and
	 * "sending" (increments handed to an upload in progress). The setters refuse a key that
	 * already exists in the other map.
	 */
	private Map<String, HashMap<String, Object>> eventCounters = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Package-private timer that only checkAndStartTimer arms; it is stopped before each upload
	 * and by stopCustomParameterTimer.
	 */
	AFTimer customParameterTimer = new AFTimer();

	// cached config
	private AFSessionPacket.SessionJson.Config config = null;

	/**
	 * Kept in memory only; nothing in this class writes it to preferences.
	 */
	private int inAppPurchaseCount = 0;
	
	@Deprecated
	private boolean isInAppPurchasedUser = false;
	
	/**
	 * Creates the single instance on first use and returns the same object afterwards.
	 */
	public static AFConfig getInstance() {
		if (instance == null)
			instance = new AFConfig();
		return instance;
	}

	private AFConfig() {
		apiKey = null;
	}

	public static void setApiKey(String apiKey) {
		getInstance().apiKey = apiKey;
	}

	public static String getApiKey() {
		return getInstance().apiKey;
	}

	public static boolean isTestMode() {
		return getInstance().isTestMode;
	}

	public static void setTestMode(boolean isTestMode) {
		getInstance().isTestMode = isTestMode;
	}
	
	/**
	 * Replaces both in-memory maps with the stored copies for the current user. Clearing first
	 * matters: when nothing is stored the helper returns null, and without the clear the previous
	 * user's values would survive. AFGlobal.onUserChanged calls this.
	 */
	public static void initializeCustomParameters() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		
		getInstance().customParameters.clear();
		Map<String, HashMap<String, Object>> customParameter = AFSharedPreference.getStringDepthMapWithUser(context, CUSTOM_PARAM_KEY);
		if (customParameter != null) {
			getInstance().customParameters.putAll(customParameter);
		}
		
		getInstance().eventCounters.clear();
		Map<String, HashMap<String, Object>> eventCounter = AFSharedPreference.getStringDepthMapWithUser(context, EVENT_COUNTER_KEY);
		if (eventCounter != null) {
			getInstance().eventCounters.putAll(eventCounter);
		}
	}
	
	/**
	 * A missing key or any parse exception leaves config null, so every getter falls back to its
	 * default.
	 */
	public static void restoreConfig(Context context) {
		try {
			String json = AFSharedPreference.getString(context, CONFIG_KEY);
			if (json != null) {
				Gson gson = new Gson();
				getInstance().config = gson.fromJson(json, AFSessionPacket.SessionJson.Config.class);
			} else {
				getInstance().config = null;
			}
		} catch (Exception e) {
			getInstance().config = null;
		}
	}

	/**
	 * Writes to preferences before updating the cached field. If serialization or the write
	 * throws, the cached config becomes null, not the older value.
	 */
	public static void updateConfig(Context context, AFSessionPacket.SessionJson.Config config) {
		synchronized (AFConfig.class) {
			try {
				Gson gson = new Gson();
				String json = gson.toJson(config);
		
				AFSharedPreference.putString(context, CONFIG_KEY, json);
				getInstance().config = config;
			} catch (Exception e) {
				getInstance().config = null;
			}
		}
	}

	/**
	 * Example: a cached connection_timeout_milliseconds of 0 gives 11000, and 8000 gives 8000.
	 * When config is non-null, request_data is read without a null check.
	 */
	public static long getConnectionTimeoutInterval() {
		return (getInstance().config != null && getInstance().config.request_data.connection_timeout_milliseconds != 0) ? getInstance().config.request_data.connection_timeout_milliseconds : kDefaultConnectionTimeoutInterval;
	}

	public static long getMessageTimeoutInterval() {
		return (getInstance().config != null && getInstance().config.request_data.message_timeout_milliseconds != 0) ? getInstance().config.request_data.message_timeout_milliseconds : kDefaultMessageTimeoutInterval;
	}

	public static long getContentTimeoutInterval() {
		return (getInstance().config != null && getInstance().config.request_data.content_timeout_milliseconds != 0) ? getInstance().config.request_data.content_timeout_milliseconds : kDefaultContentTimeoutInterval;
	}
	
	public static long getCustomParamsTimerInterval() {
		return (getInstance().config != null && getInstance().config.request_data.custom_params_timer_milliseconds != 0) ? getInstance().config.request_data.custom_params_timer_milliseconds : kDefaultCustomParamsTimerInterval;
	}
	
	/**
	 * Same fallback rule as the timeouts, but reads view_data. Example:
	 * close_animation_duration_milliseconds 0 gives 300.
	 */
	public static long getDelayAnimationDuration() {
		return (getInstance().config != null && getInstance().config.view_data.delay_animation_duration_milliseconds != 0) ? getInstance().config.view_data.delay_animation_duration_milliseconds : kDefaultDelayAnimationDuration;
	}

	public static long getShowAnimationDuration() {
		return (getInstance().config != null && getInstance().config.view_data.show_animation_duration_milliseconds != 0) ? getInstance().config.view_data.show_animation_duration_milliseconds : kDefaultShowAnimationDuration;
	}

	public static long getCloseAnimationDuration() {
		return (getInstance().config != null && getInstance().config.view_data.close_animation_duration_milliseconds != 0) ? getInstance().config.view_data.close_animation_duration_milliseconds : kDefaultCloseAnimationDuration;
	}
	
	//---------------------------------------------------------------------------------------
	// Custom parameter related
	//---------------------------------------------------------------------------------------	
	public static void saveProfileData(Context context) {
		// Both maps are written on the UI thread under the class lock, so the save happens after
		// the caller returns. A current activity is required to post the work.
		AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				synchronized (AFConfig.class) {
		          AFSharedPreference.putStringDepthMapWithUser(context, CUSTOM_PARAM_KEY, getInstance().customParameters);
		          AFSharedPreference.putStringDepthMapWithUser(context, EVENT_COUNTER_KEY, getInstance().eventCounters);
				}
			}
		});
	}
	
	/**
	 * Adds value to the counter's pending "incr". A new entry gets the string "null" as its
	 * "value" until the server supplies one. A key already used as a custom parameter is rejected
	 * with an error log and nothing changes. Example: stored incr 3, value 2 gives incr 5.
	 */
	public static synchronized void incrEventCounter(String key, long value) {
		if (getInstance().customParameters.get(key) != null) {
			AFLogger.e_ex("unique key \u2018" + key + "\u2019 is already set as a custom parameter");
		} else {
			
			synchronized (AFConfig.class) {
			
				HashMap<String, Object> eventCounterMap = getInstance().eventCounters.get(key);
				
				if (eventCounterMap == null) {
					eventCounterMap = new HashMap<String, Object>();
					eventCounterMap.put("value", "null");
				}
				
				long incr = 0;
				Object incrObj = eventCounterMap.get("incr");
				// Any stored "incr" that is not a Long counts as 0, so the new total is just
				// value.
				if (incrObj != null && incrObj instanceof Long) {
					incr = (Long)incrObj;
				}
				
				eventCounterMap.put("incr", incr + value);
	
				getInstance().eventCounters.put(key, eventCounterMap);
				
				Context context = AFActivityManager.getInstance().getApplicationContext();
				if (context != null) {
					saveProfileData(context);
				}
				
				// The change is saved and the upload timer armed before logic-based request caches
				// are cleared.
				checkAndStartTimer();
				AFGlobal.onLogicValueChanged();
				
				
				if (AFConfig.isTestMode()) {
					AFLogger.i_ex("incrEventCounter(" + key + "," + value + ")");
				}
				
			}
		}
	}
	
	/**
	 * The int overload turns the key into its decimal string, so 5 and "5" address the same
	 * counter.
	 */
	public static synchronized void incrEventCounter(int key, long value) {
		String keyString = Integer.toString(key);
		incrEventCounter(keyString, value);
	}
	
	public static void setCustomParameter(String key, long value) {
		setCustomParameterObject(key, value);
		
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
		}
	}
	
	public static synchronized void setCustomParameter(int key, long value) {
		String keyString = Integer.toString(key);
		setCustomParameterObject(keyString, value);
		
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
		}
	}
	
	/**
	 * The current value comes from getLongCustomParameter, which yields 0 for a missing or
	 * non-integer value. Example: stored 7 plus 3 gives 10, while stored true plus 3 replaces it
	 * with 3.
	 */
	public static synchronized void incrCustomParameterValue(String key, long value) {
		long orgValue = getLongCustomParameter(key);
		setCustomParameterObject(key, orgValue + value);
		
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("incrCustomParameterValue(" + key + "," + value + ")");
		}
	}
	
	public static void setCustomParameter(String key, boolean value) {
		setCustomParameterObject(key, value);
		
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
		}
	}
		
	public static void setCustomParameter(int key, boolean value) {
		String keyString = Integer.toString(key);
		setCustomParameterObject(keyString, value);
		
		if (AFConfig.isTestMode()) {
			AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
		}
	}
	
	/**
	 * All setCustomParameter overloads write through here. Setting "new_data_flag" to the string
	 * "true" marks the value as a local change, and updateDataFromServer then keeps it instead of
	 * taking the server's value. A key already used as an event counter is rejected with an error
	 * log.
	 */
	public synchronized static void setCustomParameterObject(String key, Object value) {
		if (getInstance().eventCounters.get(key) != null) {
			AFLogger.e_ex("unique key \u2018" + key + "\u2019 is already set as an event counter");
		} else {
			synchronized (AFConfig.class) {
		
				HashMap<String, Object> customParameterMap = getInstance().customParameters.get(key);
				if (customParameterMap == null) {
					customParameterMap = new HashMap<String, Object>();
				}
		
				customParameterMap.put("value", value);
				customParameterMap.put("new_data_flag", "true");
	
				getInstance().customParameters.put(key, customParameterMap);
				
				Context context = AFActivityManager.getInstance().getApplicationContext();
				if (context != null) {
					saveProfileData(context);
				}
				
				AFGlobal.onLogicValueChanged();
				checkAndStartTimer();
				
			}
		}
	}
		
	/**
	 * At most one upload timer runs at a time. Calls made while it is running are ignored, so all
	 * changes within one interval (10000 ms by default) produce a single requestUpdateProfile.
	 */
	public static void checkAndStartTimer() {
		// The timer is stopped inside its own callback, before requestUpdateProfile. A change made
		// during or after the upload therefore starts a fresh interval instead of being ignored.
		if (!getInstance().customParameterTimer.isRunning()) {
			AFLogger.d("customParameterTimer is starting :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
			getInstance().customParameterTimer.start(AFConfig.getCustomParamsTimerInterval(), new TimerTask() {
				public void run() {
					// If no activity exists when the timer fires, it is stopped without uploading;
					// the next change arms it again.
					Activity activity = AFActivityManager.getInstance().getActivity();
					if (activity == null) {
						getInstance().customParameterTimer.stop();
						return;
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							AFLogger.d("customParameterTimer is done :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
		
							getInstance().customParameterTimer.stop();
							AFRequestManager.getInstance().requestUpdateProfile();
						}
					});
				}
			});
		} else {
			AFLogger.d("customParameterTimer is ignored :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
		}
		
	}
	
	/**
	 * Example: incr 4, sending 0; SENDING gives incr 0, sending 4; a new increment of 2 gives incr
	 * 2; FAIL then gives incr 6, sending 0, while DONE would instead give incr 2, sending 0.
	 */
	public static void handleEventCounters(int status) {
		AFLogger.d("handleEventCounters = " + status + "(current = " + currentEventCounterStatus + ")");
		// A second SENDING while one is outstanding is dropped. Otherwise increments made after
		// the upload began would be folded into the in-flight "sending" amount.
		if (currentEventCounterStatus != EVENT_COUNTER_STATUS_IDLING && status == EVENT_COUNTER_STATUS_SENDING) {
			AFLogger.d("handleEventCounters IGNORED= " + status + "(current = " + currentEventCounterStatus + ")");
			return;
		}
		
		synchronized (AFConfig.class) {
			try {
				currentEventCounterStatus = status;
				
				Iterator<?> it = getInstance().eventCounters.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, HashMap<String, Object>> mapPairs = (Map.Entry<String, HashMap<String, Object>>)it.next();
		    	  
			        HashMap<String, Object> eventCounterMap = getInstance().eventCounters.get(mapPairs.getKey());
			        
			        long incr = 0;
			        // The stored values are cast to Long. Any other type throws, and the catch
			        // below logs it, so that call saves nothing.
			        if (eventCounterMap.get("incr") != null) {
			        	incr = (Long)eventCounterMap.get("incr");	
			        }
			        
			        long sending = 0;
			        if (eventCounterMap.get("sending") != null) {
			        	sending = (Long)eventCounterMap.get("sending");	
			        }
			        
			        switch (status) {
						case EVENT_COUNTER_STATUS_SENDING:
							sending += incr;
							incr = 0;
							break;
						case EVENT_COUNTER_STATUS_DONE:
							sending = 0;
							break;
						case EVENT_COUNTER_STATUS_FAIL:
							incr += sending;
							sending = 0;
							break;
			        }
			        
			        eventCounterMap.put("incr", incr);
			        eventCounterMap.put("sending", sending);
			        
			        getInstance().eventCounters.put(mapPairs.getKey(), eventCounterMap);
			    }
			    
			    Context context = AFActivityManager.getInstance().getApplicationContext();
			    if (context != null) {
			    	saveProfileData(context);
			    }
			    
			    // DONE and FAIL return the status to IDLING so the next SENDING is accepted.
			    if (currentEventCounterStatus != EVENT_COUNTER_STATUS_SENDING) {
			    	currentEventCounterStatus = EVENT_COUNTER_STATUS_IDLING;
			    }
			} catch (Exception e) {
				AFLogger.e_ex("AFConfig.handleEventCounters");
				e.printStackTrace();
			}
		}
		
		// Re-arms the upload timer after a failure so the increments moved back into "incr" are
		// retried.
		if (status == EVENT_COUNTER_STATUS_FAIL) {
			checkAndStartTimer();
		}
	}
	
	/**
	 * Merges a server profile into both maps and then saves them; local keys that the server omits
	 * are left as they are. Counter entries only get their "value" replaced, so pending "incr" and
	 * "sending" survive. Double and Float values are rounded to long, for example 2.5 becomes 3
	 * and 2.4 becomes 2.
	 */
	public static void updateDataFromServer(AFProfilePacket.CustomProfile updateData) {
		synchronized (AFConfig.class) {
			try {
				Map<String, HashMap<String, Object>> serverCustomParameters = updateData.custom_parameters;
				Map<String, HashMap<String, Object>> serverEventCounters = updateData.event_counters;
				
				if (serverCustomParameters != null && serverCustomParameters.size() > 0) {
					Iterator<?> it = serverCustomParameters.entrySet().iterator();
				    while (it.hasNext()) {
				    	Long longValue;
				    	
				        Map.Entry<String, HashMap<String, Object>> mapPairs = (Map.Entry<String, HashMap<String, Object>>)it.next();
			    	  
				        Object value = serverCustomParameters.get(mapPairs.getKey()).get("value");
				        String serverNewDataFlag = (String)serverCustomParameters.get(mapPairs.getKey()).get("new_data_flag");
				        
				        HashMap<String, Object> valueMap;
				        valueMap = getInstance().customParameters.get(mapPairs.getKey());
				        if (valueMap == null)
				        	valueMap = new HashMap<String, Object>();
				        
				        String newDataFlag = (String)valueMap.get("new_data_flag");
				        // A local value still flagged "true" is kept, so a local change waiting to
				        // upload is not overwritten by older server data.
				        if (newDataFlag == null || !newDataFlag.equals("true")) {
				            if (value instanceof Double) {
				            	longValue = Math.round((Double)value);
					            valueMap.put("value", longValue);
				            } else if (value instanceof Float) {
				            	longValue = (long)Math.round((Float)value);		
					            valueMap.put("value", longValue);
				            } else {
				            	valueMap.put("value", value);
				            }
				        }
				        // The server's flag is copied even when the local value was kept. Anything
				        // other than "true", including null, ends the local pending mark.
				        valueMap.put("new_data_flag", serverNewDataFlag);
				        
				        getInstance().customParameters.put(mapPairs.getKey(), valueMap);
				    }
				}
				
				if (serverEventCounters != null && serverEventCounters.size() > 0) {
					Iterator<?> it = serverEventCounters.entrySet().iterator();
				    while (it.hasNext()) {
				    	Long longValue;
				    	
				        Map.Entry<String, HashMap<String, Object>> mapPairs = (Map.Entry<String, HashMap<String, Object>>)it.next();
				
				        Object value = serverEventCounters.get(mapPairs.getKey()).get("value");
				        
				        HashMap<String, Object> eventCounterMap = getInstance().eventCounters.get(mapPairs.getKey());
				        if (eventCounterMap == null)
				        	eventCounterMap = new HashMap<String, Object>();
				        
				        if (value instanceof Double) {
				        	longValue = Math.round((Double)value);
						    eventCounterMap.put("value", longValue);
				        } else if (value instanceof Float) {
				        	longValue = (long)Math.round((Float)value);		
						    eventCounterMap.put("value", longValue);
				        } else {
				        	eventCounterMap.put("value", value);
				        }
				        
				        getInstance().eventCounters.put(mapPairs.getKey(), eventCounterMap);
				    }
				}
				
				Context context = AFActivityManager.getInstance().getApplicationContext();
				if (context != null) {
					saveProfileData(context);
				}
	
			} catch (Exception e) {
				AFLogger.e_ex("AFConfig.updateDataFromServer Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public static long getCustomParameter(String key) {
		return getLongCustomParameter(key);
	}
	
	/**
	 * Only Long or Integer values are returned; a Boolean, Double, "null" string or missing key
	 * gives 0.
	 */
	public static long getLongCustomParameter(String key) {
		if (getInstance().customParameters.get(key) != null && (getInstance().customParameters.get(key).get("value") instanceof Long || getInstance().customParameters.get(key).get("value") instanceof Integer)) {
			return ((Number)getInstance().customParameters.get(key).get("value")).longValue();
		}
		
		return 0;
	}
	
	public static long getCustomParameter(int key) {
		String keyString = Integer.toString(key);
		return getCustomParameter(keyString);
	}
	
	/**
	 * A missing key or non-Boolean value gives false.
	 */
	public static boolean getBooleanCustomParameter(String key) {
		if (getInstance().customParameters.get(key) != null && (getInstance().customParameters.get(key).get("value") instanceof Boolean)) {
			return (Boolean)getInstance().customParameters.get(key).get("value");
		}
		
		return false;
	}
	
	public static boolean getBooleanCustomParameter(int key) {
		String keyString = Integer.toString(key);
		return getBooleanCustomParameter(keyString);
	}

	
	public static boolean hasCustomParameter(String key) {
		return getInstance().customParameters.get(key) != null;
	}
	
	public static boolean hasCustomParameter(int key) {
		String keyString = Integer.toString(key);
		return hasCustomParameter(keyString);
	}
	
	/**
	 * Returns the live map, not a copy. Changes made through it skip persistence, cache clearing
	 * and the upload timer.
	 */
	public static Map<String, HashMap<String, Object>> getCustomParameterMap() {
		return getInstance().customParameters;
	}
		
	public static Map<String, HashMap<String, Object>> getEventCounterMap() {
		return getInstance().eventCounters;
	}
		
	/**
	 * Removes the key from both maps and saves them. It does not clear logic caches or arm the
	 * timer.
	 */
	public static void resetCustomProfile(Context context, String key) {
		getInstance().customParameters.remove(key);
		getInstance().eventCounters.remove(key);
		
		if (context != null) {
			saveProfileData(context);
		}
	}
	
	public static String getOldStickinessData() {
		String data = null;
		
		Context context = AFActivityManager.getInstance().getApplicationContext();
		if (context != null) {
			data = AFSharedPreference.getStringWithUser(context, OLD_STICKINESS_CUSTOM_PARAM_KEY);
		}
		
		return data;
	}
	
	public static void removeOldStickinessData() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		if (context != null) {
			AFSharedPreference.removeKeyWithUser(context, OLD_STICKINESS_CUSTOM_PARAM_KEY);
		}
	}
	
	/**
	 * Cancels a pending upload. Stored changes go out with the next upload once another change
	 * arms the timer again.
	 */
	public static void stopCustomParameterTimer() {
		AFLogger.d("customParameterTimer is stopped :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
		getInstance().customParameterTimer.stop();
	}
	
	public static void saveInAppPurchaseCount(Context context) {
	}

	public synchronized static void setInAppPurchaseCount(int inAppPurchaseCount) {
		getInstance().inAppPurchaseCount = inAppPurchaseCount;
	}
	
	public static int getInAppPurchaseCount() {
		return getInstance().inAppPurchaseCount;
	}
	
	public static void resetInAppPurchaseCount(Context context) {
		getInstance().inAppPurchaseCount = 0;
	}
	
	@Deprecated
	public static void setIsInAppPurchasedUser(boolean isInAppPurchasedUser) {
		getInstance().isInAppPurchasedUser = isInAppPurchasedUser;
	}
	
	@Deprecated
	public static boolean isInAppPurchasedUser() {
		return getInstance().isInAppPurchasedUser;
	}
	
}
