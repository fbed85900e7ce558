/*
 * Robolectric tests, with ShadowStandInCamera in place of the camera, that drive CameraActivity
 * out through the back key, the logo and flash buttons, and the home-key broadcast. Each test
 * starts the activity through CameraScreen. It then acts on views or sends key events and
 * broadcasts, and checks toasts, started activities, isFinishing and whether getCamera is null.
 * The back test takes CameraApplication's shared task field and runs it at once, so the two-second
 * window ends without waiting.
 */
package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimerTask;

/**
 * Leaving by the back key, the logo and flash buttons, and the home key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class LeavingTest extends CameraScreen {
	/**
	 * Dispatches a down and then an up event, the pair a real back press produces, so the activity
	 * sees a full press whichever edge it reacts to.
	 */
	private static void back(CameraActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesTheSettingsThenASecondPressWithinTwoSecondsFinishes() throws Exception {
		CameraActivity activity = CameraScreen.start();
		activity.findViewById(R.id.setting_button).performClick();
		View settings = activity.findViewById(R.id.new_setting_layout);
		assertEquals(View.VISIBLE, settings.getVisibility());
		// This press is spent hiding the panel, so the loop's first press is expected to show the
		// hint rather than finish.
		back(activity);
		assertTrue(settings.getVisibility() != View.VISIBLE);
		// a press after the 2 s have lapsed shows the hint again, every time
		for (int i = 0; i < 3; i++) {
			// Counted before each press so the check below proves exactly one new toast per press,
			// for example going from n to n+1 each time.
			int toasts = ShadowToast.shownToastCount();
			back(activity);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(activity.getString(R.string.click_exit), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
			if (i < 2) {
				// the 2 s timer's task, scheduled by the press, run now
				TimerTask lapse = CameraApplication.getInstance().task;
				assertTrue(lapse.cancel());
				lapse.run();
			}
		}
		// This press falls within the window opened by the third pass, so it finishes the activity
		// and the camera is released.
		back(activity);
		assertTrue(activity.isFinishing());
		assertNull(activity.getCamera());
	}

	@Test
	public void logoAndFlashButtonHandOverToThePhonesCamera() {
		CameraActivity activity = CameraScreen.start();
		// checkActivities(true) makes startActivity fail for an intent no activity resolves, which
		// is how the absent camera app is played here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// the phone's camera app is missing: a toast, and this camera stays
		activity.findViewById(R.id.btn_asus_log).performClick();
		assertEquals(activity.getString(R.string.asus_camera_stopped), ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.getCamera());

		// once it is there (any activity resolves)
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		activity.findViewById(R.id.flash_button).performClick();
		// Cancel in the confirmation dialog must start nothing, so the next started activity stays
		// null.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.flash_button).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// Confirming hands over: the component started belongs to another package, and this
		// activity finishes and drops its camera.
		assertTrue(CameraScreen.exits(() -> ask.findViewById(R.id.sure).performClick()));
		ComponentName started = shadowOf(activity).getNextStartedActivity().getComponent();
		assertNotEquals(activity.getPackageName(), started.getPackageName());
		assertNull(activity.getCamera());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeFinishesASecureSessionOnly() {
		Context context = RuntimeEnvironment.getApplication();
		// The broadcast the system sends when home is pressed, with reason homekey.
		Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
		CameraActivity normal = CameraScreen.start();
		context.sendBroadcast(home);
		// Broadcasts are delivered on the main looper, so it is idled before the check; a normal
		// session ignores the home key.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(normal.isFinishing());

		// started from the lock screen
		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		CameraActivity secure = CameraScreen.launch(new Intent().putExtra("isSecureCamera", true)).get();
		assertTrue(CameraScreen.exits(() -> {
			context.sendBroadcast(home);
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(secure.isFinishing());
		// The earlier, normal activity is still running: only the secure one reacted.
		assertFalse(normal.isFinishing());
	}
}
