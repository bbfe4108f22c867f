/*
 * Reports that an ad impression was displayed, as a PUT to that impression's URL carrying timing
 * and device data. It sends no query string. Instead, onSetBody builds a form-encoded body with
 * the access token, the request and image-download times, the SDK version and the device ids from
 * the user profile singleton. The optional test token and user are added when present. The reply
 * is only checked for being readable.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFDisplayPacket extends AFHttpUrlConnectionPacket 
{	
	/**
	 * Both times are stored as given and sent as the req_time and image_time form fields.
	 */
	private long impressionRequestTime = 0;
	private long imageDownloadTime     = 0;
		
	private String accessToken = null;
	private String testToken = null;
	/**
	 * Unlike the active packet, this class takes the user from the constructor instead of reading
	 * it from the profile.
	 */
	private String userId = null;	
	
	public AFDisplayPacket(String accessToken, 
                           String adImpressionId, 
                           long impressionRequestTime,
                           long imageDownloadTime, 
                           String testToken,
                           String userId)
	{
		super(AFHttpMethodType.PUT, AFUrl.IMPRESSION.toString() + "/" + adImpressionId);
					
		this.accessToken = accessToken;	
		this.impressionRequestTime = impressionRequestTime;
		this.imageDownloadTime = imageDownloadTime;		
		this.testToken = testToken;
		this.userId = userId;
	}

	@Override
	public String getQueryString() {
		// Returning null keeps every parameter out of the URL; they all go in the body.
		return null;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpClient)
			throws ProtocolException {
		setGeneralHeader(httpClient);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException 
	{
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		QueryString queryString = new QueryString();
		queryString.put("access_token", accessToken);

		queryString.put("req_time", impressionRequestTime);
		queryString.put("image_time", imageDownloadTime);
		
		queryString.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));								
		queryString.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		queryString.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		
                
        if(testToken != null)queryString.put("test_token", DefaultToUtf8.encode(testToken));
        // user_type is read from the profile but sent only when a user id was passed in.
        if(userId != null) {
        	queryString.put("user_id", DefaultToUtf8.encode(userId));
        	queryString.put("user_type", AFUserProfile.getInstance().getUserType().getType());
        }        
        
        AFLogger.d(this, "[QueryString]\n" + queryString.toString());
                        
		dataOutputStream.writeBytes(queryString.formatQuery());
		dataOutputStream.flush();
		dataOutputStream.close();
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		// Only a null read fails; the reply body is not parsed.
		byte[] response = readBytes(inputStream);
				
		if(response == null) { throw new AFException(AFExceptionCode.INVALID_ADREQEST_DISPLAYED); }				
	}

}
