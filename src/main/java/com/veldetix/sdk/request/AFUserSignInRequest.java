/*
 * Starts a sign-in by marking event counters SENDING, then building an AFUserSignInPacket with its
 * own handler and this request's timeout and queuing it on the shared packet processor. When the
 * packet finishes, the handler marks the counters FAIL or DONE and then finishes the request. On
 * an error packet it marks FAIL and finishes without calling error().
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFUserSignInPacket;

public class AFUserSignInRequest extends AFRequest {
	private AFUserSignInPacket userSignInPacket = null;
	
	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.USER_SIGN_IN;
	}

	@Override
	public void start() {
		super.start();
		// Same counter sequence as the profile request: SENDING here, then FAIL or DONE once the
		// packet finishes.
		AFConfig.handleEventCounters(AFConfig.EVENT_COUNTER_STATUS_SENDING);
		
		userSignInPacket = new AFUserSignInPacket();
		userSignInPacket.setHttpPacketHandler(new AFUserSignInPacketHandler());
		// The timeout comes from the request, so the packet waits no longer than the request
		// allows.
		userSignInPacket.setTimeout(getTimeout());
		
		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(userSignInPacket);
	}

	@SuppressLint("HandlerLeak")
	class AFUserSignInPacketHandler extends AFHttpPacketHandler<AFUserSignInPacket> {
		@Override
		public void onFinish(AFUserSignInPacket packet) {
			if (packet.isError()) {
				// 카운터를 다시 원상복귀시킨다.
				AFConfig.handleEventCounters(AFConfig.EVENT_COUNTER_STATUS_FAIL);
			} else {
				AFConfig.handleEventCounters(AFConfig.EVENT_COUNTER_STATUS_DONE);
			}
			
			// Runs on both branches, so the request always completes after the counters are
			// settled.
			AFUserSignInRequest.this.finish();
		}
	}
}
