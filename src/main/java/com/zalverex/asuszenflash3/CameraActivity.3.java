package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.broadcast.LockScreenBroadcastReceiver;
import com.allavan.sciflycam.ui.FunctionTipDialog;
import com.allavan.sciflycam.ui.ThumbnailFlinger;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ImageTools;
import com.talvevio.FlashManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Camera screen that hosts the preview, the image edit fragment, the thumbnail fly-out and the
 * external flash charge state.
 */
@SuppressLint({
		"DefaultLocale", "NewApi"
})
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {

    private FrameLayout rootLayout;

    private ImageView black_background;

    private boolean mBAlreadyTurnOnScreen = false;

    public int mWindowWidth;

    // Dialog
    private FunctionTipDialog mColorPreviewTip;

    public int mWindowHeight;

    private CameraHolder mHolder;

    private File mFile;

    private ImageEditFragment mImageEditFragment;

    private FragmentManager mFragmentManager;

    private FragmentTransaction mFragmentTransaction;

    private ThumbnailFlinger mThumbnailFlinger;

    private Handler mHandler;

    private Intent mIntent;

    private boolean mbFromThirdApp = false;

    private boolean mBNeedSavePic = false;

    private boolean mBImageEdit = false;

    private AudioManager mAudioManager;

    private int selectPostion = 0;

    private int mRingerMode = 0;

    private boolean mBSecureCamera = false;

    private FlashManager mFlashManager = null;

    private Bitmap thumbnail = null;

    private Preview mPreview = null;

    private boolean mBFirstTakePicture = true;

    private boolean mBFirstFocus = true;

    private boolean mBAllowFocus = true;

    private boolean mBAllowTakePicture = true;

    private boolean mBLongPressCameraKey = false;

    private int mWBState = 0;

    // ISO & Exposure & Luma
    private float mASUSISO = 0;

    private float mASUSLuma = 0;

    private float mASUSExposure = 0;

    private Uri mImageCaptureIntenUri = null;

    private int ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;

    private boolean isPicCorrectDone = true;

    private int mOrientationCompensation = 0;

    // Ends the thumbnail animation and detaches both overlay views that dealPreviewImage added.
    private Runnable mThumbnailDismissRun = new Runnable() {
        @Override
        public void run() {
            mThumbnailFlinger.doAnimationEnd();
            rootLayout.removeView(black_background);
            rootLayout.removeView(mThumbnailFlinger);
        }

    };

    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                // Takes the largest absolute axis value; readings (0.3, -1.4, 0.2) give 1.4, which
                // exceeds 1.0 and clears the focus state.
                float mxyRegion = Math.max(Math.abs(event.values[0]), Math.abs(event.values[1]));
                float mAccValue = Math.max(Math.abs(event.values[2]), mxyRegion);
                if (mAccValue > 1.0f) {
                    if (mPreview != null) {
                        mPreview.clearFocusState();
                    }

                }
            }

            // The same largest-axis rule applies to rotation rate, so turning the device also
            // drops the current focus.
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                float mxyRegion = Math.max(Math.abs(event.values[0]), Math.abs(event.values[1]));
                float mRotateVlaue = Math.max(Math.abs(event.values[2]), mxyRegion);

                if (mRotateVlaue > 1.0f) {
                    if (mPreview != null) {
                        mPreview.clearFocusState();
                    }

                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // Forwards accelerometer readings to the preview, if one exists.
    private SensorEventListener accelerometerListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mPreview != null) {
                mPreview.onAccelerometerSensorChanged(event);
            }
        }
    };

    // Forwards magnetic field readings to the preview, if one exists.
    private SensorEventListener magneticListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mPreview != null) {
                mPreview.onMagneticSensorChanged(event);
            }
        }
    };

    // pano flag
    public boolean panoFlag = false;

    private ExposureCorrect mExposureCorrect = new ExposureCorrect();

    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        final String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only image edit results that carry extras are handled; other request codes and empty
        // data are ignored.
        if (Constants.IMAGE_EDIT_RESULT_CODE == requestCode && data != null) {
            Bundle bundle = data.getExtras();
            if (null != bundle) {
                if (bundle.getBoolean("Image_save")) {
                    mBNeedSavePic = true;
                    selectPostion = bundle.getInt("Image_edit_select_index");
                    Log.i("CameraActivity", "editImage : " + selectPostion);
                    // The saved file is updated with the chosen filter before the gallery icon is
                    // refreshed.
                    updateLocalFile(selectPostion, mFile);

                    if (mExposureCorrect != null) {
                        Bitmap originalPhoto = null;
                        if (CameraApplication.getInstance().getOriginalBitmap() != null
                                && CameraApplication.getInstance().getThumbnailBitmap() != null) {
                            if (!CameraApplication.getInstance().getOriginalBitmap().isRecycled()) {
                                // The original is scaled to the thumbnail's size; if the original
                                // is recycled, the thumbnail itself is used as the source.
                                originalPhoto = ImageTools
                                        .zoomImage(CameraApplication.getInstance().getOriginalBitmap(),
                                                CameraApplication.getInstance().getThumbnailBitmap().getWidth(),
                                                CameraApplication.getInstance().getThumbnailBitmap().getHeight());
                            } else if (!CameraApplication.getInstance().getThumbnailBitmap().isRecycled()) {
                                originalPhoto = CameraApplication.getInstance().getThumbnailBitmap();
                            }

                        }

                        boolean lastEditedFilterWarmColor = false;
                        // Filters below Constants.index, other than the original one, run the
                        // white balance correction with mode 2; every other index uses mode 0.
                        if (selectPostion < Constants.index && selectPostion != Constants.originalIndex) {
                            lastEditedFilterWarmColor = true;
                        } else {
                            lastEditedFilterWarmColor = false;
                        }

                        if (originalPhoto != null) {
                            // selectPostion indexes Constants.u and Constants.v, so it must be
                            // within those arrays.
                            mExposureCorrect.whitebalance_correct(originalPhoto, originalPhoto.getWidth(),
                                    originalPhoto.getHeight(), Constants.u[selectPostion], Constants.v[selectPostion],
                                    lastEditedFilterWarmColor ? 2 : 0);
                            updateGalleryIconToBitmap(originalPhoto);
                        }
                    }

                } else {
                    // When the edit is discarded, the captured file is deleted; a third-party
                    // caller then gets its result at once and nothing else runs.
                    mBNeedSavePic = false;
                    if (mFile != null && mFile.exists()) {
                        mFile.delete();
                    }

                    if (isFromThirdApp()) {
                        afterTakePictureFromThirdApp(0);
                        return;
                    }
                }
            }
        }
    }

    protected void dealPreviewImage(final int time, File file, boolean mEditSign) {
        // Every new capture starts from filter index 3, whatever was picked last time.
        selectPostion = 3;
        if (mEditSign) {
            mFile = file;
            mBImageEdit = true;
            mImageEditFragment = new ImageEditFragment(mWindowWidth, mWindowHeight);
            mFragmentManager = getFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.add(R.id.camera_app_root, mImageEditFragment, "IMAGEEDIT");
            mFragmentTransaction.commitAllowingStateLoss();
            isFragmentShow = true;
            // The fragment gets the current orientation compensation right after the commit, so it
            // does not wait for a real configuration change.
            Configuration mConfiguration = new Configuration();
            mConfiguration.orientation = mOrientationCompensation;
            mImageEditFragment.onConfigurationChanged(mConfiguration);
        } else {
            rootLayout = (FrameLayout) findViewById(R.id.camera_app_root);
            LayoutInflater inflater = LayoutInflater.from(CameraActivity.this);
            if (black_background == null) {
                black_background = (ImageView) inflater.inflate(R.layout.black_background, null);
            }
            // addView throws if the child already has a parent, so each overlay is added only
            // while detached.
            if (black_background != null && black_background.getParent() == null) {
                rootLayout.addView(black_background);
            }
            if (mThumbnailFlinger == null) {
                mThumbnailFlinger = new ThumbnailFlinger(CameraActivity.this, mHandler);
            }
            // The rotated bitmap is set before the flinger is attached and animated, so the first
            // frame already shows the right rotation.
            setThumbnailFlingerRotation(mOrientationCompensation);
            if (mThumbnailFlinger != null && mThumbnailFlinger.getParent() == null) {
                rootLayout.addView(mThumbnailFlinger);
            }
            mThumbnailFlinger.doAnimationStart();
            // Removing the pending dismiss first lets rapid captures restart the timer, so only
            // one dismiss is ever queued.
            mHandler.removeCallbacks(mThumbnailDismissRun);
            mHandler.postDelayed(mThumbnailDismissRun, time);
        }
    }

    private void showColorPreviewTip() {
        if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getColorPreviewTipPreferenceKey(), false)) {
            if (null != mColorPreviewTip && mColorPreviewTip.isShowing()) {
                // The old dialog's listener is cleared before cancelling, so replacing it does not
                // run the preference logic below.
                mColorPreviewTip.setOnDismissListener(null);
                mColorPreviewTip.cancel();
            }
            mColorPreviewTip = new FunctionTipDialog(CameraActivity.this, 0);
            mColorPreviewTip.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The first dismissal only records that the tip was shown. A later dismissal,
                    // once that flag is set, turns the image edit preference off and applies the
                    // original filter.
                    if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getColorPreviewTipPreferenceKey(), false)) {
                        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                                CameraPreference.getImageEditPreferenceKey(), false);
                        onSureClick(Constants.originalIndex);
                    } else {
                        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                                CameraPreference.getColorPreviewTipPreferenceKey(), true);
                    }
                }
            });
            mColorPreviewTip.show();
            mColorPreviewTip.setRotation(mOrientationCompensation);
        }
    }

    public void responseHomeKey() {
        if (null != mColorPreviewTip && mColorPreviewTip.isShowing()) {
            mColorPreviewTip.cancel();
            // onCancelClick runs only while the tip flag is still unset when it is checked here.
            if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getColorPreviewTipPreferenceKey(), false)) {
                onCancelClick();
            }
        } else {
            onCancelClick();
        }
    }

    private void setThumbnailFlingerRotation(int mOrientation) {

        // Without a usable original bitmap, the flinger keeps whatever bitmap it had before.
        if (mThumbnailFlinger == null || CameraApplication.getInstance().getOriginalBitmap() == null
                || CameraApplication.getInstance().getOriginalBitmap().isRecycled()) {
            return;
        }

        Matrix m = new Matrix();
        // A 90 or 270 degree rotation gives a bitmap with width and height swapped.
        m.setRotate(mOrientation, CameraApplication.getInstance().getOriginalBitmap().getWidth(),
                CameraApplication.getInstance().getOriginalBitmap().getHeight());
        Bitmap dstBP = Bitmap.createBitmap(CameraApplication.getInstance().getOriginalBitmap(), 0, 0,
                CameraApplication.getInstance().getOriginalBitmap().getWidth(),
                CameraApplication.getInstance().getOriginalBitmap().getHeight(), m, true);
        mThumbnailFlinger.setBitmap(dstBP);

    }

    // Press Key
    private Handler keyHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 1 allows focusing again; message 2 starts a focus from a key press.
            switch (msg.what) {
            case 1:
                mBAllowFocus = true;
                break;

            case 2:
                if (null != mPreview) {
                    mPreview.focusByPressKey();
                }
                break;

            default:
                break;
            }

            super.handleMessage(msg);
        }
    };

    // lockscreen
    private LockScreenBroadcastReceiver.LockScreenListener mLockScreenListener = new LockScreenBroadcastReceiver.LockScreenListener() {

        @Override
        public void onUserPresent() {
            Log.d("CameraActivity", "onUserPresent");
        }

        @Override
        public void onScreenOn() {
            Log.d("CameraActivity", "onScreenOn : " + mBSecureCamera);
            mBAlreadyTurnOnScreen = true;
        }

        @Override
        public void onScreenOff() {
            Log.d("CameraActivity", "onScreenOff : " + mBSecureCamera);
            // Screen off tears down the preview and stops any flash charge. A secure-camera
            // session also exits the application, and its flag is cleared first.
            mBAlreadyTurnOnScreen = false;
            removePreview();
            if (null != mFlashManager) {
                mFlashManager.stopCharge();
            }
            if (mBSecureCamera) {
                mBSecureCamera = false;
                CameraApplication.getInstance().exit();
            }
        }

    };

    private int chargeTimes = 0;

    private final int GET_FLASH_CHARGE_DURATION = 1500;

    private int FLASH_CHARGE_TIME = 5000;

    private int PHOTE_NUMBER = 0;

    private int SPECIAL_BURST_TIMES = 0;

    @SuppressLint("HandlerLeak")
    private Handler flashHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // flash charge start
            case 46:
                // While charging, the shutter stays disabled and the battery icon shows empty
                // until message 47 re-enables it.
                mHolder.getExternalFlashCharge().setSpeed(getUfoPowerLevel());
                mHolder.getExternalFlashCharge().start() ;
                ShutterButtonImageResourceID = R.drawable.btn_ring_camera_flashmode_normal;
                mHolder.getShutterButton().setImageResource(ShutterButtonImageResourceID);
                mHolder.getShutterButton().setEnabled(false);
                mHolder.getExternalFlashCharge().getImageView().setBackgroundResource(R.drawable.flash_battery_null);
                mHolder.getExternalFlashCharge().setVisibility(View.VISIBLE);
                // Charge time is the power level plus three, in seconds; level 2 gives (2 + 3) *
                // 1000 = 5000 ms before message 47 ends the charge.
                FLASH_CHARGE_TIME = (getUfoPowerLevel() + 3) * 1000;
                flashHandler.sendEmptyMessageDelayed(47, FLASH_CHARGE_TIME);
                break;
            // flash charge end
            case 47:
                mHolder.getExternalFlashCharge().stop() ;
                // Drops any queued start message, so a pending 46 cannot restart the charge and
                // disable the shutter again once charging has ended.
                flashHandler.removeMessages(46);
                mHolder.getExternalFlashCharge().getImageView().setBackgroundResource(R.drawable.flash_battery_full);
                mHolder.getShutterButton().setEnabled(true);
                break;
            default:
                break;
            }
        }

    };

    // Each run takes one picture, so posting it repeatedly drives a burst.
    private Runnable flashBurstRun = new Runnable() {
        public void run() {
            takePicture();
        }
    } ;

    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    Log.i("CameraActivity", "home");

                    // The stored intent is dropped before the fragment responds to the home key.
                    mIntent = null;
                    if (null != mImageEditFragment && mImageEditFragment.isAdded()) {
                        responseHomeKey();
                    }

                    // Sessions from a third-party app or the secure camera finish and end the
                    // process on home, and the third-party flag is cleared for the rest.
                    if (isFromThirdApp() || mBSecureCamera) {

                        finish();
                        System.exit(0);
                    }
                    mbFromThirdApp = false;
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    // long press of the home key: nothing to do
                }
            }
        }
    };

    private boolean mBAfterTakePictureFromThirdApp = false;

    private String mCurrentISO = null;

    private ArrayList<Long> mUseFlashTime = new ArrayList<Long>();

    private String filePath = null;

    private boolean mBHasCameraPermission = true;

    private boolean mBHasStoragePermission = true;

    private boolean mBNeedFlashAttached = false;

    private boolean isFragmentShow = false;

    private ArrayList<String> mSecurePicList = new ArrayList<String>();

    private android.hardware.Sensor mSensor = null;

    private int mFragmentOrientation = 0;

    private Handler hideUfoSetupDialogHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                hideUfoSetupDialogUI();
                break;

            case 1:
                mHolder.getSetupButtonCoverView().setVisibility(View.VISIBLE);
                mHolder.getUfoSetupDialog().startActivateFlash();
                // A setup thread starts only while isThreadRun is unset; the runnable sets the
                // flag itself once it begins.
                if (!isThreadRun) {
                    Thread t = new Thread(sendable);
                    t.start();
                }
                break;

            default:
                break;
            }
        }
    };

    Runnable sendable = new Runnable() {
        @Override
        public void run() {

            isThreadRun = true;
            try {
                // Exceptions from flash setup are caught and printed, so the worker thread ends
                // instead of taking down the process.
                setupFlash();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean isThreadRun = false;

    private final int DIALOG_OPFLASH_SETUP_TIMEOUT = 8;

    private BroadcastReceiver mRingerModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                mRingerMode = getCurrentRingerMode();
                // Only when the ringer returns to normal is the notification stream muted or
                // unmuted to match the mute-sound preference.
                if (mRingerMode == AudioManager.RINGER_MODE_NORMAL && mAudioManager != null) {
                    mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,
                            CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                                    CameraPreference.getMuteSoundPreferenceKey(), false));
                }

            }
        }
    };
}
