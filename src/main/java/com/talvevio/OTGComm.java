/*
 * Opens a USB device for bulk transfers and moves bytes over it. init first drops any earlier
 * connection, then scans the device's interfaces for one holding both a bulk OUT and a bulk IN
 * endpoint, opens the device and claims that interface. send and receive use the stored connection
 * and endpoints, and they fail (false or -1) until init has succeeded and again after unInit.
 * Every method is synchronized on the instance, so a transfer and a re-init never overlap.
 */
package com.talvevio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * The USB link: the first interface with a bulk OUT and a bulk IN endpoint is claimed, frames go
 * out on bulk OUT and answers come in on bulk IN.
 */
public class OTGComm extends FlashComm {
	private static final String		TAG					= "OTGComm";
	/**
	 * Milliseconds that bulkTransfer may take on the OUT endpoint; receive takes its timeout from
	 * the caller instead.
	 */
	private static final int		SEND_TIMEOUT		= 500;

	private UsbDeviceConnection		mConnection			= null;
	private UsbInterface			mInterface			= null;
	private UsbEndpoint				mEndpointOut		= null;
	private UsbEndpoint				mEndpointIn			= null;

	public OTGComm() {
	}

	@Override
	public int getDeviceType() {
		return DEVICE_TYPE_OTG;
	}

	@Override
	public synchronized boolean init(Context context, UsbDevice device) {
		// Calling unInit first closes a connection left from an earlier init and clears
		// mInterface, which the scan loop below needs to be null to start.
		unInit();
		if (context == null || device == null) {
			return false;
		}

		// mInterface also serves as the found flag, so the loop stops at the first interface that
		// has both directions.
		for (int i = 0; i < device.getInterfaceCount() && mInterface == null; i++) {
			UsbInterface usbInterface = device.getInterface(i);
			UsbEndpoint out = null;
			UsbEndpoint in = null;
			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(j);
				// Only bulk endpoints count, and any direction other than OUT is taken as IN; with
				// several bulk endpoints of one direction, the last one listed is kept.
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						out = endpoint;
					} else {
						in = endpoint;
					}
				}
			}
			if (out != null && in != null) {
				mInterface = usbInterface;
				mEndpointOut = out;
				mEndpointIn = in;
			}
		}
		if (mInterface == null) {
			Log.e(TAG, "no bulk interface on " + device.getDeviceName());
			return false;
		}

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = usbManager.openDevice(device);
		// A device that cannot be opened or claimed leaves mConnection null, so send and receive
		// keep failing.
		if (connection == null || !connection.claimInterface(mInterface, true)) {
			Log.e(TAG, "cannot open " + device.getDeviceName());
			if (connection != null) {
				connection.close();
			}
			mInterface = null;
			return false;
		}
		mConnection = connection;

		return true;
	}

	@Override
	public synchronized void unInit() {
		if (mConnection != null) {
			// The interface is released before the connection is closed.
			mConnection.releaseInterface(mInterface);
			mConnection.close();
		}
		mConnection = null;
		mInterface = null;
		mEndpointOut = null;
		mEndpointIn = null;
	}

	@Override
	public synchronized boolean send(byte[] data) {
		if (mConnection == null) {
			return false;
		}

		// Only a complete write counts: a partial transfer or a negative error result both give
		// false.
		return mConnection.bulkTransfer(mEndpointOut, data, data.length, SEND_TIMEOUT) == data.length;
	}

	@Override
	public synchronized int receive(byte[] buffer, int timeout) {
		if (mConnection == null) {
			return -1;
		}

		// Returns the byte count read, at most buffer.length, or the negative result bulkTransfer
		// gives on error or timeout.
		return mConnection.bulkTransfer(mEndpointIn, buffer, buffer.length, timeout);
	}
}
