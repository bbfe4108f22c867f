/*
 * Sends a PUT about an ad impression and learns from the reply whether that impression is still
 * active. onSetHeader builds the query string from the linked impression packet's query, adding
 * the token, the impression ids and, when the profile has one, the user. onSetBody then writes
 * that string as the body, so the header hook must run first. onResponse parses the JSON reply
 * with Gson and, when the impression is not active, passes the same reply to the impression packet
 * to parse.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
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

public class AFActivePacket extends AFHttpUrlConnectionPacket 
{	
	/**
	 * Gson target for the reply; apart from the shared auth, error and alerts fields, only
	 * ad_impression.active is read.
	 */
	private class ImpressionActiveJson extends BaseJson {
        private class AdImpression {
        	private boolean active;
        }
        private AdImpression ad_impression;
    }
	
	private String queryFormatString;

	/**
	 * Set only when the profile had a user id while the query was built; otherwise it stays null.
	 */
	private String userId;		
	private String accessToken = null;

	private AFImpressionPacket impressionPacket = null;

	private boolean isActive = false;	
	
	public AFActivePacket(String accessToken, AFImpressionPacket impressionPacket)
	{
		super(AFHttpMethodType.PUT, AFUrl.IMPRESSION.toString() + "/" + '/' + "active"); 
		
		this.accessToken = accessToken;
		
		this.impressionPacket = impressionPacket;
	}
	
	public boolean isActive() {
		return isActive;
	}

	@Override
	public String getQueryString() {
		return queryFormatString;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpClient)
			throws ProtocolException {
		setGeneralHeader(httpClient);
		generateQueryString();
	}

	private void generateQueryString() {
		QueryString queryString = this.impressionPacket.geteQuery();
		queryString.put("access_token", accessToken);
		queryString.put("ids", this.impressionPacket.getJSONImpressionIds());		

		if (AFUserProfile.getInstance().getUserId() != null) {
			userId = AFUserProfile.getInstance().getUserId(); 
			queryString.put("user_id", DefaultToUtf8.encode(userId));
			queryString.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}

		AFLogger.d(this, "[QueryString]\n" + queryString.toString());

		this.queryFormatString = queryString.formatQuery();
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

		// getQueryString stays null until onSetHeader has built it, and writeBytes would then
		// throw.
		dataOutputStream.writeBytes(getQueryString());
		dataOutputStream.flush();
		dataOutputStream.close();
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		byte[] responseData = readBytes(inputStream);
		String strResponse = new String(responseData, "UTF-8");
		AFLogger.d(this, "[Response]\n" + strResponse);

		Gson gson = new Gson();
		ImpressionActiveJson jsonResult = gson.fromJson(strResponse, ImpressionActiveJson.class);

		if(jsonResult == null)
		{
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_ACTIVE);
		}	
		
		AFHttpUrlConnectionPacket.handleAlert(jsonResult);
				
		if(jsonResult.error != null) { throw new AFException(jsonResult.error.type, jsonResult.error.message); }				

		// parsing ...
		AdInfo adInfo = new AdInfo();
		adInfo.setUserId(userId);

		// A reply missing auth or ad_impression throws here, and the catch treats that as
		// inactive; for example, an error-free reply carrying only alerts ends with isActive
		// false.
		try{
			adInfo.impression.accessToken = jsonResult.auth.access_token;
			isActive = jsonResult.ad_impression.active;
			adInfo.setActive(isActive);
		} catch(Exception ex) {
			isActive = false;
			adInfo.setActive(isActive);
		}

		if(isActive == false) { 			
			impressionPacket.parseJson(strResponse);
		}
	}
}
