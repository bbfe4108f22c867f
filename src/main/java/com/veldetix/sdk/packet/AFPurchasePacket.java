/*
 * Posts one purchase record to the purchase endpoint. The body holds device info, session ids, the
 * item, price and receipt details, the purchase index and delay offset given by the caller, and
 * the purchase date formatted in UTC. onResponse handles the reply like the purchase index
 * request: the server's new index and session ids are stored, and on error the retry delay is
 * saved before throwing. getPurchaseIndex and getRetryTimerMilliseconds read these results after
 * the response.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AFPurchasePacket extends AFHttpUrlConnectionPacket {
	
	private AFPurchase purchase;
	
	/**
	 * Starts as the caller's value and is replaced by the server's index after a successful reply.
	 */
	private int purchaseIndex = -1;
	
	private long retryTimerMilliseconds = 0;
	
	private Date validPurchasedDate;
	/**
	 * Sent unchanged as delay_offset.
	 */
	private long delayOffset;
	
	public AFPurchasePacket(AFPurchase purchase, int purchaseIndex, Date validPurchasedDate,long delayOffset) {
		super(AFHttpMethodType.POST, AFUrl.PURCHASE.toString());
		this.purchase = purchase;
		this.purchaseIndex = purchaseIndex;
		this.validPurchasedDate = validPurchasedDate;
		this.delayOffset = delayOffset;
	}
	
	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpConnection) throws ProtocolException {
		setGeneralHeader(httpConnection);
	}

	@Override
	public void onSetBody(OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
        DeviceInfo device = DeviceInfo.sharedDevice();
        
        String purchaseDateString = null;
        // A null date leaves purchaseDateString null, and that null is still passed to query.put
        // as purchase_date.
        if(validPurchasedDate != null){
        	// The pattern yyyyMMddHHmmss always gives 14 digits, from year down to second, with no
        	// separators.
        	SimpleDateFormat utcTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss",new Locale("en_US"));
	   		// Formatting in UTC keeps the sent date independent of the device's time zone.
	   		utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	   		purchaseDateString = utcTimeFormat.format(validPurchasedDate);
        }	
        
        QueryString query = new QueryString();
        query.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        query.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        query.put("locale", DefaultToUtf8.encode(device.locale));
        query.put("device_unique_id", DefaultToUtf8.encode(device.uniqueId));
        query.put("timezone_offset", device.timezoneOffset);
        query.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        query.put("os_version", DefaultToUtf8.encode(device.osVersion));
        query.put("resolution", DefaultToUtf8.encode(device.screenSize));
        query.put("custom_parameters", device.getCustomParameterJSONString());
        query.put("event_counters", device.getEventCounterJSONString());
        query.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
        query.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
        query.put("item_id", DefaultToUtf8.encode(purchase.getItemId()));
        query.put("item_name", DefaultToUtf8.encode(purchase.getItemName()));
        query.put("currency_type", purchase.getCurrencyType().getType());
        query.put("currency_code", DefaultToUtf8.encode(purchase.getCurrencyCode()));
        // Double.toString gives "1.99" for 1.99 and "3.0" for 3.
        query.put("price", Double.toString(purchase.getPrice()));
        query.put("purchase_date", purchaseDateString);
        query.put("receipt", DefaultToUtf8.encode(purchase.getReceipt()));
        query.put("action_token", DefaultToUtf8.encode(purchase.getActionToken()));
       
        // test_token is included only when the purchase carries one.
        if ( purchase.getTestToken() != null ) {
        	query.put("test_token", DefaultToUtf8.encode(purchase.getTestToken()));	
        }
        
        query.put("purchase_index", purchaseIndex);
        query.put("delay_offset", delayOffset);
        query.put("app_user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getAppUserId()));
        
        // user_id comes from the purchase itself, while user_type still comes from the shared
        // profile.
        if ( purchase.getUserId() != null ) {
			query.put("user_id", DefaultToUtf8.encode(purchase.getUserId()));
			query.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
        
		AFLogger.d(this, "[QueryString]\n" + query.toString());
		dos.writeBytes(query.formatQuery());
		dos.flush();
		// Closing the stream ends the request body, so all fields must be added before this point.
		dos.close();
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		
		byte[] data = readBytes(in);
		
		if ( data == null ) {
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_REQUEST);
		}
		
		String responseString = new String(data, "UTF-8");
		
		AFLogger.d(this, "[Response]\n" + responseString);
		
		Gson gson = new Gson();
		
		PurchaseJson purchaseJson = gson.fromJson(responseString, PurchaseJson.class);
		
		if ( purchaseJson == null ) {
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_REQUEST);
		}
		
		handleAlert(purchaseJson);
		
		if ( purchaseJson.error != null ) {
			// The retry delay is saved before the throw so the caller can still read it after
			// catching the exception.
			retryTimerMilliseconds = purchaseJson.error.retry_timer_milliseconds;
			throw new AFException(purchaseJson.error.type, purchaseJson.error.message);
		}
		
		purchaseIndex = purchaseJson.purchase.index;
		// These calls update the shared session ids that later requests send as session_device_id
		// and session_device_market_app_id.
		AFUserProfile.getInstance().setDeviceId(purchaseJson.purchase.device_id);
		AFUserProfile.getInstance().setDeviceMarketAppId(purchaseJson.purchase.device_market_app_id);
	}
	
	/**
	 * Reply shape: error comes from BaseJson, and on success purchase holds the new index and the
	 * two session ids.
	 */
	private class PurchaseJson extends BaseJson {
		private Purchase purchase;
	
		private class Purchase {
			private int index;
			
			private String device_id;
			
			private String device_market_app_id;			
		}
		
	}

	/**
	 * Returns the caller's index until a successful reply replaces it with the server's.
	 */
	public int getPurchaseIndex() {
		return purchaseIndex;
	}
	
	/**
	 * Returns 0 unless an error reply supplied a retry delay.
	 */
	public long getRetryTimerMilliseconds() {
		return retryTimerMilliseconds;
	}
	
}
