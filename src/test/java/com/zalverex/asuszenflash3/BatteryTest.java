package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.allavan.sciflycam.base.CameraPreference;
import com.zalverex.asuszenflash3.standin.OpticalFlashUnit;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * GetPictureNum, created with the activity, follows the battery; once it drains below the
 * threshold the external flash is refused and the low-flash-power warning (message 29) shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class BatteryTest extends CameraScreen {
	@Before
	public void setUp() {
		CameraScreen.knownPhone();
	}

	@Test
	public void lowBatteryWarnsAndTheShotGoesWithoutTheFlash() throws Exception {
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), true);
		// so that the flash would fire in the stand-in's bright scene
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBrightFlashingPreferenceKey(), true);
		OpticalFlashUnit unit = new OpticalFlashUnit().attach();
		CameraActivity activity = CameraScreen.start();
		// the system's battery state, sticky; a phone delivers it to a new receiver after
		// registerReceiver returns, Robolectric within it, so it is sent once the activity is up
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 50).putExtra("scale", 100));
		CameraScreen.idle(activity, 200);
		assertNull(ShadowToast.getTextOfLatestToast());
		// then the battery drains
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 1).putExtra("scale", 100));
		CameraScreen.idle(activity, 200);
		assertEquals(activity.getString(R.string.external_not_need_work_too_low_battery), ShadowToast.getTextOfLatestToast());

		int before = CameraScreen.pictures().length;
		activity.findViewById(R.id.btn_shutter).performClick();
		CameraScreen.waitForPicture(activity, before);
		assertFalse(unit.commands.contains(OpticalFlashUnit.OP_BEGIN_SHUTTER));
	}
}
