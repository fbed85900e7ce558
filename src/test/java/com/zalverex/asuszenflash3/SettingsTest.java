/*
 * Robolectric tests that drive CameraActivity's settings panel through its expandable list and
 * check the effect on the camera and on ImageTools. openSettings starts the activity and opens the
 * panel. pick then taps a group and optionally one child, idling 60 ms after each so the list can
 * expand and lay out. The folder test creates directories under the base folder, walks the
 * picker's list by entry name and confirms, then expects the image folder to follow.
 */
package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.allavan.sciflycam.utils.ImageTools;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Picks in the settings panel reach the camera; a folder picked becomes the save location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class SettingsTest extends CameraScreen {
	// group positions in CameraSettingView's list
	private static final int IMG_QUA = 4;
	/**
	 * A change of row order in the list shifts these and sends picks to the wrong group.
	 */
	private static final int IMG_POP = 5;
	private static final int IMG_LOAD = 6;
	private static final int IMG_RESET = 12;

	/** Taps a group's row, then (child >= 0) one of its entries, letting the list lay out between. */
	private static void pick(CameraActivity activity, int group, int child) throws InterruptedException {
		ExpandableListView list = activity.findViewById(R.id.setting_general_listview);
		// The packed group position is turned into a flat one because performItemClick counts
		// laid-out rows, with expanded children in between.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		CameraScreen.idle(activity, 60);
		if (child >= 0) {
			// Only present once the group is expanded, hence the idle before it.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
			CameraScreen.idle(activity, 60);
		}
	}

	private static CameraActivity openSettings() throws InterruptedException {
		CameraActivity activity = CameraScreen.start();
		activity.findViewById(R.id.setting_button).performClick();
		CameraScreen.idle(activity, 60);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.new_setting_layout).getVisibility());
		return activity;
	}

	@Test
	public void pickedSizeReopensTheCameraAndQualityAndResetReachIt() throws Exception {
		CameraActivity activity = openSettings();
		// Kept to prove the size pick yields a new Camera object rather than reconfiguring this
		// one.
		Camera first = activity.getCamera();

		// the second size offered (640x480, 800x600) and the middle quality
		pick(activity, IMG_POP, 1);
		pick(activity, IMG_QUA, 1);
		// Child 1 picks the second size, 800x600, and the middle quality, 50; the new camera
		// reports both.
		assertNotSame(first, activity.getCamera());
		Camera.Parameters parameters = activity.getCamera().getParameters();
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(600, parameters.getPictureSize().height);
		assertEquals(50, parameters.getJpegQuality());

		// -1 skips the child tap: the reset row acts on a single tap, bringing JPEG quality back
		// to 90.
		pick(activity, IMG_RESET, -1);
		assertEquals(90, activity.getCamera().getParameters().getJpegQuality());
	}

	private static List<String> entries(ListView list) {
		List<String> entries = new ArrayList<>();
		// Collects the adapter's items as strings, in adapter order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add((String) list.getAdapter().getItem(i));
		}
		return entries;
	}

	private static void open(ListView list, String entry) {
		// Finds the row by its text, so the listing's order does not matter; the row view is built
		// from the adapter to pass to the click.
		int position = entries(list).indexOf(entry);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void folderPickedInTheFileManagerBecomesTheSaveLocation() throws Exception {
		File base = ImageTools.getBaseFolder();
		new File(base, "Trips/Alps").mkdirs();
		new File(base, "Family").mkdirs();
		// A dot folder, which must stay out of the listing.
		new File(base, ".hidden").mkdirs();
		CameraActivity activity = openSettings();

		// "choose a folder" opens the picker at the base folder, hidden folders left out
		pick(activity, IMG_LOAD, 1);
		View picker = activity.findViewById(R.id.new_setting_load_path);
		assertEquals(View.VISIBLE, picker.getVisibility());
		ListView list = (ListView) picker.findViewById(R.id.path_listview);
		List<String> shown = entries(list);
		// The first two rows are the parent and current entries; the rest go through a sorted set
		// because File listing order is unspecified.
		assertEquals(Arrays.asList("..", "."), shown.subList(0, 2));
		assertEquals(Arrays.asList("Family", "Trips"), new ArrayList<>(new TreeSet<>(shown.subList(2, shown.size()))));

		open(list, "Trips");
		assertEquals(Arrays.asList("..", ".", "Alps"), entries(list));
		open(list, "Alps");
		// Confirm while inside Trips/Alps makes that path the image folder.
		picker.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(new File(base, "Trips/Alps").getAbsolutePath(), ImageTools.getImageFolder().getAbsolutePath());
	}
}
