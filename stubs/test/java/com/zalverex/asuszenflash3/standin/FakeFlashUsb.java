// Stands in for the USB flash unit: decodes the frames of FlashController's written protocol and answers as the unit does.
package com.zalverex.asuszenflash3.standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The unit behind ShadowFlashUsbConnection. Frames in: A5 CMD LEN PAYLOAD SUM; answers out:
 * 5A CMD STATUS LEN PAYLOAD SUM (see the protocol comment of FlashController).
 */
public class FakeFlashUsb {
	public static final int VENDOR_ID = 0x14CD;
	private static final int PRODUCT_ID = 0x121C;
	/**
	 * ms after a shot until the unit is charged again.
	 */
	public static final long CHARGE_TIME = 3000;

	/**
	 * What the light sensor reads, 0 to 255.
	 */
	public volatile int light = 0;
	public volatile int icVersion = 0x21;
	/**
	 * ms the phone's LED stays lit, as the unit measures it after START_LED_TIME.
	 */
	public volatile int phoneLedTime = 0;

	public final Map<Integer, Integer> registers = new HashMap<>();
	/**
	 * One entry per shot fired: delay, power, flags.
	 */
	public final List<int[]> shots = new ArrayList<>();
	public int charger = -1;
	public int delta = -1;

	private int failing = -1;
	private long chargedAt = 0;
	private int measuredLedTime = 0;
	private final ArrayDeque<byte[]> answers = new ArrayDeque<>();

	/**
	 * A flash unit as the USB host sees it: one vendor interface with bulk OUT 0x01 and IN 0x81.
	 */
	public static UsbDevice makeUsbDevice(int vendorId) {
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "flash", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] { out, in });
		UsbConfiguration configuration = new UsbConfiguration(1, "flash", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, PRODUCT_ID, 0, 0, 0, "flash", "flash", "1.0",
				new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	/**
	 * The next frame with this command code is refused.
	 */
	public synchronized void failNext(int cmd) {
		failing = cmd;
	}

	private boolean isCharged() {
		return charger != 0xFF && SystemClock.uptimeMillis() >= chargedAt;
	}

	synchronized int write(byte[] frame) {
		int cmd = frame.length > 1 ? frame[1] & 0xFF : 0;
		int length = frame.length > 2 ? frame[2] & 0xFF : 0;
		if (frame.length != length + 4 || (frame[0] & 0xFF) != 0xA5) {
			answer(cmd, 2);
			return frame.length;
		}
		byte[] p = Arrays.copyOfRange(frame, 3, 3 + length);
		int sum = cmd;
		for (byte b : p) {
			sum += b & 0xFF;
		}
		if ((byte) sum != frame[frame.length - 1]) {
			answer(cmd, 2);
		} else if (cmd == failing) {
			failing = -1;
			answer(cmd, 1);
		} else {
			execute(cmd, p);
		}
		return frame.length;
	}

	private void execute(int cmd, byte[] p) {
		if (p.length != payloadLength(cmd)) {
			answer(cmd, 2);
			return;
		}
		switch (cmd) {
		case 0x01:
			registers.put(u16(p, 0), u16(p, 2));
			break;
		case 0x03:
			charger = p[0] & 0xFF;
			delta = p[1] & 0xFF;
			break;
		case 0x05:
			if (!isCharged()) {
				answer(cmd, 1);
				return;
			}
			shots.add(new int[] { u16(p, 0), u16(p, 2), p[4] });
			chargedAt = SystemClock.uptimeMillis() + CHARGE_TIME;
			break;
		case 0x06:
			answer(cmd, 0, light);
			return;
		case 0x07:
			answer(cmd, 0, isCharged() ? 1 : 0);
			return;
		case 0x08:
			answer(cmd, 0, icVersion);
			return;
		case 0x09:
			measuredLedTime = phoneLedTime;
			break;
		case 0x0A:
			answer(cmd, 0, measuredLedTime * 2);
			return;
		}
		answer(cmd, 0);
	}

	private static int payloadLength(int cmd) {
		switch (cmd) {
		case 0x01:
			return 4;
		case 0x03:
			return 4;
		case 0x04:
			return 1;
		case 0x05:
			return 5;
		case 0x02: case 0x06: case 0x07: case 0x08: case 0x09: case 0x0A:
			return 0;
		default:
			return -1;
		}
	}

	private static int u16(byte[] p, int i) {
		return (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
	}

	private void answer(int cmd, int status, int... payload) {
		byte[] a = new byte[payload.length + 5];
		a[0] = 0x5A;
		a[1] = (byte) cmd;
		a[2] = (byte) status;
		a[3] = (byte) payload.length;
		int sum = cmd + status;
		for (int i = 0; i < payload.length; i++) {
			a[4 + i] = (byte) payload[i];
			sum += payload[i] & 0xFF;
		}
		a[a.length - 1] = (byte) sum;
		answers.add(a);
	}

	/**
	 * The oldest answer not yet read, or -1 when there is none (a timeout).
	 */
	synchronized int read(byte[] buffer, int offset, int length) {
		byte[] a = answers.poll();
		if (a == null) {
			return -1;
		}
		int n = Math.min(length, a.length);
		System.arraycopy(a, 0, buffer, offset, n);
		return n;
	}
}
