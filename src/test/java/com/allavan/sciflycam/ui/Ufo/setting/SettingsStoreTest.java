/*
 * Checks that the picture size and grid chosen in CameraSettingView are stored through
 * CameraPreference. A panel is opened and both choices are clicked, then a second panel built from
 * scratch must show them, so the values can only come from the stored preferences.
 */
package com.allavan.sciflycam.ui.Ufo.setting;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.utils.ImageTools;
import com.zalverex.asuszenflash3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {
	// group positions in CameraSettingView's list
	private static final int IMG_POP = 5;
	private static final int IMG_LINE = 7;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * 4000x3000 is 12,000,000 pixels, shown as 12M (4:3); 1920x1080 is 2,073,600, shown as 2M
	 * (16:9), at index 1.
	 */
	private final ArrayList<String> sizes = new ArrayList<>(Arrays.asList(
			ImageTools.getPictureSize(4000, 3000), ImageTools.getPictureSize(1920, 1080)));

	/** The settings panel as the activity opens it. */
	private CameraSettingView open() {
		CameraSettingView view = new CameraSettingView(context);
		// Camera id 0, which matches the resolution key read back for camera 0 in the test.
		view.setPictureSizeAndCameraId(sizes, 0);
		view.setSettingPictureSize();
		return view;
	}

	private static String shown(CameraSettingView view, int group) {
		ExpandableListView list = view.getExpandableListView();
		// The group row is built afresh by the adapter with no view to reuse, so the text read is
		// what the row shows now.
		View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		return ((TextView) row.findViewById(R.id.father_textView2)).getText().toString();
	}

	private static void pick(CameraSettingView view, int group, int child) {
		ExpandableListView list = view.getExpandableListView();
		// Flat positions exist only for children of expanded groups, so the group is expanded for
		// the click and collapsed afterwards to leave the list as it was.
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(group, child)), 0);
		list.collapseGroup(group);
	}

	@Test
	public void pictureSizeAndGridPickedInTheSettingsAreShownAgainNextTime() {
		// Preferences are set up before any panel opens, since the panel reads and writes them.
		CameraPreference.initPreferences(context);
		CameraSettingView settings = open();
		// nothing stored yet: the first 16:9 size is taken
		assertEquals("2M (16:9)", shown(settings, IMG_POP));
		assertEquals(sizes.get(1), CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceBackKey(0), CameraPreference.IMAGE_SCALE_DEFAULT));
		// Child 0 of the size group is the 4000x3000 entry, and child 0 of the grid group is the
		// one labelled with the Sudoku string checked below.
		pick(settings, IMG_POP, 0);
		pick(settings, IMG_LINE, 0);

		// A new panel, not the old one, so its labels can only come from storage.
		CameraSettingView again = open();
		assertEquals("12M (4:3)", shown(again, IMG_POP));
		assertEquals(context.getString(R.string.Sudoku), shown(again, IMG_LINE));
	}
}
