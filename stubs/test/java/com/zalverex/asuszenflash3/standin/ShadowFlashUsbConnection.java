// Stands in for the USB connection to the flash unit: bulk transfers go to and come from FakeFlashUsb.
package com.zalverex.asuszenflash3.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Use with @Config(shadows = ShadowFlashUsbConnection.class) and set unit. Without a unit the
 * interface cannot be claimed and transfers fail.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowFlashUsbConnection extends ShadowUsbDeviceConnection {
	public static volatile FakeFlashUsb unit;

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return unit != null;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		FakeFlashUsb flash = unit;
		if (flash == null) {
			return -1;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			return flash.write(Arrays.copyOfRange(buffer, offset, offset + length));
		}
		return flash.read(buffer, offset, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}
}
