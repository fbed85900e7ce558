/*
 * Drives an external flash that is reached either over USB (OTG) or through the camera as an
 * optical link, and turns per-phone configuration tables into the shutter delay and power values
 * the flash needs. Construction starts a database query whose callbacks fill mConfigData,
 * registers DeviceReceiver, and asks USB permission for the first matching device. The permission
 * broadcast then runs close() and open(device), which build the FlashComm and FlashController pair
 * and send setup from the current table. Shutter calls look up a delay by ISO and resolution, and
 * on the USB path also by distance and ALS. Optical commands restart two alarms whose broadcasts
 * are passed to the listener as idle warnings.
 */
package com.talvevio;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.PhoneModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

@SuppressLint("NewApi")
public class FlashManager {
	
	private static final String		TAG								= "FlashManager";

	/**
	 * Stored by updateConfigData and reset to NONE by clearConfigData; isUploadAdjustTiming is
	 * true only for LOCAL and CAL.
	 */
	public static final int			CONFIG_TYPE_NONE				= 0;
	public static final int			CONFIG_TYPE_LOCAL				= 1;
	public static final int			CONFIG_TYPE_SELECT				= 2;
	public static final int			CONFIG_TYPE_CAL					= 3;

	/**
	 * requestDevicePermission and isZenFlashInsert accept a device when its vendor ID is either of
	 * these two values and its product ID equals PRODUCT_ID.
	 */
	public static final int			VENDOR_ID						= 5325;
	public static final int         VENDOR_ID_FOR_02A              	= 11132;            
	public static final int			PRODUCT_ID						= 4636;
	/**
	 * beginShutter with bORCA false stops with NOFLASH_TOO_BRIGHT when the ALS reading is above
	 * this value.
	 */
	private static final int		ALS_LIMITE						= 100;

	/**
	 * Used as the PendingIntent of the permission request; DeviceReceiver opens the device when
	 * this action arrives with permission granted.
	 */
	public static final String		ACTION_USB_PERMISSION			= "com.ieostek.RealFlashCamera.USB_PERMISSION";
	/**
	 * DeviceReceiver answers this action by dropping all tables, closing the link and starting a
	 * new database query.
	 */
	public static final String		ACTION_CLEAN_FLASH_PARA			= "com.ieostek.RealFlashCamera.CLEAN_FLASH_PARA";
	/**
	 * The only message code debugHandler handles: it shows msg.obj as a long toast.
	 */
	private static final int		DEBUG_STEP_MSG					= 100;

	public static final int			EXTERNAL_FLASH_CHARGE_TIME		= 5000;
	/**
	 * Sent by stopCharge in place of the table's charger byte; setupFlashParameter also maps a
	 * charger byte of 0xFF to flash type 10.
	 */
	private static final int		SETUP_STOP_CHARGE				= 0xff;

	/**
	 * Static, so it keeps the Context given on creation until release() clears it.
	 */
	private static FlashManager		gFlashManager					= null;

	private static final boolean	DEBUG							= false;
	private FlashManagerListener	mFlashManagerListener;
	private Context					mContext						= null;
	private DeviceReceiver			mDeviceReceiver					= null;
	/**
	 * open() creates this together with mFlashComm, and close() and release() clear both, so
	 * isOpen() is true only while both are set.
	 */
	private FlashController			mFlashController				= null;
	private FlashComm				mFlashComm						= null;
	private UsbManager				mUsbManager						= null;
	private int						mConfigType						= CONFIG_TYPE_NONE;
	/**
	 * Every timing, ISO and resolution lookup reads this table; database callbacks and
	 * updateConfigData set it, clearConfigData nulls it.
	 */
	private ConfigData				mConfigData						= null;
	/**
	 * When non-null, open() hands one of these to updateConfigData as CONFIG_TYPE_LOCAL, the U05
	 * one first.
	 */
	private ConfigData				mConfigDataForU03				= null;
	private ConfigData				mConfigDataForU05				= null;
	private ConfigData				mDefaultConfigData				= null;
	private DeviceDataManager		mDeviceDataManager				= null;
	/**
	 * Static and set only through setDevice: the permission handler stores the device, and the
	 * detach handler clears it.
	 */
	private static UsbDevice		mDevice							= null;
	private Camera 					mCamera							= null;

	private boolean					isFirstUse						= false;
	private boolean					isUpdateUse						= false;
	
	/**
	 * Set true by a successful OTG setup or by setupOpFlashSuccess; both open() methods reset it
	 * to false.
	 */
	private boolean					mHasSetupFlash					= false;
	/**
	 * Last values sent to the flash, with -1 meaning nothing sent yet; setOpticalFlashParameter
	 * compares against them so it resends only what changed.
	 */
	private short					mCurrentDelayTiming				= -1;
	private short					mCurrentDistance				= -1;
	private short					mCurrentAdjustTiming			= -1;

	/**
	 * Milliseconds after the last setupOPFlashTimer call: 150000 ms (2.5 min) for the will-close
	 * broadcast, 180000 ms (3 min) for the close broadcast.
	 */
	private int						OP_WILL_CLOSE_TIME				= 150000;
	private int						OP_CLOSE_TIME					= 180000;
	private AlarmManager			mAlarmMgr						= null;
	/**
	 * Indexed by setUfoPowerLevel, so the valid levels are 0 to 4; the chosen entry goes to
	 * setOpticalDuration.
	 */
	public final short[]			XENON_UFO_POWER_LEVEL			= { 40, 90, 110, 350, 1100 };
	/**
	 * Clamp range for the distance in getFlashPowerWithDistance.
	 */
	private static final int		MIN_DISTANCE					= 0;
	private static final int		MAX_DISTANCE					= 50;
	private ALSCaptureQuery			mALSCaptureQuery				= new ALSCaptureQuery();
	/**
	 * Order matters: the receiver is registered before findDevice asks for permission, so the
	 * permission result broadcast already has a receiver.
	 */
	private FlashManager(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		getFlashParamterOfDevice();
		registerIntent();
		findDevice();
	}

	/**
	 * Filled by onQueryALLDatabaseFinish; onReadXMLFinish compares them with the XML copy and
	 * rewrites that copy when it is missing or differs.
	 */
	private ConfigData				mConfigData_u03					= null;
	private ConfigData				mConfigData_u04					= null;

	/**
	 * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
	 * constructs FlashManager.
	 */
	private Handler					debugHandler					= new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEBUG_STEP_MSG:
				String str = (String) msg.obj;
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
			}
		}
	};

	public void setListener(FlashManagerListener listener) {
		mFlashManagerListener = listener;
	}
	
	/**
	 * Samples getALS every CAPTURE_RATE ms on its own thread and keeps the peak until
	 * stopALSCapture returns it and resets it.
	 */
	private class ALSCaptureQuery implements Runnable {
		private final int CAPTURE_RATE = 100;
		/**
		 * volatile so that run() sees the false that stopALSCapture writes from another thread.
		 */
		private volatile boolean mStartALSCapture = false;
		private Thread mLocalThread = null;
		/**
		 * Written by the sampling thread and read only after join() in stopALSCapture, which makes
		 * the final value visible to the caller.
		 */
		private int mCaptureALSMax = 0;
		
		/**
		 * Each call makes a new Thread and overwrites mLocalThread, so calls must alternate with
		 * stopALSCapture.
		 */
		public void startALSCapture() {
			mStartALSCapture = true;
			mLocalThread = new Thread (this);
			try {
				mLocalThread.start();
			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
			}
		}
	
		public int stopALSCapture() {
			mStartALSCapture = false;
			if (mLocalThread != null) {
				try {
					// The interrupt cuts the 100 ms sleep short; run() catches it, finds the flag
					// cleared and exits, so join() waits for at most one more getALS call.
					mLocalThread.interrupt();
					mLocalThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					mLocalThread.interrupt();
				}
			}
			
			// Reset so the next capture starts from 0; if no sample was above 0 the result is 0.
			int tempCaptureALSMax = mCaptureALSMax;
			mCaptureALSMax = 0;
			return tempCaptureALSMax;
		}
		@Override
		public void run() {
			while (mStartALSCapture) {
				int currentALS = getALS();
				if(currentALS > mCaptureALSMax) {
					mCaptureALSMax = currentALS;
				}
				
				try {
					Thread.sleep(CAPTURE_RATE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The context from the first call is kept until release(); later calls ignore their argument.
	 */
	public static FlashManager getInstance(Context context) {
		if (gFlashManager == null) {
			gFlashManager = new FlashManager(context);
		}

		return gFlashManager;
	}

	public static boolean isInstance() {
		return (gFlashManager != null) ? true : false;
	}

	/**
	 * Only an optical link (DEVICE_TYPE_LIGHT) is re-initialised with the new camera.
	 */
	public void setCamera(Camera camera) {
		// Kept for open(), which builds the optical link only when a camera has been set.
		this.mCamera = camera;
		if (mFlashComm != null && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT ) {
			mFlashComm.init(mContext, camera);
		}
	}
	
	/**
	 * Returns true when a matching device was found and a request was sent, not when permission is
	 * granted; the answer comes later as ACTION_USB_PERMISSION in DeviceReceiver.
	 */
	private boolean requestDevicePermission(UsbDevice device) {
		int vendorID = device.getVendorId();
		int productID = device.getProductId();
		boolean result = false;
		if ((vendorID == VENDOR_ID || vendorID == VENDOR_ID_FOR_02A) && productID == PRODUCT_ID) {
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
			mUsbManager.requestPermission(device, mPermissionIntent);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Maps the light power for gn to a wait in ms; for example gn 38 gives power 90, which falls
	 * in the <= 90 step, so 4000. getLightFlashPower never returns more than 1100, so one of the
	 * steps always applies.
	 */
	public int getOpChargeDuration(short gn) {
		int duration = 5000;
		
		int powerResult = getLightFlashPower(gn);
		
		if (powerResult <= 50){
			duration = 2000;
		} else if (powerResult <= 90) {
			duration = 4000;
		} else if (powerResult <= 150) {
			duration = 5500;
		} else if (powerResult <= 350) {
			duration = 6000;
		} else if (powerResult <= 1100) {
			duration = 6500;
		}
		
		return duration;
	}
	
	
	/**
	 * Steps of 5 in fModelResult choose a power; for example 42 falls in the <= 45 step and gives
	 * 110, and anything above 60 gives 1100.
	 */
	public short getLightFlashPower(short fModelResult) {
		short flashPower = 20;
		
		if(fModelResult <= 15) {
			flashPower = 20;
		} else if (fModelResult <= 20) {
			flashPower = 30;
		} else if (fModelResult <= 25) {
			flashPower = 40;
		} else if (fModelResult <= 30) {
			flashPower = 50;
		} else if (fModelResult <= 35) {
			flashPower = 70;
		} else if (fModelResult <= 40) {
			flashPower = 90;
		} else if (fModelResult <= 45) {
			flashPower = 110;
		} else if (fModelResult <= 50) {
			flashPower = 150;
		} else if (fModelResult <= 55) {
			flashPower = 200;
		} else if (fModelResult <= 60) {
			flashPower = 350;
		} else {
			flashPower = 1100;
		}
		
		return flashPower;
	}
	
	/**
	 * Two step tables chosen by isU05(); since isU05() returns true, the second one applies, where
	 * for example 27 falls in the <= 30 step and gives 15.
	 */
	public short getOTGFlashPower(short fModelResult) {
		short flashPower = 20;

		if (isU05() == false) {
			if (fModelResult <= 10)
				flashPower = 2;
			else if (fModelResult <= 15)
				flashPower = 3;
			else if (fModelResult <= 20)
				flashPower = 4;
			else if (fModelResult <= 25)
				flashPower = 5;
			else if (fModelResult <= 30)
				flashPower = 7;
			else if (fModelResult <= 35)
				flashPower = 10;
			else if (fModelResult <= 40)
				flashPower = 15;
			else
				flashPower = 70;
		} else {
			if (fModelResult <= 10)
				flashPower = 2;
			else if (fModelResult <= 15)
				flashPower = 3;
			else if (fModelResult <= 20)
				flashPower = 5;
			else if (fModelResult <= 25)
				flashPower = 9;
			else if (fModelResult <= 30)
				flashPower = 15;
			else if (fModelResult <= 35)
				flashPower = 20;
			else if (fModelResult <= 40)
				flashPower = 35;
			else
				flashPower = 110;
		}

		return flashPower;
	}
	
	/**
	 * Only looks up and caches the delay for a later beginShutter(short, byte) and sends nothing.
	 * Returns false when closed, when bOrca is false and distance is 0, or when no row matches, in
	 * which case the lookup has already told the listener why.
	 */
	public boolean checkShutter(short iso, String resol, short distance, boolean bOrca) {
		boolean result = false;
		if (null != mFlashController) {
			if (bOrca || distance != 0) {
				short delayTiming = getFlashDelayTiming(iso, resol, bOrca);
				if (delayTiming != 0) {
					mCurrentDelayTiming = delayTiming;
					result = true;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Uses mCurrentDelayTiming from an earlier checkShutter call, which is -1 right after open().
	 * On the optical path, flashPower and adjust are ignored. Otherwise the delay adjust goes out
	 * 100 ms before the shutter command. mFlashComm is non-null whenever mFlashController is,
	 * because they are set and cleared together.
	 */
	public boolean beginShutter(short flashPower, byte adjust) {
		boolean	result = false;
		if(null != mFlashController) {
			if (mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
				setupOPFlashTimer();
				result = mFlashController.beginOpticalShutter(false);
				return result;
			} else {
				mFlashController.sendDelayAdjust(adjust);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A failed send is reported to the listener as FLASH_CMD_ERROR and result stays
				// false.
				if(!mFlashController.sendShutterCmd(mCurrentDelayTiming, flashPower, false, isU05())) {
					Log.e(TAG, "sendShutterCmd to external flash device fault!");
					if (null != mFlashManagerListener) {
						mFlashManagerListener.onNeednotFlash(FlashManagerListener.FLASH_CMD_ERROR);
					}
				} else {
					result = true;
				}
			}
		} else {
			Log.e(TAG, "External flash device not ready!");
		}
		
		return result;
	}
	
	/**
	 * One-call form: reads ALS, applies the brightness and distance checks unless bORCA is set,
	 * looks up the delay using ALS and distance, then sends the same way as the short form. A
	 * failed send here only logs and does not notify the listener.
	 */
	public boolean beginShutter(short iso, String resol, short distance, short flashPower, byte adjust,boolean bORCA) {
		boolean	result = false;
		if(null != mFlashController) {
			
			// The ALS value is read from the flash device through the controller.
			byte bALSValue = mFlashController.getALS();
			if (! bORCA) {
				// The byte is sign-extended before the mask, so a raw 0xC8 becomes 0xFFC8, which
				// is still above 100; the test therefore matches an unsigned reading above 100.
				if((bALSValue & 0xFFFF) > ALS_LIMITE) {
					if (null != mFlashManagerListener) {
						mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_TOO_BRIGHT);
					}
					
					return result;
				}
				// A distance of 0 counts as too close; with bORCA both checks are skipped.
				if(0 == distance) {
					if (null != mFlashManagerListener) {
						mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_TOO_CLOSE);
					}
					
					return result;
				}
			}
			
			short delayTiming = 0;
			delayTiming = getFlashDelayTiming(bALSValue, iso, distance, resol);

			// 0 means no row matched, so nothing is sent and false is returned.
			if (delayTiming != 0) {
				// set sync timer
				mCurrentDelayTiming = delayTiming;

				// On the optical link, flashPower and adjust are not used; only the cached delay
				// and the idle alarms change.
				if (mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
					setupOPFlashTimer();
					result = mFlashController.beginOpticalShutter(false);
					return result;
				}
				mFlashController.sendDelayAdjust(adjust);
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// start flash
				if (!mFlashController.sendShutterCmd(delayTiming, flashPower, false, isU05())) {
					Log.e(TAG, "sendShutterCmd to external flash device fault!");
					// isDebug is true here, so a toast appears 2000 ms later.
					debugMessage("beginFlash error", 2000, true);
				} else {
					result = true;
				}

			}
		} else {
			Log.e(TAG, "External flash device not ready!");
			// isDebug is false, so debugMessage posts nothing.
			debugMessage("External flash device not ready", 2000, false);
		}
		
		return result;
	}

	/**
	 * Only the optical link is sent setOpticalParameter(true, false); on an OTG link nothing
	 * happens.
	 */
	public void shutDownOPFlash() {
		if (null != mFlashComm && null != mFlashController) {
			if (mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
				mFlashController.setOpticalParameter(true, false);
			}
		}
	}
	
	/**
	 * Leaves mConfigData_u03/u04 and the support flags as they are, so isSupportDevice becomes
	 * false while checkSupport keeps its last value until another query finishes.
	 */
	public void clearConfigData() {
		mConfigType = CONFIG_TYPE_NONE;
		mConfigData = null;
		mConfigDataForU03 = null;
		mConfigDataForU05 = null;
	}

	/**
	 * The alarms are cancelled first because closeOPFlashTimer builds its PendingIntents from
	 * mContext, which is nulled just below.
	 */
	public void release() {
		closeOPFlashTimer();

		if(null != mContext) {
			mContext.unregisterReceiver(mDeviceReceiver);
			mContext = null;
		}

		if(null != mDeviceDataManager) {
			mDeviceDataManager.setOnDatabaseListener(null);
			mDeviceDataManager = null;
		}

		if(null != mFlashController) {
			mFlashController.release();	
			mFlashController = null;
		}

		if (null != mFlashComm) {
			mFlashComm.unInit();
			mFlashComm = null;
		}
		
		// Clearing the singleton lets the next getInstance build a new manager, which queries the
		// database and registers its receiver again.
		gFlashManager = null;
	}

	/**
	 * Database callbacks that fill mConfigData and the support flags; isQueryDatabaseDone becomes
	 * true after onQueryDatabaseFinish or onQueryALLDatabaseFinish.
	 */
	private class MyOnDatabaseListener implements DeviceDataManager.OnDatabaseListener {
		@Override
		public boolean onUploadFinish(int state) {
			return false;
		}

		@Override
		public boolean onWriteXMLFinish() {
			return false;
		}

		@Override
		public void onQueryDatabaseFinish(DeviceData deviceData, ConfigData configData) {
			// The phone counts as supported only when both the device row and its table are
			// present.
			if (null!= deviceData && null!=configData) {
				deviceData.Println();
				configData.Println();
				// set config data
				mConfigData = configData;
				mBSupportModel = true;
			} else {
				Log.d(TAG, "no surch device info in local DB!!");
				mBSupportModel = false;
			}
			mBQueryDatabaseDone = true;
		}

		@Override
		public void onRequestServerFinish(DeviceData deviceData, ConfigData configData) {
			if (null!= deviceData && null!=configData) {
				deviceData.Println();
				configData.Println();
				// set configData
				mConfigData = configData;
				if (null != mDeviceDataManager) {
					mDeviceDataManager.insertDatabase(mContext, deviceData, configData);
				}
			} else {
				Log.d(TAG, "no surch device info!!");
			}
		}

		@Override
		public boolean onReadXMLFinish(ConfigData configData_u03 , ConfigData configData_u04) {
			// With database tables present, a missing XML copy is written and marks first use, and
			// a shutter list that differs in either table is rewritten and marks an update.
			if (mConfigData_u03 != null && mConfigData_u04 != null) {
				if (configData_u03 == null || configData_u04 ==null) {
					mDeviceDataManager.writeXML(mConfigData_u03, mConfigData_u04);
					isFirstUse = true;
				} else {
					if (!configData_u03.getShutter().equals(mConfigData_u03.getShutter()) || !configData_u04.getShutter().equals(mConfigData_u04.getShutter())) {
						isUpdateUse = true;
						mDeviceDataManager.writeXML(mConfigData_u03, mConfigData_u04);
					}
				}
			}

			return false;
		}

        @Override
        public void onQueryALLDatabaseFinish(ConfigData configData_u03 , ConfigData configData_u04) {
            mConfigData_u03 = configData_u03;
            mConfigData_u04 = configData_u04;

            if (FlashManager.this.isU05() && configData_u04 != null) {
            	mConfigData = configData_u04;
            } else {
            	mConfigData = configData_u03;
            }

            if (mConfigData != null) {
                mBSupportModel = true;
            } else {
                mBSupportModel = false;
            }

            // readXML later leads to onReadXMLFinish, which compares the XML copy with the two
            // tables stored just above.
            mDeviceDataManager.readXML();
            mBQueryDatabaseDone = true;
       }
	}

	public int getDevType() {
		// -1 when no link is open.
		return mFlashComm != null ? mFlashComm.getDeviceType() : -1;
	}
	
	public boolean isOpen() {
		return (mFlashComm == null || mFlashController == null) ? false : true;
	}

	public boolean isSupportDevice() {
		return (mConfigData == null) ? false : true;
	}

	public boolean isAvailable() {
		return true;
	}

	/**
	 * Returns -1 when closed and 1 on the optical link; only an OTG link asks the controller.
	 */
	public int getChargeStatus() {
		// 1: charged or not applicable, -1: device not open
		int chargeStatus = 1;

		if (!isOpen()) {
			chargeStatus = -1;
		} else {
			if (mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
				return chargeStatus;
			}

			if (mFlashComm != null && mFlashController != null) {
				chargeStatus = mFlashController.getChargeStatus();
			}
		}

		return chargeStatus;
	}

	/**
	 * Keeps mConfigData and the singleton so that open can follow. Only mFlashComm is tested
	 * because the pair is always set and cleared together.
	 */
	public void close() {
		Log.d(TAG, "close...");
		closeOPFlashTimer();

		if (null != mFlashComm) {
			mFlashController.release();
			mFlashComm.unInit();
			mFlashComm = null;
			mFlashController = null;
		}
	}

	/**
	 * Sends a setup command whose charger byte is 0xFF and whose other bytes come from the table;
	 * does nothing on the optical link or without a table.
	 */
	public void stopCharge() {
		if (isOpen()) {
			if (mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
				return;
			}

			if (null != mConfigData) {
				mFlashController.sendSetupCmd((byte) SETUP_STOP_CHARGE, mConfigData.getDeltaByte(), mConfigData.getThresholdByte(), mConfigData.getLEDByte());
			}
		}
	}

	/**
	 * Returns true on every call, so every isU05 test in this class takes its U05 branch.
	 */
	public boolean isU05() {
		return true;
	}
	
	/**
	 * Called from DeviceReceiver after permission is granted, always right after close(). Builds
	 * the OTG link, sends a debug write and setALSMoreAccuracy, waits, resets the cached timings,
	 * applies a local table if one is held, then sends setup.
	 */
	public void open(UsbDevice device) {
		mFlashComm	 = new OTGComm();
		mFlashComm.init(mContext, device);
		mFlashController = new FlashController();
		mFlashController.create(mFlashComm);
		mFlashController.debugWrite(0x044A, (short)5);
		mFlashController.setALSMoreAccuracy();
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		mHasSetupFlash = false;
		mCurrentDelayTiming = -1;
		mCurrentDistance = -1;
		mCurrentAdjustTiming = -1;
		// A locally held table takes the place of the database table; without one, the current
		// mConfigData stays.
		if (isU05() && mConfigDataForU05 != null) {
			Log.d(TAG, "otg flash attach localConfigdataU05");
			updateConfigData(mConfigDataForU05, CONFIG_TYPE_LOCAL);
		} else if (mConfigDataForU03 != null) {
			Log.d(TAG, "otg flash attach localConfigdataU03");
			updateConfigData(mConfigDataForU03, CONFIG_TYPE_LOCAL);
		}
		
		// Sends nothing when no table is loaded, and only logs when setup fails.
		setupFlashParameter();
	}

	/**
	 * Optical path: does nothing unless setCamera was called first. Unlike open(device) it sends
	 * no setup, so setupFlashParameter must be called separately.
	 */
	public void open() {
		if (mCamera != null) {
			mFlashComm	= new LightComm();
			mFlashComm.init(mContext, mCamera);
			mFlashController = new FlashController();
			mFlashController.create(mFlashComm);
			mHasSetupFlash = false;
			mCurrentDelayTiming = -1;
			mCurrentDistance = -1;
			mCurrentAdjustTiming = -1;
			// There is no isU05 check here; the U05 table is simply preferred when present.
			if (mConfigDataForU05 != null) {
				Log.d(TAG, "opt flash attach localConfigdataU05");
				updateConfigData(mConfigDataForU05, CONFIG_TYPE_LOCAL);
			} else if (mConfigDataForU03 != null) {
				Log.d(TAG, "opt flash attach localConfigdataU03");
				updateConfigData(mConfigDataForU03, CONFIG_TYPE_LOCAL);
			}
		}
	}

	public short getCurrentDelayTiming() {
		return mCurrentDelayTiming;
	}
	
	/**
	 * Returns true also when nothing is done (not open, not optical, no table or no matching row);
	 * it is false only when setOpticalParameter fails.
	 */
	public boolean setOpFlashInit(short iso, String resol, short duration) {
		boolean isSuccess = true;
			
		if (isOpen() && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT && mConfigData != null) {
			short delayTiming = getFlashDelayTiming(iso, resol, true);

			if (delayTiming == 0) {
				return (isSuccess == true) ? true : false;
			}
			
			setupOPFlashTimer();
			// The mask turns the short into an unsigned int, so 0xFFFF (-1 as a short) is sent as
			// 65535.
			isSuccess = mFlashController.setOpticalParameter(0xFFFF & delayTiming, duration);
		}
		
		return (isSuccess == true) ? true : false;
	}

	/**
	 * An adjust of 0 is not sent. With preTrigger it arms the shutter, blocks the calling thread
	 * for 2 s, then enables the shot; mCurrentAdjustTiming is not updated here.
	 */
	public boolean setOpFlashAdjust(short adjustTiming, boolean preTrigger) {
		boolean isSuccess = true;
		if (isOpen() && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
			setupOPFlashTimer();
			
			if (adjustTiming != 0) {
				isSuccess = mFlashController.setOpticalAdjust(adjustTiming);
			}
			
			if (preTrigger) {
				mFlashController.beginOpticalShutter(true);
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mFlashController.enableFlashShot();
				
			} else {
				mFlashController.setOpticalParameter(false, false);
			}
		}

		return isSuccess;
	}
	
	/**
	 * Sends only what changed since the last call: a new delay or preTrigger resends delay and
	 * duration, and a new distance alone resends duration and then waits 1.5 s. After open() the
	 * caches are -1, so the first call always sends the delay; a repeat with only a new adjust
	 * goes straight to the adjust step.
	 */
	public boolean setOpticalFlashParameter(short iso, short distance, short adjustTiming, String resol, short duration, boolean preTrigger) {
		boolean isSuccess = true;
		
		if (isOpen() && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT && mConfigData != null) {
			short delayTiming = getFlashDelayTiming(iso, resol, true);
			
			Log.d(TAG, "delayTiming : " + delayTiming + " " +resol);
			
			if (delayTiming == 0) {
				return (isSuccess == true) ? true : false;
			}
			
			if ((mCurrentDelayTiming != delayTiming) || preTrigger) {
				Log.d(TAG, "setupOPFlashTimer ");
				
				setupOPFlashTimer();
				isSuccess = mFlashController.setOpticalParameter(0xFFFF & delayTiming, duration);
				
				Log.d(TAG, "setOpticalParameter: " + isSuccess);
				
				mCurrentDelayTiming = delayTiming;
				mCurrentDistance = distance;
			} else if (mCurrentDistance != distance)  {
				setupOPFlashTimer();
				isSuccess = mFlashController.setOpticalDuration(duration);
				mCurrentDelayTiming = delayTiming;
				mCurrentDistance = distance;

				try {
					Thread.sleep(1500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			// The adjust step runs only if the earlier steps succeeded.
			if (((mCurrentAdjustTiming != adjustTiming) || preTrigger) && isSuccess) {
				setupOPFlashTimer();
				
				// An adjust of 0 is skipped only with preTrigger; without preTrigger even 0 is
				// sent.
				if (adjustTiming != 0 || !preTrigger) {
					isSuccess = mFlashController.setOpticalAdjust(adjustTiming);
				}
				
				// Cached even when setOpticalAdjust failed, so the same value is not retried on
				// the next call unless preTrigger is set.
				mCurrentAdjustTiming = adjustTiming;
				
				// enable
				if (preTrigger) {
					// The pause here is 150 ms, against 2 s in setOpFlashAdjust.
					mFlashController.beginOpticalShutter(true);
					try {
						Thread.sleep(150);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					mFlashController.enableFlashShot();
				} else {
					mFlashController.setOpticalParameter(false, true);
				}
			}
		}
		
		return (isSuccess == true) ? true : false;
	}
	
	/**
	 * PendingIntents with the same action and request code 0 match the ones setupOPFlashTimer
	 * scheduled, so cancel removes those alarms.
	 */
	public void closeOPFlashTimer() {
		// over time
		PendingIntent mWillClosePIntent = PendingIntent.getBroadcast(mContext, 0, 
				new Intent("com.ieostek.RealFlashCamera.TIME_CLOCK_WILL_CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent mClosePIntent = PendingIntent.getBroadcast(mContext, 0, 
				new Intent("com.ieostek.RealFlashCamera.TIME_CLOCK_CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (mAlarmMgr != null) {
			mAlarmMgr.cancel(mWillClosePIntent);
			mAlarmMgr.cancel(mClosePIntent);
		}
	}
	
	/**
	 * A powerLevel outside 0 to 4 throws ArrayIndexOutOfBoundsException, and mFlashController must
	 * be non-null.
	 */
	public void setUfoPowerLevel(int powerLevel) {
		setupOPFlashTimer();
		mFlashController.setOpticalDuration(XENON_UFO_POWER_LEVEL[powerLevel]);
	}
	
	/**
	 * Restarts the idle countdown: both alarms are cancelled and then scheduled again from now.
	 * Every optical command calls this, so the warnings come only after 150 s and 180 s without
	 * one; ELAPSED_REALTIME alarms do not wake a sleeping device.
	 */
	public void setupOPFlashTimer() {
		closeOPFlashTimer();
		PendingIntent mWillClosePIntent = PendingIntent.getBroadcast(mContext, 0, 
				new Intent("com.ieostek.RealFlashCamera.TIME_CLOCK_WILL_CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent mClosePIntent = PendingIntent.getBroadcast(mContext, 0, 
				new Intent("com.ieostek.RealFlashCamera.TIME_CLOCK_CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT);
		if (mAlarmMgr != null) {
			mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+OP_WILL_CLOSE_TIME, mWillClosePIntent);
			mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+OP_CLOSE_TIME, mClosePIntent);
		}
	}
	
	/**
	 * Returns 0 to 255, or 0 when closed or on an optical link.
	 */
	public int getALS() {
		int alsValue = 0;
		// Read once: the ALS capture thread calls this while close() may null both on the main
		// thread.
		FlashComm flashComm = mFlashComm;
		FlashController flashController = mFlashController;
		if(flashComm != null && flashController != null && flashComm.getDeviceType() != FlashComm.DEVICE_TYPE_LIGHT) {
			alsValue = (0xFF & flashController.getALS());
		}

		return alsValue;
	}

	public void startALSCapture() {
		if (null != mALSCaptureQuery) {
			mALSCaptureQuery.startALSCapture();
		}
	}
	
	public int stopALSCapture() {
		int alsCaptureMax = 0;
		if (null != mALSCaptureQuery) {
			alsCaptureMax = mALSCaptureQuery.stopALSCapture();
		}
		
		return alsCaptureMax;
	}

	/**
	 * setupFlashParameter sets mHasSetupFlash only on the OTG path, so the optical caller marks
	 * success through this.
	 */
	public void setupOpFlashSuccess() {
		mHasSetupFlash = true;
	}
	
	/**
	 * The optical path sends optical parameters and reports a failure as OPFLASH_SETUP_FAILED. The
	 * other path sets mHasSetupFlash only when the setup command succeeds.
	 */
	public void setupFlashParameter() {
		Log.d(TAG, "setupFlashParameter() " + isOpen() + " " + isSupportDevice() );
		if (isOpen() && isSupportDevice()) {
			if (mFlashComm != null && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_LIGHT) {
				// The optical link gets the delta as a short, while the OTG setup below sends it
				// as a byte.
				if (!mFlashController.setOpticalParameter((byte)1, mConfigData.getDeltaShort(), mConfigData.getThresholdByte(), mConfigData.getLEDByte())) {
					if (null != mFlashManagerListener) {
						mFlashManagerListener.onFlashMsg(FlashManagerListener.OPFLASH_SETUP_FAILED);
					}
				}
				
				debugMessage("LIGHT_COMM setup", 2000, false);
			} else {
				if (mFlashController.sendSetupCmd(mConfigData.getChargerByte(), mConfigData.getDeltaByte(), mConfigData.getThresholdByte(), mConfigData.getLEDByte())) {
                    mHasSetupFlash = true;
					debugMessage("OTG_COMM setup", 2000, false);
				} else {
					Log.d(TAG, "otg setup failed");
				}
				
				// The debug write follows 50 ms after the setup command and is sent even when
				// setup failed.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// A charger byte of 0xFF selects type 10 and any other value selects 11; for
				// example 0x3C gives 11.
				short flashType = ((mConfigData.getChargerByte() & 0xFF) == 0xFF) ?
						(short) 10 : (short) 11;
				mFlashController.debugWrite(0x044C, flashType);
			}
		} else {
			debugMessage("mConfigData is null", 2000, false);
		}
	}
	
	/**
	 * Passes raw bytes to the controller; false when closed.
	 */
	public boolean sendCommand(byte[] cmdDate) {
		boolean isSuccess = false;
		
		if (null != mFlashController) {
			isSuccess = mFlashController.sendCommand(cmdDate);
		}
		
		return isSuccess;
	}
	
	/**
	 * Stops at the first device whose IDs match, so only that one gets a permission request.
	 */
	private void findDevice() {
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice localUsbDev;

		while (deviceIterator.hasNext()) {
			localUsbDev = deviceIterator.next();
			if (requestDevicePermission(localUsbDev)) {
				break;
			}
		}
	}
	
	/**
	 * Builds a new DeviceDataManager on each call; the result comes back through
	 * MyOnDatabaseListener. ACTION_CLEAN_FLASH_PARA also calls this.
	 */
	private void getFlashParamterOfDevice() {
		mDeviceDataManager	= new DeviceDataManager(mContext);
		mDeviceDataManager.setOnDatabaseListener(new MyOnDatabaseListener());

		String modelName = PhoneModel.PhoneModel;
		String MF = PhoneModel.PhoneManuF;
		Log.d(TAG, "device name: " + modelName + "  MF = " + MF);
		mDeviceDataManager.queryDatabase(modelName,MF,PhoneModel.PhoneImageVersion);

	}

	/**
	 * The receiver handles USB detach, headset plug, the permission result, the config reset and
	 * the two idle alarm actions.
	 */
	private void registerIntent() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(ACTION_USB_PERMISSION);
		intentFilter.addAction(ACTION_CLEAN_FLASH_PARA);
		intentFilter.addAction("com.ieostek.RealFlashCamera.TIME_CLOCK_WILL_CLOSE");
		intentFilter.addAction("com.ieostek.RealFlashCamera.TIME_CLOCK_CLOSE");
		mDeviceReceiver = new DeviceReceiver();
		mContext.registerReceiver(mDeviceReceiver, intentFilter);
	}

	/**
	 * Half-open row range [mStartIndex, mEndIndex) that matches one column; mIsFound depends only
	 * on a start having been found, since the end is always filled in.
	 */
	private class FindIndex {
		public int		mStartIndex	= -1;
		public int		mEndIndex	= -1;
		public boolean	mIsFound	= false;
	}

	// find the start index and the end index
	private FindIndex findIndexFromArray(short[] mArray, short cmpValue, int beginIndex, int endIndex) {
		FindIndex findIndex = new FindIndex();
		// Finds the first run of equal values, so the rows must keep equal values next to each
		// other; a later run of the same value is ignored. Example: {100,100,200,200} searched for
		// 200 over [0,4) gives start 2, and the end of 4 comes from the fallback.
		for (int start_idx = beginIndex; start_idx < endIndex; ++start_idx) {
			if (findIndex.mStartIndex == -1) {
				if (mArray[start_idx] == cmpValue) {
					findIndex.mStartIndex = start_idx;
				}
			} else {
				if (mArray[start_idx] != cmpValue) {
					findIndex.mEndIndex = start_idx;
					break;
				}
			}
		}

		// A run that reaches endIndex ends there; with no match the end is still set but start
		// stays -1, so mIsFound is false.
		if (findIndex.mEndIndex == -1) {
			findIndex.mEndIndex = endIndex;
		}

		if (findIndex.mStartIndex != -1 && findIndex.mEndIndex != -1) {
			findIndex.mIsFound = true;
		}

		return findIndex;
	}

	/**
	 * Picks the value nearest cmpValue in the range and returns that value's run. Example:
	 * distances {10,10,30,30} and cmpValue 18 give diffs 8 and 12, so 10 wins and the range is
	 * [0,2); on a tie the earlier row wins because the test is strict.
	 */
	private FindIndex findIndexWithMiniDiff(short[] mArray, short cmpValue, int beginIndex, int endIndex) {
		int adsMiniDiff = 0x40000000;
		int mDiff = 0;
		for (int start_idx = beginIndex; start_idx < endIndex; ++start_idx) {
			if (adsMiniDiff > Math.abs(mArray[start_idx] - cmpValue)) {
				adsMiniDiff = Math.abs(mArray[start_idx] - cmpValue);
				mDiff = mArray[start_idx] - cmpValue;
			}
		}

		short newCmpValue = (short) (cmpValue + mDiff);
		return findIndexFromArray(mArray, newCmpValue, beginIndex, endIndex);
	}

	/**
	 * Case-insensitive version of findIndexFromArray, except that a row reading "all" before any
	 * match ends the search with that row as start and endIndex as end. Example:
	 * {"1920x1080","ALL"} searched for "640x480" gives start 1.
	 */
	private FindIndex findStringFromArray(String[] mArray, String cmpValue, int beginIndex, int endIndex) {
		FindIndex findIndex = new FindIndex();
		for (int start_idx = beginIndex; start_idx < endIndex; ++start_idx) {
			if (findIndex.mStartIndex == -1) {
				if (mArray[start_idx].equalsIgnoreCase(cmpValue)) {
					findIndex.mStartIndex = start_idx;
				}
				
				if (mArray[start_idx].equalsIgnoreCase("all")) {
					findIndex.mStartIndex = start_idx;
					break;
				}
			} else {
				if (!(mArray[start_idx].equalsIgnoreCase(cmpValue))) {
					findIndex.mEndIndex = start_idx;
					break;
				}
			}
		}

		if (findIndex.mEndIndex == -1) {
			findIndex.mEndIndex = endIndex;
		}

		if (findIndex.mStartIndex != -1 && findIndex.mEndIndex != -1) {
			findIndex.mIsFound = true;
		}
		return findIndex;
	}
	
	/**
	 * Returns {"ALL"} as soon as any row reads all; otherwise the distinct values in TreeSet
	 * string order, so "1280x720" comes before "640x480". Returns null without a table or with no
	 * rows.
	 */
	public String[] getSupportResolution() {
		if (mConfigData != null) {
			Set<String> resolutionSet = new TreeSet<String>();
			String[] resolutionStringArray = mConfigData.getResolArray();
			String[] resolutionStringArrayTemp = {"ALL"};

			for (int ii = 0; ii < resolutionStringArray.length; ii++) {
				if (resolutionStringArrayTemp[0].equalsIgnoreCase(resolutionStringArray[ii])) {
					return resolutionStringArrayTemp;
				}
				resolutionSet.add(resolutionStringArray[ii]);
			}

			if (resolutionSet != null && resolutionSet.size() != 0) {
				try {
					resolutionStringArrayTemp = new String[resolutionSet.size()];
					resolutionStringArrayTemp = resolutionSet.toArray(resolutionStringArrayTemp);

					return resolutionStringArrayTemp;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Distinct ISO values as strings, sorted as strings, so "1600" comes before "200"; null
	 * without a table or with no rows.
	 */
	public String[] getSupportISO() {
		if (mConfigData != null) {
			Set<String> ISOSet = new TreeSet<String>();
			short[] ISOShortArray = mConfigData.getISOShortArray();
			for (int ii = 0; ii < ISOShortArray.length; ++ii) {
				ISOSet.add(ISOShortArray[ii] + "");
			}

			if (ISOSet != null && ISOSet.size() != 0) {
				try {
					String[] ISOStringArray = new String[ISOSet.size()];
					ISOStringArray = ISOSet.toArray(ISOStringArray);

					return ISOStringArray;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Narrows by exact ISO, then by resolution inside that ISO run, and returns the first matching
	 * row's timing. Example: ISO {100,100,200} with resolutions {"1920x1080","1280x720","ALL"} and
	 * ISO 200 matches row 2 for any resolution. Returns 0 when nothing matches, after telling the
	 * listener whether ISO or resolution failed.
	 */
	private short getFlashDelayTiming(short iso, String resol, boolean bOrca) {
		short delayTiming = 0;
		if (mConfigData != null) {
			short[] ISOArray = mConfigData.getISOShortArray();
			String[] resolArray = mConfigData.getResolArray();
			double[] brightArray = mConfigData.getBrightnessDoubleArray();
			short[] timingArray = mConfigData.getShutterShortArray();
			if (ISOArray == null || resolArray == null || brightArray == null || timingArray == null) {
				Log.e(TAG, "DB Shutter List Error");
			} else if (resol == null) {
				// A null resolution takes the first row without checking ISO.
				delayTiming = timingArray[0];
			} else {
				if (ISOArray.length != timingArray.length) {
					Log.e(TAG, "DB Shutter List Error");
				} else {
					int startIndex = 0, endIndex = timingArray.length;
					double brightness = 0;
					FindIndex findIndex = new FindIndex();

					findIndex = findIndexFromArray(ISOArray, iso, startIndex, endIndex);
					if (findIndex.mIsFound) {
						findIndex = findStringFromArray(resolArray, resol, findIndex.mStartIndex, findIndex.mEndIndex);
						if (findIndex.mIsFound) {
							delayTiming = timingArray[findIndex.mStartIndex];
							brightness = brightArray[findIndex.mStartIndex];
							Log.d(TAG, " iso = " + (iso & 0xFFFF) + ", resolution = " + resol + "........shutter Timer = " + (delayTiming & 0xFFFF));
						} else {
							if (null != mFlashManagerListener) {
								mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_REL);
							}
						}
					} else {
						if (null != mFlashManagerListener) {
							mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_ISO);
						}
					}
				}
			}
		}

		return delayTiming;
	}
	
	/**
	 * Narrows the shutter table step by step: exact ISO, then resolution, then nearest distance,
	 * then nearest ALS. The ISO and shutter arrays must have the same length. Returns 0 when no
	 * row applies, and a null resol takes the first row. The byte alsValue is read unsigned, so a
	 * raw 0xC8 is compared as 200.
	 */
	private short getFlashDelayTiming(byte alsValue, short iso, short distance, String resol) {
		short delayTiming = 0;
		if (mConfigData != null) {
			short[] ALSArrray = mConfigData.getALSshortArray();
			short[] ISOArray = mConfigData.getISOShortArray();
			short[] distanceArray = mConfigData.getDistanceshortArray();
			String[] resolArray = mConfigData.getResolArray();
			short[] timingArray = mConfigData.getShutterShortArray();
			if (ISOArray == null || resolArray == null || ALSArrray == null || timingArray == null || distanceArray == null) {
				Log.e(TAG, "DB Shutter List Error");
			} else if (resol == null) {
				delayTiming = timingArray[0];
			} else {
				if (ISOArray.length != timingArray.length) {
					Log.e(TAG, "DB Shutter List Error");
				} else {
					int startIndex = 0, endIndex = timingArray.length;
					FindIndex findIndex = new FindIndex();

					findIndex = findIndexFromArray(ISOArray, iso, startIndex, endIndex);
					if (findIndex.mIsFound) {
						findIndex = findStringFromArray(resolArray, resol, findIndex.mStartIndex, findIndex.mEndIndex);
						if (findIndex.mIsFound) {
							// ISO and resolution must match exactly; only distance and ALS use the
							// nearest match.
							findIndex = findIndexWithMiniDiff(distanceArray, distance, findIndex.mStartIndex, findIndex.mEndIndex);
							if (findIndex.mIsFound) {
								findIndex = findIndexWithMiniDiff(ALSArrray, (short) (alsValue & 0xFF), findIndex.mStartIndex, findIndex.mEndIndex);
							}
							if (findIndex.mIsFound) {
								delayTiming = timingArray[findIndex.mStartIndex];
							} else {
								if (findIndex.mEndIndex - findIndex.mStartIndex < 2) {
									delayTiming = timingArray[findIndex.mStartIndex];
								}
							}

							Log.i(TAG, "alsValue = " + (alsValue & 0xFFFF) + ", iso = " + (iso & 0xFFFF) + ", distance = " + (distance & 0xFFFF) + ", resolution = " + resol
									+ "........shutter Timer = " + (delayTiming & 0xFFFF));
						} else {
							if (null != mFlashManagerListener) {
								mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_REL);
							}
						}
					} else {
						if (null != mFlashManagerListener) {
							mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_ISO);
						}
					}
				}
			}
		}

		return delayTiming;
	}
	
	/**
	 * Each action is tested on its own. A receiver registered without a Handler runs on the main
	 * thread, which blocks there during any sleeps inside open().
	 */
	public class DeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				debugMessage("mic plug in/out", 2000, false);
			}

			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				synchronized (this) {
					debugMessage("ACTION_USB_DEVICE_DETACHED ", 2000, false);
					FlashManager.getInstance(context).close();
					setDevice(null);
					if (null != mFlashManagerListener) {
						mFlashManagerListener.onFlashDetached(0);
					}
				}
			}

			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							debugMessage("ACTION_USB_DEVICE_ATTACHED " + device.toString(), 2000, false);
							// close() runs before open() so that the previous link is torn down
							// and its alarms cancelled before the new OTG link replaces it.
							FlashManager.getInstance(context).close();
							FlashManager.getInstance(context).open(device);
							setDevice(device);
							if (null != mFlashManagerListener) {
								mFlashManagerListener.onFlashAttached(0);
							}
						}
					} else {
						debugMessage(" permission denied for device ", 2000, false);
					}
				}
			}

			if (intent.getAction().equals(ACTION_CLEAN_FLASH_PARA)) {
				synchronized (this) {
					// Drops all tables, closes the link and starts a new query; the listener sees
					// detach type -1 here, where a USB detach gives 0.
					clearConfigData();
					close();
					getFlashParamterOfDevice();
					if (null != mFlashManagerListener) {
						mFlashManagerListener.onFlashDetached(-1);
					}
				}
			}
			
			// check out will close time
			if (intent.getAction().equalsIgnoreCase("com.ieostek.RealFlashCamera.TIME_CLOCK_WILL_CLOSE")) {
				if (null != mFlashManagerListener) {
					mFlashManagerListener.onFlashMsg(FlashManagerListener.OPFLASH_WILL_CLOSE);
				}
			}
		
			// check out close time
			if (intent.getAction().equalsIgnoreCase("com.ieostek.RealFlashCamera.TIME_CLOCK_CLOSE")) {
				if (null != mFlashManagerListener) {
					mFlashManagerListener.onFlashMsg(FlashManagerListener.OPFLASH_CLOSE);
				}
			}
		}
	}

	/**
	 * Several codes share a value (4 is FLASH_CMD_ERROR, FLASH_SELECT_PHONE,
	 * NOFLASH_TOO_LOW_BATTERY and UPGRADE_APK), so a code has meaning only together with its
	 * callback. Here onNeednotFlash gets NOFLASH_* and FLASH_CMD_ERROR, and onFlashMsg gets
	 * OPFLASH_* and FLASH_PARA_MATCH.
	 */
	public interface FlashManagerListener {
		int FLASH_CMD_ERROR				= 4;
		int FLASH_NETWORK_FAILED		= 3;
		int FLASH_PARA_MATCH			= 2;
		int FLASH_SELECT_PHONE			= 4;
		int FLASH_TYPE_ERROR			= 7;
		int NOFLASH_PARA_SUPPORT_ISO	= 2;
		int NOFLASH_PARA_SUPPORT_REL	= 3;
		int NOFLASH_TOO_BRIGHT			= 1;
		int NOFLASH_TOO_CLOSE			= 0;
		int NOFLASH_TOO_LOW_BATTERY		= 4;
		int NOT_SUPPORT_DEVICE			= 3;
		int OPFLASH_CLOSE				= 6;
		int OPFLASH_SETUP_FAILED		= 1;
		int OPFLASH_WILL_CLOSE			= 5;
		int UPGRADE_APK					= 4;

		void onFlashAttached(int type);

		void onFlashDetached(int type);

		void onFlashError(int error);

		void onFlashMsg(int msg);

		void onFlashWarnings(int warning);

		void onNeednotFlash(int reason);
	}

	/**
	 * Posts only when isDebug is true; timeout is the delay before the toast appears, not how long
	 * it stays.
	 */
	public void debugMessage(String str, int timeout, boolean isDebug) {
		if (isDebug && null != debugHandler) {
			Message message = debugHandler.obtainMessage(DEBUG_STEP_MSG);
			message.obj = str;
			debugHandler.sendMessageDelayed(message, timeout);
		}
	}

	public static UsbDevice getDevice() {
		return mDevice;
	}

	public static void setDevice(UsbDevice mDevice) {
		FlashManager.mDevice = mDevice;
	}
	
	public final ConfigData getConfigData() {
		return mConfigData;
	}

	public int getConfigType() {
		return mConfigType;
	}
	
	public boolean isUploadAdjustTiming() {
		if (mConfigType ==CONFIG_TYPE_LOCAL || mConfigType == CONFIG_TYPE_CAL) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean getFirstUseState() {
		return isFirstUse;
	}
	
	public boolean getUpdateUseState() {
		return isUpdateUse;
	}

	/**
	 * checkSupport reports this flag, which stays false until a query callback sets it.
	 */
	private boolean		mBSupportModel = false;
	private boolean		mBFlashAttached = false;
	/**
	 * Stays true once set; the new query started by ACTION_CLEAN_FLASH_PARA does not reset it.
	 */
	private boolean		mBQueryDatabaseDone = false;

	public boolean isQueryDatabaseDone() {
		return mBQueryDatabaseDone;
	}
	
	public boolean checkSupport() {
		return mBSupportModel;
	}

	public boolean isUO4() {
		return true;
	}

	/**
	 * FLASH_PARA_MATCH is sent when the link is open and no table was loaded before this call,
	 * because the check reads the old mConfigData. No setup is resent here; open(device) calls
	 * setupFlashParameter afterwards.
	 */
	public void updateConfigData(ConfigData configData , int configType) {
		if (isOpen() && !isSupportDevice()) {
			if (null != mFlashManagerListener) {
				mFlashManagerListener.onFlashMsg(FlashManagerListener.FLASH_PARA_MATCH);
			}
		}
		
		mConfigType = configType;
		mConfigData = configData;
	}

	/**
	 * 0 unless an OTG link is open.
	 */
	public byte getICVersion() {
		byte icVersion = 0;
		if (null != mFlashController && null != mFlashComm && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_OTG) {
			icVersion = mFlashController.getICVersion();
		}

		return icVersion;
	}
	
	/**
	 * Formats "WxH" with Locale.US so the digits stay ASCII, e.g. 1920 and 1080 give "1920x1080",
	 * then returns the exposure time of the first matching or "all" row; 0.0 without a table. The
	 * search runs over the length of the exposure array, so the resolution array must have at
	 * least that many rows.
	 */
	public double getShutterSpeedByResol(int Width,int Height) {
		double dShutter = 0.0;

		if (mConfigData != null) {
			String[] resolArray = mConfigData.getResolArray();
			double[] shutterArray = mConfigData.getExposureTimeDoubleArray();
			int endIndex = shutterArray.length;
			String strResol = String.format(Locale.US, "%dx%d", Width, Height);
			FindIndex findIndex = new FindIndex();

			findIndex = findStringFromArray(resolArray, strResol, 0, endIndex);

			if (findIndex.mIsFound) {
				dShutter = shutterArray[findIndex.mStartIndex];
			} else {
				if (findIndex.mEndIndex - findIndex.mStartIndex < 2) {
					dShutter = shutterArray[findIndex.mStartIndex];
				}
			}
		}

		return dShutter;
	}
	
	/**
	 * Only an open OTG link can start the detection; false otherwise.
	 */
	public boolean startLEDFlashTimeDetect() {
		boolean isSuccess = false;

		if (null != mFlashController && null != mFlashComm && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_OTG) {
			isSuccess = mFlashController.sendStartDetectFlashTimeCmd();
		}
		
		return isSuccess;
	}

	/**
	 * Reads the byte unsigned and halves it with integer division, so a raw 0xC9 (201) gives 100.
	 */
	public int getLEDFlashTime() {
		int ledFlashTime = 0;
		if (null != mFlashController && null != mFlashComm && mFlashComm.getDeviceType() == FlashComm.DEVICE_TYPE_OTG) {
			ledFlashTime = 0xFF & mFlashController.getLEDFlashTime();
			ledFlashTime /= 2;
		}
		
		return ledFlashTime;
	}

	/**
	 * Returns the table's getSupportDevice flag, or false without a table.
	 */
	public boolean checkUpgrade() {
		boolean bNeedUpgrade = false;
		if (mConfigData != null) {
			bNeedUpgrade = mConfigData.getSupportDevice();
		}
		
		return bNeedUpgrade;
	}
	
	/**
	 * Only scans the attached devices and asks no permission, unlike findDevice.
	 */
	public boolean isZenFlashInsert() {
		if (null != mUsbManager) {
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice localUsbDev;

			while (deviceIterator.hasNext()) {
				localUsbDev = deviceIterator.next();
					int vendorID = localUsbDev.getVendorId();
					int productID = localUsbDev.getProductId();
					if ((vendorID == VENDOR_ID || vendorID == VENDOR_ID_FOR_02A) && productID == PRODUCT_ID) {
						return true;
					}
			}
		}
		
		return false;
	}
	/**
	 * 
	 * @param flashMode flash preference key, mapped to a distance.
	 * @param currentISO ISO value as text, "100" when null.
	 * @return flash power. 
	 */
	public short getFlashPowerWithDistance(String  flashMode, String currentISO) {
		// Normal mode maps to 20, strong mode to 50 and any other mode, including null, to 10.
		int distance = 0;
		if ("preference_flash_normal".equals(flashMode)) {
			distance = 20;
		} else if("preference_flash_strong".equals(flashMode)) {
			distance = 50;
		} else {
			distance = 10;
		}
		// When the chosen distance equals Constants.FLASH_POWER_NUMBER_INFINITY, it is replaced by
		// 5.
		if (distance == Constants.FLASH_POWER_NUMBER_INFINITY) {
			distance = 5;
		}
		
		if (distance < MIN_DISTANCE) {
			distance = MIN_DISTANCE;
		}
		if (distance > MAX_DISTANCE) {
			distance = MAX_DISTANCE;
		}
		
		if (null == currentISO) {
			currentISO = "100";
		}

		short fModelResult;
		// GN value from distance and ISO
		if (currentISO.equals("50")) {
			if (distance <= 5) {
				fModelResult = 15;
			} else if (distance <= 10) {
				fModelResult = 30;
			} else {
				fModelResult = 48;
			}
		} else if (currentISO.equals("200")) {
			if (distance <= 10) {
				fModelResult = 15;
			} else if (distance <= 15) {
				fModelResult = 20;
			} else if (distance <= 20) {
				fModelResult = 30;
			} else if (distance <= 25) {
				fModelResult = 35;
			} else if (distance <= 30) {
				fModelResult = 40;
			} else {
				fModelResult = 48;
			}
		} else if (currentISO.equals("400")) {
			if (distance <= 10) {
				fModelResult = 10;
			} else if (distance <= 15) {
				fModelResult = 15;
			} else if (distance <= 20) {
				fModelResult = 20;
			} else if (distance <= 25) {
				fModelResult = 25;
			} else if (distance <= 30) {
				fModelResult = 30;
			} else if (distance <= 35) {
				fModelResult = 35;
			} else {
				fModelResult = 40;
			}
		} else {
			if (distance <= 5) {
				fModelResult = 10;
			} else if (distance <= 10) {
				fModelResult = 20;
			} else if (distance <= 15) {
				fModelResult = 30;
			} else if (distance <= 20) {
				fModelResult = 40;
			} else {
				fModelResult = 48;
			}
		}
		
		// get flash power
		short flashPower = 3;
		// Example: a value of 48 is above 40, so the power is 110.
		if (fModelResult <= 10) {
			flashPower = 3;
		} else if (fModelResult <= 15) {
			flashPower = 4;
		} else if (fModelResult <= 20) {
			flashPower = 5;
		} else if (fModelResult <= 25) {
			flashPower = 7;
		} else if (fModelResult <= 30) {
			flashPower = 10;
		} else if (fModelResult <= 35) {
			flashPower = 15;
		} else if (fModelResult <= 40) {
			flashPower = 70;
		} else {
			flashPower = 110;
		}
		
		return flashPower;
	}
	
	/**
	 * Same lookup as getShutterSpeedByResol but with the given string; a null resol matches no row
	 * by name, so only an "all" row can match it.
	 */
	public double getShutterSpeed(String resol) {
		double dShutter = 0.0;
		if (mConfigData != null) {
			String[] resolArray = mConfigData.getResolArray();
			double[] shutterArray = mConfigData.getExposureTimeDoubleArray();
			int endIndex = shutterArray.length;
			FindIndex findIndex = new FindIndex();

			findIndex = findStringFromArray(resolArray, resol, 0, endIndex);

			if (findIndex.mIsFound) {
				dShutter = shutterArray[findIndex.mStartIndex];
			} else {
				if (findIndex.mEndIndex - findIndex.mStartIndex < 2) {
					dShutter = shutterArray[findIndex.mStartIndex];
				}
			}
		}

		return dShutter;
	}
	
	
	
	/**
	 * Gives the same result as getSupportResolution, but a failure in the array copy is logged as
	 * an error instead of printed as a stack trace.
	 */
	public String[] getResolutionFromDB() {
		if (mConfigData != null) {
			Set<String> resolutionSet = new TreeSet<String>();
			String[] resolutionStringArrayTemp = mConfigData.getResolArray();
			String[] mTempString = {"ALL"};
			for (int ii = 0; ii < resolutionStringArrayTemp.length; ++ii) {
				if(mTempString[0].equalsIgnoreCase(resolutionStringArrayTemp[ii]) ) {
					return mTempString;
				}
				resolutionSet.add(resolutionStringArrayTemp[ii]);
			}

			if (resolutionSet != null && resolutionSet.size() != 0) {
				try {
					resolutionStringArrayTemp = new String[resolutionSet.size()];
					resolutionStringArrayTemp = resolutionSet.toArray(resolutionStringArrayTemp);

					return resolutionStringArrayTemp;
				} catch (Throwable e) {
					Log.e(TAG, "get support resolution Exception" + e);
				}
			}
		}
		
		return null;
	}
}
