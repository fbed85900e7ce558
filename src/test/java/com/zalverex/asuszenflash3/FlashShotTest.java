package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.zalverex.asuszenflash3.standin.OpticalFlashUnit;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BiConsumer;

/**
 * With the external flash paired, the shutter fires it; then it charges. Where it is not
 * fired, a tip says why.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class FlashShotTest extends CameraScreen {
	private OpticalFlashUnit unit;
	private CameraActivity activity;

	@Before
	public void setUp() throws Exception {
		CameraScreen.knownPhone();
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), true);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// a unit paired in an earlier session
		unit = new OpticalFlashUnit().attach();
		unit.setUp = true;
		unit.paired = true;
		// animations take the time they last
		ShadowChoreographer.setPaused(true);
		activity = CameraScreen.start();
		// the charge the flash mode starts with
		CameraScreen.idle(activity, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/**
	 * The exposure the camera reports: a dim room. The driver gives the exposure time with
	 * decimals.
	 */
	private Camera.Parameters dimScene() {
		Camera.Parameters parameters = activity.getCamera().getParameters();
		parameters.set("Xe_Iso", "1600");
		parameters.set("Xe_exposure_time", "66666.7");
		return parameters;
	}

	/**
	 * Presses the shutter and runs until the picture is saved; tells whether the black cover was
	 * closed before. The camera reports its focus once the rear autoFocus has done its LED light
	 * check, as a focus sweep takes longer than that.
	 */
	private boolean shoot() throws InterruptedException {
		View shutter = activity.findViewById(R.id.btn_shutter);
		assertTrue(shutter.isEnabled());
		assertFalse(activity.findViewById(R.id.black_cloth).getVisibility() == View.VISIBLE);
		int before = CameraScreen.pictures().length;
		shutter.performClick();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Preview-autofocus".equals(thread.getName())) {
				thread.join(5000);
			}
		}
		boolean covered = false;
		for (int i = 0; i < 200 && CameraScreen.pictures().length == before; i++) {
			covered |= activity.findViewById(R.id.black_cloth).getVisibility() == View.VISIBLE;
			CameraScreen.idle(activity, 20);
		}
		assertTrue(CameraScreen.pictures().length > before);
		return covered;
	}

	@Test
	public void shutterFiresThePairedFlashUnderTheCoverThenItCharges() throws Exception {
		dimScene();
		assertTrue(shoot());
		assertEquals(1, unit.shotsFired);
		View shutter = activity.findViewById(R.id.btn_shutter);
		// strength normal (2): charging (2 + 3) s with the shutter off
		assertEquals(View.VISIBLE, activity.findViewById(R.id.customClipLoading).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
		assertFalse(shutter.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(shutter.isEnabled());
	}

	@Test
	public void tipsSayWhyTheFlashStaysOffOrThatItIsUsedTooOften() throws Exception {
		// the stand-in's scene is bright
		shoot();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof FlashNotSupportTip && tip.isShowing());
		assertEquals(activity.getString(R.string.external_flash_ambient_light), ((TextView) tip.findViewById(R.id.description)).getText().toString());
		tip.findViewById(R.id.sure).performClick();

		// a dim scene, but the LED lights a near subject up
		Camera.Parameters parameters = dimScene();
		BiConsumer<String, Long> light = ShadowStandInCamera.flashModeListener;
		ShadowStandInCamera.flashModeListener = (mode, time) -> {
			parameters.set("Xe_Iso", "torch".equals(mode) ? "300" : "1600");
			light.accept(mode, time);
		};
		shoot();
		assertEquals(activity.getString(R.string.external_not_need_work_too_close), ShadowToast.getTextOfLatestToast());
		assertEquals(0, unit.shotsFired);

		// the tenth use of the flash within 90 s
		for (int use = 1; use < 10; use++) {
			activity.recordUseTime();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		activity.recordUseTime();
		tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals(activity.getString(R.string.external_warning_charge), ((TextView) tip.findViewById(R.id.description)).getText().toString());
	}
}
