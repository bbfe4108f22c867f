/*
 * Sends a stored impression query to the queued endpoint and turns the reply into AdInfo objects
 * ready to show. The constructor fixes the body as the given query plus delay_offset, onSetBody
 * writes it unchanged, and onResponse hands the reply to parseJson. Callers then read the results
 * through getImpressions and isDone. An impression that is unsupported, already rewarded or fails
 * to convert is left out, and the rest of the reply is kept.
 */
package com.veldetix.sdk.packet;

import android.content.Context;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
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
 * Queued Impression API Request Packet Class.
 */
public class AFQueuedImpressionPacket extends AFHttpUrlConnectionPacket {
	private String query = null;
	private int delayOffset = 0;
	/**
	 * parseJson sets this on failure paths, and onResponse sets it to true once parseJson returns.
	 */
	private boolean isDone = false;
	private ArrayList<AdInfo> impressions = new ArrayList<AdInfo>();
	private String userId = null;
	
	@Override
	public String getQueryString() { return null; }
	
	/**
	 * Constructor.
	 * @param aQuery Queued impression query string.
	 * @param aDelayOffset Delay offset.
	 * @param aUserId User ID.
	 */
	public AFQueuedImpressionPacket(String aQuery, int aDelayOffset, String aUserId) {
		super(AFHttpMethodType.POST, AFUrl.QUEUED.toString());
		
		query = aQuery;
		delayOffset = aDelayOffset;
		userId = aUserId;
		// For example, aQuery "a=1" with offset 30 becomes the body "a=1&delay_offset=30".
		query += "&delay_offset=" + delayOffset;
	}
	
	/**
	 * Get Impressions.
	 * @return Impressions.
	 */
	public ArrayList<AdInfo> getImpressions() {
		return impressions;
	}
	
	/**
	 * Get Request result.
	 * @return request result
	 */
	public boolean isDone() {
		return isDone;
	}
	
	@Override
	public void onSetHeader(HttpURLConnection httpClient) throws ProtocolException {
		setGeneralHeader(httpClient);
	}

	@Override
	public void onSetBody(OutputStream out) throws IOException {
		DataOutputStream wr = new DataOutputStream(out);

		AFLogger.d(this, "[QueryString]\n" + query);

		// writeBytes keeps only the low byte of each char, so the stored query must already be
		// encoded single-byte text.
		wr.writeBytes(query);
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
		
		parseJson(strResponse);
		isDone = true;
	}
	
	/**
	 * Parse json.
	 * @param aJson Response json string.
	 * @throws AFException AFException.
	 */
	public void parseJson(String aJson) throws AFException {
		Gson gson = new Gson();
		QueuedImpressionJson json = gson.fromJson(aJson, QueuedImpressionJson.class);
		// Gson returns null for an empty reply, which marks the request not done and reports
		// through error() instead of throwing.
		if (json == null ) {
			isDone = false;
			error();
			return;
		}

		// Alerts are processed before the error check, so error replies still deliver them.
		handleAlert(json);
		if (json.error != null) {
			// A negative retry timer means no retry
			isDone = json.error.retry_timer_milliseconds < 0;
			error();
			return;
		}
		
		// The list is cleared only once the reply is known to be good, so an error reply leaves
		// earlier impressions in place; a missing impressions array leaves the list empty.
		impressions.clear();
		
		if (json.impressions == null)  {
			return;
		}

		// Each entry is built in its own try, so an exception drops only that impression and the
		// loop moves on.
		for (QueuedImpressionJson.Impression impression : json.impressions) {
			try {
				AdInfo adInfo = new AdInfo();
				adInfo.setUserId(userId);
				adInfo.impression.accessToken = json.auth.access_token;
				adInfo.impression.adImpressionId = Integer.toString(impression.ad_impression.id);
				if (impression.reward_data != null) {
					// LOGIC_NONE is set first so that an out-of-range reward_logic_type, whose
					// values() lookup throws inside the inner try, still leaves a defined logic
					// type; in that case reward_type is not assigned.
					adInfo.reward.logicType = AdInfo.REWARD_LOGIC_TYPE.LOGIC_NONE;
					try {
						adInfo.reward.logicType = AdInfo.REWARD_LOGIC_TYPE.values()[impression.reward_data.reward_logic_type];
						adInfo.reward.type = AdInfo.REWARD_TYPE.values()[impression.reward_data.reward_type];
					} catch (Exception e) {}
						
					adInfo.reward.token = impression.reward_data.token;
					adInfo.reward.expireSeconds = impression.reward_data.expire_seconds;
					adInfo.reward.rewardIdentifier = impression.reward_data.reward_identifier;

					// Impression Exception handling 
					if (adInfo.reward.logicType.ordinal() > AdInfo.REWARD_LOGIC_TYPE.LOGIC_ACTION_CHECK.ordinal() ||
						adInfo.reward.type.ordinal() > AdInfo.REWARD_TYPE.REWARD.ordinal()) {
						// A logic type after LOGIC_ACTION_CHECK or a reward type after REWARD
						// counts as unsupported, so this impression is skipped by the outer catch.
						throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
					}

					// Already Get Reward
					if (adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD) {
						Context context = AFActivityManager
								.getInstance()
								.getApplicationContext();
						if (AFRewardManager.hasArchivedReward(context, adInfo) && !adInfo.isTestModeEnabled()) {
							// Outside test mode, an archived reward is marked as finished and the
							// impression is dropped; in test mode the ad is kept.
							AFRewardManager.finishRewardClaim(context, adInfo.reward.rewardIdentifier);
							throw new AFException(AFExceptionCode.REWARD_ALREADY_RECEIVED);
						}
					}
					
					if (adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD
					&& adInfo.impression.installIdentifier == null) {
						// A rewarding ad gets an empty string rather than null as its install
						// identifier.
						adInfo.impression.installIdentifier = "";
					}
					
					adInfo.reward.items = AFRewardManager.convertJsonToRewardItem(impression.reward_data.in_app_items);
				}

				impressions.add(adInfo);
			} catch(AFException e) {
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Json Data class for Queued Impression API.
	 */
	public class QueuedImpressionJson extends BaseJson {
		public List<Impression> impressions;
		public class Impression {
			private AdImpression ad_impression;
			private RewardData reward_data;
			public class AdImpression {
				private int id;
			}
			public class RewardData {
				private int reward_type;
				private String token;
				private long expire_seconds;
				private List<AFImpressionPacket.RewardItemJson> in_app_items;
				private String reward_identifier;
				private int reward_logic_type;
			}
		}
	}
}
