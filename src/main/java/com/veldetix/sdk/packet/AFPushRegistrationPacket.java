/*
 * Registers the device's push ID with the server and keeps the server's reply. onSetHeader and
 * onSetBody build a POST form with the API key, device and SDK details, the push registration ID
 * and, when known, the user. onResponse parses the JSON reply into pushResult, which
 * getAFPushRegistrationResult returns. Empty or error replies throw AFException and leave
 * pushResult as it was.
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
import com.veldetix.sdk.push.AFPushRegistrationResult;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Push Registration API Packet Class.
 */
public class AFPushRegistrationPacket extends AFHttpUrlConnectionPacket {
	/**
	 * Stays null until onResponse parses a reply with no error field; if the getter is called
	 * first, it fills this with a default result.
	 */
	private AFPushRegistrationResult pushResult = null;
	
	/**
	 * Constructor.
	 */
	public AFPushRegistrationPacket() {
		super(AFHttpMethodType.POST, AFUrl.PUSH_REGISTRATION.toString());
	}
	
	@Override
	public void onSetHeader(HttpURLConnection httpClient) throws ProtocolException {
		setGeneralHeader(httpClient);
	}

	@Override
	public void onSetBody(OutputStream out) throws IOException {
		DataOutputStream wr = new DataOutputStream(out);
		DeviceInfo deviceInfo = DeviceInfo.sharedDevice();

		// Create POST Data
		QueryString queryString = new QueryString();
		// Text values go through DefaultToUtf8 before being put; os_platform and user_type are put
		// as they are.
		queryString.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		queryString.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
		queryString.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
		queryString.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
		queryString.put("os_version", DefaultToUtf8.encode(deviceInfo.osVersion));
		queryString.put("device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		queryString.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
		// user_id and user_type are only sent together, and only when the profile has a user ID,
		// so getUserType is not consulted for anonymous devices.
		if (AFUserProfile.getInstance().getUserId() != null) {	
			queryString.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			queryString.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		
		AFLogger.d(this, "[QueryString]\n" + queryString.toString());

		// writeBytes keeps only the low byte of each char, so the formatted query must already be
		// single-byte text; closing wr also closes out.
		wr.writeBytes(queryString.formatQuery());
		wr.flush();
		wr.close();
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		// Read Data
		byte[] data = readBytes(in);
		if (data == null) {
			throw new AFException(AFExceptionCode.INVALID_PUSH_REGISTRATION_REQUEST);
		}

		// Parsing Data
		String strResponse = new String(data, "UTF-8");
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		RegistrationJson json = gson.fromJson(strResponse, RegistrationJson.class);
		// Gson returns null for an empty body, which is treated like an unreadable reply.
		if (json == null ) {
			throw new AFException(AFExceptionCode.INVALID_PUSH_REGISTRATION_REQUEST);
		}
		// Alerts are handled before the error check, so a reply that carries both an alert and an
		// error still has its alert processed.
		handleAlert(json);
		if (json.error != null) {
			throw new AFException(json.error.type, json.error.message);
		}

		pushResult = new AFPushRegistrationResult();
		// The numeric status indexes PUSH_REG_STATUS by position, so 0 maps to the first constant;
		// a number outside the enum's range throws ArrayIndexOutOfBoundsException.
		pushResult.status = AFPushRegistrationResult.PUSH_REG_STATUS.values()[json.registration.status];
		pushResult.retryTimerMilliseconds = json.registration.retry_timer_milliseconds;

	}
	
	/**
	 * Get push registration result.
	 * @return Push Registration result.
	 */
	public AFPushRegistrationResult getAFPushRegistrationResult() {
		if (pushResult == null)
			pushResult = new AFPushRegistrationResult();
		return pushResult;
	}
	
	/**
	 * Gson fills these fields by name, so they must match the reply's JSON keys; numbers missing
	 * from the reply stay 0.
	 */
	private class RegistrationJson extends BaseJson {
		private Registration registration;
		private class Registration {
			private int status;
			private long retry_timer_milliseconds;
		}
	}

	/**
	 * dummy.
	 */
	@Override
	public String getQueryString() {
		return null;
	}

}
