package com.veldetix.sdk.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one task once after a delay; it counts as running from start until stop.
 */
public class AFTimer {
	private Timer timer = null;

	public synchronized void start(long delay, TimerTask task) {
		stop();
		timer = new Timer(true);
		timer.schedule(task, delay);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public synchronized boolean isRunning() {
		return timer != null;
	}
}
