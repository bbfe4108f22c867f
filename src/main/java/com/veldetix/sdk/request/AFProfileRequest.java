package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFProfilePacket;

public class AFProfileRequest  extends AFRequest {
	private AFProfilePacket profilePacket = null;
	
	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.PROFILE;
	}

	@Override
	public void start() {
		super.start();
		// Called with SENDING before the packet is queued; onFinish then calls with FAIL on error or
		// DONE on success, so each start gets exactly one of those.
		AFConfig.handleEventCounters(AFConfig.EVENT_COUNTER_STATUS_SENDING);
		
		profilePacket = new AFProfilePacket();
		profilePacket.setHttpPacketHandler(new AFProfilePacketHandler());
		profilePacket.setTimeout(getTimeout());
		
		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(profilePacket);
	}
	
	@SuppressLint("HandlerLeak")
	class AFProfilePacketHandler extends AFHttpPacketHandler<AFProfilePacket> {
		@Override
		public void onFinish(AFProfilePacket packet) {
			// On error, error() runs before finish(); both paths end in finish().
			if (packet.isError()) {
				// 카운터를 다시 원상복귀시킨다.
				AFConfig.handleEventCounters(AFConfig.EVENT_COUNTER_STATUS_FAIL);
				
				AFProfileRequest.this.error();
			} else {
				AFConfig.handleEventCounters(AFConfig.EVENT_COUNTER_STATUS_DONE);
			}
			
			AFProfileRequest.this.finish();
		}
	}
}
