package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.ui.FunctionTipDialog;
import com.allavan.sciflycam.utils.Constants;
import com.talvevio.FlashManager;
import com.zalverex.asuszenflash3.standin.FakeFlashUsb;
import com.zalverex.asuszenflash3.standin.ShadowFlashUsbConnection;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * With image edit mode on, a flash shot is shown with its colour variants; the one picked
 * is written to the file, or cancel drops the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowStandInCamera.class, ShadowFlashUsbConnection.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditTest extends CameraScreen {
	private final Context context = RuntimeEnvironment.getApplication();
	private CameraActivity activity;

	@Before
	public void setUp() throws Exception {
		CameraScreen.knownPhone();
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), true);
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getImageEditPreferenceKey(), true);
		// Level 80 of scale 100 keeps the battery high enough for the flash to be used.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// a USB flash unit, granted
		ShadowFlashUsbConnection.unit = new FakeFlashUsb();
		UsbDevice device = FakeFlashUsb.makeUsbDevice(FakeFlashUsb.VENDOR_ID);
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		activity = CameraScreen.start();
		// This is a plain broadcast, so it is sent only after start, once the activity's receiver
		// is registered to get it.
		context.sendBroadcast(new Intent(FlashManager.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// the charge the flash mode starts with
		CameraScreen.idle(activity, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// a dim room
		Camera camera = activity.getCamera();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("Xe_Iso", "1600");
		parameters.set("Xe_exposure_time", "66666");
		// setParameters stores the readings, so the app's next getParameters returns them.
		camera.setParameters(parameters);
	}

	// Joins the Preview-autofocus thread for up to 5 s so its work is done before the looper is
	// polled for the new picture.
	private File shoot() throws InterruptedException {
		int before = CameraScreen.pictures().length;
		activity.findViewById(R.id.btn_shutter).performClick();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Preview-autofocus".equals(thread.getName())) {
				thread.join(5000);
			}
		}
		return CameraScreen.waitForPicture(activity, before);
	}

	/**
	 * Whether the file has other bytes now. The worker that rewrites it deletes it and renames the
	 * new one in its place, so it may be missing a moment.
	 */
	private static boolean rewritten(File file, byte[] before) {
		// A read that fails, for example while the file is missing during the swap, counts as not
		// rewritten yet and the polling goes on.
		try {
			return !Arrays.equals(before, Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Mean difference per colour channel.
	 */
	private static double difference(Bitmap a, Bitmap b) {
		// Samples every fourth pixel each way. b must be at least as large as a, or getPixel
		// throws. For a 100x100 bitmap that is 25 x 25 = 625 samples and 1875 channel terms.
		long sum = 0;
		for (int y = 0; y < a.getHeight(); y += 4) {
			for (int x = 0; x < a.getWidth(); x += 4) {
				int p = a.getPixel(x, y);
				int q = b.getPixel(x, y);
				// Shifts 0, 8 and 16 take blue, green and red from the ARGB int; alpha, at 24, is
				// left out.
				for (int shift = 0; shift < 24; shift += 8) {
					sum += Math.abs(((p >> shift) & 0xff) - ((q >> shift) & 0xff));
				}
			}
		}
		// The sum is divided by three channels times the sample count, giving a mean on the 0 to
		// 255 scale.
		return sum / (3.0 * (a.getHeight() / 4) * (a.getWidth() / 4));
	}

	@Test
	public void pickedVariantIsWrittenToThePictureOrCancelDropsIt() throws Exception {
		File picture = shoot();
		CameraScreen.idle(activity, 200);
		Fragment edit = activity.getFragmentManager().findFragmentByTag("IMAGEEDIT");
		assertTrue(edit.isAdded());
		// the first time, the colour-preview tip
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof FunctionTipDialog && tip.isShowing());
		tip.findViewById(R.id.sure).performClick();

		GridView strip = (GridView) edit.getView().findViewById(R.id.image_effect);
		// The strip holds one item per entry of Constants.u, which also indexes Constants.v below.
		assertEquals(Constants.u.length, strip.getAdapter().getCount());
		byte[] taken = Files.readAllBytes(picture.toPath());
		int pick = Constants.u.length - 1;
		View preview = edit.getView().findViewById(R.id.preview_image);
		// The preview's bitmap is read before the pick, to compare it with the one shown after.
		Bitmap shown = ReflectionHelpers.getField(preview, "mBitmap");
		strip.performItemClick(strip.getAdapter().getView(pick, null, strip), pick, pick);
		// the large preview shows the variant picked
		assertTrue(difference(ReflectionHelpers.getField(preview, "mBitmap"), shown) > 6);
		edit.getView().findViewById(R.id.sure).performClick();
		// Up to 500 rounds of 20 ms until the file's bytes differ from those first taken.
		for (int i = 0; i < 500 && !rewritten(picture, taken); i++) {
			CameraScreen.idle(activity, 20);
		}
		CameraScreen.idle(activity, 100);
		assertFalse(edit.isAdded());
		Bitmap original = BitmapFactory.decodeByteArray(taken, 0, taken.length);
		// The mutable copy is given to the correction with its own size and then serves as the
		// reference, so the correction works on it and not on original.
		Bitmap expected = original.copy(Bitmap.Config.ARGB_8888, true);
		new ExposureCorrect().whitebalance_correct(expected, expected.getWidth(), expected.getHeight(),
				Constants.u[pick], Constants.v[pick], 0);
		Bitmap written = BitmapFactory.decodeFile(picture.getPath());
		// The file is compared within a mean of 2 per channel, since JPEG encoding does not keep
		// exact pixels. It must also differ by more than 6 from the unedited picture.
		assertTrue(difference(written, expected) < 2 && difference(written, original) > 6);

		// the flash charged again: another shot, cancelled
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		File second = shoot();
		CameraScreen.idle(activity, 200);
		assertFalse(tip.isShowing());
		// The latest dialog is still the first tip, so the colour-preview tip was not shown a
		// second time.
		assertTrue(ShadowDialog.getLatestDialog() == tip);
		edit = activity.getFragmentManager().findFragmentByTag("IMAGEEDIT");
		edit.getView().findViewById(R.id.cancel).performClick();
		CameraScreen.idle(activity, 100);
		assertFalse(edit.isAdded());
		// Cancel deletes the second shot's file, while the edited first picture stays.
		assertFalse(second.exists());
		assertTrue(picture.exists());
	}
}
