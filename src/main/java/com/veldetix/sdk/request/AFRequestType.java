/*
 * Names the kind of an AFRequest; AFImpressionRequest reports IMPRESSION.
 */
package com.veldetix.sdk.request;

public enum AFRequestType {
	IMPRESSION,
	PROFILE,
	USER_SIGN_IN
}
