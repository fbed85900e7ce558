package com.allavan.sciflycam.ui.imageview.detector;

/**
 * Told the screen orientation in degrees (0, 90, 180 or 270) each time it changes.
 */
public interface OnScreenOrientationChangeListener {
	public void onScreenOrientationChange(int iOrientation);
}
