package com.talvevio;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;

/**
 * One link to the external flash. FlashController writes whole frames with send() and, on a link
 * that has a way back, reads the unit's answer with receive(). Both init() variants may be called
 * again on the same instance; the new target replaces the old one.
 */
public abstract class FlashComm {
	public static final int DEVICE_TYPE_OTG = 0;
	public static final int DEVICE_TYPE_LIGHT = 2;

	/**
	 * DEVICE_TYPE_OTG or DEVICE_TYPE_LIGHT.
	 */
	public abstract int getDeviceType();

	public boolean init(Context context, UsbDevice device) {
		return false;
	}

	public boolean init(Context context, Camera camera) {
		return false;
	}

	public abstract void unInit();

	/**
	 * Returns true when every byte went out.
	 */
	public abstract boolean send(byte[] data);

	/**
	 * Fills buffer with what the unit sent and returns the count, or -1 when nothing came within
	 * timeout ms or the link cannot receive.
	 */
	public int receive(byte[] buffer, int timeout) {
		return -1;
	}
}
