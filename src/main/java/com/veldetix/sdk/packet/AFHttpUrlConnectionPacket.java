/*
 * Base class for packets sent over HttpURLConnection. Each subclass supplies its headers, body and
 * response handling through three abstract hooks. Subclasses can share the common header setup and
 * the Gson shape of the server's reply. BaseJson holds the auth token, error and alert list that
 * replies may carry.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.util.AFLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Iterator;
import java.util.List;

abstract class AFHttpUrlConnectionPacket extends AFHttpPacket
{
	public class BaseJson {
        protected class Auth {
        	protected String access_token;
        }
        protected class Error {
            protected int type;
            protected String message;
            protected int retry_timer_milliseconds = -1;
            protected List<String> used_push_token_ids;
        }             
        protected class Alert {
            protected String message;
        }
        protected Auth auth;      
        protected Error error;
        protected List<Alert> alerts;
    }


    public abstract void onSetHeader(HttpURLConnection httpClient) throws ProtocolException;
	public abstract void onSetBody(OutputStream outputStream) throws IOException;
	public abstract void onResponse(InputStream inputStream) throws Exception;
		
	// constructor
	public AFHttpUrlConnectionPacket(AFHttpMethodType httpMethodType, String url)
	{
		super(httpMethodType, url);					
	}
	
	@Override
	public AFHttpClientType getHttpClientType() {
		return AFHttpClientType.HTTP_URL_CONNECTION;
	}
	
	protected void setGeneralHeader(HttpURLConnection httpClient)
	throws ProtocolException
	{
		httpClient.setDefaultUseCaches(true);
		httpClient.setDoInput(true);
		// Output is enabled only for methods other than GET, so PUT packets can write a body while
		// GET packets send only their URL.
		httpClient.setDoOutput(getHttpMethodType() != null && getHttpMethodType() != AFHttpMethodType.GET);
		httpClient.setRequestMethod(getHttpMethodType().toString());
		// The long timeout from the base packet is narrowed to an int.
		httpClient.setConnectTimeout((int)getTimeout());
		httpClient.setRequestProperty("Accept-Encoding", "gzip");
		httpClient.setRequestProperty("User-agent", "ExampleAds Android 2.5.7");
		httpClient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
	}
	
	public static void handleAlert(BaseJson jsonResult) {
		// A reply without alerts logs nothing; each alert's message is logged as an error, and
		// alerts never stop processing.
		if(jsonResult.alerts != null) {
			Iterator<BaseJson.Alert> it = jsonResult.alerts.iterator();
			while(it.hasNext()) {
				String strAlert = it.next().message;
				AFLogger.e_ex(strAlert);
			}
		}
	}
}
