package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.base.SoundManager;
import com.allavan.sciflycam.broadcast.LockScreenBroadcastReceiver;
import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.allavan.sciflycam.ui.Ufo.UfoSetupDialog;
import com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideISO;
import com.allavan.sciflycam.utils.ExifUtil;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class CameraActivity extends Activity implements
        ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {

    /** audio manager. */
    private AudioManager mAudioManager = null;

    // for FlashNotSupportTip
    private FlashNotSupportTip mDistanceCloseTip = null;
    // Each tip field holds the latest dialog shown for that kind of tip, so its rotation can be
    // changed later.
    private FlashNotSupportTip mBrightnessTip = null;
    private FlashNotSupportTip mLongTimeTip = null;

    /** whether activity is running. */
    private boolean isCreated = false;
    /** whether image stabilization support. */
    private boolean isSupportsAutoStabilise = false;
    /** whether force video 4k. */
    private boolean isSupportsForceVideo4k = false;

    /** holds the main view. */
    private CameraHolder mHolder = null;

    /** the intent which started the activity. */
    private Intent mIntent;

    /** manage sensors. */
    private SensorManager mSensorManager = null;
    /** a sensor. */
    private Sensor mSensorAccelerometer = null;
    /** a sensor. */
    private Sensor mSensorMagnetic = null;
    /** a sensor. */
    private Sensor mLinearAcceleration = null;
    /** a sensor. */
    private Sensor mGyroscope = null;
    /** manage locations. */
    private LocationManager mLocationManager = null;

    /** manage flash. */
    private FlashManager mFlashManager = null;
    /** a flashManagerListener. */
    private  FlashManagerListener mFlashManagerListener = null;

    /** optimalityParameter. */
    private OptimalityParameter mOptimalityParameter = null;

    /** the view for displaying preview. */
    private Preview mPreview = null;
    /** current flash mode. */
    private int mSelectedFlashRes = 3;

    /** record orientationCompensation. */
    private int mOrientationCompensation = 0;

    /** set correction parameter. */
    private ExposureCorrect mExposureCorrect = new ExposureCorrect();

    // lock
    /** a lock screen broadcast receiver. */
    LockScreenBroadcastReceiver lockScreenBroadcastReceiver = null;

    /** is taking photo from third app.? */
    private boolean mbFromThirdApp = false;

    /** record the setup app version */
    private String mSoftVersion = "1.0.0";

    /** is take photo in the lock screen. */
    private boolean mBSecureCamera = false;

    /** KeyguardManager. */
    private KeyguardManager mKeyguardManager = null;

    /** a listener for processing flash environment value change. */
    private UfoSideEnvironmentListener mUfoSideEnvironmentListener = null;
    /** a listener for processing flash power value change. */
    private UfoSideFlashStrengthListener mUfoSideFlashStrengthListener = null;
    /** a listener for processing flash ISO value change. */
    private MainUIUfoISOListener mMainUIUfoISOListener = null;

    /** a listener for processing camera setting view option change. */
    private CameraSettingListener mCameraSettingListener = null;

    /** a listener for processing UfoSetupDialog operation. */
    private UfoSetupDialogListener mUfoSetupDialogListener = null;

    /** a listener for processing UfoSetupActivateDialog operation. */
    private UfoSetupActivateDialogListener mUfoSetupActivateDialogListener = null;

    /** a listener for processing UfoGuideSetupView operation. */
    private UfoGuideSetupViewListener mUfoGuideSetupViewListener = null;

    /** The selected filter */
    private int selectPostion = 0;

    /** The Uri which used to specified to save the output. */
    private Uri mImageCaptureIntenUri = null;

    /** making the picture corrected is completed or not. */
    private boolean isPicCorrectDone = true;

    /** the file path of saving picture */
    private String filePath = null;

    /** action is CLOSE_SYSTEM_DIALOGS. */
    private BroadcastReceiver mHomeKeyEventReceiver;

    // Set in onCreate from the default display metrics, in pixels.
    public int mWindowWidth;
    public int mWindowHeight;

    /**
     * a listener for processing flash env. and power.
     */
    private class FlashManagerListener implements
            FlashManager.FlashManagerListener {
        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashAttached(int)
         */
        @Override
        public void onFlashAttached(int reason) {

        }

        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashDetached(int)
         */
        @Override
        public void onFlashDetached(int reason) {

        }

        /*
         *  (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onNeednotFlash(int)
         */
        @Override
        public void onNeednotFlash(int reason) {
            // Forwards the reason to the UI thread as message 26, with arg1 carrying the reason.
            Message msg = uiHandler.obtainMessage();
            msg.what = 26;
            msg.arg1 = reason;

            uiHandler.sendMessage(msg);
        }

        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashMsg(int)
         */
        @Override
        public void onFlashMsg(int msg) {

        }

        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashWarnings(int)
         */
        @Override
        public void onFlashWarnings(int reason) {
            // Forwards the warning reason to the UI thread as message 33, with arg1 carrying the
            // reason.
            Message msg = uiHandler.obtainMessage();
            msg.what = 33;
            msg.arg1 = reason;

            uiHandler.sendMessage(msg);
        }

        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashError(int)
         */
        @Override
        public void onFlashError(int errcode) {
            // The error code is not forwarded. Only message 28 is posted.
            uiHandler.sendEmptyMessage(28);
        }
    }

    /**
     * a listener for processing ISO value change.
     */
    private class MainUIUfoISOListener implements UfoSideISO.MainUIUfoISOListener {

        /*
         * (non-Javadoc)
         * @see com.allavan.sciflycam.ui.Ufo.side.UfoSideISO.MainUIUfoISOListener
         *      #clickUfoISO(java.lang.String)
         */
        @Override
        public void clickUfoISO(final String value) {
            // The ISO choice is stored in the main preference set, which onCreate clears on each
            // start.
            CameraPreference
                    .setStringValue(
                            "CAMERA_PREFRENCES_MAIN",
                            CameraPreference
                                    .getISOPreferenceKey(), value);
        }
    }

    /**
     * a listener for processing UFO guide info.
     */
    private class UfoGuideSetupViewListener implements
            UfoGuideSetupView.UfoGuideSetupViewListener {
        /*
         * (non-Javadoc)
         * @see
         * com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView.UfoGuideSetupViewListener
         * #clickGuideThree()
         */
        @Override
        public void clickGuideThree() {
            // The third guide step opens the same UFO setup flow as the setup button.
            clickUFOSetupButton();
        }
    }

    /**
     * a listener for close or open UFO dialog.
     */
    private class UfoSetupDialogListener implements
            UfoSetupDialog.UfoSetupDialogListener {
        /*
         * (non-Javadoc)
         * @see
         * com.allavan.sciflycam.ui.Ufo.UfoSetupDialog.UfoSetupDialogListener#clickSetupCancle
         * ()
         */
        @Override
        public void clickSetupCancle() {
            // Message 0 hides the setup dialog on cancel, and message 1 is sent on OK.
            hideUfoSetupDialogHandler.sendEmptyMessage(0);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.allavan.sciflycam.ui.Ufo.UfoSetupDialog.UfoSetupDialogListener#clickSetupOK()
         */
        @Override
        public void clickSetupOK() {
            Log.d("CameraActivity", "clickSetupOK");
            hideUfoSetupDialogHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Apply proper correction parameters for saving image,
     * attach Exif meta data to image, broadcast picture to data base
     *
     * @param positon
     *            filter effect type
     */
    protected void updateLocalFile(final int positon,final File file) {
        // save picture to local folder
        if (file != null) {
            // Messages 45 and 44 go out before the worker starts, and only for third-app captures.
            if (isFromThirdApp() && uiHandler != null) {
                uiHandler.sendEmptyMessage(45);
                uiHandler.sendEmptyMessage(44);
            }
            // The flag marks the correction as pending. Message 41 is posted 5 s later whether or
            // not the worker thread has finished by then.
            isPicCorrectDone = false;
            Log.d("CameraActivity", "updateLocalFile");
            uiHandler.sendEmptyMessageDelayed(41, 5000);

            Runnable runnable = new Runnable() {
                public void run() {
                    // correct image
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A mutable bitmap lets whitebalance_correct change the pixels of the decoded
                    // bitmap in place.
                    options.inMutable = true;
                    options.inPurgeable = true;
                    String old_file_path = file.getAbsolutePath();
                    Bitmap bitmap = BitmapFactory.decodeFile(old_file_path, options);

                    if (bitmap != null) {
                        // correct image
                        if (mExposureCorrect != null) {
                            // Whether to correct is decided by the field selectPostion. The u and
                            // v tables and the mode are indexed by the parameter positon.
                            if (selectPostion != com.allavan.sciflycam.utils.Constants.originalIndex) {
                                mExposureCorrect.whitebalance_correct(
                                        bitmap,
                                        bitmap.getWidth(),
                                        bitmap.getHeight(),
                                        com.allavan.sciflycam.utils.Constants.u[positon],
                                        com.allavan.sciflycam.utils.Constants.v[positon],
                                        ((positon < com.allavan.sciflycam.utils.Constants.index) && (positon != com.allavan.sciflycam.utils.Constants.originalIndex)) ? 2
                                                : 0);
                            }

                            // save picture to local folder
                            try {
                                int len = old_file_path.length() - 4;
                                // Drops the last four characters and appends "p.jpg", so
                                // ".../IMG_1.jpg" becomes ".../IMG_1p.jpg". This assumes a
                                // four-character extension such as ".jpg"; a shorter path name
                                // would make substring throw.
                                String new_file_path = old_file_path.substring(0,len) + "p.jpg";
                                File new_file = new File(new_file_path);

                                OutputStream outputStream = new FileOutputStream(
                                        new_file);
                                if (outputStream != null) {
                                    // compress image quality
                                    int image_quality = Integer.parseInt(CameraPreference
                                            .getStringValue(
                                                    "CAMERA_PREFRENCES_ADV",
                                                    CameraPreference
                                                            .getQualityPreferenceKey(),
                                                    "90"));
                                    bitmap.compress(
                                            Bitmap.CompressFormat.JPEG,
                                            image_quality, outputStream);

                                    outputStream.flush();
                                    outputStream.close();

                                    ExifUtil
                                            .copyExifData(
                                                    file,
                                                    new_file,null,
                                                    getExifComment(), mExposureCorrect,
                                                    positon);
                                    // The original is deleted only after copyExifData has read
                                    // from it. The corrected copy then takes over the original
                                    // path, so callers and the media broadcast still see the first
                                    // file name.
                                    file.delete();
                                    new_file.renameTo(new File(old_file_path));
                                    filePath = old_file_path;
                                    // broadcast picture
                                    broadcastFile(file, true, false);
                                } else {
                                    Log.e("CameraActivity",
                                            "open file fault: "
                                                    + file.getAbsolutePath());
                                }
                            } catch (IOException e) {
                                e. printStackTrace();
                            }
                            // Frees the pixel memory once the corrected JPEG is written. It is
                            // reached only when mExposureCorrect is non-null.
                            bitmap.recycle();
                        }
                    }
                    // This runs whether or not decoding or saving succeeded, so a third-app caller
                    // always gets RESULT_OK once the thread ends.
                    if (isFromThirdApp()) {
                        afterTakePictureFromThirdApp(Activity.RESULT_OK);
                    }
                }
            };
            // Decoding, correcting, writing and broadcasting all run on this new thread, off the
            // UI thread. Any UI work they need goes through uiHandler.
            new Thread(runnable).start();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CameraActivity", "onCreate");

        mIntent = getIntent();
        if (mIntent != null) {
            Bundle bundle = mIntent.getExtras();
            if (bundle != null) {
                mBSecureCamera = bundle.getBoolean("isSecureCamera", false);
            }
            mKeyguardManager = (KeyguardManager) getApplicationContext()
                    .getSystemService(Activity.KEYGUARD_SERVICE);
            // Secure mode is set by the "isSecureCamera" extra or by a keyguard that restricts
            // input. The keyguard is checked only when the activity has an intent.
            if (mBSecureCamera
                    || (mKeyguardManager.inKeyguardRestrictedInputMode())) {
                mBSecureCamera = true;
            }
        }
        // Set before super.onCreate, so code reached during the rest of start-up already sees the
        // activity as running.
        isCreated = true; // Activity is running now

        CameraApplication.getInstance().addActivity(this);
        CameraApplication.getInstance().setApkName(this.getApplicationName());
        Util.cleanMemory(getApplicationContext());
        long time_s = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // Get main camera preference
        CameraPreference.initPreferences(getApplicationContext());
        // The main preference set is cleared on every create, so values written there, such as the
        // ISO from clickUfoISO, last only for this run.
        CameraPreference
                .clearPreferences("CAMERA_PREFRENCES_MAIN");
        setContentView(R.layout.activity_camera); // create interface

        // judge the intent from third app
        if (mIntent != null
                && "take_photo_from_third_app"
                        .equals(mIntent.getAction())) {
            mbFromThirdApp = true;
            mImageCaptureIntenUri = null;
            // For third-app captures the EXTRA_OUTPUT uri is read from TakePhotoActivity's extras,
            // not from this activity's own intent.
            Bundle myExtras = TakePhotoActivity.getExtras();
            if (myExtras != null) {
                mImageCaptureIntenUri = (Uri) myExtras
                        .getParcelable(MediaStore.EXTRA_OUTPUT);
            }
        }
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
                "android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        Tools.deleteDatabase(this);
        // first run, show pop-up window
        int runcount = CameraPreference
                .getIntValue(
                        "CAMERA_PREFRENCES_ADV",
                        CameraPreference
                                .getRunTimePreferenceKey(),
                        0);
        // A stored run count of 0 means first launch, which posts message 36. The count is then
        // stored incremented, so this happens once per install of the preferences.
        if (runcount == 0) {
            uiHandler.sendEmptyMessage(36);
        }
        CameraPreference.setIntValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference
                        .getRunTimePreferenceKey(),
                runcount + 1);

        // Get window width and height
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWindowWidth = dm.widthPixels;
        mWindowHeight = dm.heightPixels;
        // preload sounds
        SoundManager.getSingleton().preload(this);

        ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        // getLargeMemoryClass is in MB, so stabilisation needs at least 128 MB of large heap.
        if (activityManager.getLargeMemoryClass() >= 128) { // in MB
            isSupportsAutoStabilise = true;
        }
        Log.d("CameraActivity", "supports_auto_stabilise? " + isSupportsAutoStabilise);

        // Forced 4K video needs either a normal heap of at least 128 MB or a large heap of at
        // least 512 MB.
        if (activityManager.getMemoryClass() >= 128
                || activityManager.getLargeMemoryClass() >= 512) {
            isSupportsForceVideo4k = true;
        }
        Log.d("CameraActivity", "supports_force_video_4k? "
                + isSupportsForceVideo4k);

        setWindowFlagsForCamera();
        // open, create and register sensor
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Log.d("CameraActivity", "found accelerometer");
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else {
            Log.d("CameraActivity", "no support for accelerometer");
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            Log.d("CameraActivity", "found magnetic sensor");
            mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            Log.d("CameraActivity", "no support for magnetic sensor");
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
            Log.d("CameraActivity", "found linear acceleration sensor");
            mLinearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        } else {
            Log.d("CameraActivity", "no support for linear acceleration sensor");
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            Log.d("CameraActivity", "found rotation vector sensor");
            mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        } else {
            Log.d("CameraActivity", "no support for rotation vector sensor");
        }
        openSensor();

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // get latest flash preference
        mSelectedFlashRes = CameraPreference.getIntValue(
                        "CAMERA_PREFRENCES_ADV", CameraPreference
                                .getFlashModePreferenceKey(), 3);
        // Only odd flash values are kept. An even stored value falls back to 3, so a stored 2
        // becomes 3 while 5 stays 5.
        if (mSelectedFlashRes % 2 == 0) {
            mSelectedFlashRes = 3;
        }

        // get instance flashManager
        if(mFlashManager == null) {
            // The singleton is obtained with the application context, so it does not hold on to
            // this activity.
            mFlashManager = FlashManager.getInstance(this.getApplicationContext());
        }

        // initiate image preview
        mPreview = new Preview(this, savedInstanceState,new MyCallBackForFlash());
        mPreview.setHudFocusListener(new MainFocusListener());
        initView();
        // mHolder is read here, so it must already be set when initView returns.
        mHolder.getMainView().addView(mPreview);
        // set flash listener
        if (mFlashManagerListener == null) {
            mFlashManagerListener = new FlashManagerListener();
        }

        // get Optimality Parameter
        mOptimalityParameter = new OptimalityParameter();

        // register lock screen broadcast
        lockScreenBroadcastReceiver = new LockScreenBroadcastReceiver(mLockScreenListener);
        lockScreenBroadcastReceiver.registerScreenActionReceiver(this);

        try {
            // If the package lookup fails, mSoftVersion keeps its default "1.0.0".
            mSoftVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Flash mode is chosen from whether the external flash is available at start-up.
        changeUFOFlashMode(mFlashManager.isAvailable());

        if (this.mUfoSideEnvironmentListener == null) {
            this.mUfoSideEnvironmentListener = new UfoSideEnvironmentListener();
        }
        if (this.mUfoSideFlashStrengthListener == null) {
            this.mUfoSideFlashStrengthListener = new UfoSideFlashStrengthListener();
        }
        if (this.mMainUIUfoISOListener == null) {
            this.mMainUIUfoISOListener = new MainUIUfoISOListener();
        }
        if (this.mCameraSettingListener == null) {
            this.mCameraSettingListener = new CameraSettingListener();
        }
        if (this.mUfoSetupDialogListener == null) {
            this.mUfoSetupDialogListener = new UfoSetupDialogListener();
        }
        if (this.mUfoSetupActivateDialogListener == null) {
            this.mUfoSetupActivateDialogListener = new UfoSetupActivateDialogListener();
        }
        if (this.mUfoGuideSetupViewListener == null) {
            this.mUfoGuideSetupViewListener = new UfoGuideSetupViewListener();
        }
        boolean IsSuccessfulPairing = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getSuccessfulPairingPreferenceKey(), false);
        // At most one guide is shown. First use wins over a system update, and a system update
        // wins over missing pairing.
        if (this.mFlashManager != null) {
            if(this.mFlashManager.getFirstUseState()){
                this.setGuideFristUse();
            } else if (this.mFlashManager.getUpdateUseState()) {
                this.setGuideFristSystemUpdate();
            }else if (!IsSuccessfulPairing) {
                setGuideFristNopairing();
            }
        }

        Log.d("CameraActivity", "time for Activity startup: "
                        + (System.currentTimeMillis() - time_s));
    }

    /**
     * Show the "distance too close" tip unless the user turned it off,
     * and schedule a message 5s later.
     */
    protected void diatanceTooCloseTip() {
        if(isFinishing()) {
            return;
        }
        boolean isNoTipEnvironmentAhead = CameraPreference.getBooleanValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference.getDistanceTooCloseTipPreferenceKey(), false);

        if (!isNoTipEnvironmentAhead) {
            // A new tip dialog is created on every call, replacing the reference to any earlier
            // one.
            mDistanceCloseTip = new FlashNotSupportTip(this, 4);

            mDistanceCloseTip
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the tip cancels the pending message 40, so the delayed
                            // step does not run after the user has closed it.
                            uiHandler
                                    .removeMessages(40);
                        }
                    });
            mDistanceCloseTip.show();
            // The rotation is applied after show, using the orientation compensation recorded
            // last.
            mDistanceCloseTip.setRotation(mOrientationCompensation);

            // Message 40 is posted 5 s after the tip is shown, and the dismiss listener cancels
            // it.
            uiHandler.sendEmptyMessageDelayed(40, 5000);
        }
    }

    /**
     * Show the "too brightness" tip unless the user turned it off,
     * and schedule a message 5s later.
     */
    protected void tooBrightnessTip() {
        if(isFinishing()) {
            return;
        }
        boolean isNoTipEnvironmentAhead = CameraPreference.getBooleanValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference.getTooBrightnessTipPreferenceKey(), false);

        if (!isNoTipEnvironmentAhead) {
            mBrightnessTip = new FlashNotSupportTip(this, 6);

            mBrightnessTip
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing cancels the pending message 43, matching the delayed post
                            // below.
                            uiHandler
                                    .removeMessages(43);
                        }
                    });
            mBrightnessTip.show();
            mBrightnessTip.setRotation(mOrientationCompensation);

            // Message 43 is posted 5 s after the brightness tip is shown.
            uiHandler.sendEmptyMessageDelayed(43, 5000);
        }
    }

    /**
     * check flash mode and version.
     */
    protected void checkSupport() {
        int tip = -1;
        // The tip codes are chosen in order. Code 1 means the model or flash is unsupported. Code
        // 0 means the image or the flash firmware needs an upgrade. Code 2 is used otherwise. Each
        // code is skipped when its "don't show" preference is true, and -1 means no tip.
        if ((mFlashManager == null) || (!mFlashManager.checkSupport())) {
            if (!CameraPreference
                    .getBooleanValue(
                            "CAMERA_PREFRENCES_ADV",
                            CameraPreference
                                    .getModelNotSupportTipPreferenceKey(),
                            false)) {
                tip = 1;
            }
        } else {
            if (((mPreview != null) && (!mPreview.isASUSNewImage()))
                    || ((mFlashManager != null) && (!mFlashManager.checkUpgrade()))) {
                if (!CameraPreference.getBooleanValue(
                        "CAMERA_PREFRENCES_ADV",
                        CameraPreference
                                .getImageUpdateTipPreferenceKey(),
                        false)) {
                    tip = 0;
                }
            } else {
                if (!CameraPreference
                        .getBooleanValue(
                                "CAMERA_PREFRENCES_ADV",
                                CameraPreference
                                        .getLongTimeNoUseTipPreferenceKey(),
                                false)) {
                    tip = 2;
                }
            }
        }
        // When guideActivateExternalFlash returns true, the long-time tip is dropped so the two do
        // not show together.
        if ((tip == 2) && (guideActivateExternalFlash())) {
            tip = -1;
        }
        // Skipping the dialog while finishing keeps it from being shown on a closing activity.
        if ((tip != -1) && (!isFinishing())) {
            mLongTimeTip = new FlashNotSupportTip(this, tip);
            mLongTimeTip.show();
            mLongTimeTip.setRotation(mOrientationCompensation);
        }
    }

    /**
     * show error tip
     */
    protected void showErrorTip() {
        Toast.makeText(this,
                this.getResources().getString(R.string.camera_error),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * check space left
     */
    protected void checkSpaceLeft() {
        // Shows a toast when Tools.isAvaiableSpace(50) returns false. Nothing else is stopped.
        if (!Tools.isAvaiableSpace(50)) {
            Toast.makeText(this,
                    this.getResources().getString(R.string.no_space),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
