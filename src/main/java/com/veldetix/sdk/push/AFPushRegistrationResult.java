package com.veldetix.sdk.push;

/**
 * What the server answered a push registration: its status, by the server's number, and when to
 * retry.
 */
public class AFPushRegistrationResult {
	public enum PUSH_REG_STATUS {
		SUCCESS,
		RETRY,
		FAILURE
	}

	public PUSH_REG_STATUS status = PUSH_REG_STATUS.FAILURE;
	public long retryTimerMilliseconds = 0;
}
