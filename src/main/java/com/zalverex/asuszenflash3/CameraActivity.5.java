package com.zalverex.asuszenflash3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.broadcast.LockScreenBroadcastReceiver;
import com.allavan.sciflycam.ui.RequestPermissionDialog;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;
import java.util.ArrayList;
import java.util.Timer;

@SuppressLint({"DefaultLocale", "NewApi"})
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {
    private CameraHolder mHolder;

    private Handler mHandler;

    private Timer mTimer;

    private boolean isCameraCanInBackground = false;

    public int mWindowWidth;

    public int mWindowHeight;

    // Sensors
    private SensorManager mSensorManager = null;

    private Sensor mSensorAccelerometer = null;

    private Sensor mSensorMagnetic = null;

    private Sensor mLinearAcceleration = null;

    private Sensor mGyroscope = null;

    private LocationManager mLocationManager = null;

    private CameraOrientationEventListener mOrientationListener;

    private FlashManager mFlashManager = null;

    private FlashManagerListener mFlashManagerListener = null;

    private Preview mPreview = null;

    private boolean bFlashWork = false;

    private GetPictureNum getPictureNum = null;

    private AudioManager mAudioManager;

    public boolean is_test = false;

    private LocationListener locationListener = null;

    public short Flash_power_num = 50;

    public byte adjust_num = 0;

    LockScreenBroadcastReceiver lockScreenBroadcastReceiver = null;

    private boolean mBSecureCamera = false;

    private KeyguardManager mKeyguardManager = null;

    private ArrayList<String> mSecurePicList;

    private UfoSideEnvironmentListener mUfoSideEnvironmentListener = null;

    private UfoSideFlashStrengthListener mUfoSideFlashStrengthListener = null;

    private MainUIUfoISOListener mMainUIUfoISOListener = null;

    private CameraSettingListener mCameraSettingListener = null;

    private UfoSetupDialogListener mUfoSetupDialogListener = null;

    private UfoSetupActivateDialogListener mUfoSetupActivateDialogListener = null;

    private UfoGuideSetupViewListener mUfoGuideSetupViewListener = null;

    private boolean mBNeedSavePic = false;

    private RequestPermissionDialog mRequestPermissionDialog;

    private enum FlashMode {
        FLASH_OFF, FLASH_AUTO, FLASH_ON_EX_AUTO, FLASH_ON_EX_OPEN
    }

    // Returns bFlashWork, which is reset to false at the start of both branches. A front camera or
    // FLASH_OFF returns before any flash-manager check.
    private boolean triggerExternalFlash() {
        if (isFrontCamera()) {
            bFlashWork = false;
        } else {
            bFlashWork = false;

            FlashMode flashMode = getExternalFlashMode();
            if (flashMode == FlashMode.FLASH_OFF) {
                return bFlashWork;
            }

            if (mFlashManager != null && mFlashManager.isAvailable() && isSupportFlash()) {
                // With a flash manager available and the battery below 2 percent, the UI handler
                // is told through message 26 with arg1 4.
                if ((getPictureNum != null) && (getPictureNum.getBatteryPercent() < 2)) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 26;
                    msg.arg1 = 4;
                    uiHandler.sendMessage(msg);
                    bFlashWork = false;
                    return bFlashWork;
                }
            }

        }
        return bFlashWork;
    }

    // Events are dropped while no preview exists.
    private SensorEventListener magneticListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mPreview != null) {
                mPreview.onMagneticSensorChanged(event);
            }

            return;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, final int accuracy) {
        }
    };

    private void initPreviewVar() {
        // Expert mode is forced on in the advanced preferences every time, before the other values
        // are read.
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExpertModePreferenceKey(), true);
        if (mPreview != null) {
            long time_s = System.currentTimeMillis();
            mPreview.setHandler(uiHandler);
            mPreview.setDisplaySize(mWindowWidth, mWindowHeight);
            mPreview.setCameraInBackground(isCameraCanInBackground);
            mPreview.setTest(is_test);
            // The flash and resolution settings are keyed by camera id, so each camera keeps its
            // own stored value.
            mPreview.setFlashMode(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getFlashPreferenceKey(getPreview().getCameraId()), "flash_on"));
            mPreview.setPhotoResolutionSize(getPreview().getCameraId());
            setVideoQuality(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getVideoQualityPreferenceKey(getPreview().getCameraId()), "Quality_480P"),
                    getPreview().getCameraId());
            mPreview.setColorEffect(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getColorEffectPreferenceKey(), "none"));

            mPreview.setSceneMode(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getSceneModePreferenceKey(), "auto"));

            // White balance, ISO and exposure compensation are applied only in the "auto" scene
            // mode. For any other scene mode, Preview keeps whatever values it already has.
            if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getSceneModePreferenceKey(),
                    "auto").equals("auto")) {
                mPreview.setWhiteBalance(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getWhiteBalancePreferenceKey(), "auto"), false);
                mPreview.setISO(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getISOPreferenceKey(), "auto"));
                mPreview.setExposureCompensation(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getExposurePreferenceKey(), "0"));
            }
            mPreview.setImageQuality(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getQualityPreferenceKey(), "90"));
            mPreview.setStoreLocation(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getLocationPreferenceKey(), false));
            mPreview.setPreviewShowGrid(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getShowGridPreferenceKey(), "preference_grid_none"));
            mPreview.setBrustMode(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getBurstModePreferenceKey(), "1"));
            mPreview.setMuteSound(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getMuteSoundPreferenceKey(), false));
            mPreview.setAllowTakeWithoutFocus(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getTakeWithNoFocusPreferenceKey(), true));
            mPreview.setPictureStaticTime(CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getPictureStaticTimePreferenceKey(), 0));
            mPreview.setAntibanding(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getAntibandingPreferenceKey(), "auto"));

            setPhotoTimeDelay(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getTimerPreferenceKey(), "0"));
            setBrustMode(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getBurstModePreferenceKey(), "1"));
            setFaceDetect(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getFaceDetectionPreferenceKey(), false));

            setShutterSpeed(0);
            setISO("auto", false);

            Log.d("CameraActivity", "time to initPreviewVar: " + (System.currentTimeMillis() - time_s));
        }
    }

    private void setVideoQuality(String value, int cameraid) {
        // Null values and a missing preview are ignored.
        if ((mPreview != null) && (value != null)) {
            mPreview.setVideoQuality(value, cameraid);
        }
    }

    @Override
    protected void onResume() {
        Log.d("CameraActivity", "onResume");
        super.onResume();

        // The current brightness is saved before it is overridden. onStop restores from that saved
        // value, so swapping these two calls would save the overridden value instead.
        saveSreenModeBrightness();
        setSreenModeBrightness();

        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Registered before the permission branch, so every resume registers it. onPause
        // unregisters it unconditionally, and unregisterReceiver throws if the receiver was not
        // registered, so this registration must not move into either branch.
        registerReceiver(mRingerModeReceiver, filter);

        if (mFlashManager != null && mFlashManagerListener != null) {
            mFlashManager.setListener(mFlashManagerListener);
        }
        initPowerData();
        if (null == mKeyguardManager) {
            mKeyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        }
        // In secure-camera mode, the list is emptied on every resume before message 54 is posted
        // after 500 ms.
        if (mBSecureCamera) {
            mSecurePicList.clear();
            uiHandler.sendEmptyMessageDelayed(54, 500);
        }

        // Before Android M, permissions are granted at install, so this branch only runs on M and
        // later. Sensors, preview setup and listener re-attachment all wait until both storage and
        // camera are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // The dialog is created at most once. While it exists, later resumes without
            // permissions do nothing here, and the preview stays removed until the check passes.
            if (mRequestPermissionDialog == null) {
                mRequestPermissionDialog = new RequestPermissionDialog(this);
                mRequestPermissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        checkSelfPermission();
                    }
                });
                mRequestPermissionDialog.show();
                removePreview();
            }
        } else {
            if (mRequestPermissionDialog != null && mRequestPermissionDialog.isShowing()) {
                // The dismiss listener is cleared first so that closing the dialog here, once
                // permissions are granted, does not run the permission re-check again.
                mRequestPermissionDialog.setOnDismissListener(null);
                mRequestPermissionDialog.dismiss();
            }
            CameraApplication.getInstance().isToTime = false;
            Log.i("CameraActivity", "mPreview : " + mPreview);
            addPreview();
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(20);
            }

            mSensorManager.registerListener(this.accelerometerListener, mSensorAccelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this.magneticListener, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this.mSensorEventListener, mLinearAcceleration,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this.mSensorEventListener, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);

            if (!isCameraCanInBackground) {
                setImmersiveMode(true);
            }
            // When a picture still needs saving, the gallery icon update is skipped once and the
            // flag is reset. In secure-camera mode the icon is blanked instead of showing the
            // gallery.
            if (mBNeedSavePic == false) {
                if (mBSecureCamera == false) {
                    this.updateGalleryIcon();
                } else {
                    this.updateGalleryIconToBlank();
                }
            } else {
                mBNeedSavePic = false;
            }

            initPreviewVar();
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(39);
            }
            if (getCurrentRingerMode() == AudioManager.RINGER_MODE_NORMAL && mAudioManager != null) {
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, CameraPreference.getBooleanValue(
                        "CAMERA_PREFRENCES_ADV", CameraPreference.getMuteSoundPreferenceKey(), false));
            }
            uiHandler.sendEmptyMessageDelayed(51, 5000);
            cleanTimerAndBurst();

            // One-shot flag: message 9 is sent on the first resume after it is set, then it is
            // cleared.
            if (mBNeedFlashAttached) {
                mBNeedFlashAttached = false;
                uiHandler.sendEmptyMessage(9);
            }
            // Each listener is re-attached only when both the holder and that listener exist.
            if (null != mHolder && null != mUfoSideEnvironmentListener) {
                mHolder.getMainUIUfoEnvironment().setListener(mUfoSideEnvironmentListener);
            }
            if (null != mHolder && null != mUfoSideFlashStrengthListener) {
                mHolder.getMainUIUfoFlashStrength().setListener(mUfoSideFlashStrengthListener);
            }
            if (null != mHolder && null != mMainUIUfoISOListener) {
                mHolder.getMainUIUfoISO().setListener(mMainUIUfoISOListener);
            }
            if (null != mHolder && null != mCameraSettingListener) {
                mHolder.getSettingViewView().setListener(mCameraSettingListener);
            }

            if (null != mHolder && null != mUfoSetupDialogListener) {
                mHolder.getUfoSetupDialog().setListener(mUfoSetupDialogListener);
            }

            if (null != mHolder && null != mUfoSetupActivateDialogListener) {
                mHolder.getUfoSetupActivateDialog().setListener(mUfoSetupActivateDialogListener);
            }
            if (null != mHolder && null != mUfoGuideSetupViewListener) {
                mHolder.getUfoGuideSetupView().setListener(mUfoGuideSetupViewListener);
            }

            mPreview.setFocusValue("focus_mode_continuous_picture", true);
            // Any pending 55 is dropped before re-posting, so at most one is queued. onPause
            // removes it again so it never fires while paused.
            uiHandler.removeMessages(55);
            uiHandler.sendEmptyMessageDelayed(55, 2000);
        }
    }

    private void initPowerData() {
        // Flash External Power init

        String curNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashWidgeKey(), Integer.toString(0));

        // A non-numeric stored value makes parseInt throw NumberFormatException and aborts
        // onResume.
        int IntAdjust = Integer.parseInt(curNum, 10);

        adjust_num = intChangeByte(IntAdjust);

        // The stored default is 25, so the field initializer of 50 only holds until the first
        // resume.
        String curPowerNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashPowerKey(), Integer.toString(25));
        int IntFlashPower = Integer.parseInt(curPowerNum, 10);
        // Narrowed to short, so stored values above 32767 wrap around.
        Flash_power_num = (short) IntFlashPower;
    }

    @Override
    protected void onPause() {
        Log.d("CameraActivity", "onPause");
        super.onPause();
        // Delayed messages 52 and 55 are dropped so they cannot fire while the activity is paused.
        if (uiHandler != null) {
            uiHandler.removeMessages(52);
            uiHandler.removeMessages(55);
        }
        mSensorManager.unregisterListener(this.accelerometerListener);
        mSensorManager.unregisterListener(this.magneticListener);
        mSensorManager.unregisterListener(this.mSensorEventListener);

        // The listener is nulled after removal so setupLocationListener will create and register a
        // fresh one.
        if (locationListener != null) {
            mLocationManager.removeUpdates(locationListener);
            locationListener = null;
        }

        if (mFlashManager != null) {
            mFlashManager.setListener(null);
        }

        // Unmuting is limited to normal ringer mode, mirroring the condition under which onResume
        // muted the notification stream.
        if (mAudioManager != null && getCurrentRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        }

        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        restoreRingerMode();
        unregisterReceiver(mRingerModeReceiver);

    }

    private BroadcastReceiver mHomeKeyEventReceiver;

    private BroadcastReceiver mRingerModeReceiver;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("CameraActivity", "onStop");
        super.onStop();

        stopSpecialBurst();
        // A third-party caller gets RESULT_CANCELED when this activity stops.
        if (isFromThirdApp()) {
            setResultCode(Activity.RESULT_CANCELED);
        }
        restoreSreenModeBrightness();
    }

    @Override
    protected void onDestroy() {
        Log.d("CameraActivity", "onDestroy");

        // lockScreenBroadcastReceiver is dereferenced without a check, so it must have been
        // created before the activity can be destroyed.
        lockScreenBroadcastReceiver.unRegisterScreenActionReceiver(this);

        unregisterReceiver(mHomeKeyEventReceiver);

        if (mFlashManager != null) {

            // Charging is stopped before release, and the listener is cleared so no callback
            // reaches a destroyed activity.
            mFlashManager.stopCharge();
            mFlashManager.release();
            mFlashManager.setListener(null);
            mFlashManager = null;
        }

        if (getPictureNum != null) {
            getPictureNum.unregister();
            getPictureNum = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        closeSensor();

        super.onDestroy();

        // The process is ended after super.onDestroy() unless a third-party app launched the
        // activity. In that case the caller's process state is left alone.
        if (!isFromThirdApp()) {
            System.exit(0);
        }
    }

    private boolean mBNeedFlashAttached;

    private void pausePreView() {
        mPreview.resetLocation();
        mPreview.onPause();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mHandler = new Handler();
        mHolder = new CameraHolder(this);
        MainShutterClickListener shutterClickListener = new MainShutterClickListener();
        mHolder.getShutterButton().setOnClickListener(shutterClickListener);
        mHolder.getShutterButton().setOnLongClickListener(shutterClickListener);
        mHolder.getShutterButton().setOnTouchListener(shutterClickListener);
        CameraListener listener = new CameraListener(this);
        mHolder.setClickListener(listener);

        Util.getScreenSize(this);
        showPictureNum(0);

        LinearLayout.LayoutParams settinglinearParams = (LinearLayout.LayoutParams) mHolder.getSettingViewView()
                .getLayoutParams();

        // The settings view is a square of 90% of the window width. For a width of 1080 this is
        // 972x972, using integer division.
        settinglinearParams.height = mWindowWidth * 9 / 10;
        settinglinearParams.width = mWindowWidth * 9 / 10;
        mHolder.getSettingViewView().setLayoutParams(settinglinearParams);

        // The setup button is a square of half of 80% of the width. For a width of 1080,
        // setupDialogWidth is 864 and the button is 432x432.
        int setupDialogWidth = mWindowWidth * 4 / 5;
        ViewGroup.LayoutParams mSetupButtonViewPara = mHolder.getSetupButtonViewLayout().getLayoutParams();
        mSetupButtonViewPara.height = setupDialogWidth / 2;
        mSetupButtonViewPara.width = setupDialogWidth / 2;
        mHolder.getSetupButtonViewLayout().setLayoutParams(mSetupButtonViewPara);

        mHolder.getSetupButtonCoverView().setVisibility(View.INVISIBLE);

        if (isFromThirdApp()) {
            mHolder.hideASUSLogo();
        }

    }

    private void setupLocationListener() {
        Log.d("CameraActivity", "setupLocationListener");

        boolean store_location = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getLocationPreferenceKey(), false);
        // At most one listener exists. It is created only while storing location is enabled and
        // removed once it is disabled.
        if (store_location && this.locationListener == null) {
            this.locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("CameraActivity", "onLocationChanged");
                    mPreview.locationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Each provider is requested only if the device lists it. With 0 ms and 0 m minimums,
            // every fix is delivered, and both providers feed the same listener.
            if (this.mLocationManager.getAllProviders().contains("network")) {
                this.mLocationManager.requestLocationUpdates("network", 0, 0, this.locationListener);
            }
            if (this.mLocationManager.getAllProviders().contains("gps")) {
                this.mLocationManager.requestLocationUpdates("gps", 0, 0, this.locationListener);
            }
        } else if ((!store_location) && (this.locationListener != null)) {
            if (this.locationListener != null) {
                this.mLocationManager.removeUpdates(this.locationListener);
                this.locationListener = null;
            }
        }

    }

    private short getCurrentISO(String isoString) {
        String[] isoStringValues = { "50", "100", "200" };
        short[] isoValues = { 100, 100, 200 };
        if (mPreview != null) {
            for (int i = 0; i < isoValues.length; i++) {
                // isoString must be non-null whenever a preview exists, because contains() is
                // called on it.
                if ((isoString.contains(isoStringValues[i]))) {
                    break;
                }
            }
        }
        // The matched table value is not used; ISO 100 is always reported.
        return 100;
    }

    // Returns "widthxheight", for example "4160x3120", or null when there is no preview or no
    // picture size.
    private String getCurrentResolution() {
        String text = null;
        if (mPreview != null) {
            CameraController.Size size = mPreview.getPictureSize();
            if (size != null) {
                text = String.format("%dx%d", size.width, size.height);
            }
        }
        return text;
    }

}
