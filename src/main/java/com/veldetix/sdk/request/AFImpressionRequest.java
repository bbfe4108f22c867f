/*
 * Wraps one impression packet for a slot index. start queues the packet with the processor, and
 * the inner handler keeps the first returned ad, marks errors and reports their exception. It then
 * calls finish, which tells AFRequestManager. A request built from an AdInfo already holds its ad
 * and needs no start.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImpressionPacket;

/**
 * Loads the ad of one slot; a message box campaign is one too, made from the AdInfo it already has.
 */
public class AFImpressionRequest extends AFRequest {
	/**
	 * The slot this request loads. AFRequestManager keys its map by this value.
	 */
	private final int index;
	/**
	 * Stays null until a response with at least one impression arrives, or is set at once by the
	 * AdInfo constructor.
	 */
	private AdInfo adInfo = null;

	public AFImpressionRequest(int index) {
		this.index = index;
	}

	/**
	 * The slot comes from the ad's own viewIndex, so getIndex matches the slot the campaign names.
	 */
	public AFImpressionRequest(AdInfo adInfo) {
		this.index = adInfo.content.viewIndex;
		this.adInfo = adInfo;
	}

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.IMPRESSION;
	}

	public int getIndex() {
		return index;
	}

	/** The ad to show, or null while none is loaded. */
	public AdInfo getAdInfo() {
		return adInfo;
	}

	@Override
	public void start() {
		super.start();
		// The packet carries the slot, the current user id and the content timeout interval. The
		// next lines set its handler and the manager-derived timeout before it is queued.
		AFImpressionPacket packet = new AFImpressionPacket(index, AFUserProfile.getInstance().getUserId(), AFConfig.getContentTimeoutInterval());
		packet.setHttpPacketHandler(new AFImpressionPacketHandler());
		packet.setTimeout(getTimeout());
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	@SuppressLint("HandlerLeak")
	class AFImpressionPacketHandler extends AFHttpPacketHandler<AFImpressionPacket> {
		@Override
		public void onFinish(AFImpressionPacket packet) {
			// A canceled request drops its response without calling finish. It stays unfinished,
			// and adInfo is left as it was.
			if (isCanceled()) {
				return;
			}
			if (packet.isError()) {
				AFImpressionRequest.this.error();
				AFGlobal.onExceptionCaught(packet.getException());
			} else if (!packet.getImpressions().isEmpty()) {
				adInfo = packet.getImpressions().get(0);
			}
			// finish runs after an error too, so the manager is told either way.
			AFImpressionRequest.this.finish();
		}
	}
}
