package com.talvevio;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

/**
 * The optical link: the torch of the camera handed to init() is switched on and off, and the
 * flash unit reads the lengths of the light pulses. One unit of time is PULSE_UNIT ms:
 * <ul>
 * <li>a frame starts with light for 4 units,</li>
 * <li>then every bit, most significant first: light for 1 unit (0) or 2 units (1),</li>
 * <li>every light is followed by 1 unit of dark.</li>
 * </ul>
 * Afterwards the flash mode the camera had is set again. Nothing comes back on this link.
 */
public class LightComm extends FlashComm {
	private static final String		TAG					= "LightComm";
	private static final int		PULSE_UNIT			= 5;
	private static final int		START_UNITS			= 4;

	private Camera					mCamera				= null;

	public LightComm() {
	}

	@Override
	public int getDeviceType() {
		return DEVICE_TYPE_LIGHT;
	}

	@Override
	public synchronized boolean init(Context context, Camera camera) {
		mCamera = camera;
		return camera != null;
	}

	@Override
	public synchronized void unInit() {
		mCamera = null;
	}

	/**
	 * Blocks for the length of the frame. Returns false without a camera, or when the camera
	 * refuses (a released camera throws).
	 */
	@Override
	public synchronized boolean send(byte[] data) {
		if (mCamera == null) {
			return false;
		}

		try {
			Camera.Parameters parameters = mCamera.getParameters();
			String flashMode = parameters.getFlashMode();
			pulse(parameters, START_UNITS);
			for (byte b : data) {
				for (int bit = 7; bit >= 0; bit--) {
					pulse(parameters, ((b >> bit) & 1) + 1);
				}
			}
			if (flashMode != null) {
				parameters.setFlashMode(flashMode);
				mCamera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "camera not usable: " + e);
			return false;
		}

		return true;
	}

	private void pulse(Camera.Parameters parameters, int units) {
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(parameters);
		SystemClock.sleep(units * PULSE_UNIT);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);
		SystemClock.sleep(PULSE_UNIT);
	}
}
