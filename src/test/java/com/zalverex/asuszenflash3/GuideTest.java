package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The first-use guide walks three steps, the third opens the pairing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class GuideTest extends CameraScreen {
	@Before
	public void setUp() {
		CameraScreen.knownPhone();
		// the phone's camera reports the maker's exposure readings, as its camera image is new
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("Xe_Iso", "1600");
		parameters.set("Xe_exposure_time", "66666");
		camera.setParameters(parameters);
		camera.release();
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void firstUseGuideWalksThreeStepsIntoThePairing() throws Exception {
		CameraActivity activity = CameraScreen.start();
		CameraScreen.idle(activity, 200);
		View guide = activity.findViewById(R.id.setup_guide_view);
		assertEquals(View.VISIBLE, guide.getVisibility());
		TextView first = activity.findViewById(R.id.tv_guide_frist);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(activity.getString(R.string.guide_frist_setup_apk_use), first.getText().toString());

		tap(guide);
		assertEquals(View.INVISIBLE, first.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_guide_second).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_guide_second).getVisibility());

		tap(guide);
		assertEquals(View.INVISIBLE, guide.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ufo_ui_setup_dialog).getVisibility());
	}

	/**
	 * Starts the app, tells the first guide text shown (null for none) and leaves it; its process
	 * ends (onDestroy ends it with System.exit), so the flash manager starts anew next time.
	 */
	private static String guideOnStart() throws Exception {
		ActivityController<CameraActivity> controller = CameraScreen.launch(null);
		CameraActivity activity = controller.get();
		CameraScreen.idle(activity, 200);
		String text = activity.findViewById(R.id.setup_guide_view).getVisibility() == View.VISIBLE
				? ((TextView) activity.findViewById(R.id.tv_guide_frist)).getText().toString() : null;
		controller.pause().stop();
		CameraScreen.release();
		return text;
	}

	@Test
	public void laterStartsGuideOnlyWhileNoFlashIsPaired() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the first start keeps the configs seen, so the next is no first use
		guideOnStart();
		assertEquals(context.getString(R.string.guide_frist_setup_no_pairing), guideOnStart());
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), true);
		assertNull(guideOnStart());
	}
}
