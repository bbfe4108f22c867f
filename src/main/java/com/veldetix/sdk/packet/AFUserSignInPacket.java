/*
 * Runs the user sign-in HTTP exchange: a POST to the sign-in URL whose body is built from device
 * info, config, the push registration id and the user profile singleton. onSetBody writes that
 * body. onResponse parses the reply with Gson into SignInJson and throws AFException when the
 * reply is empty or reports an error; otherwise it stores the returned app user id and custom
 * profile. Old stickiness data is sent only when config has some, and is removed only after a
 * response passes every check, so a failed sign-in leaves it stored.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFUserSignInPacket extends AFHttpUrlConnectionPacket {
	/**
	 * Gson target for the sign-in reply; the error field read in onResponse comes from BaseJson.
	 * Because app_user_id is an int, a reply without it leaves 0, which is later stored as "0".
	 */
	public class SignInJson extends BaseJson {
		private int app_user_id;
		private AFProfilePacket.CustomProfile custom_profile;
	}
	
	public AFUserSignInPacket() {
		super(AFHttpMethodType.POST, AFUrl.USER_SIGN_IN.toString());
	}
	
	@Override
	public String getQueryString() {
		// Returns null because every parameter travels in the POST body written by onSetBody.
		return null;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpClient) throws ProtocolException {
		setGeneralHeader(httpClient);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream out = new DataOutputStream(outputStream);
        final DeviceInfo deviceInfo = DeviceInfo.sharedDevice();
        QueryString queryString = new QueryString();
        // Most string values pass through DefaultToUtf8.encode; timezone_offset, orientation,
        // os_platform, custom_parameters, event_counters and user_type go in unencoded.
        queryString.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        queryString.put("locale", DefaultToUtf8.encode(deviceInfo.locale));
        queryString.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
        queryString.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
        queryString.put("timezone_name", DefaultToUtf8.encode(deviceInfo.timezoneName));
        queryString.put("timezone_offset", deviceInfo.timezoneOffset);
        queryString.put("local_time", DefaultToUtf8.encode(deviceInfo.localTime));
        queryString.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        queryString.put("resolution", DefaultToUtf8.encode(deviceInfo.screenSize));
        queryString.put("orientation", deviceInfo.orientation);
        queryString.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        queryString.put("os_version", DefaultToUtf8.encode(deviceInfo.osVersion));
        queryString.put("device_model", DefaultToUtf8.encode(deviceInfo.model));
        queryString.put("app_version", DefaultToUtf8.encode(deviceInfo.appVersion));
        queryString.put("custom_parameters", deviceInfo.getCustomParameterJSONString());
        queryString.put("event_counters", deviceInfo.getEventCounterJSONString());
        queryString.put("referrer", DefaultToUtf8.encode(deviceInfo.referrer));
        queryString.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
        queryString.put("device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
        queryString.put("app_user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getAppUserId()));
        queryString.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
        queryString.put("user_type", AFUserProfile.getInstance().getUserType().getType());
        
        String oldStickinessData = AFConfig.getOldStickinessData();
        
        // A null from config means nothing is pending, so the parameter is left out entirely
        // rather than sent empty.
        if(oldStickinessData != null)
        	queryString.put("old_stickiness_parameters", oldStickinessData);
        AFLogger.d(this, "[QueryString]\n" + queryString.toString());
        
        // DataOutputStream.writeBytes keeps only the low byte of each char, so any char above 0xFF
        // in the formatted query would be cut down to one byte.
        out.writeBytes(queryString.formatQuery());
        out.flush();
		// Closing the wrapper also closes the output stream passed in, so nothing may be written
		// to it after this method.
		out.close();
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		byte[] responseData = readBytes(inputStream);
		String strResponse = new String(responseData, "UTF-8");
		AFLogger.d(this, "[Response]\n" + strResponse);
        
        Gson gson = new Gson();
        // Gson returns null for an empty body, which the check below turns into
        // INVALID_USER_SIGN_IN_REQUEST; malformed JSON instead makes fromJson itself throw.
        SignInJson json = gson.fromJson(strResponse, SignInJson.class);
        
        // check valid sign-in response
        if (json == null) {
         	throw new AFException(AFExceptionCode.INVALID_USER_SIGN_IN_REQUEST);
        }
        
        // handling Alert Message
        handleAlert(json);
        
        // handling Error
        if (json.error != null) {
        	// handleAlert has already run, so an alert carried in an error reply is still handled
        	// before this throw stops the rest of the method.
        	throw new AFException(json.error.type, json.error.message);
        }
        
       	// For a reply with "app_user_id": 1234, the profile receives "1234". This happens before
       	// the custom profile update and the stickiness cleanup, which run only if nothing above
       	// threw.
       	String appUserId = Integer.toString(json.app_user_id);
       	AFUserProfile.getInstance().setAppUserId(appUserId);
        
        // update info.
        if (json.custom_profile != null) {
        	AFConfig.updateDataFromServer(json.custom_profile);
        }
        
        // remove old stickiness data.
       	AFConfig.removeOldStickinessData();
	}
}
