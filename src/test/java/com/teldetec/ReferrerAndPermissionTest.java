/*
 * Checks two entry points against a Robolectric activity: the install-referrer receiver and
 * PermissionGranter. A referrer received before the session starts must be kept by the SDK
 * instance and sent with the next /sessions request. PermissionGranter reports how many
 * permissions ended up granted by logging one callback message, which unityMessages reads back.
 * Permissions already held are counted at once. Permissions still missing are asked for through a
 * fragment added to the activity, and that fragment logs the count when it gets the answer and
 * then removes itself once the main looper runs.
 */
package com.teldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.veldetix.sdk.SdkTestCase;
import com.veldetix.sdk.VeldeTix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class ReferrerAndPermissionTest extends SdkTestCase {
	/**
	 * Shared broadcast for the referrer tests; the session test expects this exact string back
	 * unchanged, both from getReferrer and in the request params.
	 */
	static final Intent REFERRER = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=unity&utm_medium=test");

	/**
	 * Collects, in log order, the messages under the tag that PermissionGranter's callback uses,
	 * so a test can compare the whole list as one string such as
	 * "[PermissionGranter.permissionRequestCallbackInternal(2)]"; an empty list means no count has
	 * been reported yet.
	 */
	List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void theInstallReferrerIsForwardedKeptAndSentWithTheSession() {
		// The receiver runs before startSession, so the referrer has to be stored and then picked
		// up by the session that starts later.
		new InstallReferrerReceiver().onReceive(activity, REFERRER);
		VeldeTix veldeTix = startSession();
		assertEquals("utm_source=unity&utm_medium=test", veldeTix.getReferrer());
		assertEquals("utm_source=unity&utm_medium=test", last("/sessions").params.get("referrer"));
	}

	@Test
	public void forwardingToAReceiverThatIsNotThereKeepsNothing() throws Exception {
		// Rewrites the receiver's metadata with one entry naming a receiver class the package does
		// not contain; after forwarding to it fails, no referrer may be kept.
		PackageManager pm = activity.getPackageManager();
		ActivityInfo info = pm.getReceiverInfo(new ComponentName(activity, InstallReferrerReceiver.class), PackageManager.GET_META_DATA);
		info.metaData = new Bundle();
		info.metaData.putString("forward.gone", "com.example.GoneReceiver");
		shadowOf(pm).addOrUpdateReceiver(info);

		new InstallReferrerReceiver().onReceive(activity, REFERRER);
		assertNull(VeldeTix.getInstance(activity).getReferrer());
		// A broadcast with another action but the same referrer extra must also be ignored, so the
		// action is checked and not only the extra.
		new InstallReferrerReceiver().onReceive(activity, new Intent("other.ACTION").putExtra("referrer", "x"));
		assertNull(VeldeTix.getInstance(activity).getReferrer());
	}

	@Test
	public void permissionsAlreadyHeldAreCountedAtOnce() {
		// Both permissions are granted before the call, so the count of 2 is already logged when
		// grantPermission returns, without any request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		PermissionGranter.grantPermission(activity, "CAMERA|RECORD_AUDIO");
		assertEquals("[PermissionGranter.permissionRequestCallbackInternal(2)]", unityMessages().toString());
		assertTrue(PermissionGranter.isGranted(activity, "CAMERA"));
	}

	@Test
	public void permissionsAskedForAreCountedWhenAndroidAnswers() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		PermissionGranter.grantPermission(activity, "CAMERA|RECORD_AUDIO");
		// Idling the main looper lets the request fragment attach; until Android answers, nothing
		// is logged.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unityMessages().isEmpty());

		// Answers the request fragment directly with request code 108: one grant and one denial
		// give a count of 1.
		Fragment request = activity.getFragmentManager().getFragments().get(0);
		request.onRequestPermissionsResult(108, new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals("[PermissionGranter.permissionRequestCallbackInternal(1)]", unityMessages().toString());
		// After the answer, the fragment removes itself once the looper runs, leaving the manager
		// empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
		assertFalse(PermissionGranter.isGranted(activity, "RECORD_AUDIO"));
	}

	@Test
	public void aPermissionHeldBeforeIsCountedWithOneGrantedAfterTheActivityIsRecreated() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// A separate activity is built through a controller so that it can be recreated while the
		// request is pending.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		PermissionGranter.grantPermission(controller.get(), "CAMERA|RECORD_AUDIO");
		shadowOf(Looper.getMainLooper()).idle();

		// The recreated activity's fragment answers for RECORD_AUDIO alone, yet the count is 2,
		// because CAMERA, held before the request, is still counted; that knowledge must survive
		// the recreate.
		Activity recreated = controller.recreate().get();
		recreated.getFragmentManager().getFragments().get(0).onRequestPermissionsResult(108,
				new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("[PermissionGranter.permissionRequestCallbackInternal(2)]", unityMessages().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recreated.getFragmentManager().getFragments().isEmpty());
	}
}
