package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

/**
 * A tip's "don't show again", and the long-time tip after 15 minutes without use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class IdleTipTest extends CameraScreen {
	@Before
	public void setUp() {
		CameraScreen.knownPhone();
	}

	private static String text(Dialog tip) {
		return ((TextView) tip.findViewById(R.id.description)).getText().toString();
	}

	@Test
	public void aTipRemembersDontShowAgainAndIdleTimeShowsTheLongTimeTip() throws Exception {
		CameraActivity activity = CameraScreen.start();
		CameraScreen.idle(activity, 200);
		// the stand-in camera lacks the phone maker's image parameters: the image-update tip
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof FlashNotSupportTip);
		assertEquals(activity.getString(R.string.not_support_flash_image), text(tip));
		tip.findViewById(R.id.remember_box).performClick();
		tip.findViewById(R.id.sure).performClick();
		assertFalse(tip.isShowing());

		// the resume started the 15 minute timer; its task, run now, sends message 38
		TimerTask idle = ReflectionHelpers.getField(activity, "mTimerTask");
		assertTrue(idle.cancel());
		idle.run();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog longTime = ShadowDialog.getLatestDialog();
		assertTrue(longTime != tip && longTime.isShowing());
		assertEquals(activity.getString(R.string.long_time_no_use_tip), text(longTime));

		// the next start keeps the image-update tip away
		int shown = ShadowDialog.getShownDialogs().size();
		CameraActivity again = CameraScreen.start();
		CameraScreen.idle(again, 200);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
