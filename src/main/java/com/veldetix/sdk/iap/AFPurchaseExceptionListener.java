/*
 * Told which queued purchase the server refused, and what error it gave.
 */
package com.veldetix.sdk.iap;

import com.veldetix.sdk.AFException;

public interface AFPurchaseExceptionListener {
	void onException(AFPurchase purchase, AFException e);
}
