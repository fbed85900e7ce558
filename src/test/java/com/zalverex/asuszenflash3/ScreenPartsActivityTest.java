package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allavan.sciflycam.utils.ImageTools;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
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
 * Job 7 (the save folder picked in GetFilesDirPath) and job 11 (screen off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class ScreenPartsActivityTest extends CameraScreen {
	private CameraActivity activity;

	@Before
	public void setUp() {
		activity = CameraScreen.start();
	}

	private static List<String> entries(ListView list) {
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add((String) list.getAdapter().getItem(i));
		}
		return entries;
	}

	private static void clickEntry(ListView list, String entry) {
		int position = entries(list).indexOf(entry);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedFolderBecomesTheSaveLocation() {
		File base = ImageTools.getBaseFolder();
		new File(base, "Trips/Alps").mkdirs();
		new File(base, "Family").mkdirs();
		new File(base, ".hidden").mkdirs();

		// the settings' "choose a folder" entry opens the picker at the base folder
		activity.startLoadFileManager(true);
		View picker = activity.findViewById(R.id.new_setting_load_path);
		assertEquals(View.VISIBLE, picker.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) picker.findViewById(R.id.path_listview);
		List<String> shown = entries(list);
		assertEquals(Arrays.asList("..", "."), shown.subList(0, 2));
		assertEquals(Arrays.asList("Family", "Trips"), new ArrayList<>(new TreeSet<>(shown.subList(2, shown.size()))));

		clickEntry(list, "Trips");
		assertEquals(Arrays.asList("..", ".", "Alps"), entries(list));
		clickEntry(list, "Alps");
		picker.findViewById(R.id.buttonConfirm).performClick();

		assertEquals(new File(base, "Trips/Alps").getAbsolutePath(), ImageTools.getImageFolder().getAbsolutePath());
	}

	@Test
	public void screenOffTakesThePreviewDown() {
		ViewGroup previewHolder = (ViewGroup) activity.findViewById(R.id.gl_renderer_container);
		assertNotNull(previewHolder.getChildAt(0));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, previewHolder.getChildCount());
	}
}
