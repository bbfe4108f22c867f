/*
 * Builds a POST request for the message box endpoint. The body is form-encoded and carries device,
 * session and user fields. onResponse first tries to read the reply as an error object. If that
 * parse throws, the reply is taken as a JSON array of campaigns: the raw text is kept for
 * getResponseString, and the sdk_data of each entry is parsed into an AdInfo and added to
 * impressions. Callers read getImpressions and getResponseString only after onResponse has run.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFMessageBoxType;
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
import java.util.ArrayList;

public class AFMessageBoxPacket extends AFHttpUrlConnectionPacket {

	/**
	 * When null, user_id and user_type are left out of the body. It is also passed unchanged to
	 * parseImpression for every entry.
	 */
	private String userId = null;
	private AFMessageBoxType messageBoxType;
	/**
	 * getImpressions returns this list itself, so callers see it change when a later reply clears
	 * and refills it.
	 */
	private ArrayList<AdInfo> impressions = new ArrayList<AdInfo>();
	/**
	 * Set only when the reply fails to parse as an error object, and set to null when nothing
	 * could be read.
	 */
	private String jsonResponseString;
	/**
	 * One element of the success array. sdk_data is a JSON string nested inside the JSON, so it is
	 * parsed a second time as an impression.
	 */
	private class MessageBoxCampaignJson
	{
		private String sdk_data;
	}
	/**
	 * Adds no fields of its own. It exists only to test whether the reply is an object carrying an
	 * error.
	 */
	private class MessageBoxErrorJson extends BaseJson
	{
	}
	
	public AFMessageBoxPacket(String uid, AFMessageBoxType type) {
		super(AFHttpMethodType.POST, AFUrl.MESSAGE_BOX.toString());
		userId = uid;
		messageBoxType = type;
	}
	
	@Override
	public String getQueryString() {
		// Returns null because every field travels in the POST body written by onSetBody.
		return null;
	}
	public ArrayList<AdInfo> getImpressions()
	{
		return impressions;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpConnection) throws ProtocolException {
		setGeneralHeader(httpConnection);
	}

	@Override
	public void onSetBody(OutputStream out) throws IOException {
		
		// The stream is closed at the end of this method, so the whole body must be written in
		// this single call.
		DataOutputStream dos = new DataOutputStream(out);
        DeviceInfo device = DeviceInfo.sharedDevice();
        
        QueryString query = new QueryString();
        query.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        query.put("locale", DefaultToUtf8.encode(device.locale));
        query.put("device_id", DefaultToUtf8.encode(device.uniqueId));
        query.put("network_status", device.networkStatus);
        query.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
        query.put("timezone_name", DefaultToUtf8.encode(device.timezoneName));
        query.put("timezone_offset", device.timezoneOffset);
        query.put("local_time", DefaultToUtf8.encode(device.localTime));
        query.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        query.put("resolution", DefaultToUtf8.encode(device.screenSize));
        query.put("orientation", device.orientation);
        query.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        query.put("os_version", DefaultToUtf8.encode(device.osVersion));
        query.put("device_model", DefaultToUtf8.encode(device.model));
        query.put("app_version", DefaultToUtf8.encode(device.appVersion));
        query.put("paid_count", AFConfig.getInAppPurchaseCount());
        query.put("custom_parameters", device.getCustomParameterJSONString());
        query.put("event_counters", device.getEventCounterJSONString());
        query.put("referrer", DefaultToUtf8.encode(device.referrer));
        query.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
		query.put("cached_flag", "false");
		query.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		query.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		query.put("multiple_match_flag", "true");
		query.put("app_user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getAppUserId()));
		
		// user_type is sent only together with user_id, and it comes from the shared profile, not
		// from this packet.
		if( userId != null ){
			query.put("user_id", DefaultToUtf8.encode(userId));
			query.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		
		// The type code is sent as a decimal string, for example 2 becomes "2".
		query.put("message_box_type",Integer.toString(messageBoxType.getType()));
		query.put("json_flag","true");
		AFLogger.d(this, "[QueryString]\n" + query.toString());
		// DataOutputStream.writeBytes keeps only the low eight bits of each char, so the formatted
		// query must already be single-byte text.
		dos.writeBytes(query.formatQuery());
		dos.flush();
		dos.close();
	}
	public String getResponseString()
	{
		return jsonResponseString;
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		byte[] data = readBytes(in);
		
		// An empty read clears the stored response and calls error() before throwing, so the
		// caller sees a failure and no stale text.
		if ( data == null ) {
			jsonResponseString = null;
			error();
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_DISPLAYED);
		}
		
		String jsonString = new String(data, "UTF-8");
		
		Gson gson = new Gson();
		
		try
		{
			// Gson throws when it meets an array where it expects an object. That exception is
			// what leads into the success path in the catch below.
			MessageBoxErrorJson errorJson = gson.fromJson(jsonString, MessageBoxErrorJson.class);
			
			// Gson returns null for empty input, which is treated as an invalid reply.
			if ( errorJson == null ) {
				error();
				throw new AFException(AFExceptionCode.INVALID_ADREQEST_ACTIVE);
			}
			handleAlert(errorJson);
			// handleAlert has already run, so alerts are handled even for a reply that turns out
			// to be an error.
			if ( errorJson.error != null ) {
				error();
				throw new AFException(errorJson.error.type, errorJson.error.message);
			}
		} catch (Exception e) {
			// 請求成功時EXCEPTION代表傳回是CAMPAIGN'JSON
			if (e instanceof AFException) {
				// Rethrowing here keeps the error checks above from being swallowed. Only parse
				// failures fall through to the campaign path.
				throw e;
			}
			jsonResponseString = jsonString;
		}
		
		try
		{
			MessageBoxCampaignJson[] jsons = gson.fromJson(jsonString, MessageBoxCampaignJson[].class);  
			// The list is cleared only after the array parse succeeds, so a reply that fails to
			// parse leaves the earlier impressions in place.
			impressions.clear();
			for(MessageBoxCampaignJson messageBoxCampaignJson:jsons){
				String sdk_data = messageBoxCampaignJson.sdk_data;
				// Entries without sdk_data are skipped and add nothing.
				if(sdk_data != null){
					// If an entry fails to parse or convert, it is dropped by the empty catch and
					// the loop moves on to the next entry.
					try {
						AFImpressionPacket.ImpressionJson.Impression impressionJson = gson.fromJson(sdk_data, AFImpressionPacket.ImpressionJson.Impression.class);
						AdInfo adInfo = AFImpressionPacket.parseImpression(impressionJson,userId,"null");
						// Each parsed impression has its view index reset to 0 before it is
						// stored.
						adInfo.content.viewIndex = 0;
						impressions.add(adInfo);
					} catch (Exception e) {
					}
	            }
			}
			 
		} catch (Exception e) {
			throw e;
		}
	}
}
