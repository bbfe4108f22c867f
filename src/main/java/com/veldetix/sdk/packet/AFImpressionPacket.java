/*
 * Ad request for one event slot. The body is a form-encoded POST of the device, app and user
 * state. onResponse parses the JSON answer into AdInfo objects, drops the impressions it cannot
 * use, and downloads the first image before the packet counts as finished. parseImpression is
 * static, so other callers can reuse it for a single impression. Everything in onResponse runs on
 * the processor's worker thread, and the results are read from getImpressions once the handler
 * gets the packet.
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
import com.veldetix.sdk.reward.AFRewardManager;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Ad request: asks for the ads of one slot and fetches the first one's image into AFImageCacheTable.
 */
public class AFImpressionPacket extends AFHttpUrlConnectionPacket {
	/**
	 * Sent as event_index and copied onto each AdInfo's viewIndex.
	 */
	private int eventIndex;
	/**
	 * May be null; in that case neither user_id nor user_type is sent.
	 */
	private String userId;
	/**
	 * The timeout for the image download in onResponse, in milliseconds.
	 */
	private long contentTimeout;
	/**
	 * Refilled by each successful onResponse; callers read it only after onFinish.
	 */
	private ArrayList<AdInfo> impressions = new ArrayList<AdInfo>();

	public AFImpressionPacket(int eventIndex, String userId, long contentTimeout) {
		super(AFHttpMethodType.POST, AFUrl.REQUEST.toString());
		this.eventIndex = eventIndex;
		this.userId = userId;
		this.contentTimeout = contentTimeout;
	}

	public ArrayList<AdInfo> getImpressions() {
		return impressions;
	}

	@Override
	public String getQueryString() {
		// Null, so the processor adds no query to the URL; every parameter goes in the POST body.
		return null;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpClient) throws ProtocolException {
		setGeneralHeader(httpClient);
	}

	@Override
	public void onSetBody(OutputStream out) throws IOException {
		// Closing this stream at the end also closes the connection's output stream, which the
		// processor needs before it asks for the response code.
		DataOutputStream dos = new DataOutputStream(out);
		DeviceInfo device = DeviceInfo.sharedDevice();

		QueryString query = new QueryString();
		query.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		query.put("locale", DefaultToUtf8.encode(device.locale));
		query.put("device_id", DefaultToUtf8.encode(device.uniqueId));
		// Numeric and enum values are put in unencoded; QueryString formats them itself.
		query.put("network_status", device.networkStatus);
		query.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
		query.put("timezone_offset", device.timezoneOffset);
		query.put("local_time", DefaultToUtf8.encode(device.localTime));
		query.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
		query.put("resolution", DefaultToUtf8.encode(device.screenSize));
		query.put("orientation", device.orientation);
		// Sent as the ordinal number of the enum constant, through QueryString's Enum overload.
		query.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
		query.put("os_version", DefaultToUtf8.encode(device.osVersion));
		query.put("app_version", DefaultToUtf8.encode(device.appVersion));
		query.put("paid_count", AFConfig.getInAppPurchaseCount());
		// These JSON strings go in without DefaultToUtf8.encode, unlike the other text values.
		query.put("custom_parameters", device.getCustomParameterJSONString());
		query.put("event_counters", device.getEventCounterJSONString());
		query.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		query.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		query.put("app_user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getAppUserId()));
		query.put("event_index", eventIndex);
		// user_id and user_type are sent only when the packet was made with a user.
		if (userId != null) {
			query.put("user_id", DefaultToUtf8.encode(userId));
			query.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		AFLogger.d(this, "[QueryString]\n" + query.toString());
		// writeBytes writes only the low eight bits of each character of the formatted query.
		dos.writeBytes(query.formatQuery());
		dos.flush();
		dos.close();
	}

	@Override
	public void onResponse(InputStream in) throws Exception {
		// Taken before the body is read, so each impression's requestTime measures reading and
		// parsing up to that impression, not the network round trip.
		long requestTime = System.currentTimeMillis();
		byte[] data = readBytes(in);
		// An empty or missing body fails the packet with the same code as JSON that cannot be
		// parsed.
		if (data == null) {
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_ACTIVE);
		}
		String strResponse = new String(data, "UTF-8");
		AFLogger.d(this, "[Response]\n" + strResponse);

		ImpressionJson json = new Gson().fromJson(strResponse, ImpressionJson.class);
		if (json == null) {
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_ACTIVE);
		}
		// Any alert is handled before the error check, so it is acted on even when the response
		// carries an error.
		handleAlert(json);
		// A server error becomes an AFException with the server's own type and message.
		if (json.error != null) {
			throw new AFException(json.error.type, json.error.message);
		}
		// Cleared only after the error checks, so a failed response leaves the previous list in
		// place.
		impressions.clear();
		if (json.impressions == null) {
			return;
		}
		Context context = AFActivityManager.getInstance().getApplicationContext();
		for (ImpressionJson.Impression impression : json.impressions) {
			try {
				// Reads json.auth.access_token; a response with impressions but no auth block
				// throws here, and the catch below drops each impression.
				AdInfo adInfo = parseImpression(impression, userId, json.auth.access_token);
				// A reward already kept is not offered again, as with queued impressions.
				if (adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD && context != null
						&& AFRewardManager.hasArchivedReward(context, adInfo) && !adInfo.isTestModeEnabled()) {
					// Thrown inside the loop's try, so only this impression is dropped;
					// impressions in test mode are kept even if their reward was already received.
					throw new AFException(AFExceptionCode.REWARD_ALREADY_RECEIVED);
				}
				adInfo.content.viewIndex = eventIndex;
				// Milliseconds since onResponse began; later impressions in the list get larger
				// values.
				adInfo.impression.requestTime = System.currentTimeMillis() - requestTime;
				impressions.add(adInfo);
			} catch (Exception e) {
				AFLogger.d(this, "impression dropped: " + e.getMessage());
			}
		}
		// Only the first impression's image is fetched, and the fetch blocks this worker thread.
		// An IOException from it propagates and marks the whole packet as failed, even though the
		// impressions are already in the list.
		if (!impressions.isEmpty()) {
			AdInfo first = impressions.get(0);
			long start = System.currentTimeMillis();
			AFImageCacheTable.getInstance().fetch(first.content.imageUrl, contentTimeout);
			first.content.imageDownloadTime = System.currentTimeMillis() - start;
		}
	}

	/**
	 * Turns one impression of a response (or of a message box campaign's sdk_data) into an AdInfo.
	 */
	public static AdInfo parseImpression(ImpressionJson.Impression impression, String userId, String accessToken) throws AFException {
		AdInfo adInfo = new AdInfo();
		adInfo.setUserId(userId);
		adInfo.impression.accessToken = accessToken;
		// ad_impression must be present, because its id is read without a null check; a missing
		// one throws, and the loop above then drops the impression.
		adInfo.impression.adImpressionId = Integer.toString(impression.ad_impression.id);
		adInfo.impression.installIdentifier = impression.ad_impression.install_identifier;
		adInfo.impression.testToken = impression.ad_impression.test_token;
		if (impression.content != null) {
			adInfo.content.imageUrl = impression.content.image_url;
			adInfo.content.linkUrl = impression.content.link_url;
		}
		ImpressionJson.Impression.RewardData rewardData = impression.reward_data;
		if (rewardData != null) {
			// Both numbers must index into their enum; for example, reward_logic_type 4 is outside
			// 0..3, so the impression is rejected as unsupported rather than failing with an index
			// error.
			if (rewardData.reward_logic_type < 0 || rewardData.reward_logic_type >= AdInfo.REWARD_LOGIC_TYPE.values().length
					|| rewardData.reward_type < 0 || rewardData.reward_type >= AdInfo.REWARD_TYPE.values().length) {
				throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
			}
			adInfo.reward.logicType = AdInfo.REWARD_LOGIC_TYPE.values()[rewardData.reward_logic_type];
			adInfo.reward.type = AdInfo.REWARD_TYPE.values()[rewardData.reward_type];
			adInfo.reward.token = rewardData.token;
			adInfo.reward.expireSeconds = rewardData.expire_seconds;
			adInfo.reward.rewardIdentifier = rewardData.reward_identifier;
			adInfo.reward.items = AFRewardManager.convertJsonToRewardItem(rewardData.in_app_items);
			// A reward ad always ends up with a non-null installIdentifier.
			if (adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD && adInfo.impression.installIdentifier == null) {
				adInfo.impression.installIdentifier = "";
			}
		}
		ImpressionJson.Impression.PromotionData promotionData = impression.promotion_data;
		if (promotionData != null) {
			// Promotion is an inner class, so it has to be created from this AdInfo.
			adInfo.promotion = adInfo.new Promotion();
			adInfo.promotion.itemId = promotionData.item_id;
			adInfo.promotion.itemName = promotionData.item_name;
			adInfo.promotion.currencyCode = promotionData.currency_code;
			adInfo.promotion.price = promotionData.price;
			adInfo.promotion.actionToken = promotionData.action_token;
		}
		return adInfo;
	}

	/**
	 * Field names match the response's JSON keys.
	 */
	public class ImpressionJson extends BaseJson {
		/**
		 * Null when the response has no impressions key; onResponse then returns with an empty
		 * list.
		 */
		public List<Impression> impressions;

		public class Impression {
			public AdImpression ad_impression;
			public Content content;
			public RewardData reward_data;
			public PromotionData promotion_data;

			public class AdImpression {
				public int id;
				public String install_identifier;
				public String test_token;
			}

			public class Content {
				public String image_url;
				public String link_url;
			}

			public class RewardData {
				/**
				 * An index into AdInfo.REWARD_TYPE, like reward_logic_type into REWARD_LOGIC_TYPE;
				 * parseImpression checks both ranges.
				 */
				public int reward_type;
				public String token;
				public long expire_seconds;
				public List<RewardItemJson> in_app_items;
				public String reward_identifier;
				public int reward_logic_type;
			}

			public class PromotionData {
				public String item_id;
				public String item_name;
				public String currency_code;
				public double price;
				public String action_token;
			}
		}
	}

	/**
	 * One item of a reward, as the server names it.
	 */
	public class RewardItemJson {
		/**
		 * Passed in a list to AFRewardManager.convertJsonToRewardItem.
		 */
		public String item_id;
		public String item_name;
		public int quantity;
	}
}
