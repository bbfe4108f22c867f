package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.unity.VeldeTixPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as the README runs it against a stand-in server that is already running: an
 * Activity under Robolectric is Unity's current activity, and the game calls the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "e0a1b2c3d4e5f607");
		UnityPlayer.currentActivity = activity;

		VeldeTixPlugin.init(System.getProperty("example.api.key", "demo-api-key"));
		VeldeTixPlugin.startSession();
		waitFor(() -> AFUserProfile.getInstance().getDeviceMarketAppId() != null);
		VeldeTixPlugin.load();
		waitFor(() -> AFRequestManager.getInstance().getLoadedImpressionRequest(1) != null);
		System.out.println("session: device_market_app_id = " + AFUserProfile.getInstance().getDeviceMarketAppId()
				+ ", request timeout from the server's config = " + VeldeTix.getTimeoutInterval() + " s");
		VeldeTixPlugin.show();
		waitFor(() -> VeldeTixPlugin.isDefaultViewVisible());
		System.out.println("shown: the ad's view is " + (VeldeTixPlugin.isDefaultViewVisible() ? "visible" : "not visible")
				+ " over " + activity.getClass().getSimpleName());
		VeldeTixPlugin.closeDefaultViewWhenVisible();
		waitFor(() -> !VeldeTixPlugin.isDefaultViewVisible());
		System.out.println("closed");
	}

	interface Condition {
		boolean holds();
	}

	/** Runs Android's main looper while the SDK talks to the server, ten seconds at most. */
	private static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.holds(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (!condition.holds()) {
			throw new AssertionError("no answer from the stand-in server at " + System.getProperty("veldetix.tp.url"));
		}
	}
}
