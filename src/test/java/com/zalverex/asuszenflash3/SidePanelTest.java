package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allavan.sciflycam.base.CameraPreference;
import com.zalverex.asuszenflash3.standin.OpticalFlashUnit;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The side panels' picks are kept, shown again and applied to the camera and the flash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class SidePanelTest extends CameraScreen {
	private static ImageView isoButton(CameraActivity activity, String iso) {
		ViewGroup gallery = activity.findViewById(R.id.iso_gallery);
		for (int i = 0; i < gallery.getChildCount(); i++) {
			if (iso.equals(gallery.getChildAt(i).getTag())) {
				return (ImageView) gallery.getChildAt(i);
			}
		}
		throw new AssertionError("no ISO " + iso + " button");
	}

	@Test
	public void picksAreKeptShownAgainAndAppliedToCameraAndFlash() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CameraScreen.knownPhone();
		OpticalFlashUnit unit = new OpticalFlashUnit().attach();
		// a paired flash that fires in the stand-in's bright scene, on a charged phone
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), true);
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBrightFlashingPreferenceKey(), true);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		ShadowStandInCamera.isoValues = "auto,50,100,200,400,800,1600,3200,6400";
		CameraActivity activity = CameraScreen.start();

		// hard movement opens the strength and ISO panels, built from the camera's ISOs: one
		// button each for 50 to 400, none for the values that merely contain them
		activity.findViewById(R.id.tv_hardmovement).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_ufo_side_iso).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_ufo_side_flash_strength).getVisibility());
		ViewGroup gallery = activity.findViewById(R.id.iso_gallery);
		assertEquals(4, gallery.getChildCount());
		isoButton(activity, "400").performClick();
		activity.findViewById(R.id.ufo_flash_strong_linearlayout).performClick();
		// strong reaches the flash unit as its light duration
		assertEquals(1100, unit.duration);

		// closed and opened again, the panel marks the ISO picked
		activity.findViewById(R.id.tv_hardmovement).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_ufo_side_iso).getVisibility());
		activity.findViewById(R.id.tv_hardmovement).performClick();
		assertEquals(R.drawable.iso400_click, shadowOf(isoButton(activity, "400").getDrawable()).getCreatedFromResId());

		// the flash shot is taken at the ISO picked
		ShadowStandInCamera.isoOfLastPicture = null;
		activity.findViewById(R.id.btn_shutter).performClick();
		for (int i = 0; i < 500 && ShadowStandInCamera.isoOfLastPicture == null; i++) {
			CameraScreen.idle(activity, 20);
		}
		assertEquals("400", ShadowStandInCamera.isoOfLastPicture);
	}
}
