/*
 * Sends a GET request for the current purchase index. Every field goes in the query string, and
 * there is no body. On success, onResponse stores the index and writes the server's session device
 * ids into AFUserProfile. Later requests read those ids back as session_device_id and
 * session_device_market_app_id. On an error reply, the server's retry delay is saved before the
 * exception is thrown, so callers can read it with getRetryTimerMilliseconds after catching.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFPurchaseIndexPacket extends AFHttpUrlConnectionPacket {

	/**
	 * Stays at -1 until a successful reply, which lets callers tell that no index was received.
	 */
	private int purchaseIndex = -1;
	/**
	 * Stays at 0 unless an error reply supplies a retry delay.
	 */
	private long retryTimerMilliseconds = 0;

	public AFPurchaseIndexPacket() {
		super(AFHttpMethodType.GET, AFUrl.PURCHASE_INDEX.toString());
	}

	/**
	 * The query is rebuilt and logged on every call, so it always reflects the current profile and
	 * device state.
	 */
	@Override
	public String getQueryString() {
		DeviceInfo device = DeviceInfo.sharedDevice();
        
        QueryString query = new QueryString();
        query.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        query.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        query.put("device_unique_id", DefaultToUtf8.encode(device.uniqueId));
        query.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        query.put("os_version", DefaultToUtf8.encode(device.osVersion));
        query.put("resolution", DefaultToUtf8.encode(device.screenSize));
        query.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
        query.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
        query.put("app_user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getAppUserId()));
        
        if ( AFUserProfile.getInstance().getUserId() != null ) {
			query.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			query.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
        
        AFLogger.d(this, "[QueryString]\n" + query.toString());
        
        return query.formatQuery();
	}

	@Override
	public void onSetHeader(HttpURLConnection httpConnection) throws ProtocolException {
		setGeneralHeader(httpConnection);
	}

	/**
	 * A GET request carries no body, so nothing is written here.
	 */
	@Override
	public void onSetBody(OutputStream out) throws IOException {
		// empty
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
	
		byte[] data = readBytes(in);
		
		if ( data == null ) {
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_INDEX_REQUEST);	
		}
		
		String responseString = new String(data, "UTF-8");
		
		AFLogger.d(this, "[Response]\n" + responseString);
		
		Gson gson = new Gson();
		
		PurchaseIndexJson json = gson.fromJson(responseString, PurchaseIndexJson.class);
		
		if ( json == null ) {
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_INDEX_REQUEST);
		}
		
		handleAlert(json);
		
		if ( json.error != null ) {
			// The delay is saved before throwing so the caller can still read it after catching
			// the exception.
			retryTimerMilliseconds = json.error.retry_timer_milliseconds;
			throw new AFException(json.error.type, json.error.message);
		}
		
		purchaseIndex = json.purchase_index.index;
		// These calls overwrite the shared session ids that the other packets here send as
		// session_device_id and session_device_market_app_id.
		AFUserProfile.getInstance().setDeviceId(json.purchase_index.device_id);
		AFUserProfile.getInstance().setDeviceMarketAppId(json.purchase_index.device_market_app_id);
	}
	
	/**
	 * Reply shape: error comes from BaseJson, and on success purchase_index holds the index and
	 * the two session ids.
	 */
	private class PurchaseIndexJson extends BaseJson {
		private PurchaseIndex purchase_index;
		
		private class PurchaseIndex {
			private String device_id;
			
			private String device_market_app_id;
			
			private int index;
		}
	}
	
	public int getPurchaseIndex() {
		return purchaseIndex;
	}
	
	public long getRetryTimerMilliseconds() {
		return retryTimerMilliseconds;
	}

}
