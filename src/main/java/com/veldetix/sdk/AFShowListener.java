package com.veldetix.sdk;

/**
 * Told by AFViewManager what became of a show call and of the ad it put on the screen.
 */
public interface AFShowListener {
	/** isShown is false when nothing loaded could be shown. */
	void onShow(boolean isShown);

	void onClick();

	void onClose();
}
