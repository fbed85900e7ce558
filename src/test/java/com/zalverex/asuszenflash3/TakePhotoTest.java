/*
 * Robolectric tests, with native graphics so JPEGs really decode, that take pictures through
 * CameraActivity and check the saved files. A new shot is found by counting
 * CameraScreen.pictures() first and waiting for one more. assertScenePicture then compares the
 * file's size with the scene.jpg resource and reads its EXIF labels. The tests also check the
 * capture sound in SoundManager's SoundPool, the round thumbnail on the gallery button, a long
 * press of volume down, a failed autofocus, and a camera that cannot open.
 */
package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.allavan.sciflycam.base.SoundManager;
import com.asus.utility.exif.ExifUtility;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The shutter button and the volume key take pictures with the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoTest extends CameraScreen {
	private static Bitmap decode(File file) throws IOException {
		// Reads the whole file and decodes it; decodeByteArray returns null for bytes that are not
		// an image, and the size checks that follow then fail.
		byte[] data = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static void assertScenePicture(CameraActivity activity, File file) throws Exception {
		assertTrue(file.getName().endsWith(".jpg"));
		// The scene image from the test resources; a saved picture of the same width and height is
		// taken to be the shot.
		Bitmap scene = BitmapFactory.decodeStream(TakePhotoTest.class.getResourceAsStream("/standin/scene.jpg"));
		Bitmap picture = decode(file);
		assertEquals(scene.getWidth(), picture.getWidth());
		assertEquals(scene.getHeight(), picture.getHeight());
		ExifUtility exif = new ExifUtility();
		exif.readExif(file.getPath());
		// the app's name leads the labels
		assertEquals(activity.getString(R.string.app_name).replace(" ", ""), exif.getZenCircleTags().get(0));
	}

	@Test
	public void shutterAndVolumeLongPressSavePictures() throws Exception {
		CameraActivity activity = CameraScreen.start();
		// message 11 handled: the camera and its picture sizes are in the activity
		assertNotNull(activity.getCamera());
		assertFalse(activity.getPictureAllSize().isEmpty());

		// the sounds are loaded once per process
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.getSingleton(), "mSoundPool"));
		// The pool is shared by the process, so earlier plays are cleared and only this shot's
		// sounds count.
		sounds.clearPlayed();
		// The count before the shot; waitForPicture returns a file once there is one more.
		int before = CameraScreen.pictures().length;
		activity.findViewById(R.id.btn_shutter).performClick();
		File first = CameraScreen.waitForPicture(activity, before);
		assertScenePicture(activity, first);
		assertTrue(sounds.wasResourcePlayed(R.raw.snd_capture));
		// the gallery button shows the picture, cut round
		Bitmap shown = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.photo_button)).getDrawable()).getBitmap();
		Bitmap picture = decode(first);
		// Sampled at mid-width, a quarter down, a point inside the round cut where thumbnail and
		// picture should agree.
		int expected = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 4);
		int actual = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4);
		// The blue and red channels must each be within 24 out of 255, allowing for scaling and
		// recompression; the hex values go into the failure message.
		assertTrue(Integer.toHexString(expected) + " " + Integer.toHexString(actual),
				Math.abs((expected & 0xff) - (actual & 0xff)) < 24 && Math.abs(((expected >> 16) & 0xff) - ((actual >> 16) & 0xff)) < 24);

		// a long press of a volume key shoots too, through message 52
		long t = SystemClock.uptimeMillis();
		// Down, then a repeat flagged long press 600 ms later, then up at 900 ms, the sequence the
		// framework dispatches for a held key.
		KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 600, 1, KeyEvent.FLAG_LONG_PRESS));
		activity.dispatchKeyEvent(new KeyEvent(t, t + 900, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
		// before + 1, because the first shot already added a file, so this waits for a second.
		assertScenePicture(activity, CameraScreen.waitForPicture(activity, before + 1));
	}

	@Test
	public void failedFocusStillShootsWithoutTheFocusSound() throws Exception {
		CameraActivity activity = CameraScreen.start();
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.getSingleton(), "mSoundPool"));
		sounds.clearPlayed();
		int before = CameraScreen.pictures().length;
		activity.findViewById(R.id.btn_shutter).performClick();
		Camera camera = activity.getCamera();
		ShadowCamera shadow = Shadow.extract(camera);
		// Polls at most 500 times at 10 ms until the shutter's autofocus request reaches the
		// camera shadow.
		for (int i = 0; i < 500 && !shadow.hasRequestedAutoFocus(); i++) {
			Thread.sleep(10);
		}
		// the camera could not focus; taking without focus is on by default
		shadow.invokeAutoFocusCallback(false, camera);
		assertScenePicture(activity, CameraScreen.waitForPicture(activity, before));
		assertFalse(sounds.wasResourcePlayed(R.raw.camera_focus));
	}

	@Test
	public void cameraThatFailsToOpenShowsTheErrorToast() {
		// With no camera info registered, opening a camera fails, so the activity must end with no
		// camera and the camera_error toast.
		ShadowCamera.clearCameraInfo();
		CameraActivity activity = CameraScreen.start();
		assertNull(activity.getCamera());
		assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
	}
}
