package com.allavan.sciflycam.base;

import android.util.Log;

import com.talvevio.FlashManager;

/**
 * Samples the flash unit's light sensor while the camera focuses: autoOptimalize starts
 * FlashManager's light-sensor capture and analyseOptimalityPower stops it. Each start is paired
 * with one stop, even when focusing starts again before it returns.
 */
public class OptimalityParameter {
	private static final String TAG = "OptimalityParameter";

	private boolean mCapturing = false;

	public void autoOptimalize() {
		if (!mCapturing && FlashManager.isInstance()) {
			FlashManager.getInstance(null).startALSCapture();
			mCapturing = true;
		}
	}

	public void analyseOptimalityPower() {
		if (mCapturing && FlashManager.isInstance()) {
			int alsMax = FlashManager.getInstance(null).stopALSCapture();
			Log.i(TAG, "light sensor peak while focusing: " + alsMax);
		}
		mCapturing = false;
	}
}
