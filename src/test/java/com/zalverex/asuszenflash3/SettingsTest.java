package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.hardware.Camera;
import android.view.View;
import android.widget.ExpandableListView;

import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 7: picks in the settings panel reach the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class SettingsTest extends CameraScreen {
	// group positions in CameraSettingView's list
	private static final int IMG_QUA = 4;
	private static final int IMG_POP = 5;
	private static final int IMG_RESET = 12;

	/** Taps a group's row, then (child >= 0) one of its entries, letting the list lay out between. */
	private static void pick(CameraActivity activity, int group, int child) throws InterruptedException {
		ExpandableListView list = activity.findViewById(R.id.setting_general_listview);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		CameraScreen.idle(activity, 60);
		if (child >= 0) {
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
			CameraScreen.idle(activity, 60);
		}
	}

	@Test
	public void pickedSizeReopensTheCameraAndQualityAndResetReachIt() throws Exception {
		CameraActivity activity = CameraScreen.start();
		Camera first = activity.getCamera();
		activity.findViewById(R.id.setting_button).performClick();
		CameraScreen.idle(activity, 60);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.new_setting_layout).getVisibility());

		// the second size offered (640x480, 800x600) and the middle quality
		pick(activity, IMG_POP, 1);
		pick(activity, IMG_QUA, 1);
		assertNotSame(first, activity.getCamera());
		Camera.Parameters parameters = activity.getCamera().getParameters();
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(600, parameters.getPictureSize().height);
		assertEquals(50, parameters.getJpegQuality());

		pick(activity, IMG_RESET, -1);
		assertEquals(90, activity.getCamera().getParameters().getJpegQuality());
	}
}
