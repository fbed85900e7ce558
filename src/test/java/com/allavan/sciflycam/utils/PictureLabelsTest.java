/*
 * Writes ASUS labels into a JPEG twice and checks how the second file reads back. The first write
 * runs under one app name with the flash light on and a night backlight flash mode, and the second
 * runs over its output under another name with the flash light off. readASUSTags shows the labels
 * as a toast, whose text is compared, and the result must still decode at the original width.
 */
package com.allavan.sciflycam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.allavan.sciflycam.base.CameraPreference;
import com.zalverex.asuszenflash3.CameraApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureLabelsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void labelsWrittenIntoAPictureAreReadBackInFrontOfTheOnesItHad() throws Exception {
		CameraPreference.initPreferences(context);
		byte[] shot;
		// The picture comes from the test classpath; the labels are written to files in the cache
		// directory.
		try (InputStream in = getClass().getResourceAsStream("/standin/scene.jpg")) {
			shot = in.readAllBytes();
		}
		File first = new File(context.getCacheDir(), "first.jpg");
		File second = new File(context.getCacheDir(), "second.jpg");
		// Settings for the first write: app name, flash light on and external flash mode night
		// backlight.
		CameraApplication.getInstance().setApkName("Flash Camera");
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
				CameraPreference.getFlashLightStatePreferenceKey(), true);
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getExternalFlashModePreferenceKey(), Constants.FLASH_MODE_NIGHT_BACKLIGHT);
		ExifUtil.writeASUSTags(shot, first.getPath());

		// The second write changes the app name and turns the flash light off, but leaves the
		// external flash mode as stored.
		CameraApplication.getInstance().setApkName("Edit");
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
				CameraPreference.getFlashLightStatePreferenceKey(), false);
		ExifUtil.writeASUSTags(Files.readAllBytes(first.toPath()), second.getPath());

		ExifUtil.readASUSTags(context, second.getPath());
		// The newer name comes first, then the first write's name without its space, then the
		// flash mode; each item is followed by two spaces.
		assertEquals("Edit  FlashCamera  " + Constants.FLASH_MODE_NIGHT_BACKLIGHT + "  ", ShadowToast.getTextOfLatestToast());
		byte[] written = Files.readAllBytes(second.toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(written, 0, written.length);
		assertNotNull(picture);
		// Equal widths show that the image data survived both writes.
		assertEquals(BitmapFactory.decodeByteArray(shot, 0, shot.length).getWidth(), picture.getWidth());
	}
}
