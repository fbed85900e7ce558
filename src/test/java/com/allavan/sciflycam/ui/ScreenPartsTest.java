/*
 * Two Robolectric tests of screen helpers. One checks how far CustomClipLoading has filled its
 * drawable as the main looper clock is moved on, with the choreographer paused. The other feeds
 * ScreenOrientationDetector a series of accelerometer readings and checks which orientations it
 * reports.
 */
package com.allavan.sciflycam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Looper;

import com.allavan.sciflycam.ui.imageview.detector.OnScreenOrientationChangeListener;
import com.allavan.sciflycam.ui.imageview.detector.ScreenOrientationDetector;
import com.allavan.sciflycam.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenPartsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Moves the clock on frame by frame, as the screen would. */
	private void idle(long ms) {
		// Steps of 10 ms, so 6500 ms is 650 steps, each running only the frames due within it.
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void chargingIndicatorFillsOverTheTimeOfItsPowerLevel() {
		// frames only as the clock is moved on, not all at once
		ShadowChoreographer.setPaused(true);
		CustomClipLoading loading = new CustomClipLoading(context);
		// strong: 7 s, weak: 3 s
		loading.setSpeed(Constants.UFO_POWER_LEVEL_STONG);
		loading.start();
		idle(6500);
		int level = loading.getImageView().getDrawable().getLevel();
		// At the strong speed of 7 s, 6.5 s is about 93 percent, a level near 9286 out of 10000.
		assertTrue("still filling at 6.5 s: " + level, level > 8000 && level < 10000);
		// 600 ms more makes 7.1 s, past the end, so the level has to sit exactly at full.
		idle(600);
		assertEquals(10000, loading.getImageView().getDrawable().getLevel());

		loading.setSpeed(Constants.UFO_POWER_LEVEL_WEAK);
		// At the weak speed of 3 s, 1.5 s is half, about 5000; a level near that shows start began
		// again from empty rather than from the 10000 reached before.
		loading.start();
		idle(1500);
		level = loading.getImageView().getDrawable().getLevel();
		assertTrue("restarted from empty: " + level, level > 4000 && level < 6000);
		loading.stop();
		// stop puts the level back to 0 at once, with no frame run in between.
		assertEquals(0, loading.getImageView().getDrawable().getLevel());
	}

	@Test
	public void orientationDetectorReportsEachTurnOnce() {
		final List<Integer> reported = new ArrayList<>();
		ScreenOrientationDetector detector = new ScreenOrientationDetector(new OnScreenOrientationChangeListener() {
			@Override
			public void onScreenOrientationChange(int iOrientation) {
				reported.add(iOrientation);
			}
		});
		// The detector gets the events straight through onSensorChanged, so no sensor manager
		// registration is involved; the shadow sensor only fills the event's sensor field.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		float[][] readings = {
				{ 0f, 9.8f, 0f },		// upright: the start value, nothing to report
				{ 9.8f, 0.5f, 0f },		// turned counter-clockwise onto its side
				{ 9.6f, 1.5f, 1f },
				{ 6.9f, 6.9f, 0f },		// halfway back: within the hysteresis, no change
				{ 0.3f, 0.2f, 9.8f },	// flat on the table: ignored
				{ -9.8f, 0f, 0f },		// turned clockwise onto the other side
				{ -0.5f, 9.8f, 0f },	// upright again
		};
		for (float[] values : readings) {
			// Every event has timestamp 0, so the expected reports must come from the readings
			// alone.
			detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(values).setTimestamp(0).build());
		}
		// Seven readings give three reports: 90 for the first side turn, with the second reading
		// on that side not reported again, then 270 for the other side and 0 for upright.
		assertEquals(Arrays.asList(90, 270, 0), reported);
	}
}
