package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.ui.CustomClipLoading;
import com.allavan.sciflycam.ui.FlashExceptionDialog;
import com.allavan.sciflycam.ui.ShutterBlackClothView;
import com.allavan.sciflycam.ui.Ufo.UfoSetupActivateDialog;
import com.allavan.sciflycam.ui.Ufo.UfoSetupButtoCover;
import com.allavan.sciflycam.ui.Ufo.UfoSetupDialog;
import com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView;
import com.allavan.sciflycam.ui.Ufo.setting.CameraSettingView;
import com.allavan.sciflycam.ui.Ufo.setting.GetFilesDirPath;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideEnvironment;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideFlashStrength;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideISO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's layouts, made by aapt, inflate with the views the code looks up by id and casts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void layoutsHoldTheViewsTheCodeFinds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// activity_camera: what CameraHolder looks up, of the types it casts to
		CameraPreference.initPreferences(activity.getApplicationContext());
		activity.setContentView(R.layout.activity_camera);
		Object[][] views = {{R.id.camera_app_root, FrameLayout.class},
				{R.id.gl_renderer_container, FrameLayout.class}, {R.id.btn_shutter, ImageButton.class},
				{R.id.black_cloth, ShutterBlackClothView.class}, {R.id.photo_button_bg, LinearLayout.class},
				{R.id.photo_button, ImageButton.class}, {R.id.setting_button, ImageButton.class},
				{R.id.flash_button, ImageButton.class}, {R.id.btn_asus_log, ImageView.class},
				{R.id.btn_bottom_setup, ImageView.class}, {R.id.ufo_ui_setup_dialog, UfoSetupDialog.class},
				{R.id.ufo_ui_setup_activate_dialog, UfoSetupActivateDialog.class},
				{R.id.main_ufo_side_environment, UfoSideEnvironment.class},
				{R.id.main_ufo_side_flash_strength, UfoSideFlashStrength.class},
				{R.id.main_ufo_side_iso, UfoSideISO.class}, {R.id.setting_camre, ImageView.class},
				{R.id.setting_general, ImageView.class}, {R.id.setting_camre_line, TextView.class},
				{R.id.setting_general_line, TextView.class}, {R.id.new_setting_load_path, GetFilesDirPath.class},
				{R.id.new_setting_layout, LinearLayout.class}, {R.id.new_setting_view, CameraSettingView.class},
				{R.id.customClipLoading, CustomClipLoading.class},
				{R.id.iv_setup_cover_sfv, UfoSetupButtoCover.class}, {R.id.iv_setup_cover, FrameLayout.class},
				{R.id.setup_guide_view, UfoGuideSetupView.class}, {R.id.progress_dialog, LinearLayout.class}};
		for (Object[] v : views) {
			View view = activity.findViewById((Integer) v[0]);
			assertTrue(activity.getResources().getResourceEntryName((Integer) v[0]),
					((Class<?>) v[1]).isInstance(view));
		}
		assertTrue(activity.findViewById(R.id.new_setting_view).getLayoutParams() instanceof LinearLayout.LayoutParams);
		assertTrue(activity.findViewById(R.id.new_setting_load_path).getLayoutParams() instanceof FrameLayout.LayoutParams);

		// main_ufo_setup_dialog: initState casts the round button's params to FrameLayout's
		UfoSetupDialog setup = new UfoSetupDialog(activity);
		new FrameLayout(activity).addView(setup);
		setup.initState(1080, 1920);
		assertEquals(432, setup.findViewById(R.id.iv_setup_ok).getLayoutParams().width);

		// dialog_sure
		FlashExceptionDialog dialog = new FlashExceptionDialog(activity, R.string.setup_fail);
		dialog.show();
		TextView description = (TextView) dialog.findViewById(R.id.description);
		assertEquals(activity.getString(R.string.setup_fail), description.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.sure).getVisibility());
	}
}
