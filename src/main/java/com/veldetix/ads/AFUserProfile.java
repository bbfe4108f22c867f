package com.veldetix.ads;

import android.content.Context;

import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUserType;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;

/**
 * An object used to keep application user's profile.
 */
public class AFUserProfile {

    /** The instance of the profile. */
    private static AFUserProfile instance = null;

    /** The device market app id. */
    private String deviceMarketAppId;

    /** The application's user Id. */
    private String appUserId;

    /** The Device Id. */
    private String deviceId;

    /** The user id key which is used for storing value in preference. */
    private static final String FRESCA_USER_ID_KEY = "fresca_current_user_id";
    /** The user type key which is used for storing value in preference. */
    private static final String FRESCA_USER_TYPE_KEY = "fresca_current_user_type";

    /** The user id. */
    private String userId;

    /** The user type. */
    private AFUserType userType;

    /**
     * Returns the instance of the profile.
     * 
     * @return the instance of the profile
     */
    public static AFUserProfile getInstance() {
        // Created on the first call and then reused, so every caller shares one profile.
        if (instance == null) {
            instance = new AFUserProfile();
        }
        return instance;
    }

    /**
     * Gets the deviceMarketAppId.
     * 
     * @return the deviceMarketAppId
     */
    public String getDeviceMarketAppId() {
        return deviceMarketAppId;
    }

    /**
     * Sets the deviceMarketAppId.
     * 
     * @param deviceMarketAppId the deviceMarketAppId to set
     */
    public void setDeviceMarketAppId(String deviceMarketAppId) {
        this.deviceMarketAppId = deviceMarketAppId;
    }

    /**
     * Gets the appUserId.
     * 
     * @return the appUserId
     */
    public String getAppUserId() {
        return appUserId;
    }

    /**
     * Sets the appUserId.
     * 
     * @param appUserId the appUserId to set
     */
    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    /**
     * Gets the deviceId.
     * 
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sets the deviceId.
     * 
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Used for signing-in.
     * 
     * @param userId the id of the signed-in user
     * @see AFUserType
     */
    public void userSignIn(String userId) {
        userSignIn(userId, AFUserType.USER);
    }

    /**
     * Used for signing-in.<br>
     * Every time this method is called, a sign-in request is sent, even for the same user.
     * 
     * @param userId the id of the signed-in user
     * @param userType the type of the signed-in user
     * @see AFUserType
     */
    public void userSignIn(String userId, AFUserType userType) {
        // The type is set before setUserId because setUserId saves both id and type. In the other
        // order, the new id would be stored with the previous type.
        synchronized (AFUserProfile.class) {
            this.userType = userType;
            setUserId(userId);
        }
    }

    /**
     * Used for signing-out.<br>
     * You may call this when you sign out your app's user.
     */
    public void userSignOut() {
        synchronized (AFUserProfile.class) {
            // Sign-out clears only the id, which is saved as the text "null". The last user type
            // stays stored.
            setUserId(null);
        }
    }

    /**
     * Gets the userId.
     * 
     * @return the userId
     */
    public String getUserId() {
        synchronized (AFUserProfile.class) {
            return userId;
        }
    }

    /**
     * Attaches user id to the key if user has logged-in.
     * 
     * @param key The key to attach.
     * @return The key with user id.
     */
    public String getUserKey(String key) {
        // For example, key "count" with user "u1" becomes "count:u1". With no user the key is
        // returned unchanged.
        String userId = getUserId();
        if (userId != null) {
            key += ":" + userId;
        }
        return key;
    }

    /**
     * Sets the userId.
     * 
     * @param userId the userId to set
     */
    private void setUserId(String userId) {
        synchronized (AFUserProfile.class) {
            // Null is mapped to the text "null" on both sides so compareTo never sees null. A null
            // id and a literal "null" id therefore count as the same user.
            String oldUserId = this.userId != null ? this.userId : "null";
            String newUserId = userId != null ? userId : "null";
            boolean changed = (oldUserId.compareTo(newUserId) != 0);
            this.userId = userId;
            saveUserIdValues();

            // Only a different id clears appUserId and calls onUserChanged. The sign-in request
            // below is sent in every case, so repeated sign-ins for the same user still issue a
            // request.
            if (changed) {
                this.setAppUserId(null);
                AFGlobal.onUserChanged();
            }

            AFRequestManager.getInstance().requestUserSignIn();
        }
    }

    /**
     * Saves the userId and its type in the preference.
     */
    private void saveUserIdValues() {
        String userId = getUserId();
        // An empty id or the text "null" is stored as "null". loadUserIdValues maps that back to
        // null.
        if (userId == null || userId.length() == 0 || userId.equals("null")) {
            userId = "null";
        }
        Context context = AFActivityManager.getInstance().getApplicationContext();
        AFSharedPreference.putString(context, FRESCA_USER_ID_KEY, userId);
        // This needs userType to be non-null, so a sign-in or loadUserIdValues must have set it
        // first.
        AFSharedPreference.putInt(context, FRESCA_USER_TYPE_KEY, userType.getType());
        AFLogger.d("saveUserIdValues: " + userId);
    }

    /**
     * Loads the userId and its type.
     */
    public void loadUserIdValues() {
        Context context = AFActivityManager.getInstance().getApplicationContext();
        String userId = AFSharedPreference.getString(context, FRESCA_USER_ID_KEY);
        // This mirrors saveUserIdValues, turning the stored "null", or an empty or missing value,
        // back into null.
        if (userId == null || userId.length() == 0 || userId.equals("null")) {
            userId = null;
        }
        // The fields are assigned directly, so loading neither runs the user-changed handling nor
        // sends a sign-in request.
        this.userId = userId;
        this.userType = AFUserType.getAFUserType(AFSharedPreference.getInt(context, FRESCA_USER_TYPE_KEY));
        AFConfig.initializeCustomParameters();
        AFLogger.d("loadUserIdValues: " + userId);
    }

    /**
     * Returns the type of the current user.
     * 
     * @return the userType
     */
    public AFUserType getUserType() {
        return userType;
    }

    /**
     * Returns whether a user of type {@link AFUserType#USER} is signed in.
     * 
     * @return the boolean
     */
    public boolean isSignedIn() {
        // Only a non-empty id of type USER counts as signed in. Any other type is reported as
        // signed out even when an id is set.
        if (userId == null || userId == "null" || userId.length() <= 0 || getUserType() != AFUserType.USER) {
            return false;
        } else {
            return true;
        }
    }

}
