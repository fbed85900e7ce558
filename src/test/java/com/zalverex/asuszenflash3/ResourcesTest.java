package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allavan.sciflycam.ui.FlashExceptionDialog;
import com.allavan.sciflycam.ui.Ufo.UfoSetupDialog;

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
