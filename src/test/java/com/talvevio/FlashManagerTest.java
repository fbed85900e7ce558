/*
 * Robolectric tests of FlashManager. The first drives a FakeFlashUsb, reached through
 * ShadowFlashUsbConnection, from the permission broadcast through setup, shutter, charge, version,
 * LED time and stop-charge calls up to detach. The second checks the first-use and update flags
 * against the phone's row in the device table and the XML copy of the configs. Both start from
 * CameraScreen.knownPhone, and tearDown releases CameraScreen after each test.
 */
package com.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;

import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.database.XMLAdapter;
import com.zalverex.asuszenflash3.CameraScreen;
import com.zalverex.asuszenflash3.standin.FakeFlashUsb;
import com.zalverex.asuszenflash3.standin.ShadowFlashUsbConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's row in the device table, first use and update; a USB flash unit granted by the
 * system, driven through FlashManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowFlashUsbConnection.class)
public class FlashManagerTest {
	private static final String RESOLUTION = "4000x3000";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The reasons given to onNeednotFlash, kept in order so the assertions can index into them.
	 */
	private final List<Integer> neednotFlash = new ArrayList<>();

	@After
	public void tearDown() {
		CameraScreen.release();
	}

	private FlashManager flashManager() {
		FlashManager flashManager = FlashManager.getInstance(context);
		// Each call installs a new listener, and all of them feed the same neednotFlash list.
		flashManager.setListener(new FlashManager.FlashManagerListener() {
			public void onFlashAttached(int type) {
			}

			public void onFlashDetached(int type) {
			}

			public void onFlashError(int error) {
			}

			public void onFlashMsg(int msg) {
			}

			public void onFlashWarnings(int warning) {
			}

			public void onNeednotFlash(int reason) {
				neednotFlash.add(reason);
			}
		});
		return flashManager;
	}

	@Test
	public void usbFlashGrantedBySystemIsOpenedAndDriven() {
		CameraScreen.knownPhone();
		FakeFlashUsb flash = new FakeFlashUsb();
		// Static hook: the shadow connection sends its transfers to this fake unit.
		ShadowFlashUsbConnection.unit = flash;
		UsbDevice device = FakeFlashUsb.makeUsbDevice(FakeFlashUsb.VENDOR_ID);
		// The shadow USB manager lists the device with permission already granted.
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		FlashManager flashManager = flashManager();

		// The grant broadcast the system would send; idling the main looper runs FlashManager's
		// receiver before the checks.
		context.sendBroadcast(new Intent(FlashManager.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FlashComm.DEVICE_TYPE_OTG, flashManager.getDevType());
		// Values the fake saw during setup: register 0x044A set to 5, register 0x044C to 11,
		// charger 0x01 and the delta from the phone's row.
		assertEquals(5, (int) flash.registers.get(0x044A));
		assertEquals(0x01, flash.charger);
		// the delta of the phone's row (CameraScreen.knownPhone)
		assertEquals(0x20, flash.delta);
		assertEquals(11, (int) flash.registers.get(0x044C));

		flash.light = 120;
		// The same call is made twice: at light 120 it refuses and reports NOFLASH_TOO_BRIGHT, and
		// at light 20 it fires once.
		assertFalse(flashManager.beginShutter((short) 100, RESOLUTION, (short) 20, (short) 70, (byte) 0, false));
		assertEquals(Arrays.asList(FlashManager.FlashManagerListener.NOFLASH_TOO_BRIGHT), neednotFlash);
		flash.light = 20;
		assertTrue(flashManager.beginShutter((short) 100, RESOLUTION, (short) 20, (short) 70, (byte) 0, false));
		assertEquals(1, flash.shots.size());
		assertEquals(0x0320, flash.shots.get(0)[0]);
		// The shot's second field is the 70 passed as the fourth argument.
		assertEquals(70, flash.shots.get(0)[1]);

		// Status is 0 right after the shot; Robolectric's SystemClock.sleep moves the test clock
		// past CHARGE_TIME, after which the status reads 1.
		assertEquals(0, flashManager.getChargeStatus());
		SystemClock.sleep(FakeFlashUsb.CHARGE_TIME);
		assertEquals(1, flashManager.getChargeStatus());
		// The fake fails the next command with 0x05: checkShutter still passes, but the following
		// beginShutter returns false and adds FLASH_CMD_ERROR as the second reason.
		flash.failNext(0x05);
		assertTrue(flashManager.checkShutter((short) 100, RESOLUTION, (short) 20, false));
		assertFalse(flashManager.beginShutter((short) 70, (byte) 0));
		assertEquals(FlashManager.FlashManagerListener.FLASH_CMD_ERROR, (int) neednotFlash.get(1));

		// Values set on the fake are read back through FlashManager.
		flash.icVersion = 0x23;
		assertEquals(0x23, flashManager.getICVersion());
		flash.phoneLedTime = 90;
		assertTrue(flashManager.startLEDFlashTimeDetect());
		assertEquals(90, flashManager.getLEDFlashTime());
		flashManager.stopCharge();
		// stopCharge leaves the charger at 0xFF.
		assertEquals(0xFF, flash.charger);

		// The detach broadcast, once idled, leaves the manager closed.
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(flashManager.isOpen());
	}

	@Test
	public void firstQueryRaisesFirstUseAndChangedRowRaisesUpdate() {
		CameraScreen.knownPhone();
		// On the first query of the known phone, support and first use are both reported.
		assertTrue(flashManager().checkSupport());
		assertTrue(flashManager().getFirstUseState());
		flashManager().release();
		// the configs seen are kept whole, the first field of the first record too
		ConfigData[] kept = new ConfigData[1];
		new XMLAdapter(context).ReadXML(new DeviceDataManager.OnDatabaseListener() {
			public boolean onReadXMLFinish(ConfigData u03, ConfigData u04) {
				kept[0] = u03;
				return false;
			}

			public boolean onUploadFinish(int state) {
				return false;
			}

			public boolean onWriteXMLFinish() {
				return false;
			}

			public void onQueryDatabaseFinish(DeviceData deviceData, ConfigData configData) {
			}

			public void onRequestServerFinish(DeviceData deviceData, ConfigData configData) {
			}

			public void onQueryALLDatabaseFinish(ConfigData u03, ConfigData u04) {
			}
		});
		assertEquals("0,0,0,0", kept[0].getALS());

		// A second query of the same row gives neither first use nor update.
		assertFalse(flashManager().getFirstUseState());
		assertFalse(flashManager().getUpdateUseState());
		flashManager().release();

		// The same phone with a different value string changes its row, which raises the update
		// flag.
		CameraScreen.knownPhone("0x0300,0x0300,0x0300,0x0300");
		assertTrue(flashManager().getUpdateUseState());
	}
}
