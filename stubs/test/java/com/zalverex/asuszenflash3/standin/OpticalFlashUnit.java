// Stands in for the optical flash unit: it watches the camera's torch (ShadowStandInCamera) and decodes the LED pulses into commands.
package com.zalverex.asuszenflash3.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the pulses of LightComm's written coding: light for 4 units starts a frame, then every
 * bit is light for 1 unit (0) or 2 units (1); a unit is 5 ms. A frame is CMD PAYLOAD SUM (see the
 * protocol comment of FlashController). Other light, such as the camera's light check, is
 * ignored. attach() makes this the unit the camera's light reaches.
 */
public class OpticalFlashUnit {
	private static final int UNIT = 5;

	public static final int OP_SETUP = 0x21;
	public static final int OP_PARAM = 0x22;
	public static final int OP_DURATION = 0x23;
	public static final int OP_ADJUST = 0x24;
	public static final int OP_BEGIN_SHUTTER = 0x25;
	public static final int OP_ENABLE_SHOT = 0x26;
	public static final int OP_STATE = 0x27;

	/**
	 * Command codes of the frames read, in order.
	 */
	public final List<Integer> commands = new ArrayList<>();
	public boolean setUp;
	public boolean paired;
	private boolean poweredOff;
	public int delay;
	public int duration;
	public int testFires;
	public int shotsFired;

	private long lightSince = -1;
	private boolean inFrame;
	private int bits;
	private int bitCount;
	private final List<Integer> bytes = new ArrayList<>();

	public OpticalFlashUnit attach() {
		ShadowStandInCamera.flashModeListener = this::onFlashMode;
		return this;
	}

	synchronized void onFlashMode(String mode, long time) {
		if ("torch".equals(mode)) {
			if (lightSince < 0) {
				lightSince = time;
			}
			return;
		}
		if (lightSince < 0) {
			return;
		}
		long units = Math.round((time - lightSince) / (double) UNIT);
		lightSince = -1;
		if (units == 4) {
			inFrame = true;
			bits = 0;
			bitCount = 0;
			bytes.clear();
		} else if (inFrame && (units == 1 || units == 2)) {
			bits = bits << 1 | (int) (units - 1);
			if (++bitCount == 8) {
				bytes.add(bits);
				bits = 0;
				bitCount = 0;
				frameByte();
			}
		} else {
			inFrame = false;
		}
	}

	private void frameByte() {
		int length = payloadLength(bytes.get(0));
		if (length < 0) {
			inFrame = false;
		} else if (bytes.size() == length + 2) {
			inFrame = false;
			int sum = 0;
			for (int i = 0; i <= length; i++) {
				sum += bytes.get(i);
			}
			if ((sum & 0xFF) == bytes.get(length + 1)) {
				execute(bytes.get(0));
			}
		}
	}

	private void execute(int cmd) {
		commands.add(cmd);
		switch (cmd) {
		case OP_SETUP:
			setUp = true;
			poweredOff = false;
			break;
		case OP_PARAM:
			delay = u16(1);
			duration = u16(3);
			break;
		case OP_DURATION:
			duration = u16(1);
			break;
		case OP_BEGIN_SHUTTER:
			if (bytes.get(1) == 1) {
				testFires++;
			} else if (paired && !poweredOff) {
				shotsFired++;
			}
			break;
		case OP_ENABLE_SHOT:
			paired = setUp;
			break;
		case OP_STATE:
			poweredOff = bytes.get(1) == 1;
			paired = (paired || bytes.get(2) == 1) && !poweredOff;
			break;
		}
	}

	private int u16(int i) {
		return bytes.get(i) | bytes.get(i + 1) << 8;
	}

	private static int payloadLength(int cmd) {
		switch (cmd) {
		case OP_SETUP:
			return 5;
		case OP_PARAM:
			return 4;
		case OP_DURATION: case OP_ADJUST: case OP_STATE:
			return 2;
		case OP_BEGIN_SHUTTER:
			return 1;
		case OP_ENABLE_SHOT:
			return 0;
		default:
			return -1;
		}
	}
}
