/*
 * Opens an SDK session with the server and applies the settings it returns. onSetBody posts the
 * API key and a device snapshot: locale, network, push ID, time zone, screen, OS, model, app
 * version, referrer and the stored profile IDs. onResponse checks the JSON reply and keeps the
 * access token in a new AdInfo. It then saves any new device market app ID to AFUserProfile,
 * passes any config block to AFConfig and calls AFGlobal.onFinishSession. An empty or error reply
 * throws AFException before the profile, config or session finish are touched.
 */
package com.veldetix.sdk.packet;

import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;

/**
 * Session Packet.
 */
public class AFSessionPacket extends AFHttpUrlConnectionPacket {
	private String userId = null;
	/**
	 * Created for each successful reply to hold the access token; its user ID comes from userId.
	 */
	private AdInfo adInfo = null; 
	
	public AFSessionPacket() {
		super(AFHttpMethodType.POST, AFUrl.SESSION.toString());
	}

	@Override
	public String getQueryString() { return null; }
	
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
		queryString.put("locale", DefaultToUtf8.encode(deviceInfo.locale));
		queryString.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
		queryString.put("network_status", deviceInfo.networkStatus);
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
		queryString.put("referrer", DefaultToUtf8.encode(deviceInfo.referrer));
		queryString.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		queryString.put("device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));

		AFLogger.d(this, "[QueryString]\n" + queryString.toString());

		// writeBytes keeps only the low byte of each char, and closing wr also closes out, so
		// nothing more can be written to the request afterwards.
		wr.writeBytes(queryString.formatQuery());
		wr.flush();
		wr.close();
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		// Read Data
		byte[] data = readBytes(in);

		// Parsing Data
		String strResponse = new String(data, "UTF-8");
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		SessionJson json = gson.fromJson(strResponse, SessionJson.class);
		// Gson returns null for an empty body, which is reported as INVALID_SESSION_REQUEST.
		if (json == null ) {
			throw new AFException(AFExceptionCode.INVALID_SESSION_REQUEST);
		}
		handleAlert(json);
		if (json.error != null) {
			throw new AFException(json.error.type, json.error.message);
		}

		adInfo = new AdInfo();
		adInfo.setUserId(userId);
		adInfo.impression.accessToken = json.auth.access_token;
	
		// Only a non-null ID replaces the stored one, so a reply without the field keeps the
		// previous value.
		if (json.device_market_app_id != null) {
			AFUserProfile.getInstance().setDeviceMarketAppId(json.device_market_app_id);
		}

		// Update Config
		if (json.config != null) {
			Context context = AFActivityManager
				.getInstance()
				.getApplicationContext();
			// Without an application context, the config is skipped without an error and the
			// session still finishes.
			if (context != null) {
				AFConfig.updateConfig(context, json.config);
			}
		}

		// Reached only after every check above passes, so a failed session never signals
		// completion here.
		AFGlobal.onFinishSession();
	}
	
	public class SessionJson extends BaseJson {
		private String device_market_app_id;
		private Config config;

		/**
		 * Gson fills these nested classes by field name from the config object, so renaming a
		 * field stops that value from being read; numbers missing from the reply stay 0.
		 */
		public class Config {
			public List<String> stickiness_custom_parameters;
			public RequestData request_data;
			public ViewData view_data;

			public class RequestData {
				public long connection_timeout_milliseconds;
				public long message_timeout_milliseconds;
				public long content_timeout_milliseconds;
				public long custom_params_timer_milliseconds;
			}

			public class ViewData {
				public long delay_animation_duration_milliseconds;
				public long show_animation_duration_milliseconds;
				public long close_animation_duration_milliseconds;
			}
		}
	}
}
