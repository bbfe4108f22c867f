package com.veldetix.sdk.etc;

/**
 * What was done with a message box campaign; trackCampaignAction reports it as the campaign's display.
 */
public enum AFCampaignActionType {
	DISPLAY
}
