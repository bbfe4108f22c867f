/*
 * Sends the device profile to the server with a PUT request. The app user id becomes the last path
 * segment of the URL, or "0" when there is none. The body carries device, purchase and user
 * fields, plus any stored old stickiness data. On success, onResponse stores the server's id as
 * the new app user id, passes custom_profile to AFConfig, and only then removes the old stickiness
 * data. A failed request therefore leaves that data in place to be sent again.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

public class AFProfilePacket extends AFHttpUrlConnectionPacket{

	public AFProfilePacket() {
		// The URL is fixed when the packet is built. An app user id set after construction does
		// not change it, and a null id yields the path ".../0".
		super(AFHttpMethodType.PUT , AFUrl.PROFILE.toString()+"/"+(AFUserProfile.getInstance().getAppUserId() == null ? "0" : AFUserProfile.getInstance().getAppUserId()));
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpConnection) throws ProtocolException {
		setGeneralHeader(httpConnection);
	}

	@Override
	public void onSetBody(OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
        DeviceInfo device = DeviceInfo.sharedDevice();
        
        QueryString query = new QueryString();
        query.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        query.put("device_id", DefaultToUtf8.encode(device.uniqueId));
        query.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        query.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        query.put("os_version", DefaultToUtf8.encode(device.osVersion));
        query.put("resolution",DefaultToUtf8.encode(device.screenSize));
        query.put("paid_flag", AFConfig.isInAppPurchasedUser());
        query.put("paid_count", AFConfig.getInAppPurchaseCount());
        query.put("custom_parameters", device.getCustomParameterJSONString());
        query.put("event_counters", device.getEventCounterJSONString());
        query.put("referrer", DefaultToUtf8.encode(device.referrer));
		query.put("local_time", DefaultToUtf8.encode(device.localTime));
		query.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));

		// Here the user fields come from the shared profile, unlike AFMessageBoxPacket, which uses
		// its own userId.
		if ( AFUserProfile.getInstance().getUserId() != null ) {
			query.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			query.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		
		String data = AFConfig.getOldStickinessData();
		// Old stickiness data is sent only when some is stored. onResponse removes it after a
		// successful reply.
		if(data != null){
			query.put("old_stickiness_parameters", data);
		}
		
		AFLogger.d(this, "[QueryString]\n" + query.toString());
		dos.writeBytes(query.formatQuery());
		dos.flush();
		dos.close();
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		
		byte[] data = readBytes(in);

		String jsonString = new String(data, "UTF-8");
		AFLogger.d(this, "[Response]\n" + jsonString);
		
		Gson gson = new Gson();
		ProfileJson json = gson.fromJson(jsonString, ProfileJson.class);
		
		// Gson returns null for empty text, which is reported as an invalid session request.
		if ( json == null ) {
			throw new AFException(AFExceptionCode.INVALID_SESSION_REQUEST);
		}
		
		// Alerts are handled before the error check, so they still take effect on error replies.
		handleAlert(json);
		
		if ( json.error != null ) {
			throw new AFException(json.error.type, json.error.message);
		}
		
		/**
		 * 取得server紀錄的appUserId
		 */
		String appUserId = Integer.toString(json.id);
		AFUserProfile.getInstance().setAppUserId(appUserId);
		
		
		// Server-side custom parameters and event counters are applied only when the reply
		// includes them.
		if(json.custom_profile != null )
		{
			AFConfig.updateDataFromServer(json.custom_profile);
		}
		
		// This runs last, so any exception above leaves the stickiness data stored for the next
		// request.
		AFConfig.removeOldStickinessData();
	}
	/**
	 * Holds the two maps exactly as the server sends them. They are passed as a whole through
	 * custom_profile to updateDataFromServer.
	 */
	public class CustomProfile
	{
		public Map<String,HashMap<String,Object>> custom_parameters;
		public Map<String,HashMap<String,Object>> event_counters;
	}
	
	public class ProfileJson extends BaseJson{
		private int id;
		private CustomProfile custom_profile;
		
	}
}
