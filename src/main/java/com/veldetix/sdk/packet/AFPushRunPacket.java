/*
 * Tells the server that a push notification was acted on, with the notification ID in the URL
 * path. The PUT body carries the API key, device, locale and time details, session identifiers,
 * the whole push token as JSON and, when present, the user. onResponse only confirms that a body
 * could be read and ignores what it contains.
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

/**
 * Push Run API Request Packet.
 */
public class AFPushRunPacket extends AFHttpUrlConnectionPacket {
	/**
	 * Set by the constructor and serialized whole into the push_token field by onSetBody.
	 */
	private AFPushManager.AFPushToken pushToken = null;
	
	@Override
	public String getQueryString() {
		return null;
	}

	/**
	 * Constructor.
	 * @param aPushToken Push Token.
	 */
	public AFPushRunPacket(AFPushManager.AFPushToken aPushToken) {
		// aPushToken must be non-null because its push_notification_id is read while the URL is
		// built; for example, ID 42 gives PUSH_RUN followed by "/42".
		super(AFHttpMethodType.PUT, AFUrl.PUSH_RUN.toString() + "/" + aPushToken.push_notification_id);
		
		pushToken = aPushToken;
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
		queryString.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		// Sends the enum's ordinal number here, whereas the other packets pass the OS_TYPE
		// constant itself.
		queryString.put("os_platform", AFGlobal.OS_TYPE.ANDROID.ordinal());
		queryString.put("locale", DefaultToUtf8.encode(deviceInfo.locale));
		queryString.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
		queryString.put("timezone_offset", deviceInfo.timezoneOffset);
		queryString.put("local_time", DefaultToUtf8.encode(deviceInfo.localTime));
		queryString.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
		queryString.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		queryString.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		
		Gson gson = new Gson();
		// Gson turns the token into a JSON string, which is then encoded and sent as a single form
		// value.
		queryString.put("push_token", DefaultToUtf8.encode(gson.toJson(pushToken)));
		queryString.put("app_user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getAppUserId()));
		if (AFUserProfile.getInstance().getUserId() != null) {	
			queryString.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			queryString.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		
		AFLogger.d(this, "[QueryString]\n" + queryString.toString());

		// writeBytes keeps only the low byte of each char, so the query must already be
		// single-byte text; closing wr also closes out.
		wr.writeBytes(queryString.formatQuery());
		wr.flush();
		wr.close();
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		// Read Data
		byte[] data = readBytes(in);
		// Only a null read is an error; any readable body, including an error reply, ends the call
		// without being parsed.
		if (data == null) {
			throw new AFException(AFExceptionCode.INVALID_PUSH_RUN_REQUEST);
		}
		// Exit with no data
	}
}
