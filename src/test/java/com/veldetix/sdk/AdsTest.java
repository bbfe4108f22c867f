/*
 * Drives the ad slot flow of VeldeTix against the test server. loadAd starts a session, loads a
 * slot and waits until AFRequestManager holds a loaded impression request for that slot. The tests
 * then show, click and close the view that show adds as the last child of the activity's content
 * view. The events list is filled by both the load listener and showListener, so each test can
 * compare the callback order as one string. Cases cover slot matching, showing with nothing
 * loaded, cache clearing, cancelling a pending load and the printed test device id.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.request.AFRequestManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class AdsTest extends SdkTestCase {
	/**
	 * Filled by both listeners in call order; JUnit creates a new instance per test, so each test
	 * starts with an empty list.
	 */
	final List<String> events = new ArrayList<String>();

	final AFShowListener showListener = new AFShowListener() {
		public void onShow(boolean isShown) {
			events.add("show " + isShown);
		}

		public void onClick() {
			events.add("click");
		}

		public void onClose() {
			events.add("close");
		}
	};

	/**
	 * The load listener is static on VeldeTix and set after startSession; its "load" entry comes
	 * before the show entries in the expected strings.
	 */
	VeldeTix loadAd(int index) {
		VeldeTix veldeTix = startSession();
		VeldeTix.setLoadListener(new AFLoadListener() {
			public void onStart() {
				events.add("load");
			}
		});
		veldeTix.load(index);
		await(() -> AFRequestManager.getInstance().getLoadedImpressionRequest(index) != null);
		return veldeTix;
	}

	/**
	 * Takes the last child of android.R.id.content, so call it only after show has added the ad
	 * view; its children are used by index: 0 the image, 1 the close button, 2 the printed device
	 * id.
	 */
	ViewGroup adView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void loadShowClickAndClose() {
		VeldeTix veldeTix = loadAd(1);
		StandInServer.Received request = last("/ad_requests");
		assertEquals("1", request.params.get("event_index"));

		// The impression id of the loaded request names both the /ad_impressions/{id} path that
		// the show is reported on and the /ads/{id} link that a click opens.
		int id = Integer.parseInt(AFRequestManager.getInstance().getLoadedImpressionRequest(1).getAdInfo().impression.adImpressionId);
		veldeTix.show(showListener);
		assertEquals(View.VISIBLE, veldeTix.getDefaultViewVisibility());
		ImageView image = (ImageView) adView().getChildAt(0);
		assertNotNull(image.getDrawable());
		await(() -> last("/ad_impressions/" + id) != null);
		// A shown impression is reported with a PUT to its own path.
		assertEquals("PUT", last("/ad_impressions/" + id).method);

		image.performClick();
		// The click is confirmed on the server and also starts a VIEW intent at the server's
		// /ads/{id} URL.
		await(() -> server.isClicked(id));
		assertTrue(VeldeTix.isUserClickedDefaultView());
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(server.url() + "/ads/" + id, opened.getDataString());

		veldeTix.closeDefaultView();
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
		// Full callback order for one ad: load start, a successful show, the click, the close.
		assertEquals("[load, show true, click, close]", events.toString());
		// A shown ad is used up.
		veldeTix.show();
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
	}

	@Test
	public void showWithNothingLoadedShowsNothing() {
		VeldeTix veldeTix = startSession();
		veldeTix.show(showListener);
		// Showing with no loaded ad still calls the listener, with false, and leaves the view
		// gone.
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
		assertEquals("[show false]", events.toString());
	}

	@Test
	public void loadAsksForItsSlotAndShowTakesThatSlot() {
		VeldeTix veldeTix = loadAd(2);
		assertEquals("2", last("/ad_requests").params.get("event_index"));
		veldeTix.show(showListener);
		// Slot 2 is loaded, so the plain show(listener) finds nothing and reports false; only
		// show(2, ...) displays it.
		assertEquals("[load, show false]", events.toString());
		veldeTix.show(2, showListener);
		assertEquals(View.VISIBLE, veldeTix.getDefaultViewVisibility());
	}

	@Test
	public void clearCacheDropsLoadedAdsAndImages() {
		VeldeTix veldeTix = loadAd(1);
		// The image URL is the key under which the ad's image is cached.
		String image = AFRequestManager.getInstance().getLoadedImpressionRequest(1).getAdInfo().content.imageUrl;
		assertNotNull(AFImageCacheTable.getInstance().get(image));
		// clearCache empties both the image cache and the loaded slot, so the later show finds
		// nothing.
		veldeTix.clearCache();
		assertNull(AFImageCacheTable.getInstance().get(image));
		veldeTix.show(showListener);
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
	}

	@Test
	public void cancelStopsAPendingLoad() {
		VeldeTix veldeTix = startSession();
		veldeTix.load();
		veldeTix.cancel();
		// settle gives a load that cancel failed to stop time to finish, which would then leave
		// slot 1 loaded.
		settle(500);
		assertNull(AFRequestManager.getInstance().getLoadedImpressionRequest(1));
	}

	@Test
	public void printedTestDeviceIdIsTheDevicesId() {
		VeldeTix veldeTix = loadAd(1);
		// The test device id is the device's Android id.
		assertEquals(ANDROID_ID, veldeTix.getTestDeviceId());
		veldeTix.setPrintTestDeviceId(true);
		veldeTix.show();
		// With printing on, show adds the id as the third child of the ad view.
		TextView printed = (TextView) adView().getChildAt(2);
		assertEquals(ANDROID_ID, printed.getText().toString());
		// The close button closes.
		((Button) adView().getChildAt(1)).performClick();
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
		// Closing with the button does not count as a user click on the ad.
		assertFalse(VeldeTix.isUserClickedDefaultView());
	}
}
