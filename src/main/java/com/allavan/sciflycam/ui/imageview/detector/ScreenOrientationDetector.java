package com.allavan.sciflycam.ui.imageview.detector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.allavan.sciflycam.utils.Util;

/**
 * Accelerometer listener that works out which edge of the phone points up and reports the angle
 * the screen content must turn by, as the activity's orientation compensation does: phone turned
 * 90 degrees clockwise gives 270, counter-clockwise gives 90. The listener hears only changes,
 * starting from 0 (upright).
 */
public class ScreenOrientationDetector implements SensorEventListener {

	private OnScreenOrientationChangeListener mListener;

	/** Rounded device angle, clockwise from upright: 0, 90, 180 or 270. */
	private int mDeviceOrientation = 0;

	public ScreenOrientationDetector(OnScreenOrientationChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = -event.values[0];
		float y = -event.values[1];
		float z = -event.values[2];
		// Lying flat (the screen's plane within about 27 degrees of level) says nothing about
		// which edge is up.
		if ((x * x + y * y) * 4 < z * z) {
			return;
		}
		int angle = 90 - (int) Math.round(Math.toDegrees(Math.atan2(-y, x)));
		angle = (angle % 360 + 360) % 360;

		// A phone held near a diagonal keeps its quarter (Util's hysteresis).
		int orientation = Util.roundOrientation(angle, mDeviceOrientation);
		if (orientation == mDeviceOrientation) {
			return;
		}
		mDeviceOrientation = orientation;
		if (mListener != null) {
			mListener.onScreenOrientationChange((360 - orientation) % 360);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		;
	}
}
