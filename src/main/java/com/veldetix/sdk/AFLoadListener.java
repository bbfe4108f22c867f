/*
 * Callback with one method, onStart, which takes no arguments.
 */
package com.veldetix.sdk;

public interface AFLoadListener {
	void onStart();
}
