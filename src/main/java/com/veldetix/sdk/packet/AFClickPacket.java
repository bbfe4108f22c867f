/*
 * Reports a click on an ad impression as a GET to that impression's clicked path. The query string
 * carries the access token, the SDK version and an optional test token. Headers and body are left
 * untouched, and the reply is only checked for being readable.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.converter.DefaultToUtf8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFClickPacket extends AFHttpUrlConnectionPacket 
{	
	private String accessToken = null;
	private String testToken = null;
	
	public AFClickPacket(String accessToken, String adImpressionId, String testToken)
	{
		super(AFHttpMethodType.GET, AFUrl.IMPRESSION.toString() + "/" + adImpressionId + "/clicked"); 
		
		this.accessToken = accessToken;
		this.testToken = testToken;
	}
	
	@Override
	public String getQueryString() {
		QueryString queryString = new QueryString();
		queryString.put("access_token", accessToken);		
		queryString.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        if(testToken != null) queryString.put("test_token", DefaultToUtf8.encode(testToken));
        		
		return queryString.formatQuery();
	}

	@Override
	public void onSetHeader(HttpURLConnection httpClient)
			throws ProtocolException {
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException 
	{		
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		// The reply content is ignored; only a null read counts as failure.
		byte[] response = readBytes(inputStream);
				
		if(response == null) { throw new AFException(AFExceptionCode.INVALID_ADREQEST_CLICKED); }				
	}
}
