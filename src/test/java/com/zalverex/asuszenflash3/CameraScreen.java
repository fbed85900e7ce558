package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.talvevio.FlashManager;
import com.zalverex.asuszenflash3.standin.ShadowFlashUsbConnection;
import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;
import com.zalverex.asuszenflash3.standin.StandInMediaStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

/**
 * The phone the activity tests run on: the stand-in camera, mounted storage, camera and storage
 * permission granted. Test classes extend it, which prepares the phone before each test and
 * releases what outlives it after; they run with @Config(shadows = ShadowStandInCamera.class).
 */
public class CameraScreen {
	@Before
	public final void preparePhone() {
		// the preferences are kept in a static, which would still hold an earlier test's application
		CameraPreference.initPreferences(RuntimeEnvironment.getApplication());
		ShadowStandInCamera.addBackCamera();
		StandInMediaStore.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public final void releasePhone() {
		release();
	}

	/**
	 * Gives the test phone (Robolectric's model) a row of each generation in the device table,
	 * so that the external flash is supported.
	 */
	public static void knownPhone() {
		knownPhone("0x0352,0x0320,0x02EE,0x02BC");
	}

	/**
	 * The same, with these shutter delays for the ISOs 50, 100, 200, 400.
	 */
	public static void knownPhone(String shutter) {
		Context context = RuntimeEnvironment.getApplication();
		DeviceDataManager manager = new DeviceDataManager(context);
		DeviceData phone = new DeviceData(PhoneModel.PhoneModel, PhoneModel.PhoneManuF, -1);
		for (int generation = 0; generation < 2; generation++) {
			ConfigData config = new ConfigData();
			config.setDevTypeld(generation);
			config.setISO("50,100,200,400");
			config.setResol("ALL,ALL,ALL,ALL");
			config.setDistance("20,20,20,20");
			config.setALS("0,0,0,0");
			config.setShutter(shutter);
			config.setBrightness("0,0,0,0");
			config.setExposureTime("30,30,30,30");
			config.setCharger("0x01");
			config.setDelta("0x20");
			assertTrue(manager.insertDatabase(context, phone, config));
		}
	}

	/**
	 * Ends what outlives a test in the sandbox, which later test classes share: the flash manager
	 * singleton and the stand-ins' static state.
	 */
	public static void release() {
		if (FlashManager.isInstance()) {
			FlashManager.getInstance(RuntimeEnvironment.getApplication()).release();
		}
		ShadowStandInCamera.flashModeListener = null;
		ShadowStandInCamera.isoOfLastPicture = null;
		ShadowStandInCamera.rotationOfLastPicture = null;
		ShadowStandInCamera.isoValues = null;
		ShadowFlashUsbConnection.unit = null;
	}

	public static ActivityController<CameraActivity> launch(Intent intent) {
		return Robolectric.buildActivity(CameraActivity.class, intent).setup();
	}

	public static CameraActivity start() {
		return launch(null).get();
	}

	/**
	 * Runs the main looper for this long, answering the camera's autoFocus.
	 */
	public static void idle(CameraActivity activity, long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			Camera camera = activity.getCamera();
			ShadowCamera shadow = camera != null ? Shadow.extract(camera) : null;
			if (shadow != null && shadow.hasRequestedAutoFocus()) {
				shadow.invokeAutoFocusCallback(true, camera);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	public static File[] pictures() {
		File[] files = ImageTools.getImageFolder().listFiles();
		return files != null ? files : new File[0];
	}

	/**
	 * Runs the main looper until a new picture is in the folder, and returns the newest. The rear
	 * autoFocus blocks its own thread for its LED measurement.
	 */
	public static File waitForPicture(CameraActivity activity, int before) throws InterruptedException {
		for (int i = 0; i < 500 && pictures().length == before; i++) {
			idle(activity, 20);
		}
		File[] files = pictures();
		assertEquals(before + 1, files.length);
		// IMG_yyyyMMdd_HHmmss[_n].jpg: the newest has the greatest name
		File newest = files[0];
		for (File f : files) {
			if (f.getName().compareTo(newest.getName()) > 0) {
				newest = f;
			}
		}
		return newest;
	}

	/**
	 * Runs the action and tells whether it called System.exit, which is refused (a SecurityException
	 * ends the action there) so that the test's JVM goes on.
	 */
	@SuppressWarnings("removal")
	public static boolean exits(Runnable action) {
		boolean[] exited = new boolean[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			// the refusal, maybe wrapped by the looper that ran the action
			if (!exited[0]) {
				throw e;
			}
		} finally {
			System.setSecurityManager(null);
		}
		return exited[0];
	}
}
