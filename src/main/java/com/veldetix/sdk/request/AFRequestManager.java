/*
 * Central singleton that builds packets for sessions, ad loads, displays, message boxes and queued
 * impressions, and hands them to AFHttpPacketProcessor. It keeps one impression request per slot
 * index, so a new load cancels and replaces the old one. Profile and sign-in requests wait in a
 * FIFO queue and run one at a time: AFRequest.finish calls onRequestFinished, which starts the
 * next one. Message box campaigns are kept in a list that is replaced wholesale on each successful
 * response and looked up by impression id.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFJSONResponseListener;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFMessageBoxType;
import com.veldetix.sdk.packet.AFDisplayPacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFMessageBoxPacket;
import com.veldetix.sdk.packet.AFQueuedImpressionPacket;
import com.veldetix.sdk.packet.AFSessionPacket;
import com.veldetix.sdk.packet.QueryString;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Starts the SDK's requests and keeps what they brought: the loaded ad of each slot and the message
 * box's campaigns. Profile uploads and sign-ins run one at a time, in order.
 */
public class AFRequestManager {
	private static AFRequestManager instance = null;

	/** Milliseconds; 0 until setTimeout, and then the server's connection timeout is used. */
	private int timeout = 0;
	/**
	 * One entry per slot index, holding the latest request for that slot, whether loading or
	 * loaded.
	 */
	private final Map<Integer, AFImpressionRequest> impressionRequests = new HashMap<Integer, AFImpressionRequest>();
	/**
	 * The head is the running request; the requests behind it have not been started yet.
	 */
	private final LinkedList<AFRequest> profileRequests = new LinkedList<AFRequest>();
	private List<AdInfo> messageBoxImpressions = new ArrayList<AdInfo>();

	public static synchronized AFRequestManager getInstance() {
		if (instance == null) {
			instance = new AFRequestManager();
		}
		return instance;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Any value at or below zero falls back to the configured connection timeout. For example,
	 * setTimeout(5000) gives 5000, while setTimeout(0) gives the config value.
	 */
	public long getTimeout() {
		return timeout > 0 ? timeout : AFConfig.getConnectionTimeoutInterval();
	}

	public void requestSession() {
		AFSessionPacket packet = new AFSessionPacket();
		packet.setTimeout(getTimeout());
		packet.setHttpPacketHandler(new ReportingHandler<AFSessionPacket>());
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	public void load(int index) {
		AFGlobal.onStartLoad();
		AFImpressionRequest request = new AFImpressionRequest(index);
		// put returns the request it replaced. Canceling it makes its late response be dropped, so
		// it cannot overwrite this slot's newer result.
		AFImpressionRequest previous = impressionRequests.put(index, request);
		if (previous != null) {
			previous.cancel();
		}
		request.start();
	}

	/** The slot's loaded ad, or null when it has none (yet). */
	public AFImpressionRequest getLoadedImpressionRequest(int index) {
		AFImpressionRequest request = impressionRequests.get(index);
		return (request != null && request.getAdInfo() != null) ? request : null;
	}

	/** A shown ad is used up. */
	public void removeImpressionRequest(AFImpressionRequest request) {
		// The identity check keeps a newer load for the same slot from being removed when an
		// older, already shown request is passed in.
		if (impressionRequests.get(request.getIndex()) == request) {
			impressionRequests.remove(request.getIndex());
		}
	}

	public void cancelAllRequests() {
		// Only unfinished loads are canceled. Finished ones stay, along with any ad they loaded,
		// unless they were canceled earlier.
		for (AFImpressionRequest request : impressionRequests.values()) {
			if (!request.isFinished()) {
				request.cancel();
			}
		}
		impressionRequests.values().removeIf(request -> request.isCanceled());
	}

	public void clearCache() {
		// Unlike cancelAllRequests, this cancels and drops finished requests too, so every loaded
		// ad is discarded.
		for (AFImpressionRequest request : impressionRequests.values()) {
			request.cancel();
		}
		impressionRequests.clear();
	}

	/** The loaded ads were chosen for the old custom parameters. */
	public void clearCacheByLogics() {
		clearCache();
	}

	/** The loaded ads and campaigns were the previous user's. */
	public void clearCacheByUserChanging() {
		clearCache();
		// A new list is assigned rather than the old one being cleared.
		messageBoxImpressions = new ArrayList<AdInfo>();
	}

	public void requestUpdateProfile() {
		addProfileRequest(new AFProfileRequest());
	}

	public void requestUserSignIn() {
		addProfileRequest(new AFUserSignInRequest());
	}

	private void addProfileRequest(AFRequest request) {
		profileRequests.add(request);
		// A size of 1 means nothing else is running, so the request starts now. Otherwise
		// onRequestFinished starts it when its turn comes.
		if (profileRequests.size() == 1) {
			request.start();
		}
	}

	void onRequestFinished(AFRequest request) {
		// Every AFRequest's finish lands here, impression requests included. Only the queue head
		// advances the queue. For example, add A (it starts), add B (it waits); A finishes, so A
		// is polled and B started.
		if (!profileRequests.isEmpty() && profileRequests.peek() == request) {
			profileRequests.poll();
			if (!profileRequests.isEmpty()) {
				profileRequests.peek().start();
			}
		}
	}

	public void requestMessageBox(String userId, AFMessageBoxType messageBoxType, final AFJSONResponseListener listener) {
		AFMessageBoxPacket packet = new AFMessageBoxPacket(userId, messageBoxType);
		// Message boxes fall back to the message timeout interval rather than the connection
		// timeout that getTimeout uses.
		packet.setTimeout(timeout > 0 ? timeout : AFConfig.getMessageTimeoutInterval());
		packet.setHttpPacketHandler(new AFHttpPacketHandler<AFMessageBoxPacket>() {
			@Override
			public void onFinish(AFMessageBoxPacket packet) {
				if (packet.isError() || packet.getResponseString() == null) {
					// A response with no body counts as a failure. When the packet has no
					// exception of its own, an AFException with the INVALID_ADREQEST_ACTIVE code
					// stands in for it.
					AFException e = packet.getException() != null ? packet.getException() : new AFException(AFExceptionCode.INVALID_ADREQEST_ACTIVE);
					AFGlobal.onExceptionCaught(e);
					if (listener != null) {
						listener.onFailure(e);
					}
					return;
				}
				// The previous campaigns are replaced only on success, so a failed request keeps
				// the old list.
				messageBoxImpressions = new ArrayList<AdInfo>(packet.getImpressions());
				if (listener != null) {
					listener.onResponse(packet.getResponseString());
				}
			}
		});
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	private AdInfo getMessageBoxImpression(int id) {
		for (AdInfo adInfo : messageBoxImpressions) {
			// Matches the decimal form of id against the impression id string; for example, id 42
			// matches "42". The first match wins.
			if (adInfo.impression.adImpressionId.equals(Integer.toString(id))) {
				return adInfo;
			}
		}
		return null;
	}

	/** The campaign that a token of the message box's JSON names, or null. */
	public AFImpressionRequest getImpressionRequestByMessageBoxToken(String token) {
		try {
			// The token is JSON whose id field names the campaign. Any parse or lookup failure
			// yields null.
			AdInfo adInfo = getMessageBoxImpression(new Gson().fromJson(token, MessageBoxToken.class).id);
			// The returned request already holds its ad. It is neither stored in the slot map nor
			// started.
			return adInfo == null ? null : new AFImpressionRequest(adInfo);
		} catch (Exception e) {
			return null;
		}
	}

	public void requestMessageBoxDisplay(int id) {
		AdInfo adInfo = getMessageBoxImpression(id);
		if (adInfo == null) {
			// Unlike the token lookup, an unknown id here throws instead of returning null.
			throw new IllegalArgumentException("no campaign " + id);
		}
		requestDisplay(adInfo);
	}

	/** Reports an ad's display. */
	public void requestDisplay(AdInfo adInfo) {
		AFDisplayPacket packet = new AFDisplayPacket(adInfo.impression.accessToken, adInfo.impression.adImpressionId,
				adInfo.impression.requestTime, adInfo.content.imageDownloadTime, adInfo.impression.testToken, adInfo.getUserId());
		packet.setTimeout(getTimeout());
		// The shared handler only reports a packet's exception; the response itself is not used.
		packet.setHttpPacketHandler(new ReportingHandler<AFDisplayPacket>());
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	/**
	 * Asks for the impressions the server queued for this device; their rewards go the way of an
	 * ad's.
	 */
	public void sendQueuedRequests() {
		DeviceInfo device = DeviceInfo.sharedDevice();
		QueryString query = new QueryString();
		// String values are form-encoded before going into the query. The platform constant below
		// is added as it is.
		query.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		query.put("device_id", DefaultToUtf8.encode(device.uniqueId));
		query.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
		query.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
		query.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		query.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		query.put("app_user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getAppUserId()));
		String userId = AFUserProfile.getInstance().getUserId();
		// user_id and user_type are sent only when a user id is set.
		if (userId != null) {
			query.put("user_id", DefaultToUtf8.encode(userId));
			query.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		AFQueuedImpressionPacket packet = new AFQueuedImpressionPacket(query.formatQuery(), 0, userId);
		packet.setTimeout(getTimeout());
		packet.setHttpPacketHandler(new AFHttpPacketHandler<AFQueuedImpressionPacket>() {
			@Override
			public void onFinish(AFQueuedImpressionPacket packet) {
				// A packet that is not done is ignored.
				if (!packet.isDone()) {
					return;
				}
				for (AdInfo adInfo : packet.getImpressions()) {
					// requestReward itself skips ads that are not REWARD type or whose reward is
					// already archived.
					AFRewardManager.requestReward(adInfo);
				}
			}
		});
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	/** Hands a failed packet's exception to the app's exception listener. */
	@SuppressLint("HandlerLeak")
	static class ReportingHandler<T extends com.veldetix.sdk.packet.AFHttpPacket> extends AFHttpPacketHandler<T> {
		@Override
		public void onFinish(T packet) {
			if (packet.getException() != null) {
				AFGlobal.onExceptionCaught(packet.getException());
			}
		}
	}

	/**
	 * Gson fills id from the token's id field.
	 */
	class MessageBoxToken {
		int id;
	}
}
