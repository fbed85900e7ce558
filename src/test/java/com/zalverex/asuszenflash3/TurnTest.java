package com.zalverex.asuszenflash3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zalverex.asuszenflash3.standin.ShadowStandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Controls, thumbnail, dialogs, the gallery and the picture's rotation follow the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class TurnTest extends CameraScreen {
	private final Context context = RuntimeEnvironment.getApplication();
	private SensorManager sensors;

	@Before
	public void setUp() {
		sensors = context.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Gravity along the screen's x and y axes, as the accelerometer reports it; then the turn animations run. */
	private void gravity(CameraActivity activity, float x, float y) throws InterruptedException {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0}).build());
		CameraScreen.idle(activity, 300);
	}

	private static float rotation(CameraActivity activity, int id) {
		return activity.findViewById(id).getRotation();
	}

	@Test
	public void screenPartsAndPictureTurnWithThePhone() throws Exception {
		// over the lock screen, so that the gallery is the app's own
		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		CameraActivity activity = CameraScreen.launch(new Intent().putExtra("isSecureCamera", true)).get();
		CameraScreen.idle(activity, 100);

		// turned a quarter clockwise: the controls turn back a quarter
		gravity(activity, -9.8f, 0);
		assertEquals(-90f, rotation(activity, R.id.btn_shutter), 0);
		assertEquals(-90f, rotation(activity, R.id.photo_button_bg), 0);
		assertEquals(-90f, rotation(activity, R.id.ufo_ui_setup_dialog), 0);

		// the back sensor sits at 90 degrees, so the picture is turned by 180
		int before = CameraScreen.pictures().length;
		activity.findViewById(R.id.btn_shutter).performClick();
		CameraScreen.waitForPicture(activity, before);
		assertEquals("180", ShadowStandInCamera.rotationOfLastPicture);

		// the gallery opens turned as the phone is, and turns back with it
		activity.findViewById(R.id.photo_button).performClick();
		CameraScreen.idle(activity, 100);
		Fragment gallery = activity.getFragmentManager().findFragmentByTag("GAllERY");
		assertEquals(270f, gallery.getView().getRotation(), 0);
		gravity(activity, 0, 9.8f);
		assertEquals(0f, gallery.getView().getRotation(), 0);
		assertEquals(0f, rotation(activity, R.id.btn_shutter), 0);
	}
}
