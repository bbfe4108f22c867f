package com.veldetix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFViewManager;
import com.veldetix.unity.VeldeTixPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the SDK as an app would, on a Robolectric activity, against one stand-in server that AFUrl's
 * settings point at; the SDK's singletons start anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	public static final String API_KEY = "test-api-key";
	public static final String ANDROID_ID = "a1b2c3d4e5f60718";
	protected static StandInServer server;

	protected Activity activity;
	protected final List<AFException> exceptions = new ArrayList<AFException>();

	static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(0, API_KEY);
			System.setProperty("veldetix.tp.url", server.url());
			System.setProperty("veldetix.iap.url", server.url());
		}
		return server;
	}

	@Before
	public void setUpSdk() throws Exception {
		server();
		for (Class<?> c : new Class<?>[] { VeldeTix.class, AFConfig.class, AFGlobal.class, AFUserProfile.class, DeviceInfo.class,
				AFActivityManager.class, AFViewManager.class, AFRequestManager.class, AFPurchaseManager.class, AFPushManager.class,
				AFImageCacheTable.class, VeldeTixPlugin.class, UnityPlayer.class }) {
			for (Field field : c.getDeclaredFields()) {
				int m = field.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					field.setAccessible(true);
					Class<?> type = field.getType();
					field.set(null, type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type.isPrimitive() ? null : null);
				}
			}
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		VeldeTix.setExceptionListener(new AFExceptionListener() {
			public void onExceptionCaught(AFException e) {
				exceptions.add(e);
			}
		});
	}

	@After
	public void stopTimers() {
		AFConfig.stopCustomParameterTimer();
	}

	/** An app's start: key, instance, session; back when the session has finished. */
	protected VeldeTix startSession() {
		int queued = server.received("/ad_requests/queued").size();
		VeldeTix.setApiKey(API_KEY);
		VeldeTix veldeTix = VeldeTix.getInstance(activity);
		veldeTix.startSession();
		await(() -> AFUserProfile.getInstance().getDeviceMarketAppId() != null && server.received("/ad_requests/queued").size() > queued);
		return veldeTix;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets what is under way finish, for the given milliseconds. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		await(() -> System.currentTimeMillis() >= end);
	}

	/** What the server was sent on the path, or, for a path ending in "/", on the paths below it. */
	protected static List<StandInServer.Received> received(String path) {
		List<StandInServer.Received> list = new ArrayList<StandInServer.Received>();
		for (StandInServer.Received r : server.received(path)) {
			if (path.endsWith("/") || r.path.equals(path)) {
				list.add(r);
			}
		}
		return list;
	}

	protected static StandInServer.Received last(String path) {
		List<StandInServer.Received> list = received(path);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}
}
