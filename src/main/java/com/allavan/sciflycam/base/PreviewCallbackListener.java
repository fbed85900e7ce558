package com.allavan.sciflycam.base;

import android.hardware.Camera;

/**
 * Measures the NV21 preview frames CameraController hands it. Every frame gives the brightness,
 * the mean of its Y plane (0..255). Between enableDetect and disableDetect, around an autoFocus
 * during which the LED is switched on as a torch, the rise of the brightness above the first
 * frame seen gives a relative focus distance. Frames arrive on the camera's looper while
 * enableDetect and disableDetect are called from the focusing thread, so the fields are volatile.
 * Every value is 0 before the first frame.
 */
public class PreviewCallbackListener implements Camera.PreviewCallback {
	/**
	 * Only every SAMPLE_STEP-th luma byte is read, which keeps a frame at a few thousand reads.
	 */
	private static final int SAMPLE_STEP = 16;
	/**
	 * Distance reported when the torch raised the brightness by one level or not at all, i.e. a
	 * subject beyond the torch's reach.
	 */
	private static final int MAX_DISTANCE = 160;
	/**
	 * Number of brightness levels per luminance level: 0..255 gives levels 0..7.
	 */
	private static final int LEVEL_WIDTH = 32;

	private final int width;
	private final int height;
	private volatile boolean detecting = false;
	private volatile int brightness = 0;
	/**
	 * Brightness of the first frame after enableDetect, -1 until that frame arrives.
	 */
	private volatile int baseBrightness = -1;
	private volatile int peakBrightness = 0;
	private volatile int focusDistance = 0;

	/**
	 * width and height are the current preview size; the Y plane is the first width * height
	 * bytes of a frame.
	 */
	public PreviewCallbackListener(int width, int height) {
		this.width = width;
		this.height = height;
	}

	void enableDetect() {
		baseBrightness = -1;
		peakBrightness = 0;
		detecting = true;
	}

	/**
	 * Ends a detection. If frames arrived during it, the distance follows the inverse square law
	 * of the torch's light: a rise of the full 255 levels gives 10, a rise of one level gives
	 * MAX_DISTANCE.
	 */
	void disableDetect() {
		if (detecting && baseBrightness >= 0) {
			int rise = peakBrightness - baseBrightness;
			if (rise <= 1) {
				focusDistance = MAX_DISTANCE;
			} else {
				focusDistance = (int) Math.round(10.0 * Math.sqrt(255.0 / rise));
			}
		}
		detecting = false;
	}

	int getBrightness() {
		return brightness;
	}

	int getFocusDistance() {
		return focusDistance;
	}

	/**
	 * The brightness in steps of LEVEL_WIDTH: 0 (dark) to 7 (bright).
	 */
	int getLuminanceLevel() {
		return brightness / LEVEL_WIDTH;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null) {
			return;
		}
		int count = width * height;
		if (count <= 0 || count > data.length) {
			count = data.length;
		}
		if (count == 0) {
			return;
		}
		long sum = 0;
		int samples = 0;
		for (int i = 0; i < count; i += SAMPLE_STEP) {
			sum += data[i] & 0xff;
			samples++;
		}
		int y = (int) (sum / samples);
		brightness = y;
		if (detecting) {
			if (baseBrightness < 0) {
				baseBrightness = y;
			}
			if (y > peakBrightness) {
				peakBrightness = y;
			}
		}
	}
}
