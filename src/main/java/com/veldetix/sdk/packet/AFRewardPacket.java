/*
 * Reports to the server that an impression earned its reward, and reads back whether the reward is
 * valid. The PUT goes to the impression's own rewarded path and sends the reward token, the SDK
 * version and an optional test token. onResponse parses the reply and, on success, stores the
 * result in adInfo for getAdInfo.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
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

/**
 * Reward API Request Packet.
 */
public class AFRewardPacket extends AFHttpUrlConnectionPacket {
	private String rewardToken = null;
	private String testToken = null;
	/**
	 * Null until onResponse succeeds; only reward.valid is filled in.
	 */
	private AdInfo adInfo = null;
	
	/**
	 * Constructor
	 * @param aAdImpressionId Ad Impression ID.
	 * @param aToken Reward Token.
	 * @param aTestToken Test Token.
	 */
	public AFRewardPacket(String aAdImpressionId, String aToken, String aTestToken) {
		// For impression ID "15", the path is IMPRESSION followed by "/15/rewarded".
		super(AFHttpMethodType.PUT, AFUrl.IMPRESSION.toString() + "/" + aAdImpressionId + "/rewarded");

		rewardToken = aToken;
		testToken = aTestToken;
	}
	
	/**
	 * Get Ad Info. it's result.
	 * @return Ad information.
	 */
	public AdInfo getAdInfo() {
		return adInfo;
	}
	
	@Override
	public void onSetHeader(HttpURLConnection httpClient) throws ProtocolException {
		setGeneralHeader(httpClient);
	}

	@Override
	public void onSetBody(OutputStream out) throws IOException {
		DataOutputStream wr = new DataOutputStream(out);

		// Create POST Data
		QueryString queryString = new QueryString();
		// The reward token is put as given, without the DefaultToUtf8 step applied to the other
		// text values.
		queryString.put("token", rewardToken);
		queryString.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
		// test_token is left out when it is null or empty, so a zero-length token counts as none.
		if (testToken != null && testToken.length() > 0) {
			queryString.put("test_token", DefaultToUtf8.encode(testToken));
		}
		
		AFLogger.d(this, "[QueryString]\n" + queryString.toString());

		wr.writeBytes(queryString.formatQuery());
		wr.flush();
		wr.close();
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		// Read Data
		byte[] data = readBytes(in);
		if (data == null) {
			throw new AFException(AFExceptionCode.INVALID_ADREQUEST_REWARDED);
		}

		// Parsing Data.
		String strResponse = new String(data, "UTF-8");
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		RewardJson json = gson.fromJson(strResponse, RewardJson.class);
		if (json == null ) {
			throw new AFException(AFExceptionCode.INVALID_ADREQUEST_REWARDED);
		}
		// Alerts are handled before the error check; an error reply throws and leaves adInfo
		// unchanged.
		handleAlert(json);
		if (json.error != null) {
			throw new AFException(json.error.type, json.error.message);
		}

		adInfo = new AdInfo();
		adInfo.reward.valid = json.reward.valid;
	}
	
	@Override
	public String getQueryString() { return null; }

	class RewardJson extends BaseJson {
		Reward reward = null;
		class Reward {
			/**
			 * Defaults to false, so a reward object without the valid key reads as invalid.
			 */
			boolean valid = false;
		}
	}
}
