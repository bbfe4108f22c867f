/*
 * Static helpers over a single private SharedPreferences file that store strings, ints, booleans
 * and maps; maps are kept as Gson JSON strings. Each WithUser variant passes its key through
 * AFUserProfile.getUserKey and delegates to the plain method, so the entry actually touched is
 * whatever key that returns. Reads and writes lock on the class and write with synchronous
 * commit(). Exceptions are logged and turned into the default value, false, or an empty map
 * instead of being thrown. The map readers turn JSON numbers back into Long.
 */
package com.veldetix.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.veldetix.ads.AFUserProfile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AFSharedPreference {
    public static final String DOCUMENT_KEY = "fresca_document";
    
    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(DOCUMENT_KEY, Context.MODE_PRIVATE);
    }
    
    public static boolean hasKeyWithUser(Context context, String key) {
    	return hasKey(context, AFUserProfile.getInstance().getUserKey(key));
    }
    
    public static boolean hasKey(Context context, String key) {
        return getSharedPreferences(context).contains(key);
    }
    
    public static void removeKeyWithUser(Context context, String key) {
    	removeKey(context, AFUserProfile.getInstance().getUserKey(key));
    }
    
    public static void removeKey(Context context, String key) {
        try {
            synchronized (AFSharedPreference.class) {
                // commit() writes synchronously; its boolean result is ignored here, so a failed
                // removal is silent.
                getSharedPreferences(context).edit().remove(key).commit();
            }
        } catch (Exception e) {
        	AFLogger.d("getString() Error: " + e.toString());
        }
    }
    
    public static String getStringWithUser(Context context, String key) {
    	return getString(context, AFUserProfile.getInstance().getUserKey(key));
    }
    
    public static String getString(Context context, String key) {
        // The default is null, so a missing key returns null.
        return getString(context, key, null);
    }
    
    public static String getString(Context context, String key, String defaultValue) {
        String value = null;
        try {
            synchronized (AFSharedPreference.class) {
                // If the key holds a non-string value, getString throws ClassCastException, which
                // the catch turns into defaultValue.
                value = getSharedPreferences(context).getString(key, defaultValue);
            }
        } catch (Exception e) {
        	AFLogger.d("getString() Error: " + e.toString());
            return defaultValue;
        }
        return value;
    }
    
    public static boolean putStringWithUser(Context context, String key, String value) {
    	return putString(context, AFUserProfile.getInstance().getUserKey(key), value);
    }
    
    public static boolean putString(Context context, String key, String value) {
        boolean isOk = false;
        try {
            synchronized (AFSharedPreference.class) {
                // commit() returns false when the disk write fails; that false, or an exception,
                // makes this method return false.
                isOk = getSharedPreferences(context).edit().putString(key, value).commit();
            }
        } catch (Exception e) {
        	AFLogger.d("putString() Error: " + e.toString());
        }

        // Logged after the attempt whatever its outcome, so this line alone does not mean the
        // value was saved.
        AFLogger.d("putString(): " + key);
        
        return isOk;
    }
    
    public static int getIntWithUser(Context context, String key, int defaultValue) {
    	return getInt(context, AFUserProfile.getInstance().getUserKey(key), defaultValue);
    }
    
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }
    
    public static int getInt(Context context, String key, int defaultValue) {
        int value = 0;
        try {
            synchronized (AFSharedPreference.class) {
                // A value of another type under this key throws ClassCastException, and the catch
                // returns defaultValue.
                value = getSharedPreferences(context).getInt(key, defaultValue);
                AFLogger.d("getInt key = " + key + ", values = " + value);
            }
        } catch (Exception e) {
        	AFLogger.d("getInt() Error: " + e.toString());
            return defaultValue;
        }
        return value;
    }
    
    public static boolean putIntWithUser(Context context, String key, int value) {
    	return putInt(context, AFUserProfile.getInstance().getUserKey(key), value);
    }
    
    public static boolean putInt(Context context, String key, int value) {
        boolean isOk = false;
        try {
            synchronized (AFSharedPreference.class) {
                AFLogger.d("putInt key = " + key + ", values = " + value);
                isOk = getSharedPreferences(context).edit().putInt(key, value).commit();
            }
        } catch (Exception e) {
        	AFLogger.d("putInt() Error: " + e.toString());
        }
        return isOk;
    }
    
    public static boolean getBooleanWithUser(Context context, String key) {
    	return getBoolean(context, AFUserProfile.getInstance().getUserKey(key));
    }
    
    public static boolean getBoolean(Context context, String key) {
    	return getBoolean(context, key, false);
    }
    
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean value = false;
        try {
            synchronized (AFSharedPreference.class) {
                // As with getInt, a stored value of another type falls back to defaultValue
                // through the catch.
                value = getSharedPreferences(context).getBoolean(key, defaultValue);
                AFLogger.d("getBoolean key = " + key + ", values = " + value);
            }
        } catch (Exception e) {
        	AFLogger.d(e.toString());
            return defaultValue;
        }
        return value;
    }
    
    public static boolean putBooleanWithUser(Context context, String key, boolean value) {
    	return putBoolean(context, AFUserProfile.getInstance().getUserKey(key), value);
    }
    
    public static boolean putBoolean(Context context, String key, boolean value) {
        boolean isOk = false;
        try {
            synchronized (AFSharedPreference.class) {
                AFLogger.d("putBoolean key = " + key + ", values = " + value);
                isOk = getSharedPreferences(context).edit().putBoolean(key, value).commit();
            }
        } catch (Exception e) {
        	AFLogger.d("putBoolean() Error: " + e.toString());
        }
        return isOk;
    }
    
    public static boolean putStringDepthMapWithUser(Context context, String key, Map<String, HashMap<String, Object>> value) {
    	return putStringDepthMap(context, AFUserProfile.getInstance().getUserKey(key), value);
    }

    public static boolean putStringDepthMap(Context context, String key, Map<String, HashMap<String, Object>> value) {
    	String jsonStr = "{}";
    	try {
        	// For a null map, toJson succeeds but value.size() throws, so the catch stores "{}"
        	// instead.
        	jsonStr = new Gson().toJson(value);
        	AFLogger.d("putStringDepthMap key = " + key + ", values = " + jsonStr + ", valueSize = " + value.size());
    	} catch (Exception e) {
    		jsonStr = "{}";
    		e.printStackTrace();
    	}
    	
    	return putString(context, key, jsonStr);
    }
    
    public static boolean putMapWithUser(Context context, String key, Map<String, Object> value) {
    	return putMap(context, AFUserProfile.getInstance().getUserKey(key), value);
    }
    
    public static boolean putMap(Context context, String key, Map<String, Object> value) {
    	String jsonStr = "{}";
    	try {
        	// Numbers serialize as plain JSON numbers; a Long 5 is stored as 5 and comes back from
        	// getMap as Double 5.0, which getMap then rounds back to Long.
        	jsonStr = new Gson().toJson(value);
        	AFLogger.d("putMap key = " + key + ", values = " + jsonStr);
    	} catch (Exception e) {
    		jsonStr = "{}";
    	}
    	
    	return putString(context, key, jsonStr);
    }
    
    public static boolean putLongDepthMapWithUser(Context context, String key, Map<String, HashMap<Integer, Long>> value) {
    	return putLongDepthMap(context, AFUserProfile.getInstance().getUserKey(key), value);
    }

    public static boolean putLongDepthMap(Context context, String key, Map<String, HashMap<Integer, Long>> value) {
    	String jsonStr = "{}";
    	try {
        	// Integer keys become JSON string keys, so {"a": {3: 100}} is stored as
        	// {"a":{"3":100}}.
        	jsonStr = new Gson().toJson(value);
        	AFLogger.d("put2DepthMap key = " + key + ", values = " + jsonStr);
    	} catch (Exception e) {
    		jsonStr = "{}";
    	}
    	
    	return putString(context, key, jsonStr);
    }
    
    public static Map<String, HashMap<String, Object>> getStringDepthMapWithUser(Context context, String key) {
    	return getStringDepthMap(context, AFUserProfile.getInstance().getUserKey(key));
    }
    
    @SuppressLint("UseSparseArrays")
	public static Map<String, HashMap<String, Object>> getStringDepthMap(Context context, String key) {
    	Map<String, HashMap<String, Object>> map = new HashMap<String, HashMap<String, Object>>();

    	// getString takes this same class lock again inside the block, which Java monitors allow
    	// because they are reentrant.
    	synchronized (AFSharedPreference.class) {
	    	try {
	        	// A missing key falls back to "{}", which parses to an empty map.
	        	String jsonStr = getString(context, key, "{}");
	        	AFLogger.d("get2DepthMap key = " + key + ", values = " + jsonStr);
	        	Type typeOfMap = new TypeToken<Map<String, HashMap<String, Object>>>(){}.getType();
	        	map = new Gson().fromJson(jsonStr, typeOfMap);
	        	
	        	Iterator<?> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, HashMap<String, Object>> mapPairs = (Map.Entry<String, HashMap<String, Object>>) it.next();
					
					HashMap<String, Object> mapValue = mapPairs.getValue();
					
					Iterator<?> valueIt = mapValue.entrySet().iterator();
					
					while (valueIt.hasNext()) {
						Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) valueIt.next();
						Object value = pairs.getValue();

						// Gson parses numbers in Object-typed values as Double, so this rounds
						// them to Long, for example 42.0 becomes 42 and 2.5 becomes 3. Strings,
						// booleans and nested values are left as they are.
						if (value instanceof Double) {
							Long longValue = Math.round((Double)value);
							// This put only replaces the value of a key already in the HashMap,
							// which leaves its structure unchanged, so the iteration over it can
							// continue.
							mapValue.put(pairs.getKey(), longValue);
						}
						
						if (value instanceof Float) {
							// Math.round(Float) returns an int, hence the cast before boxing to
							// Long.
							Long longValue = (long) Math.round((Float)value);
							mapValue.put(pairs.getKey(), longValue);
						}
					}
				}
	        } catch (Exception e) {
	        	// If fromJson throws, map still refers to the empty HashMap created above, so the
	        	// caller gets an empty map.
	        	AFLogger.d("getStringDepthMap() Error: " + e.toString());
	        	e.printStackTrace();
	        }
    	}
    	
    	return map;
    }
    
    public static Map<String, Object> getMapWithUser(Context context, String key) {
    	return getMap(context, AFUserProfile.getInstance().getUserKey(key));
    }
    
    @SuppressLint("UseSparseArrays")
	public static Map<String, Object> getMap(Context context, String key) {
    	Map<String, Object> map = new HashMap<String, Object>();

    	synchronized (AFSharedPreference.class) {
	    	try {
	        	String jsonStr = getString(context, key, "{}");

	        	AFLogger.d("getMap key = " + key + ", values = " + jsonStr);
	        	
	        	Type typeOfMap = new TypeToken<Map<String, Object>>(){}.getType();
	        	// Same Double-to-Long rounding as getStringDepthMap, applied one level deep; a
	        	// missing key again yields an empty map through the "{}" default.
	        	map = new Gson().fromJson(jsonStr, typeOfMap);
	        	
	        	Iterator<?> it = map.entrySet().iterator();

				while (it.hasNext()) {
					Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it.next();
					Object value = pairs.getValue();

					if (value instanceof Double) {
						Long longValue = Math.round((Double)value);
						map.put(pairs.getKey(), longValue);
					}
					
					if (value instanceof Float) {
						Long longValue = (long) Math.round((Float)value);
						map.put(pairs.getKey(), longValue);
					}
				}
	        } catch (Exception e) {
	        	AFLogger.d("getMap() Error: " + e.toString());
	        }
    	}
    	
    	return map;
    }
    
    public static Map<String, HashMap<Integer, Long>> getLongDepthMapWithUser(Context context, String key) {
    	return getLongDepthMap(context, AFUserProfile.getInstance().getUserKey(key));
    }
    
    @SuppressLint("UseSparseArrays")
	public static Map<String, HashMap<Integer, Long>> getLongDepthMap(Context context, String key) {
    	Map<String, HashMap<Integer, Long>> map = new HashMap<String, HashMap<Integer, Long>>();

    	synchronized (AFSharedPreference.class) {
	    	try {
	        	String jsonStr = getString(context, key, "{}");
	        	AFLogger.d("get2DepthMap key = " + key + ", values = " + jsonStr);
	        	// With a fully typed TypeToken, Gson converts the inner keys to Integer ("3"
	        	// becomes 3) and the values to Long directly, so no rounding pass is needed. A
	        	// fractional value such as 1.5 cannot be read as Long and makes fromJson throw.
	        	Type typeOfMap = new TypeToken<Map<String, HashMap<Integer, Long>>>(){}.getType();
	        	map = new Gson().fromJson(jsonStr, typeOfMap);
	        } catch (Exception e) {
	        	// On that failure map is still the empty HashMap, which is returned.
	        	AFLogger.d("get2DepthMap() Error: " + e.toString());
	        }
    	}
    	
    	return map;
    }
}
