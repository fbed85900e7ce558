/*
 * Robolectric tests of pairing: the setup button opens a dialog, and OK makes the phone's LED send
 * commands that an attached OpticalFlashUnit decodes. An activate dialog then asks whether the
 * flash fired. Answering yes saves the pairing preference and re-enables the shutter. Answering no
 * five times ends in a FlashExceptionDialog, whose confirm closes the flash manager. setUp runs
 * knownPhone and attaches the unit before the activity starts, and paired() reads the saved flag
 * back.
 */
package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.ui.FlashExceptionDialog;
import com.zalverex.asuszenflash3.standin.OpticalFlashUnit;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The setup button pairs the external flash through the phone's LED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class PairingTest extends CameraScreen {
	/**
	 * Attached before the activity starts; records the commands, delay, test fires and paired
	 * state it decodes from the LED.
	 */
	private OpticalFlashUnit unit;
	private CameraActivity activity;

	@Before
	public void setUp() throws Exception {
		CameraScreen.knownPhone();
		unit = new OpticalFlashUnit().attach();
		activity = CameraScreen.start();
		// Lets startup run 200 ms before any test clicks.
		CameraScreen.idle(activity, 200);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static boolean paired() {
		// Reads the flag the activate dialog's OK writes; false when none was ever saved.
		return CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), false);
	}

	/**
	 * OK in the setup dialog; returns once the activate dialog asks whether the flash fired. The
	 * pulses are timed by the clock, so the main looper runs without moving it meanwhile.
	 */
	private void setupOK() throws InterruptedException {
		activity.findViewById(R.id.iv_setup_ok).performClick();
		// Polls at most 500 rounds, about 5 s, each sleeping 10 ms then idling the main looper,
		// and stops as soon as the activate dialog shows.
		for (int i = 0; i < 500 && visibility(R.id.ufo_ui_setup_activate_dialog) != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, visibility(R.id.ufo_ui_setup_activate_dialog));
	}

	@Test
	public void setupSendsThePairingAndTheFiredFlashIsSaved() throws Exception {
		activity.findViewById(R.id.btn_bottom_setup).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.ufo_ui_setup_dialog));
		setupOK();
		// the LED sent setup, parameters, a test fire and the enable
		assertEquals(Arrays.asList(OpticalFlashUnit.OP_SETUP, OpticalFlashUnit.OP_PARAM, OpticalFlashUnit.OP_BEGIN_SHUTTER,
				OpticalFlashUnit.OP_ENABLE_SHOT), unit.commands);
		// the shutter delay of the phone's row at ISO 100 (CameraScreen.knownPhone)
		assertEquals(0x0320, unit.delay);
		assertEquals(1, unit.testFires);
		assertTrue(unit.paired);
		assertEquals(View.INVISIBLE, visibility(R.id.ufo_ui_setup_dialog));
		// The shutter stays disabled while the activate dialog waits for an answer.
		assertFalse(activity.findViewById(R.id.btn_shutter).isEnabled());

		activity.findViewById(R.id.bt_setup_activate_ok).performClick();
		assertTrue(paired());
		assertEquals(View.INVISIBLE, visibility(R.id.ufo_ui_setup_activate_dialog));
		assertTrue(activity.findViewById(R.id.btn_shutter).isEnabled());
	}

	@Test
	public void cancelClosesAndFiveUnseenFlashesEndInTheFailureDialog() throws Exception {
		activity.findViewById(R.id.btn_bottom_setup).performClick();
		// Cancel hides the setup dialog once the looper has run.
		activity.findViewById(R.id.bt_setup_cancle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, visibility(R.id.ufo_ui_setup_dialog));

		activity.findViewById(R.id.btn_bottom_setup).performClick();
		// Each round answers no; rounds 1 to 4 bring the setup dialog back, and round 5 brings the
		// failure dialog instead.
		for (int failure = 1; failure <= 5; failure++) {
			setupOK();
			activity.findViewById(R.id.bt_setup_activate_cancle).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(paired());
			if (failure < 5) {
				// asked again
				assertFalse(ShadowDialog.getLatestDialog() instanceof FlashExceptionDialog);
				assertEquals(View.VISIBLE, visibility(R.id.ufo_ui_setup_dialog));
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FlashExceptionDialog && dialog.isShowing());
		assertEquals(activity.getString(R.string.setup_fail), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
		assertEquals(View.INVISIBLE, visibility(R.id.ufo_ui_setup_dialog));
		// its answer turns the optical link off
		assertTrue(activity.getFlashManager().isOpen());
		dialog.findViewById(R.id.sure).performClick();
		assertFalse(activity.getFlashManager().isOpen());
	}
}
