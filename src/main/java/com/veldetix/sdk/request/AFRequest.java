package com.veldetix.sdk.request;

/**
 * A piece of work made of packets; it tells AFRequestManager when it has finished.
 */
public abstract class AFRequest {
	private boolean isFinished = false;
	private boolean isError = false;
	private boolean isCanceled = false;

	public abstract AFRequestType getRequestType();

	public void start() {
	}

	/** The timeout the request's packets use, in milliseconds. */
	public long getTimeout() {
		return AFRequestManager.getInstance().getTimeout();
	}

	public void error() {
		isError = true;
	}

	public void cancel() {
		isCanceled = true;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void finish() {
		isFinished = true;
		AFRequestManager.getInstance().onRequestFinished(this);
	}
}
