/*
 * Base class for packet callbacks. It is bound to the main looper, so onFinish always runs on the
 * main thread, whichever worker thread sent the packet.
 */
package com.veldetix.sdk.packet;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives a finished packet on the main thread.
 */
public abstract class AFHttpPacketHandler<T extends AFHttpPacket> extends Handler {
	public AFHttpPacketHandler() {
		super(Looper.getMainLooper());
	}

	public abstract void onFinish(T packet);

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		// Relies on AFHttpPacketProcessor putting the finished packet in msg.obj; the cast is not
		// checked.
		onFinish((T) msg.obj);
	}
}
