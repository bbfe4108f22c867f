/*
 * Callback for a request that answers with JSON text or fails with an AFException.
 */
package com.veldetix.sdk;

public interface AFJSONResponseListener {
	void onResponse(String json);

	void onFailure(AFException e);
}
