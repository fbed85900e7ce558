/*
 * Robolectric tests of CameraActivity over the lock screen and across screen-off and screen-on
 * broadcasts. ShadowStandInCamera serves the camera, and ShadowFlashUsbConnection routes USB
 * traffic to a FakeFlashUsb. The secure test seeds the media store with an older picture and
 * grants a USB flash, then launches with isSecureCamera. It checks the window flag, the unit's
 * charger value, that the older picture is not opened, and that screen-off tears the preview down
 * and finishes. The other test checks that the camera and preview come back when the activity is
 * stopped and then restarted after screen-on.
 */
package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.allavan.sciflycam.utils.ImageTools;
import com.talvevio.FlashManager;
import com.zalverex.asuszenflash3.standin.FakeFlashUsb;
import com.zalverex.asuszenflash3.standin.ShadowFlashUsbConnection;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The camera started from the lock screen, and the screen going off and on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowStandInCamera.class, ShadowFlashUsbConnection.class })
public class LockScreenTest extends CameraScreen {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void secureSessionShowsOverTheLockScreenAndEndsWhenTheScreenGoesOff() throws Exception {
		CameraScreen.knownPhone();
		// a picture from before, in the media store
		File old = new File(ImageTools.getImageFolder(), "IMG_20200101_120000.jpg");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), ShadowStandInCamera.sceneJpeg());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, old.getAbsolutePath());
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// a USB flash unit, granted
		FakeFlashUsb flash = new FakeFlashUsb();
		// Set as a static before launch so the connection shadow has a unit to talk to once the
		// activity opens the device.
		ShadowFlashUsbConnection.unit = flash;
		UsbDevice device = FakeFlashUsb.makeUsbDevice(FakeFlashUsb.VENDOR_ID);
		// The true flag grants permission for this device up front in the UsbManager shadow.
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);

		CameraActivity activity = CameraScreen.launch(new Intent().putExtra("isSecureCamera", true)).get();
		// The permission result FlashManager listens for, carrying the device and a granted flag,
		// as the system sends after the user allows access.
		context.sendBroadcast(new Intent(FlashManager.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// Gives the activity 600 ms to open the camera and talk to the flash; by then the unit's
		// charger field must read 0x01.
		CameraScreen.idle(activity, 600);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertEquals(0x01, flash.charger);
		// the earlier picture is not offered
		activity.findViewById(R.id.photo_button).performClick();
		CameraScreen.idle(activity, 300);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Neither an outside viewer is started nor the in-app fragment tagged GAllERY added.
		assertNull(activity.getFragmentManager().findFragmentByTag("GAllERY"));

		ViewGroup previewHolder = (ViewGroup) activity.findViewById(R.id.gl_renderer_container);
		assertTrue(CameraScreen.exits(() -> {
			context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			shadowOf(Looper.getMainLooper()).idle();
		}));
		// Screen-off empties the preview container, sets the unit's charger value to 0xFF and
		// finishes the secure activity.
		assertEquals(0, previewHolder.getChildCount());
		assertEquals(0xFF, flash.charger);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenOffTakesThePreviewDownAndScreenOnBringsTheCameraBack() throws Exception {
		ActivityController<CameraActivity> controller = CameraScreen.launch(null);
		CameraActivity activity = controller.get();
		ViewGroup previewHolder = (ViewGroup) activity.findViewById(R.id.gl_renderer_container);
		// One child, the preview view, while the screen is on.
		assertEquals(1, previewHolder.getChildCount());
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, previewHolder.getChildCount());
		// The lifecycle is driven by hand, as the system does after screen-off; the camera is null
		// only once stop has run.
		controller.pause().stop();
		CameraScreen.idle(activity, 100);
		assertNull(activity.getCamera());

		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The screen-on broadcast is not checked on its own; restart and resume must reopen the
		// camera and put one preview view back.
		controller.restart().resume();
		CameraScreen.idle(activity, 100);
		assertNotNull(activity.getCamera());
		assertEquals(1, previewHolder.getChildCount());
		assertFalse(activity.isFinishing());
	}
}
