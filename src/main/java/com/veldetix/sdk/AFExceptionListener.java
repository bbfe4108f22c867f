/*
 * Callback that is handed an AFException through onExceptionCaught.
 */
package com.veldetix.sdk;

public interface AFExceptionListener {
	void onExceptionCaught(AFException e);
}
