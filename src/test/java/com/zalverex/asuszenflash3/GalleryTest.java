package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The gallery button opens the latest picture in the system's viewer, or in secure mode
 * the browser of this session's pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends CameraScreen {
	/**
	 * Counts the files first so that waitForPicture can assert exactly one new file and return the
	 * newest by name.
	 */
	private static File shoot(CameraActivity activity) throws InterruptedException {
		int before = CameraScreen.pictures().length;
		activity.findViewById(R.id.btn_shutter).performClick();
		File picture = CameraScreen.waitForPicture(activity, before);
		// the picture is shown for the static time, then the camera is free again
		CameraScreen.idle(activity, 200);
		return picture;
	}

	/**
	 * Reads the DATA column of the row behind a content Uri, or null when no row matches.
	 * try-with-resources closes the cursor.
	 */
	private static String pathOf(Uri uri) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void latestPictureOpensInTheViewerReviewFirst() throws Exception {
		CameraActivity activity = CameraScreen.start();
		shoot(activity);
		File latest = shoot(activity);

		activity.findViewById(R.id.photo_button).performClick();
		CameraScreen.idle(activity, 300);
		// getNextStartedActivity removes the intent from the queue, so the later call sees only
		// the second click's intent.
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.REVIEW", review.getAction());
		assertEquals(latest.getAbsolutePath(), pathOf(review.getData()));

		// a phone without a REVIEW activity: its viewer of ACTION_VIEW opens the picture
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent view = new Intent(Intent.ACTION_VIEW, review.getData());
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.gallery";
		viewer.activityInfo.name = "com.example.gallery.Viewer";
		// The intent is registered both as a resolve entry and as a known component, so the viewer
		// can be resolved and started.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.example.gallery", "com.example.gallery.Viewer"));
		activity.findViewById(R.id.photo_button).performClick();
		CameraScreen.idle(activity, 300);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(review.getData(), started.getData());
	}

	@Test
	public void secureGalleryBrowsesThisSessionsPicturesAndDeletes() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
				.setinRestrictedInputMode(true);
		// The extra and the restricted input mode above together put the camera into secure mode.
		CameraActivity activity = CameraScreen.launch(new Intent().putExtra("isSecureCamera", true)).get();
		CameraScreen.idle(activity, 600);
		File older = shoot(activity);
		File newer = shoot(activity);

		activity.findViewById(R.id.photo_button).performClick();
		CameraScreen.idle(activity, 300);
		// Null means no outside viewer was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		Fragment gallery = activity.getFragmentManager().findFragmentByTag("GAllERY");
		assertTrue(gallery.isAdded());
		View browser = gallery.getView();
		// Two pictures from this session; index 1 is the one shown first, the newest.
		assertEquals("2", ((TextView) browser.findViewById(R.id.total_num)).getText().toString());
		assertEquals("1", ((TextView) browser.findViewById(R.id.current_index)).getText().toString());

		// delete the one shown, the newest, after confirming
		browser.findViewById(R.id.delete_btn).performClick();
		// The delete only goes ahead after the sure button of the confirmation dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals("1", ((TextView) browser.findViewById(R.id.total_num)).getText().toString());

		browser.findViewById(R.id.back_btn).performClick();
		CameraScreen.idle(activity, 100);
		assertFalse(gallery.isAdded());
		// Deleting also removes the picture's media store row, and the older row stays.
		assertNull(findRow(newer));
		assertNotNull(findRow(older));
		// the camera shoots again
		shoot(activity);
	}

	/**
	 * Looks up the external images table by absolute path; null means the file has no row.
	 */
	private static String findRow(File file) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
