/*
 * Robolectric test of a first start with the camera and storage permissions denied, where the
 * launch shows a RequestPermissionDialog and opens no camera. Its request button asks for both
 * permissions. The test then pauses the activity, grants them, delivers onRequestPermissionsResult
 * and resumes, the order the system's permission screen produces. The camera then opens, the main
 * controls show, and a FlashNotSupportTip appears for the unlisted model.
 */
package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.allavan.sciflycam.ui.RequestPermissionDialog;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The start, the permission dialog, and the tip for a model the device table lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class StartTest extends CameraScreen {
	@Test
	public void theCameraWaitsForPermissionThenOpensWithTheModelTip() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The application's static instance must be the running Application.
		assertSame(app, CameraApplication.getInstance());
		// CameraApplication.onCreate enables the capture entry for other apps
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, TakePhotoActivity.class)));
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<CameraActivity> controller = CameraScreen.launch(null);
		CameraActivity activity = controller.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RequestPermissionDialog);
		// Waiting 200 ms shows the camera stays closed while the dialog is up, not just that it
		// has not opened yet.
		CameraScreen.idle(activity, 200);
		assertNull(activity.getCamera());

		dialog.findViewById(R.id.request).performClick();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Compared as sets, so the order the activity lists them in does not matter.
		assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)),
				new HashSet<>(Arrays.asList(request.requestedPermissions)));
		// the system's permission screen covers the activity while the user grants both
		controller.pause();
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// Called directly, since Robolectric records the request but never answers it.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		controller.resume();
		CameraScreen.idle(activity, 200);
		assertFalse(dialog.isShowing());
		assertNotNull(activity.getCamera());
		for (int id : new int[] {R.id.btn_shutter, R.id.photo_button, R.id.setting_button, R.id.flash_button,
				R.id.btn_bottom_setup, R.id.main_ufo_side_environment}) {
			// isShown requires the view and every ancestor to be visible; the resource entry name
			// in the message tells which control failed.
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
		}
		// Robolectric's phone is not in the device table
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof FlashNotSupportTip && tip.isShowing());
		assertEquals(activity.getString(R.string.not_support_flash_model),
				((TextView) tip.findViewById(R.id.description)).getText().toString());
	}
}
