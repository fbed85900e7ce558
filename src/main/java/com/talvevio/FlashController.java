package com.talvevio;

import android.util.Log;

/**
 * The command protocol of the external flash, spoken over a FlashComm. This comment is its
 * specification.
 *
 * <p>A frame from the phone to the unit:
 * <pre>
 *   [SYNC] CMD [LEN] PAYLOAD... SUM
 * </pre>
 * SYNC (0xA5) and LEN (payload length) are sent over USB only; the optical link leaves them out to
 * keep its frames short, the unit knows each command's payload length. Multi-byte values are
 * little-endian. SUM is the low 8 bits of the sum of CMD and the payload bytes.
 *
 * <p>Over USB the unit answers every frame with one bulk IN transfer:
 * <pre>
 *   0x5A CMD STATUS LEN PAYLOAD... SUM
 * </pre>
 * STATUS 0 means done, anything else refused (or a bad frame); SUM is the low 8 bits of the sum of
 * CMD, STATUS and the payload bytes. The optical link has no way back: there the getters give
 * charge 1 (ready), light 0 and version 0, and a command succeeds when its pulses went out.
 *
 * <pre>
 * CMD   command            payload                                     answer payload
 * 0x01  REG_WRITE          address16 value16
 * 0x02  ALS_ACCURACY       -                                           (light sensor in fine mode)
 * 0x03  SETUP              charger8 (0xFF stops charging) delta8 threshold8 led8
 * 0x04  DELAY_ADJUST       adjust8 (signed)
 * 0x05  SHUTTER            delay16 power16 flags8 (bit 0 flag, bit 1 U05)
 * 0x06  GET_ALS            -                                           light8
 * 0x07  GET_CHARGE         -                                           status8 (1 charged, 0 charging)
 * 0x08  GET_IC_VERSION     -                                           version8
 * 0x09  START_LED_TIME     -                                           (measure the phone LED's flash)
 * 0x0A  GET_LED_TIME       -                                           time8 (units of 0.5 ms)
 * 0x21  OP_SETUP           mode8 delta16 threshold8 led8
 * 0x22  OP_PARAM           delay16 duration16
 * 0x23  OP_DURATION        duration16
 * 0x24  OP_ADJUST          adjust16
 * 0x25  OP_BEGIN_SHUTTER   preTrigger8 (1 test fire now, 0 fire with the shot)
 * 0x26  OP_ENABLE_SHOT     -
 * 0x27  OP_STATE           shutDown8 enable8
 * </pre>
 * sendCommand() sends its first byte as CMD and the rest as payload.
 *
 * <p>Callers come from several threads; each frame and its answer is one locked transaction.
 */
public class FlashController {
	private static final String		TAG					= "FlashController";

	private static final int		SYNC				= 0xA5;
	private static final int		REPLY_SYNC			= 0x5A;

	private static final int		CMD_REG_WRITE		= 0x01;
	private static final int		CMD_ALS_ACCURACY	= 0x02;
	private static final int		CMD_SETUP			= 0x03;
	private static final int		CMD_DELAY_ADJUST	= 0x04;
	private static final int		CMD_SHUTTER			= 0x05;
	private static final int		CMD_GET_ALS			= 0x06;
	private static final int		CMD_GET_CHARGE		= 0x07;
	private static final int		CMD_GET_IC_VERSION	= 0x08;
	private static final int		CMD_START_LED_TIME	= 0x09;
	private static final int		CMD_GET_LED_TIME	= 0x0A;
	private static final int		CMD_OP_SETUP		= 0x21;
	private static final int		CMD_OP_PARAM		= 0x22;
	private static final int		CMD_OP_DURATION		= 0x23;
	private static final int		CMD_OP_ADJUST		= 0x24;
	private static final int		CMD_OP_BEGIN		= 0x25;
	private static final int		CMD_OP_ENABLE		= 0x26;
	private static final int		CMD_OP_STATE		= 0x27;

	private static final int		REPLY_TIMEOUT		= 500;

	private FlashComm				mFlashComm			= null;

	public FlashController() {
	}

	public synchronized boolean create(FlashComm flashComm) {
		mFlashComm = flashComm;
		return flashComm != null;
	}

	public synchronized void release() {
		mFlashComm = null;
	}

	public boolean debugWrite(int address, short value) {
		return command(CMD_REG_WRITE, (byte) address, (byte) (address >> 8), (byte) value, (byte) (value >> 8));
	}

	public boolean setALSMoreAccuracy() {
		return command(CMD_ALS_ACCURACY);
	}

	public boolean sendSetupCmd(byte charger, byte delta, byte threshold, byte led) {
		return command(CMD_SETUP, charger, delta, threshold, led);
	}

	public boolean sendDelayAdjust(byte adjust) {
		return command(CMD_DELAY_ADJUST, adjust);
	}

	public boolean sendShutterCmd(short delay, short power, boolean flag, boolean isU05) {
		byte flags = (byte) ((flag ? 1 : 0) | (isU05 ? 2 : 0));
		return command(CMD_SHUTTER, (byte) delay, (byte) (delay >> 8), (byte) power, (byte) (power >> 8), flags);
	}

	public byte getALS() {
		return query(CMD_GET_ALS, (byte) 0, (byte) 0);
	}

	/**
	 * 1 charged, 0 charging, -1 when the unit does not answer.
	 */
	public int getChargeStatus() {
		return query(CMD_GET_CHARGE, (byte) 1, (byte) -1);
	}

	public byte getICVersion() {
		return query(CMD_GET_IC_VERSION, (byte) 0, (byte) 0);
	}

	public boolean sendStartDetectFlashTimeCmd() {
		return command(CMD_START_LED_TIME);
	}

	public byte getLEDFlashTime() {
		return query(CMD_GET_LED_TIME, (byte) 0, (byte) 0);
	}

	public boolean sendCommand(byte[] cmd) {
		if (cmd == null || cmd.length == 0) {
			return false;
		}
		byte[] payload = new byte[cmd.length - 1];
		System.arraycopy(cmd, 1, payload, 0, payload.length);

		return transact(cmd[0] & 0xFF, payload) != null;
	}

	public boolean setOpticalParameter(byte mode, short delta, byte threshold, byte led) {
		return command(CMD_OP_SETUP, mode, (byte) delta, (byte) (delta >> 8), threshold, led);
	}

	public boolean setOpticalParameter(int delayTiming, short duration) {
		return command(CMD_OP_PARAM, (byte) delayTiming, (byte) (delayTiming >> 8), (byte) duration, (byte) (duration >> 8));
	}

	public boolean setOpticalParameter(boolean shutDown, boolean enable) {
		return command(CMD_OP_STATE, (byte) (shutDown ? 1 : 0), (byte) (enable ? 1 : 0));
	}

	public boolean setOpticalDuration(short duration) {
		return command(CMD_OP_DURATION, (byte) duration, (byte) (duration >> 8));
	}

	public boolean setOpticalAdjust(short adjust) {
		return command(CMD_OP_ADJUST, (byte) adjust, (byte) (adjust >> 8));
	}

	public boolean beginOpticalShutter(boolean preTrigger) {
		return command(CMD_OP_BEGIN, (byte) (preTrigger ? 1 : 0));
	}

	public void enableFlashShot() {
		command(CMD_OP_ENABLE);
	}

	private boolean command(int cmd, byte... payload) {
		return transact(cmd, payload) != null;
	}

	/**
	 * The first answer byte; onOptical on the optical link, onFailure when the unit does not
	 * answer.
	 */
	private synchronized byte query(int cmd, byte onOptical, byte onFailure) {
		if (mFlashComm != null && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
			return onOptical;
		}
		byte[] answer = transact(cmd);
		return (answer != null && answer.length > 0) ? answer[0] : onFailure;
	}

	/**
	 * Sends one frame. Returns the answer's payload over USB, an empty payload once the optical
	 * frame went out, and null when the link is closed or the unit refused or did not answer.
	 */
	private synchronized byte[] transact(int cmd, byte... payload) {
		if (mFlashComm == null) {
			return null;
		}
		boolean optical = mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT;

		int sum = cmd;
		for (byte b : payload) {
			sum += b & 0xFF;
		}
		byte[] frame = new byte[payload.length + (optical ? 2 : 4)];
		int n = 0;
		if (!optical) {
			frame[n++] = (byte) SYNC;
		}
		frame[n++] = (byte) cmd;
		if (!optical) {
			frame[n++] = (byte) payload.length;
		}
		System.arraycopy(payload, 0, frame, n, payload.length);
		frame[n + payload.length] = (byte) sum;

		if (!mFlashComm.send(frame)) {
			Log.e(TAG, "command 0x" + Integer.toHexString(cmd) + " not sent");
			return null;
		}
		if (optical) {
			return new byte[0];
		}

		byte[] reply = new byte[64];
		int count;
		do {
			// an answer to an earlier frame that came after its timeout is skipped
			count = mFlashComm.receive(reply, REPLY_TIMEOUT);
		} while (count >= 2 && (reply[1] & 0xFF) != cmd);
		if (count < 5 || (reply[0] & 0xFF) != REPLY_SYNC) {
			Log.e(TAG, "command 0x" + Integer.toHexString(cmd) + " not answered");
			return null;
		}
		int length = reply[3] & 0xFF;
		if (count < length + 5) {
			return null;
		}
		sum = cmd + (reply[2] & 0xFF);
		for (int i = 0; i < length; i++) {
			sum += reply[4 + i] & 0xFF;
		}
		if ((byte) sum != reply[4 + length] || reply[2] != 0) {
			Log.e(TAG, "command 0x" + Integer.toHexString(cmd) + " refused, status " + reply[2]);
			return null;
		}
		byte[] answer = new byte[length];
		System.arraycopy(reply, 4, answer, 0, length);

		return answer;
	}
}
