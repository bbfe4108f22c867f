/*
 * Maps each server endpoint to its full URL, which is fixed once when the enum is initialized. The
 * constructor puts the IAP host before the purchase paths and the TP host before every other path.
 * Each host can be replaced by a JVM system property, which must be set before the enum is first
 * used.
 */
package com.veldetix.sdk.etc;

public enum AFUrl {
	/**
	 * BASE has an empty path, so its value is just the TP host.
	 */
	BASE                 (""),	
	REQUEST              ("/ad_requests"),
	IMPRESSION           ("/ad_impressions"),
	CACHED               ("/ad_requests/cached"),
    QUEUED               ("/ad_requests/queued"),	
	CLICKED 			 ("/clicked"),
	SESSION              ("/sessions"),
	PUSH_RUN             ("/push_notifications"),
    PUSH_REGISTRATION    ("/push_notifications/register"),
	PURCHASE             ("/purchases"), 
    PURCHASE_INDEX       ("/purchases/index"),
    PROFILE              ("/app_users"),
    USER_SIGN_IN         ("/user_sessions"),
    MESSAGE_BOX          ("/message_box");

	private String url;

	private final static String BaseIAPUrl = "https://iap.sdk-server.example";
	private final static String BaseTPUrl  = "https://tp.sdk-server.example";	
	AFUrl(String url) {
        
        if(url.equals("/purchases") || url.equals("/purchases/index"))
        {
        	this.url = System.getProperty("veldetix.iap.url", BaseIAPUrl) + url;
        }
        else
        {
            this.url = System.getProperty("veldetix.tp.url", BaseTPUrl) + url;
        }
	}	
	
	@Override
	public String toString() {
		return url;
	}

}
