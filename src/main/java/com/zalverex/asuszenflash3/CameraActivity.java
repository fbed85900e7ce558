package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.broadcast.LockScreenBroadcastReceiver;
import com.allavan.sciflycam.ui.ExpertDialog;
import com.allavan.sciflycam.ui.FlashExceptionDialog;
import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.allavan.sciflycam.ui.FunctionTipDialog;
import com.allavan.sciflycam.ui.RequestPermissionDialog;
import com.allavan.sciflycam.ui.ThumbnailFlinger;
import com.allavan.sciflycam.ui.Ufo.UfoSetupDialog;
import com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideISO;
import com.allavan.sciflycam.ui.imageview.detector.ScreenOrientationDetector;
import com.talvevio.FlashManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"DefaultLocale", "NewApi"})
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {

    private static final String TAG = "CameraActivity";

    // This is 15 * 60 * 1000 = 900,000 ms, or fifteen minutes.
    private static final long NO_USE_TIME = 15 * 60 * 1000;

    public final static int CAMERA_MODE_PHOTO = 1;

    public final static int CAMERA_MODE_VIDEO = 2;
    public final static int CAMERA_MODE_PANO = 3;

    // These flash mode codes are the distinct values 0 to 3. The camera mode codes above start at
    // 1, so 0 is not a valid camera mode.
    private static final int FLASH_MODE_AUTO = 0;
    private static final int FLASH_MODE_OFF = 1;
    private static final int FLASH_MODE_AUTO_POWER = 2;
    private static final int FLASH_MODE_MANUAL_POWER = 3;

    private int mOPFlashSetupFailedTimes;

    // 相机界面用到的控件
    private CameraHolder mHolder;

    private Timer mTimer;
    private MyTimerTask mTimerTask;

    private ScreenOrientationDetector mOrientationDetector;
    private CameraOrientationEventListener mOrientationListener;

    /**
     * 用来显示多张缩略图
     */
    private ThumbnailFlinger mThumbnailFlinger;

    private FrameLayout rootLayout;
    private ImageView black_background;
    private RelativeLayout image_edit;

    private Bitmap thumbnail = null;

    public int mWindowWidth;
    public int mWindowHeight;

    private boolean isCreated = false;

    private boolean isSupportsAutoStabilise = false;
    private boolean isSupportsForceVideo4k = false;
    private boolean isCameraCanInBackground = false;

    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    private Sensor mSensorMagnetic = null;
    private Sensor mLinearAcceleration = null;
    private Sensor mGyroscope = null;

    private AudioManager mAudioManager;
    private Handler mHandler;
    private Intent mIntent;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private PictureListFragment mGalleryFragment;
    private ImageEditFragment mImageEditFragment;
    public boolean mBpictureIsExit;
    private int mFlashPower;

    private LocationManager mLocationManager = null;
    private FlashManager mFlashManager = null;
    private FlashManagerListener mFlashManagerListener = null;
    private ExpertDialog mFlashBtnTip; // 闪光灯模式 自定义选项框

    private FlashNotSupportTip mBrightnessTip; // 亮度太暗提示
    private FlashNotSupportTip mChargeTip; // 未充电提示
    private FlashNotSupportTip mLongTimeTip; // 连续闪光耗电提示
    private FlashNotSupportTip mDistanceCloseTip; // 过近提示
    private FunctionTipDialog mColorPreviewTip;
    private FlashExceptionDialog mFlashExceptionDialog;
    private FlashExceptionDialog mCurrentDialog;

    private Preview mPreview = null;

    public boolean failed_to_scan = false;

    private boolean bFlashWork = false;

    private int ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;

    private int mSelectedFlashRes = 3;

    private int mCameraMode = CAMERA_MODE_PHOTO;
    public boolean is_test = false;
    public Bitmap gallery_bitmap = null;
    private String mLastPicName = null;
    private String mPictureISO = "auto";
    // This stays at ORIENTATION_UNKNOWN (-1) until a real orientation is stored, so -1 must be
    // read as "no reading yet" and not as an angle.
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mOrientationCompensation = 0;
    public int PopupSettingNum = -1;

    // This is created here, so it is never null while the activity exists.
    private ExposureCorrect mExposureCorrect = new ExposureCorrect();
    private LocationListener locationListener = null;
    public short Flash_power_num = 50;

    public byte adjust_num = 0;

    // These three lists start empty and not null, so they can be filled or read before any camera
    // sizes are known.
    private ArrayList<CameraController.Size> mSupportedPictureSize = new ArrayList<>();
    private ArrayList<String> mPictureSize = new ArrayList<>();
    private ArrayList<String> mAllPictureSize = new ArrayList<>();

    private GetPictureNum getPictureNum = null;

    private RequestPermissionDialog mRequestPermissionDialog;

    // Both flags start true, so the first pass through their code paths is treated as the first
    // run.
    private boolean mNeedOPFlashSetup = true;
    private boolean mFristInitISO = true;

    // Each flash callback is passed on as a message to uiHandler, so the handling runs on that
    // handler's looper thread and not on the caller's thread. Attach, detach and plain flash
    // messages are ignored.
    private class FlashManagerListener implements FlashManager.FlashManagerListener {

        @Override
        public void onFlashAttached(int devType) {
        }

        @Override
        public void onFlashDetached(int devType) {
        }

        @Override
        public void onNeednotFlash(int notFlashReason) {
            // The reason code goes in arg1, and what = 26 tells the handler which kind of event
            // this is.
            Message msg = uiHandler.obtainMessage();
            msg.what = 26;
            msg.arg1 = notFlashReason;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onFlashMsg(int msg) {

        }

        @Override
        public void onFlashWarnings(int warnings) {
            // The warning value goes in arg1 under what = 33.
            Message msg = uiHandler.obtainMessage();
            msg.what = 33;
            msg.arg1 = warnings;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onFlashError(int errno) {
            // Only message 28 is sent, so the errno value never reaches the handler.
            uiHandler.sendEmptyMessage(28);
        }

    }

    private OptimalityParameter mOptimalityParameter = null;

    // Each ISO picked from the side panel is saved at once in the "CAMERA_PREFRENCES_MAIN"
    // preferences, under the key given by CameraPreference.
    private class MainUIUfoISOListener implements UfoSideISO.MainUIUfoISOListener {
        @Override
        public void clickUfoISO(String value) {
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getISOPreferenceKey(), value);
        }
        
    }

    // Timer runs this task on its own background thread, so it only posts message 38 and leaves
    // the UI work to uiHandler. The null check covers a tick that fires while uiHandler is not
    // set.
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // periodic UFO button check
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(38);
            }
        }
    }

    // Both buttons post to the same handler. The what value tells them apart: 0 means cancel and 1
    // means OK.
    private class UfoSetupDialogListener implements UfoSetupDialog.UfoSetupDialogListener {
        @Override
        public void clickSetupCancle() {
            hideUfoSetupDialogHandler.sendEmptyMessage(0);
        }

        @Override
        public void clickSetupOK() {
            Log.d(TAG, "clickSetupOK");
            hideUfoSetupDialogHandler.sendEmptyMessage(1);
        }
    }

    // Finishing the third guide step opens the same UFO setup flow as the setup button.
    private class UfoGuideSetupViewListener implements UfoGuideSetupView.UfoGuideSetupViewListener {
        @Override
        public void clickGuideThree() {
            clickUFOSetupButton();
        }

    }

    LockScreenBroadcastReceiver lockScreenBroadcastReceiver = null;

    private short mDistance = 20;
    private int mDetectedDistance = 0;
    private boolean mBDistanceTooClose = false;

    private File mFile;
    private boolean mbFromThirdApp = false; // 来自第三方应用程序
    // 版本号
    private String mSoftVersion = "1.0.0";

    private boolean mBSecureCamera = false;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mBAlreadyTurnOnScreen = false;
    private KeyguardManager mKeyguardManager = null;
    private boolean mBCameraOpenDone = false;

    private UfoSideEnvironmentListener mUfoSideEnvironmentListener = null;
    private UfoSideFlashStrengthListener mUfoSideFlashStrengthListener = null;
    private MainUIUfoISOListener mMainUIUfoISOListener = null;
    private CameraSettingListener mCameraSettingListener = null;
    private UfoSetupDialogListener mUfoSetupDialogListener = null;
    private UfoSetupActivateDialogListener mUfoSetupActivateDialogListener = null;
    private UfoGuideSetupViewListener mUfoGuideSetupViewListener = null;

    public String guideFrist = null;

    private int mRingerMode = 0;

}
