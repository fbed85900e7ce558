/*
 * Sends another app's image-capture request through TakePhotoActivity into CameraActivity and
 * hands the camera's result back. capture() builds the request, checks that TakePhotoActivity
 * forwarded it with TAKE_PHOTO_ACTION and the same output Uri, then launches the camera with that
 * forwarded intent. answer() gives the camera's result code and intent to TakePhotoActivity and
 * expects it to finish. capture() sets the entry and forward fields that answer() reads, so it
 * must run first. One test shoots and checks the written file, the other backs out and checks the
 * cancel.
 */
package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.allavan.sciflycam.utils.Constants;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Another app's IMAGE_CAPTURE goes through TakePhotoActivity to CameraActivity and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureForOtherAppTest extends CameraScreen {
	private final File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "for_caller.jpg");
	private TakePhotoActivity entry;
	private Intent forward;

	/** Another app asks for a picture at output: TakePhotoActivity hands on to the camera. */
	private CameraActivity capture() {
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		entry = Robolectric.buildActivity(TakePhotoActivity.class, capture).setup().get();
		// Robolectric only records what TakePhotoActivity started and does not launch it, so the
		// test launches the camera itself with this intent.
		forward = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals(Constants.TAKE_PHOTO_ACTION, forward.getAction());
		assertEquals(Uri.fromFile(output), forward.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		return CameraScreen.launch(forward).get();
	}

	/** The camera's result reaches TakePhotoActivity, which answers the caller. */
	private void answer(CameraActivity camera) {
		ShadowActivity cameraShadow = shadowOf(camera);
		// receiveResult delivers onActivityResult for the forwarded intent, which stands for the
		// request TakePhotoActivity made.
		shadowOf(entry).receiveResult(forward, cameraShadow.getResultCode(), cameraShadow.getResultIntent());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void captureIsWrittenToExtraOutputAndAnsweredOk() throws Exception {
		CameraActivity camera = capture();
		camera.findViewById(R.id.btn_shutter).performClick();
		// At most 500 rounds of 20 ms, about 10 s of looper time; the loop ends early once the
		// camera finishes itself after saving.
		for (int i = 0; i < 500 && !camera.isFinishing(); i++) {
			CameraScreen.idle(camera, 20);
		}
		assertTrue(camera.isFinishing());
		answer(camera);
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

		// Only the pixel counts are compared, so a picture written turned by 90 degrees, for
		// example 4000x3000 against 3000x4000, still passes.
		Bitmap scene = BitmapFactory.decodeStream(getClass().getResourceAsStream("/standin/scene.jpg"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeFile reads only the header and fills outWidth and
		// outHeight.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(output.getPath(), bounds);
		assertEquals(scene.getWidth() * scene.getHeight(), bounds.outWidth * bounds.outHeight);
	}

	@Test
	public void backTwiceAnswersCanceledWithNothingWritten() throws Exception {
		CameraActivity camera = capture();
		CameraScreen.idle(camera, 100);

		for (int i = 0; i < 2; i++) {
			camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// The first press leaves the camera running (i is 0, false expected); only the second
			// finishes it.
			assertEquals(i == 1, camera.isFinishing());
		}
		// The camera answers with its own code, which TakePhotoActivity turns into RESULT_CANCELED
		// for the caller.
		assertEquals(Constants.THIRD_APP_RESULT_CODE, shadowOf(camera).getResultCode());
		answer(camera);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
		assertFalse(output.exists());
	}
}
