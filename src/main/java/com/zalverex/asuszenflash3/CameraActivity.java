/*
 * Runs the camera screen, which drives a live preview and an optional external flash through
 * shutter press, flash arming, capture, optional filter editing and saving to the media store. A
 * capture starts in clickedTakePhoto or on a volume key. The preview then calls back into
 * MyCallBackForFlash: beforeTakePicture arms the flash through sendShutter and the black cloth
 * animation, and afterTakePicture starts the next charge cycle on flashHandler. The finished
 * picture returns on uiHandler as UPDATE_GALLERY_ICON, which either opens ImageEditFragment or
 * saves through updateLocalFile, a worker thread that rewrites the JPEG and ends in broadcastFile.
 * Timer ticks, flash events and delayed work reach the views as uiHandler messages. Settings
 * persist in two CameraPreference stores, and the fields bFlashWork, SPECIAL_BURST_TIMES,
 * isPicCorrectDone and selectPostion carry state from one of these steps to the next.
 */
package com.zalverex.asuszenflash3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.base.SoundManager;
import com.allavan.sciflycam.broadcast.LockScreenBroadcastReceiver;
import com.allavan.sciflycam.ui.ExpertDialog;
import com.allavan.sciflycam.ui.FlashExceptionDialog;
import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.allavan.sciflycam.ui.FunctionTipDialog;
import com.allavan.sciflycam.ui.RequestPermissionDialog;
import com.allavan.sciflycam.ui.ShutterBlackClothView;
import com.allavan.sciflycam.ui.ThumbnailFlinger;
import com.allavan.sciflycam.ui.Ufo.UfoSetupActivateDialog;
import com.allavan.sciflycam.ui.Ufo.UfoSetupDialog;
import com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView;
import com.allavan.sciflycam.ui.Ufo.setting.CameraSettingView;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideEnvironment;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideFlashStrength;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideISO;
import com.allavan.sciflycam.ui.imageview.detector.OnScreenOrientationChangeListener;
import com.allavan.sciflycam.ui.imageview.detector.ScreenOrientationDetector;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ExifUtil;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.ToastFactory;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Camera screen that hosts the preview, the image edit fragment, the thumbnail fly-out and the
 * external flash charge state.
 *
 * Camera screen that also receives image-edit and gallery callbacks. Camera, flash and tip events
 * arrive as numbered messages on uiHandler.
 *
 * DefaultLocale covers the String.format calls of getCurrentResolution and
 * getCurrentResolutionForTiming; they format with Locale.US, as the flash tables' sizes are
 * written in ASCII digits.
 */
@SuppressLint({"DefaultLocale", "NewApi"})
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {

    private static final String TAG = "CameraActivity";

    // Idle period after which MyTimerTask fires: 15 × 60 × 1000 = 900000 ms, fifteen minutes.
    // initTimer schedules it once per call, and LONG_TIME_NO_USE_START restarts it after each
    // resume and each flashed shot.
    private static final long NO_USE_TIME = 15 * 60 * 1000;

    // Values stored in mCameraMode. The shutter click handler captures only in CAMERA_MODE_PHOTO
    // and does nothing in CAMERA_MODE_VIDEO. setCameraMode treats the value 3 as a request to open
    // the gallery rather than as a mode to keep.
    public final static int CAMERA_MODE_PHOTO = 1;

    public final static int CAMERA_MODE_VIDEO = 2;
    public final static int CAMERA_MODE_PANO = 3;

    private static final int FLASH_MODE_AUTO = 0;
    private static final int FLASH_MODE_OFF = 1;
    private static final int FLASH_MODE_AUTO_POWER = 2;
    private static final int FLASH_MODE_MANUAL_POWER = 3;

    // Counts cancels of the activation dialog. The fifth cancel resets it to 0 and shows the
    // setup-timeout dialog; a confirmed activation also resets it to 0.
    private int mOPFlashSetupFailedTimes;

    // 相机界面用到的控件
    // All the view except the preview are placed in the holder.
    /** holds the main view. */
    private CameraHolder mHolder;

    // The daemon timer is created once by initTimer and reused. A fresh MyTimerTask is built for
    // every schedule because a java.util.TimerTask cannot be scheduled again once it has been
    // scheduled or cancelled.
    private Timer mTimer;
    private MyTimerTask mTimerTask;

    // mOrientationDetector only feeds mFragmentOrientation for the in-app gallery and stays
    // registered from openSensor until onDestroy. mOrientationListener drives
    // mOrientationCompensation for every on-screen control; onPause disables and drops it, and the
    // INIT_ORIENTATION message rebuilds it.
    private ScreenOrientationDetector mOrientationDetector;
    private CameraOrientationEventListener mOrientationListener;

    /**
     * 用来显示多张缩略图
     */
    private ThumbnailFlinger mThumbnailFlinger;

    // Overlay views for the post-capture thumbnail fly-out. dealPreviewImage attaches
    // black_background and mThumbnailFlinger to rootLayout, and mThumbnailDismissRun detaches them
    // again.
    private FrameLayout rootLayout;
    private ImageView black_background;
    private RelativeLayout image_edit;

    // Last video frame shown as the gallery icon. It is kept so that the next video thumbnail can
    // recycle it after replacing it.
    private Bitmap thumbnail = null;

    // Display size in pixels, read once in onCreate. It sizes the settings panel, the edit
    // fragment and the setup dialogs, and it is the yardstick OPEN_CAMERA_DONE uses to decide
    // which picture sizes to offer.
    public int mWindowWidth;
    public int mWindowHeight;

    /** whether activity is running. */
    private boolean isCreated = false;

    /** whether image stabilization support. */
    private boolean isSupportsAutoStabilise = false;
    /** whether force video 4k. */
    private boolean isSupportsForceVideo4k = false;
    // setWindowFlagsForCamera sets this to false, so onResume turns on the low-profile system UI.
    // initPreviewVar also passes it to the preview.
    private boolean isCameraCanInBackground = false;

    // Sensors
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

    /** audio manager. */
    private AudioManager mAudioManager;
    // Main-thread handler for Runnables such as the thumbnail dismissal and postRunnableOnUI. It
    // is created in initView, so removeRunnable and postRunnableOnUI do nothing before then.
    private Handler mHandler;
    /** the intent which started the activity. */
    private Intent mIntent;
    // Shared by the edit fragment and the in-app gallery fragment. Each show or hide begins a new
    // transaction and commits it allowing state loss.
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private PictureListFragment mGalleryFragment;
    private ImageEditFragment mImageEditFragment;
    // True while a picture exists to show on the gallery button. The capture path and
    // updateGalleryIcon set it.
    public boolean mBpictureIsExit;
    // Power value written into the EXIF comment. sendShutter sets it to ten times the shutter
    // power just before arming, so a power of 70 is recorded as 700.
    private int mFlashPower;

    /** manage locations. */
    private LocationManager mLocationManager = null;
    /** manage flash. */
    private FlashManager mFlashManager = null;
    /** a flashManagerListener. */
    private FlashManagerListener mFlashManagerListener = null;
    private ExpertDialog mFlashBtnTip; // 闪光灯模式 自定义选项框

    private FlashNotSupportTip mBrightnessTip; // 亮度太暗提示
    private FlashNotSupportTip mChargeTip; // 未充电提示
    private FlashNotSupportTip mLongTimeTip; // 连续闪光耗电提示
    // for FlashNotSupportTip
    private FlashNotSupportTip mDistanceCloseTip; // 过近提示
    // Dialog
    private FunctionTipDialog mColorPreviewTip;
    // mCurrentDialog holds the single dialog that showCamDialog creates. closeCamDialog cancels it
    // before a new one is built, and setDialogRotation keeps it turned with the device.
    private FlashExceptionDialog mFlashExceptionDialog;
    private FlashExceptionDialog mCurrentDialog;

    /** the view for displaying preview. */
    private Preview mPreview = null;

    // Set to true before a media scan is requested and cleared by the scan's completion callback.
    // broadcastFile tests it right after scanFile returns to decide whether to insert the
    // MediaStore row itself.
    public boolean failed_to_scan = false;

    // Whether the external flash fires for the current capture. checkShutter (through
    // triggerExternalFlash) and sendShutter reset it to false, and beginShutter's result sets it.
    // afterTakePicture and UPDATE_GALLERY_ICON then read it to choose between charging, editing
    // and the plain save.
    private boolean bFlashWork = false;

    // Current shutter icon resource. CHANGE_SHUTTER_BUTTON, the charge handler and
    // changeUFOFlashMode all write it before applying it, so the pressed and normal states stay
    // consistent with flash availability.
    private int ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;

    // Message 31 re-arms its timer only when this equals 2.
    // Index read by getExternalFlashMode; 3 starts in FLASH_ON_EX_OPEN.
    // Default flash mode 3. Only odd values are accepted when read back.
    /** current flash mode. */
    private int mSelectedFlashRes = 3;

    // 1 = photo mode, 2 = video mode
    private int mCameraMode = CAMERA_MODE_PHOTO;
    // Used for developing and interaction tests.
    public boolean is_test = false;
    // Circular bitmap last placed on the gallery button, or null when the button is blank. In
    // secure mode, clickPhotoButton opens the in-app gallery only when this is non-null.
    public Bitmap gallery_bitmap = null;
    // Name of the last picture saved during a secure session. While it is null in secure mode,
    // updateGalleryIcon shows a blank icon instead of the newest stored photo.
    private String mLastPicName = null;
    // ISO that sendShutter restores when the scene is too bright to fire the flash.
    private String mPictureISO = "auto";
    // Last rounded device orientation in degrees. It keeps its value while the sensor reports
    // ORIENTATION_UNKNOWN, for example when the phone points at the floor.
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /** record orientationCompensation. */
    private int mOrientationCompensation = 0;
    public int PopupSettingNum = -1;

    /** set correction parameter. */
    private ExposureCorrect mExposureCorrect = new ExposureCorrect();
    // Created by setupLocationListener only while location storing is enabled. onPause removes its
    // updates and clears it.
    private LocationListener locationListener = null;
    // Flash power kept as a short. initPowerData, getFlashPower and SeekCircleChange write it from
    // stored decimal strings.
    public short Flash_power_num = 50;

    // Flash compensation passed to beginShutter. Only the low byte of the stored integer survives,
    // as intChangeByte shows.
    public byte adjust_num = 0;

    // Picture sizes offered in settings. mSupportedPictureSize and mPictureSize are parallel lists
    // holding a size and its label at the same index, and refreshResol may narrow them to the
    // flash table. mAllPictureSize keeps every size that passed the window filter in
    // OPEN_CAMERA_DONE.
    private ArrayList<CameraController.Size> mSupportedPictureSize = new ArrayList<>();
    private ArrayList<String> mPictureSize = new ArrayList<>();
    private ArrayList<String> mAllPictureSize = new ArrayList<>();

    // Supplies the flash battery percentage that triggerExternalFlash, sendShutter and
    // LOW_FLASH_POWER compare against thresholds. It is also given uiHandler.
    private GetPictureNum getPictureNum = null;

    // Shown from onResume when a permission is missing. It is created only once, so later resumes
    // do not stack a second dialog.
    private RequestPermissionDialog mRequestPermissionDialog;

    // Set again by changeResolution and by setOpticalCommunication(true), and cleared once
    // activation is confirmed in clickSetupActivateOK.
    private boolean mNeedOPFlashSetup = true;
    // Makes OPEN_CAMERA_DONE call initView on the ISO panel only on the first camera opening;
    // later openings only reload the ISO list.
    private boolean mFristInitISO = true;

    /**
     * a listener for processing flash env. and power.
     */
    private class FlashManagerListener implements FlashManager.FlashManagerListener {

        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashAttached(int)
         */
        @Override
        public void onFlashAttached(int devType) {
        }

        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashDetached(int)
         */
        @Override
        public void onFlashDetached(int devType) {
        }

        /*
         *  (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onNeednotFlash(int)
         */
        @Override
        public void onNeednotFlash(int notFlashReason) {
            // The reason code goes in arg1, and what = 26 tells the handler which kind of event
            // this is.
            // Forwards the reason to the UI thread as message 26, with arg1 carrying the reason.
            // Flash manager events are relayed to uiHandler rather than handled here: 26 for no
            // flash needed, 33 for warnings and 28 for errors. The reason travels in arg1.
            Message msg = uiHandler.obtainMessage();
            msg.what = Constants.FLASH_NEED_NOT_WORK;
            msg.arg1 = notFlashReason;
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
        public void onFlashWarnings(int warnings) {
            // The warning value goes in arg1 under what = 33.
            // Forwards the warning reason to the UI thread as message 33, with arg1 carrying the
            // reason.
            Message msg = uiHandler.obtainMessage();
            msg.what = Constants.FLASH_WORK_WARNING;
            msg.arg1 = warnings;
            uiHandler.sendMessage(msg);
        }

        /*
         * (non-Javadoc)
         * @see com.talvevio.FlashManager.FlashManagerListener#onFlashError(int)
         */
        @Override
        public void onFlashError(int errno) {
            // Only message 28 is sent, so the errno value never reaches the handler.
            // The error code is not forwarded. Only message 28 is posted.
            uiHandler.sendEmptyMessage(Constants.FLASH_ERROR);
        }

    }

    /** optimalityParameter. */
    private OptimalityParameter mOptimalityParameter = null;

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
        public void clickUfoISO(String value) {
            // Persists the chosen ISO string in the main store. sendShutter reads this value back
            // only when the environment is neither indoor nor outdoor.
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getISOPreferenceKey(), value);
        }
        
    }

    // Timer runs this task on its own background thread, so it only posts message 38 and leaves
    // the UI work to uiHandler. The null check covers a tick that fires while uiHandler is not
    // set.
    // Runs on the Timer thread, so it only posts message 38 to uiHandler and touches no views.
    // TimerTask.run executes on the Timer's own thread, so the work is handed to uiHandler as
    // message 38.
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // periodic UFO button check
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(Constants.LONG_TIME_NO_USE);
            }
        }
    }

    /**
     * a listener for close or open UFO dialog.
     */
    private class UfoSetupDialogListener implements UfoSetupDialog.UfoSetupDialogListener {
        /*
         * (non-Javadoc)
         * @see
         * com.allavan.sciflycam.ui.Ufo.UfoSetupDialog.UfoSetupDialogListener#clickSetupCancle
         * ()
         */
        @Override
        public void clickSetupCancle() {
            // Message 0 hides the setup dialog on cancel, and message 1 is sent on OK.
            // The dialog result is posted as message 0 for cancel and 1 for OK instead of being
            // handled inline.
            hideUfoSetupDialogHandler.sendEmptyMessage(0);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.allavan.sciflycam.ui.Ufo.UfoSetupDialog.UfoSetupDialogListener#clickSetupOK()
         */
        @Override
        public void clickSetupOK() {
            Log.d(TAG, "clickSetupOK");
            hideUfoSetupDialogHandler.sendEmptyMessage(1);
        }
    }

    /**
     * a listener for processing UFO guide info.
     */
    private class UfoGuideSetupViewListener implements UfoGuideSetupView.UfoGuideSetupViewListener {
        /*
         * (non-Javadoc)
         * @see
         * com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView.UfoGuideSetupViewListener
         * #clickGuideThree()
         */
        @Override
        public void clickGuideThree() {
            // The third guide page leads straight into the flash setup dialog, as if the setup
            // button had been pressed.
            clickUFOSetupButton();
        }

    }

    // lock
    /** a lock screen broadcast receiver. */
    LockScreenBroadcastReceiver lockScreenBroadcastReceiver = null;

    // Flash distance passed to checkShutter and setOpticalFlashParameter. It starts at
    // DEFAULT_DISTANCE (20) and then follows the seek circle progress from SeekCircleChange.
    private short mDistance = DEFAULT_DISTANCE;
    // Physical focus distance reported by the last focus pass that was not cancelled.
    private int mDetectedDistance = 0;
    // Set when focus reports the subject too close for the paired flash. sendShutter then passes
    // distance 0 and skips the too-bright notice; afterTakePicture and every new focus result
    // clear it.
    private boolean mBDistanceTooClose = false;

    // The JPEG awaiting the edit decision. dealPreviewImage sets it; the edit result either
    // rewrites it through updateLocalFile or deletes it.
    private File mFile;
    /** is taking photo from third app.? */
    private boolean mbFromThirdApp = false; // 来自第三方应用程序
    // 版本号
    /** record the setup app version */
    private String mSoftVersion = "1.0.0";

    /** is take photo in the lock screen. */
    private boolean mBSecureCamera = false;
    // Wake lock built once in screenBright and acquired with a 500 ms timeout, so it releases
    // itself without an explicit release call.
    private PowerManager.WakeLock mWakeLock = null;
    // Tracks screen on/off from the lock screen receiver. screenBright takes the wake lock only
    // while this is false.
    private boolean mBAlreadyTurnOnScreen = false;
    /** KeyguardManager. */
    private KeyguardManager mKeyguardManager = null;
    // True from OPEN_CAMERA_DONE until the next OPEN_CAMERA message.
    private boolean mBCameraOpenDone = false;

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

    // Text for the first-run setup guide, chosen in onCreate. guideActivateExternalFlash shows it,
    // and checkSupport then drops the long-time-no-use tip in its favour.
    public String guideFrist = null;

    // Ringer mode cached by getCurrentRingerMode and written back by restoreRingerMode in onPause.
    private int mRingerMode = 0;

    // Set back to true by message 41.
    // While false, capture and exit are refused with a correction toast.
    /** making the picture corrected is completed or not. */
    private boolean isPicCorrectDone = true;
    /** the file path of saving picture */
    private String filePath = null;
    // Gate for shutter presses from the button and the volume keys. HIDE_CAMERA_BUTTON and an open
    // in-app gallery clear it; closing the gallery or losing the flash sets it again.
    private boolean mBAllowTakePicture = true;

    // A value above 0 keeps the flash edit path from being taken after capture.
    // 0 means no special burst; otherwise setSpecialBurst leaves 2 or 3.
    // Decremented once per capture with a fired flash while a special burst runs. At 0 or below
    // the burst stops, and only then can the delayed image-edit message be sent.
    private int SPECIAL_BURST_TIMES;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message.getData never returns null because it creates an empty Bundle on demand, so
            // the bundle checks below always pass. The UPDATE_GALLERY_ICON case reads the bundle
            // without a check and relies on this.
            Bundle mBundle = msg.getData();
            switch (msg.what) {
            case Constants.HIDE_CONTROL:
                hideMainControl(View.INVISIBLE);
                break;
            // Reads the file from the bundle but takes no further action with it.
            case Constants.BROADCAST_FILE:
                if (mBundle != null) {
                    File file = (File) mBundle.getSerializable("File");
                }
                break;
            // Video results: the file is scanned with the new-picture and new-video flags from the
            // bundle, and a frame of the video becomes the gallery icon.
            case Constants.BROADCAST_STRING:
                if (mBundle != null) {
                    String video_name = mBundle.getString("video_name");
                    if (video_name != null) {
                        File video1File = new File(video_name);
                        if (video1File != null) {
                            broadcastFile(video1File,
                                    mBundle.getBoolean("is_new_picture"),
                                    mBundle.getBoolean("is_new_video"));
                        }
                        updateGalleryIconToBitmap(video_name);
                    }
                }
                break;
            // The bundle holds the full "Bitmap", the "ThumbnailBitmap" and the saved "File". arg1
            // is the fly-out duration in ms and arg2 the rotation in degrees.
            case Constants.UPDATE_GALLERY_ICON: {
                // picture taken: rotate, show thumbnail, then save or edit
                Bitmap originalBitmap = (Bitmap) mBundle
                        .getParcelable("Bitmap");
                CameraApplication.getInstance().setThumbnailBitmap(
                        (Bitmap) mBundle.getParcelable("ThumbnailBitmap"));
                File file = (File) mBundle.getSerializable("File");
                if (originalBitmap != null) {
                    // Rotation is about the bitmap centre, and createBitmap enlarges the bounds to
                    // fit the result, so a 4000x3000 frame rotated by 90 comes out 3000x4000.
                    int rotation = msg.arg2;
                    if (rotation != 0) {
                        Matrix m = new Matrix();
                        m.setRotate(rotation, (float) originalBitmap
                                .getWidth() * 0.5f,
                                (float) originalBitmap.getHeight() * 0.5f);
                        originalBitmap = Bitmap.createBitmap(
                                originalBitmap, 0, 0, originalBitmap
                                        .getWidth(), originalBitmap
                                        .getHeight(), m, true);
                    }

                    // The upright bitmap is kept application-wide so that the edit callbacks, the
                    // thumbnail fly-out and the third-party result can all reuse it.
                    CameraApplication.getInstance().setOriginalBitmap(
                            originalBitmap);
                    setPictureIsExit(true);
                    updateGalleryIconToBitmap(originalBitmap);

                    int time = msg.arg1;

                    // Edit path: taken only for a flashed shot, with no special burst frames left
                    // and with image editing enabled in the advanced store. Otherwise the picture
                    // is saved directly below.
                    if (bFlashWork
                            && SPECIAL_BURST_TIMES <= 0
                            && CameraPreference
                                    .getBooleanValue(
                                            "CAMERA_PREFRENCES_ADV",
                                            CameraPreference
                                                    .getImageEditPreferenceKey(),
                                            false)) {
                        dealPreviewImage(time, file, true);
                    } else {
                        if (file != null) {
                            // Flashed shots, and one specific phone model on API 24 and later, go
                            // through updateLocalFile with the original index, so the JPEG is
                            // re-encoded with the EXIF comment before scanning. Other shots are
                            // only scanned.
                            if (bFlashWork
                                    || (PhoneModel.isASUS_ZU680KL() && Build.VERSION.SDK_INT > 23)) {
                                updateLocalFile(Constants.originalIndex,
                                    file);
                            } else {
                                broadcastFile(file, true, false);
                            }
                            filePath = file.getPath();
                        }
                        // A third-party capture ends here with RESULT_OK and skips the fly-out.
                        if (isFromThirdApp()) {
                            afterTakePictureFromThirdApp(Activity.RESULT_OK);
                        } else {
                            // The fly-out runs only when the stored burst count is 1 or less, so
                            // burst frames do not stack animations. A time of 0 also skips it.
                            if (Integer
                                    .parseInt(CameraPreference
                                            .getStringValue(
                                                    "CAMERA_PREFRENCES_ADV",
                                                    CameraPreference
                                                            .getBurstModePreferenceKey(),
                                                    "1")) <= 1) {
                                if (time > 0) {
                                    dealPreviewImage(time, file, false);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // The capture went ahead without focus: the shutter icon reverts to match flash
            // availability, both the preview burst and the special burst stop, and sound 2 plays
            // unless sound is muted.
            case Constants.TAKE_PICTURE_WITHOUT_FOCUS: {
                Toast.makeText(CameraActivity.this,
                        R.string.take_picture_without_focus, Toast.LENGTH_SHORT)
                        .show();
                if (mFlashManager != null && mFlashManager.isAvailable()) {
                    ShutterButtonImageResourceID = R.drawable.btn_ring_camera_flashmode_normal;
                } else {
                    ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;
                }
                mHolder.getShutterButton().setImageResource(
                        ShutterButtonImageResourceID);
                mPreview.stopBurstPhotos();
                stopSpecialBurst();
                if (!CameraPreference.getBooleanValue(
                        "CAMERA_PREFRENCES_ADV",
                        CameraPreference.getMuteSoundPreferenceKey(), false)) {
                    SoundManager.getSingleton().play(2);
                }
                break;
            }
            case Constants.OPEN_CAMERA_DONE:
                // camera opened: collect picture sizes and reset capture settings
                if (mPreview != null) {
                    // The flash manager is bound to the new camera and opened on every open,
                    // including after a camera switch or permission reopen.
                    if (mFlashManager != null) {
                        mFlashManager.setCamera(mPreview.getCamera());
                        mFlashManager.open();
                    }
                    stopSpecialBurst();
                    List<CameraController.Size> all_size = mPreview.getSupportedPictureSizes();
                    if (all_size != null) {
                        Log.i("CameraActivity", "mWindowHeight : " + mWindowHeight + "  " + mWindowWidth);
                        // A size is kept when its short side reaches the window's short side or
                        // its long side reaches the window's long side. On a 1080x1920 screen,
                        // 1280x720 is dropped while 1920x1080 and 4000x3000 are kept.
                        int window_min = Math.min(mWindowHeight, mWindowWidth);
                        int window_max = Math.max(mWindowHeight, mWindowWidth);
                        // All three lists are rebuilt from scratch so that a camera switch does
                        // not leave the previous camera's sizes behind.
                        mPictureSize.clear();
                        mAllPictureSize.clear();
                        mSupportedPictureSize.clear();

                        for (int i = 0; i < all_size.size(); i++) {
                            CameraController.Size size = all_size.get(i);
                            Log.i("CameraActivity", "size : " + all_size.get(i).width + "  "
                                    + all_size.get(i).height);
                            if (Math.min(size.height, size.width) >= window_min
                                    || Math.max(size.height, size.width) >= window_max) {
                                mSupportedPictureSize.add(size);

                                mPictureSize.add(ImageTools.getPictureSize(
                                        size.width, size.height));

                                mAllPictureSize.add(ImageTools.getPictureSize(
                                        size.width, size.height));
                            }
                        }
                        // With the flash attached, changeResol first moves the stored resolution
                        // to a flash-table size, and refreshResol then narrows the offered list to
                        // that table.
                        if (mFlashManager != null && mFlashManager.isAvailable()) {
                            changeResol(true);
                            refreshResol();
                        }

                        for (int i = 0; i < mSupportedPictureSize.size(); i++) {
                            Log.i("CameraActivity", "mSupportedPictureSize : "
                                    + mSupportedPictureSize.get(i).width
                                    + "  "
                                    + mSupportedPictureSize.get(i).height
                                    + " " + mPictureSize.get(i));
                        }
                    }
                    // If no resolution is stored yet for this camera, the size the camera opened
                    // with is stored under the front or back key, so the settings panel has a
                    // current value.
                    CameraController.Size size = mPreview.getPictureSize();
                    if (size != null) {
                        if (isFrontCamera()) {
                            if (getStringValuePhotoRate() == null) {
                                setStringValuePhotoRate(
                                        true,
                                        getPreview().getCameraId(), ImageTools
                                                .getPictureSize(size.width,
                                                        size.height));
                            }
                        } else {
                            if (getStringValuePhotoRate() == null) {
                                setStringValuePhotoRate(
                                        false,
                                        getPreview().getCameraId(),
                                        ImageTools.getPictureSize(size.width,
                                                size.height));
                            }
                        }
                    }
                    // CHECK_SUPPORT runs checkSupport only on the first open after onCreate,
                    // because that case clears isCreated.
                    uiHandler.sendEmptyMessage(Constants.CHECK_SUPPORT);
                    // Focus returns to continuous picture mode, and shutter speed and ISO return
                    // to automatic without being persisted, so values left by a flashed shot do
                    // not carry over to the new camera session.
                    mPreview.setFocusValue(
                            "focus_mode_continuous_picture",
                            true);
                    setShutterSpeed(0);
                    setISO("auto", false);
                    if (mBBackFromImageEdit) {
                        mBBackFromImageEdit = false;
                    }
                }
                // Any pending orientation setup is dropped and one is posted now, so the
                // orientation listener is enabled once the camera is up.
                uiHandler.removeMessages(Constants.INIT_ORIENTATION);
                uiHandler.sendEmptyMessage(Constants.INIT_ORIENTATION);
                // The ISO panel is loaded with the camera's supported ISO list on every open; its
                // view is set up only the first time.
                if (mHolder != null && mPreview.supportsISOs()) {
                    mHolder.getMainUIUfoISO().initISO(
                            mPreview.getSupportedISOs());
                    if (mFristInitISO) {
                        mHolder.getMainUIUfoISO().initView();
                        mFristInitISO = false;
                    }
                }
                mBCameraOpenDone = true;
                break;
            case Constants.CHANGE_SHUTTER_BUTTON: {
                // arg1: 0 = pressed icon, 1 = normal icon
                if (mFlashManager == null
                        || (mFlashManager != null && mFlashManager
                                .isAvailable())) {
                    // The flash-style icons are used when the flash is available and also when the
                    // manager is null. Only a manager that exists but is unavailable gets the
                    // plain icons.
                    if (msg.arg1 == 0) {
                        ShutterButtonImageResourceID = R.drawable.btn_ring_camera_flashmode_hover;

                    } else if (msg.arg1 == 1) {
                        ShutterButtonImageResourceID = R.drawable.btn_ring_camera_flashmode_normal;
                    }
                } else {
                    if (msg.arg1 == 0) {
                        ShutterButtonImageResourceID = R.drawable.btn_ring_camera_hover;

                    } else if (msg.arg1 == 1) {
                        ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;
                    }
                }
                mHolder.getShutterButton().setImageResource(
                        ShutterButtonImageResourceID);
                break;
            }
            // The preview reopens the camera. mBCameraOpenDone stays false until OPEN_CAMERA_DONE
            // arrives.
            case Constants.OPEN_CAMERA:
                Log.d("CameraActivity", "mHandler OPEN_CAMERA");
                mBCameraOpenDone = false;
                if (mPreview != null) {
                    mPreview.onResume();
                }
                break;
            // Closing clears the preview's stored location before pausing it.
            case Constants.ClOSE_CAMERA:
                pausePreView();
                break;
            // Camera switch: the black cloth closes over the preview at the start and is hidden at
            // the end. afterTakePicture also uses SWITCH_CAMERA_END to hide the cloth after a
            // capture.
            case Constants.SWITCH_CAMERA_START:
                if (mHolder != null) {
                    Log.i("CameraActivity", "SWITCH_CAMERA_START");
                    mHolder.getBlackCloth().closeSutterBlackCloth();
                }
                break;
            case Constants.SWITCH_CAMERA_END:
                if (mHolder != null) {
                    Log.i("CameraActivity", "SWITCH_CAMERA_END");
                    mHolder.getBlackCloth().setVisibility(View.INVISIBLE);
                }
                break;
            case Constants.NO_SPACE_TIP:
                checkSpaceLeft();
                break;
            case Constants.CAMERA_ERROR:
                showErrorTip();
                break;
            // The too-bright and too-close notices are suppressed in FLASH_AUTO, but the
            // low-battery notice always shows.
            case Constants.FLASH_NEED_NOT_WORK:
                if (msg.arg1 == FlashManager.FlashManagerListener.NOFLASH_TOO_BRIGHT) {
                    if (getExternalFlashMode() != FlashMode.FLASH_AUTO) {
                        tooBrightnessTip();
                    }
                }
                if (msg.arg1 == FlashManager.FlashManagerListener.NOFLASH_TOO_CLOSE) {
                    if (getExternalFlashMode() != FlashMode.FLASH_AUTO) {
                        ToastFactory.getToast(
                                CameraActivity.this,
                                getString(R.string.external_not_need_work_too_close),
                                Gravity.CENTER).show();
                    }
                }
                if (msg.arg1 == FlashManager.FlashManagerListener.NOFLASH_TOO_LOW_BATTERY) {
                    ToastFactory.getToast(
                            CameraActivity.this,
                            getString(R.string.external_not_need_work_too_low_battery),
                            Gravity.CENTER).show();
                }
                break;
            case Constants.FLASH_ERROR:
                Toast.makeText(
                        CameraActivity.this,
                        getResources().getString(
                                R.string.external_flash_nonsupport),
                        Toast.LENGTH_SHORT).show();
                break;
            // Below LowBatteryPower the user is told to check the battery, or, under the lower
            // FLASH_NOT_WORK_LOW_BATTERY_POWER threshold, that the flash will not fire.
            // triggerExternalFlash and sendShutter skip the flash under that same lower threshold.
            // setBatteryPower(false) follows either toast.
            case Constants.LOW_FLASH_POWER:
                if (getPictureNum != null
                        && getPictureNum.getBatteryPercent() < Constants.LowBatteryPower) {
                    if (getPictureNum.getBatteryPercent()
                            >= Constants.FLASH_NOT_WORK_LOW_BATTERY_POWER) {
                        Toast.makeText(
                                CameraActivity.this,
                                getResources().getString(
                                        R.string.external_connect_check_battery),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                CameraActivity.this,
                                getResources().getString(
                                        R.string.external_not_need_work_too_low_battery),
                                Toast.LENGTH_LONG).show();
                    }
                    getPictureNum.setBatteryPower(false);
                }
                break;
            case Constants.FLASH_PROMPT_BOX_VISIBLE:
                if (mHolder != null
                        && mSelectedFlashRes == 2) {
                    uiHandler.removeMessages(Constants.FLASH_PROMPT_BOX_INVISIBLE);
                    uiHandler.sendEmptyMessageDelayed(
                            Constants.FLASH_PROMPT_BOX_INVISIBLE, 5000);
                }
                break;
            // arg1 0 shows the too-close tip outside FLASH_AUTO, 4 shows the image-update tip
            // unless that tip's preference is true, and 3 reruns checkSupport.
            case Constants.FLASH_WORK_WARNING:
                if (msg.arg1 == 0) {
                    if (getExternalFlashMode() != FlashMode.FLASH_AUTO) {
                        diatanceTooCloseTip();
                    }
                }
                if (msg.arg1 == 4) {
                    boolean update = CameraPreference.getBooleanValue(
                            "CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageUpdateTipPreferenceKey(),
                            false);
                    if (!update) {
                        mLongTimeTip = new FlashNotSupportTip(
                                CameraActivity.this, FlashNotSupportTip.TIP_TYPE_IMAGE_UPDATE);
                        mLongTimeTip.show();
                        setDialogRotation(mOrientationCompensation);
                    }
                }
                if (msg.arg1 == 3) {
                    checkSupport();
                }
                break;
            // isCreated makes this run once per onCreate even though OPEN_CAMERA_DONE posts it on
            // every camera opening.
            case Constants.CHECK_SUPPORT:
                if (isCreated) {
                    isCreated = false;
                    checkSupport();
                }
                break;
            // Fired by MyTimerTask after fifteen idle minutes. The tip is built only while the
            // flash is available and the activity is not finishing.
            case Constants.LONG_TIME_NO_USE:
                Log.i("CameraActivity", "LONG_TIME_NO_USE");
                if (isNeedLongTimeNoUseTip()) {
                    mLongTimeTip = new FlashNotSupportTip(CameraActivity.this,
                            FlashNotSupportTip.TIP_TYPE_NO_USE);
                    mLongTimeTip
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                    mLongTimeTip.show();
                    mLongTimeTip.setRotation(mOrientationCompensation);
                }
                break;
            // Restarts the idle countdown: the pending task is cancelled and a fresh one is
            // scheduled, so each resume or flashed shot pushes the tip another fifteen minutes
            // away.
            case Constants.LONG_TIME_NO_USE_START:
                Log.i("CameraActivity", "LONG_TIME_NO_USE_START");
                if (isNeedLongTimeNoUseTip()) {
                    cleanTimer();
                    initTimer();
                }
                break;
            // The HIDE_*_TIP cases close their tip five seconds after it was shown. They skip a
            // tip that is already gone and do nothing while the activity is finishing.
            case Constants.HIDE_DIATANCE_TIP:
                if (mDistanceCloseTip != null && mDistanceCloseTip.isShowing()
                        && !isFinishing()) {
                    mDistanceCloseTip.cancel();
                }
                break;
            // updateLocalFile posts this as a 5 s fallback, and the scan callback brings it
            // forward to 500 ms. Either way, the gallery button and the back-key exit work again
            // afterwards.
            case Constants.PQ_CORRECT_DONE:
                Log.d("CameraActivity", "Constants.PQ_CORRECT_DONE : " + isPicCorrectDone);
                isPicCorrectDone = true;
                break;
            case Constants.HIDE_CHARGE_TIP:
                if (mChargeTip != null && mChargeTip.isShowing()
                        && !isFinishing()) {
                    mChargeTip.cancel();
                }
                break;
            case Constants.HIDE_BRIGHTNESS_TIP:
                if (mBrightnessTip != null && mBrightnessTip.isShowing()
                        && !isFinishing()) {
                    mBrightnessTip.cancel();
                }
                break;
            // Shows the progress indicator while a third-party result is being written.
            case Constants.SHOW_PROGRESS:
                if (mHolder != null && mHolder.getProgressDialog() != null) {
                    mHolder.getProgressDialog().setVisibility(View.VISIBLE);
                }
                break;
            // Disables the shutter button and the key gate together, so neither a tap nor a volume
            // key can start another shot.
            case Constants.HIDE_CAMERA_BUTTON:
                if (mHolder != null) {
                    mHolder.getShutterButton().setEnabled(false);
                    mBAllowTakePicture = false;
                }
                break;
            // Posted 200 ms after a gallery button press in a normal session.
            case Constants.START_GALLERY:
                clickedGallery();
                break;
            // The listener is created lazily because onPause discards it; if it already exists,
            // enable is called again.
            case Constants.INIT_ORIENTATION:
                if (mOrientationListener == null) {
                    mOrientationListener = new CameraOrientationEventListener(
                            CameraActivity.this);
                    mOrientationListener.enable();
                } else {
                    mOrientationListener.enable();
                }
                break;
            case Constants.HIDE_REQUEST_PERMISSIONS_DIALOG:
                if (mRequestPermissionDialog != null
                        && mRequestPermissionDialog.isShowing()) {
                    mRequestPermissionDialog.cancel();
                }
                break;
            // Posted 500 ms after onResume in a secure session to wake the screen over the lock
            // screen.
            case Constants.SCREEN_BRIGHT:
                screenBright();
                break;
            // Posted 2 s after onResume to reapply continuous focus once the camera has settled.
            case Constants.FOCUS:
                if (mPreview != null) {
                    mPreview.setFocusValue(
                            "focus_mode_continuous_picture",
                            true);
                }
                break;
            case Constants.TAKE_PIC:
                // TAKE_PIC, posted 500 ms after a long press of a volume key
                takePicFromKey();
                break;
            default:
                break;
            }
        };
    };

    /** The selected filter */
    private int selectPostion = 0;
    // True after an edit is saved. The next onResume consumes it and skips refreshing the gallery
    // icon, keeping the recoloured thumbnail set by the edit result.
    private boolean mBNeedSavePic = false;
    private boolean mBBackFromImageEdit = false;
    private boolean mBNeedRequestPermission = true;
    // True while the edit fragment or the in-app gallery is showing. It blocks focus-key handling
    // and volume-key capture, and it routes the back key to closing that screen.
    private boolean mBImageEdit = false;
    // Ends the thumbnail animation, then removes the dim background and the thumbnail view from
    // the root layout.
    // Ends the thumbnail animation and detaches both overlay views that dealPreviewImage added.
    private Runnable mThumbnailDismissRun = new Runnable() {

        @Override
        public void run() {
            mThumbnailFlinger.doAnimationEnd();
            rootLayout.removeView(black_background);
            rootLayout.removeView(mThumbnailFlinger);
        }
    };

    // getExternalFlashMode decodes mSelectedFlashRes into these: 0 auto, 1 off, 2 external auto, 3
    // external on. Any other value reads as FLASH_OFF, so an odd stored value such as 5 turns the
    // flash off.
    private enum FlashMode {
        FLASH_OFF, FLASH_AUTO, FLASH_ON_EX_AUTO, FLASH_ON_EX_OPEN
    }

    // Suppresses key auto-repeat. The first KEYCODE_CAMERA down clears mBFirstTakePicture and the
    // first KEYCODE_FOCUS down clears mBFirstFocus, so repeats are ignored. mBFirstFocus is reset
    // on focus key up and mBFirstTakePicture on volume key up.
    private boolean mBFirstTakePicture = true;

    private boolean mBFirstFocus = true;

    // Cleared on a camera key press so focus-key presses are ignored. Focus key up or keyHandler
    // message 1 sets it again.
    private boolean mBAllowFocus = true;

    // Set by onKeyLongPress. On key up, a long-pressed volume key shoots after 500 ms instead of
    // at once.
    private boolean mBLongPressCameraKey = false;

    // White balance state written into the EXIF comment. sendShutter resets it to 0 for a flashed
    // shot.
    private int mWBState = 0;

    // ISO & Exposure & Luma
    private float mASUSISO = 0;

    // Luma and exposure time are sampled from the preview when a flashed shot is prepared.
    // Exposure goes into the EXIF comment together with the ISO field above.
    private float mASUSLuma = 0;

    private float mASUSExposure = 0;

    /** The Uri which used to specified to save the output. */
    private Uri mImageCaptureIntenUri = null;

    // A linear acceleration (m/s²) or gyroscope rate (rad/s) above 1.0 on any axis clears the
    // preview's focus state. For example, values (0.3, -1.2, 0.1) give a maximum of 1.2 and
    // trigger it.
    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                float mxyRegion = Math.max(Math.abs(event.values[0]), Math.abs(event.values[1]));
                float mAccValue = Math.max(Math.abs(event.values[2]), mxyRegion);
                if (mAccValue > 1.0f) {
                    if (mPreview != null) {
                        mPreview.clearFocusState();
                    }

                }
            }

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

    // Forwards accelerometer events to the preview; events are dropped while there is no preview.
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
    // Events are dropped while no preview exists.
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

    // Returns the app label through PackageManager; onCreate stores it on the application
    // instance.
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    // Handles the edit result returned as an activity result. On save it rewrites the file with
    // the chosen filter and recolours the gallery icon; on discard it deletes the file and cancels
    // a third-party capture.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Constants.IMAGE_EDIT_RESULT_CODE == requestCode && data != null) {
            Bundle bundle = data.getExtras();
            if (null != bundle) {
                if (bundle.getBoolean("Image_save")) {
                    // Keeps the next onResume from replacing the recoloured icon with a MediaStore
                    // thumbnail.
                    mBNeedSavePic = true;
                    selectPostion = bundle.getInt("Image_edit_select_index");
                    Log.i("CameraActivity", "editImage : " + selectPostion);
                    updateLocalFile(selectPostion, mFile);

                    if (mExposureCorrect != null) {
                        Bitmap originalPhoto = null;
                        // The icon source is the original bitmap scaled to the thumbnail size, or
                        // the thumbnail itself once the original is recycled. Both bitmaps must
                        // exist for either path to be taken.
                        if (CameraApplication.getInstance().getOriginalBitmap() != null
                                && CameraApplication.getInstance().getThumbnailBitmap() != null) {
                            if (!CameraApplication.getInstance().getOriginalBitmap().isRecycled()) {
                                originalPhoto = ImageTools
                                        .zoomImage(CameraApplication.getInstance().getOriginalBitmap(),
                                                CameraApplication.getInstance().getThumbnailBitmap().getWidth(),
                                                CameraApplication.getInstance().getThumbnailBitmap().getHeight());
                            } else if (!CameraApplication.getInstance().getThumbnailBitmap().isRecycled()) {
                                originalPhoto = CameraApplication.getInstance().getThumbnailBitmap();
                            }

                        }

                        // Filters below Constants.index, other than the original, use correction
                        // mode 2; the original and the filters above it use mode 0.
                        boolean lastEditedFilterWarmColor = false;
                        if (selectPostion < Constants.index && selectPostion != Constants.originalIndex) {
                            lastEditedFilterWarmColor = true;
                        } else {
                            lastEditedFilterWarmColor = false;
                        }

                        if (originalPhoto != null) {
                            // Coefficients come from Constants.u and Constants.v at the chosen
                            // index, so that index must lie inside both arrays.
                            mExposureCorrect.whitebalance_correct(originalPhoto, originalPhoto.getWidth(),
                                    originalPhoto.getHeight(), Constants.u[selectPostion], Constants.v[selectPostion],
                                    lastEditedFilterWarmColor ? 2 : 0);
                            updateGalleryIconToBitmap(originalPhoto);
                        }
                    }

                } else {
                    mBNeedSavePic = false;
                    if (mFile != null && mFile.exists()) {
                        mFile.delete();
                    }

                    if (isFromThirdApp()) {
                        afterTakePictureFromThirdApp(Activity.RESULT_CANCELED);
                        return;
                    }
                }
            }
        }
    }

    // Shows the capture result. With mEditSign it opens ImageEditFragment over the file; otherwise
    // it plays the thumbnail fly-out for time ms. selectPostion is reset to 3 on every call,
    // before either branch.
    protected void dealPreviewImage(final int time, File file, boolean mEditSign) {
        selectPostion = 3;
        if (mEditSign) {
            mFile = file;
            mBImageEdit = true;
            // The fragment gets the window size and is committed allowing state loss, so a result
            // arriving after onSaveInstanceState does not throw.
            mImageEditFragment = new ImageEditFragment(mWindowWidth, mWindowHeight);
            mFragmentManager = getFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.add(R.id.camera_app_root, mImageEditFragment, "IMAGEEDIT");
            mFragmentTransaction.commitAllowingStateLoss();
            isFragmentShow = true;
            // The current rotation in degrees is handed to the fragment in
            // Configuration.orientation; setImageEditFragmentRotation does the same when the
            // device turns later.
            Configuration mConfiguration = new Configuration();
            mConfiguration.orientation = mOrientationCompensation;
            mImageEditFragment.onConfigurationChanged(mConfiguration);
            showColorPreviewTip();
        } else {
            // The dim background is inflated once and added only while detached, so back-to-back
            // captures reuse the same views instead of adding duplicates.
            rootLayout = (FrameLayout) findViewById(R.id.camera_app_root);
            LayoutInflater inflater = LayoutInflater.from(CameraActivity.this);
            if (black_background == null) {
                black_background = (ImageView) inflater.inflate(R.layout.black_background, null);
            }
            if (black_background != null && black_background.getParent() == null) {
                rootLayout.addView(black_background);
            }
            if (mThumbnailFlinger == null) {
                mThumbnailFlinger = new ThumbnailFlinger(CameraActivity.this, mHandler);
            }
            setThumbnailFlingerRotation(mOrientationCompensation);
            if (mThumbnailFlinger != null && mThumbnailFlinger.getParent() == null) {
                rootLayout.addView(mThumbnailFlinger);
            }
            mThumbnailFlinger.doAnimationStart();
            // Any pending dismissal is removed first, so a second capture restarts the fly-out's
            // countdown rather than letting the first one cut it short.
            mHandler.removeCallbacks(mThumbnailDismissRun);
            mHandler.postDelayed(mThumbnailDismissRun, time);
        }
    }

    // Shows the colour preview tip only while its preference is false. On dismiss, if the
    // preference reads true by then, image editing is turned off and the edit is confirmed with
    // the original filter; otherwise the preference is set to true so the tip does not return.
    private void showColorPreviewTip() {
        if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getColorPreviewTipPreferenceKey(), false)) {
            if (null != mColorPreviewTip && mColorPreviewTip.isShowing()) {
                // An older tip is cancelled without its dismiss listener, so its dismissal does
                // not change preferences or confirm an edit.
                mColorPreviewTip.setOnDismissListener(null);
                mColorPreviewTip.cancel();
            }
            mColorPreviewTip = new FunctionTipDialog(CameraActivity.this,
                    FunctionTipDialog.TIP_TYPE_COLOR_PREVIEW);
            mColorPreviewTip.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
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
            // Rotation is applied after show so the new dialog matches the current device
            // orientation.
            mColorPreviewTip.setRotation(mOrientationCompensation);
        }
    }

    // Closes the edit screen when home is pressed. With the colour tip open, the tip is cancelled,
    // and the edit is cancelled here only if the tip preference is still false; when it is true,
    // the tip's dismiss listener confirms the original filter instead.
    public void responseHomeKey() {
        if (null != mColorPreviewTip && mColorPreviewTip.isShowing()) {
            mColorPreviewTip.cancel();
            if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getColorPreviewTipPreferenceKey(), false)) {
                onCancelClick();
            }
        } else {
            onCancelClick();
        }
    }

    // Gives the fly-out a copy of the original bitmap rotated by the current compensation. It
    // returns early without a flinger or with a missing or recycled original, and it builds a new
    // bitmap on every call.
    private void setThumbnailFlingerRotation(int rotation) {

        if (mThumbnailFlinger == null || CameraApplication.getInstance().getOriginalBitmap() == null
                || CameraApplication.getInstance().getOriginalBitmap().isRecycled()) {
            return;
        }

        Matrix m = new Matrix();
        m.setRotate(rotation, CameraApplication.getInstance().getOriginalBitmap().getWidth(),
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
            switch (msg.what) {
            // Message 1 re-allows focus-key handling. SHORT_PRESS_FOCUS is posted 200 ms after a
            // focus key down and starts a key focus unless a camera key press removed it first.
            case 1:
                mBAllowFocus = true;
                break;

            case Constants.SHORT_PRESS_FOCUS:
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
            // Screen off detaches the preview and stops flash charging. In a secure session it
            // also clears the secure flag and exits the whole application.
            Log.d("CameraActivity", "onScreenOff : " + mBSecureCamera);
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

    // Set to 2 after a shot on which the flash did not fire and to 0 after one on which it did.
    private int chargeTimes = 0;

    private final int GET_FLASH_CHARGE_DURATION = 1500;

    // Recomputed on each charge as (power level + 3) × 1000 ms, so a level of 2 gives 5000 ms, the
    // same as the initial value.
    private int FLASH_CHARGE_TIME = 5000;

    private int PHOTE_NUMBER = 0;

    @SuppressLint("HandlerLeak")
    private Handler flashHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // flash charge start
            case Constants.START_FLASH_ELECTRIC:
                // Charging: the indicator animates at a speed tied to the power level, the battery
                // icon shows empty, and the shutter stays disabled until STOP_FLASH_ELECTRIC
                // arrives after FLASH_CHARGE_TIME.
                mHolder.getExternalFlashCharge().setSpeed(getUfoPowerLevel());
                mHolder.getExternalFlashCharge().start() ;
                ShutterButtonImageResourceID = R.drawable.btn_ring_camera_flashmode_normal;
                mHolder.getShutterButton().setImageResource(ShutterButtonImageResourceID);
                mHolder.getShutterButton().setEnabled(false);
                mHolder.getExternalFlashCharge().getImageView().setBackgroundResource(R.drawable.flash_battery_null);
                mHolder.getExternalFlashCharge().setVisibility(View.VISIBLE);
                FLASH_CHARGE_TIME = (getUfoPowerLevel() + 3) * 1000;
                flashHandler.sendEmptyMessageDelayed(Constants.STOP_FLASH_ELECTRIC, FLASH_CHARGE_TIME);
                break;
            // flash charge end
            case Constants.STOP_FLASH_ELECTRIC:
                // Ends charging: any pending start is dropped, the battery icon shows full and the
                // shutter is enabled again.
                mHolder.getExternalFlashCharge().stop() ;
                flashHandler.removeMessages(Constants.START_FLASH_ELECTRIC);
                mHolder.getExternalFlashCharge().getImageView().setBackgroundResource(R.drawable.flash_battery_full);
                mHolder.getShutterButton().setEnabled(true);
                break;
            default:
                break;
            }
        }

    };

    private Runnable flashBurstRun = new Runnable() {
        public void run() {
            takePicture();
        }
    } ;

    /** action is CLOSE_SYSTEM_DIALOGS. */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        // The home key arrives as ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey"; "recentapps"
        // is the long press and is ignored.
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

                    // mIntent is cleared before the third-party check, so that check now depends
                    // only on mbFromThirdApp and a stored output URI. A third-party or secure
                    // session finishes and ends the process.
                    mIntent = null;
                    if (null != mImageEditFragment && mImageEditFragment.isAdded()) {
                        responseHomeKey();
                    }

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

    // Set once a third-party result has been delivered. clickedTakePhoto refuses further shots
    // while it is true, and takePicture clears it.
    private boolean mBAfterTakePictureFromThirdApp = false;

    // ISO string chosen by the most recent sendShutter.
    private String mCurrentISO = null;

    // times of the recent flash uses, for the charge tip
    private ArrayList<Long> mUseFlashTime = new ArrayList<Long>();

    // Permission results from onRequestPermissionsResult; both must be true before the request
    // dialog is closed.
    private boolean mBHasCameraPermission = true;

    private boolean mBHasStoragePermission = true;

    // Set when permissions arrive while the flash is available. The next onResume consumes it and
    // posts INIT_FLASH_IMAGE_BY_CAMERA.
    private boolean mBNeedFlashAttached = false;

    // True while the edit fragment is shown; rotation updates reach that fragment only while it
    // is.
    private boolean isFragmentShow = false;

    // Paths saved during this session, newest first. In secure mode it is the only list the in-app
    // gallery shows, and onResume empties it for a secure session.
    private ArrayList<String> mSecurePicList = new ArrayList<String>();

    private android.hardware.Sensor mSensor = null;

    // Last orientation from ScreenOrientationDetector, handed to a gallery fragment when it opens.
    private int mFragmentOrientation = 0;

    // Receives the setup dialog's answers. Message 0 hides the dialog. Message 1 covers the setup
    // button, starts the activation animation and runs setupFlash on a new thread, unless
    // isThreadRun says a thread is already running.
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
                if (!isThreadRun) {
                    Thread t = new Thread(setupFlashRunnable);
                    t.start();
                }
                break;

            default:
                break;
            }
        }
    };

    // Runs setupFlash off the main thread. isThreadRun is set here and cleared at the end of
    // setupFlash; any exception is only printed.
    Runnable setupFlashRunnable = new Runnable() {
        @Override
        public void run() {

            isThreadRun = true;
            try {
                setupFlash();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean isThreadRun = false;

    // Dialog id that showCamDialog recognises for the setup-timeout dialog.
    private final int DIALOG_OPFLASH_SETUP_TIMEOUT = 8;

    // When the ringer returns to normal mode, the notification stream mute is reapplied from the
    // mute-sound preference.
    private BroadcastReceiver mRingerModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                mRingerMode = getCurrentRingerMode();
                if (mRingerMode == AudioManager.RINGER_MODE_NORMAL && mAudioManager != null) {
                    mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,
                            CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                                    CameraPreference.getMuteSoundPreferenceKey(), false));
                }

            }
        }
    };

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
            // For a third-party capture, the shutter is disabled and progress is shown before any
            // work begins.
            if (isFromThirdApp() && uiHandler != null) {
                uiHandler.sendEmptyMessage(Constants.HIDE_CAMERA_BUTTON);
                uiHandler.sendEmptyMessage(Constants.SHOW_PROGRESS);
            }
            // The gallery button and the back-key exit stay blocked until PQ_CORRECT_DONE. This 5
            // s post is the fallback in case the scan callback never brings it forward.
            isPicCorrectDone = false;
            Log.d("CameraActivity", "updateLocalFile");
            uiHandler.sendEmptyMessageDelayed(Constants.PQ_CORRECT_DONE, 5000);

            // Runs on a new thread: decode, colour-correct, re-encode, copy EXIF, swap the files
            // on disk, then scan.
            Runnable runnable = new Runnable() {
                public void run() {
                    // correct image
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A mutable bitmap is requested so it can be handed to whitebalance_correct
                    // and then recompressed.
                    options.inMutable = true;
                    options.inPurgeable = true;
                    String old_file_path = file.getAbsolutePath();
                    Bitmap bitmap = BitmapFactory.decodeFile(old_file_path, options);

                    if (bitmap != null) {
                        // correct image
                        if (mExposureCorrect != null) {
                            // Correction is skipped when the field selectPostion is the original
                            // index. The coefficients and mode themselves come from the positon
                            // argument.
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
                                // The temporary name replaces the last four characters with
                                // "p.jpg", so "/x/IMG_1.jpg" becomes "/x/IMG_1p.jpg". The path
                                // must end in a four-character extension.
                                int len = old_file_path.length() - 4;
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
                                    // Quality comes from the stored string, "90" by default. A
                                    // non-numeric value would throw NumberFormatException on this
                                    // worker thread.
                                    bitmap.compress(
                                            Bitmap.CompressFormat.JPEG,
                                            image_quality, outputStream);

                                    outputStream.flush();
                                    outputStream.close();

                                    // EXIF data is copied from the old file before that file is
                                    // deleted, together with the comment from getExifComment and
                                    // the correction state.
                                    ExifUtil
                                            .copyExifData(
                                                    file,
                                                    new_file,null,
                                                    getExifComment(), mExposureCorrect,
                                                    positon);
                                    // The original is deleted and the new file is renamed onto its
                                    // path, so callers keep using the same path and broadcastFile
                                    // scans that path.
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
                            bitmap.recycle();
                        }
                    }
                    // A third-party capture returns RESULT_OK from this thread whether or not the
                    // decode succeeded.
                    if (isFromThirdApp()) {
                        afterTakePictureFromThirdApp(Activity.RESULT_OK);
                    }
                }
            };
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

        // A secure session is one started with the isSecureCamera extra or while the keyguard
        // restricts input.
        mIntent = getIntent();
        if (mIntent != null) {
            Bundle bundle = mIntent.getExtras();
            if (bundle != null) {
                mBSecureCamera = bundle.getBoolean("isSecureCamera", false);
            }
            mKeyguardManager = (KeyguardManager) getApplicationContext()
                    .getSystemService(Activity.KEYGUARD_SERVICE);
            if (mBSecureCamera
                    || (mKeyguardManager.inKeyguardRestrictedInputMode())) {
                mBSecureCamera = true;
            }
        }
        isCreated = true; // Activity is running now

        CameraApplication.getInstance().addActivity(this);
        CameraApplication.getInstance().setApkName(this.getApplicationName());
        Util.cleanMemory(getApplicationContext());
        long time_s = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // Get main camera preference
        CameraPreference.initPreferences(getApplicationContext());
        // The main store is passed to clearPreferences on every creation. The advanced store is
        // left as it is and keeps values such as the run count.
        CameraPreference
                .clearPreferences("CAMERA_PREFRENCES_MAIN");
        setContentView(R.layout.activity_camera); // create interface

        // judge the intent from third app
        if (mIntent != null
                && "take_photo_from_third_app"
                        .equals(mIntent.getAction())) {
            // A third-party request is recognised by its action. Its output URI comes from
            // TakePhotoActivity's stored extras, not from this intent.
            mbFromThirdApp = true;
            mImageCaptureIntenUri = null;
            Bundle myExtras = TakePhotoActivity.getExtras();
            if (myExtras != null) {
                mImageCaptureIntenUri = myExtras
                        .getParcelable(MediaStore.EXTRA_OUTPUT);
            }
        }
        // Registered here and unregistered in onDestroy, so it covers the whole activity lifetime.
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
        // The first run posts PERMISSION_STATEMENT; the run count is then increased on every
        // creation.
        if (runcount == 0) {
            uiHandler.sendEmptyMessage(Constants.PERMISSION_STATEMENT);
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
        // A large memory class of at least 128 MB enables stabilisation. A memory class of at
        // least 128 MB, or a large class of at least 512 MB, enables forced 4K video.
        if (activityManager.getLargeMemoryClass() >= 128) { // in MB
            isSupportsAutoStabilise = true;
        }
        Log.d("CameraActivity", "supports_auto_stabilise? " + isSupportsAutoStabilise);

        if (activityManager.getMemoryClass() >= 128
                || activityManager.getLargeMemoryClass() >= 512) {
            isSupportsForceVideo4k = true;
        }
        Log.d("CameraActivity", "supports_force_video_4k? "
                + isSupportsForceVideo4k);

        setWindowFlagsForCamera();
        // open, create and register sensor
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Each sensor field stays null when the device lacks that sensor. onResume registers
        // listeners with the fields as they are.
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
        // openSensor registers its own accelerometer listener for the gallery orientation. That
        // listener stays registered until closeSensor runs in onDestroy.
        openSensor();

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // get latest flash preference
        mSelectedFlashRes = CameraPreference.getIntValue(
                        "CAMERA_PREFRENCES_ADV", CameraPreference
                                .getFlashModePreferenceKey(), 3);
        if (mSelectedFlashRes % 2 == 0) {
            mSelectedFlashRes = 3;
        }

        // get instance flashManager
        if(mFlashManager == null) {
            mFlashManager = FlashManager.getInstance(this.getApplicationContext());
        }
        getPictureNum = new GetPictureNum(this);
        getPictureNum.setHandler(uiHandler);

        // initiate image preview
        mPreview = new Preview(this, savedInstanceState,new MyCallBackForFlash());
        mPreview.setHudFocusListener(new MainFocusListener());
        // initView must run before the preview is added and before changeUFOFlashMode, because
        // both use mHolder.
        initView();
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
            mSoftVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the shutter icon and charge indicator for the current flash availability. When the
        // flash is available, this starts a charge cycle at once.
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
        // Only one guide text is chosen, in this order: first use, then system update, then
        // missing pairing.
        boolean IsSuccessfulPairing = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getSuccessfulPairingPreferenceKey(), false);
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
            mDistanceCloseTip = new FlashNotSupportTip(this, FlashNotSupportTip.TIP_TYPE_TOO_CLOSE);

            mDistanceCloseTip
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            uiHandler
                                    .removeMessages(40);
                        }
                    });
            mDistanceCloseTip.show();
            mDistanceCloseTip.setRotation(mOrientationCompensation);

            uiHandler.sendEmptyMessageDelayed(Constants.HIDE_DIATANCE_TIP, 5000);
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
            mBrightnessTip = new FlashNotSupportTip(this, FlashNotSupportTip.TIP_TYPE_TOO_BRIGHTNESS);

            mBrightnessTip
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            uiHandler
                                    .removeMessages(43);
                        }
                    });
            mBrightnessTip.show();
            mBrightnessTip.setRotation(mOrientationCompensation);

            uiHandler.sendEmptyMessageDelayed(Constants.HIDE_BRIGHTNESS_TIP, 5000);
        }
    }

    /**
     * check flash mode and version.
     */
    protected void checkSupport() {
        // Picks at most one tip: unsupported model first; then a failed preview image check or
        // flash upgrade check; then the long-time-no-use tip. Each tip is skipped when its
        // preference is true, and the last one gives way to the first-run guide when a guide text
        // exists.
        int tip = -1;
        if ((mFlashManager == null) || (!mFlashManager.checkSupport())) {
            if (!CameraPreference
                    .getBooleanValue(
                            "CAMERA_PREFRENCES_ADV",
                            CameraPreference
                                    .getModelNotSupportTipPreferenceKey(),
                            false)) {
                tip = FlashNotSupportTip.TIP_TYPE_NOT_SUPPORT_MODEL;
            }
        } else {
            if (((mPreview != null) && (!mPreview.isASUSNewImage()))
                    || ((mFlashManager != null) && (!mFlashManager.checkUpgrade()))) {
                if (!CameraPreference.getBooleanValue(
                        "CAMERA_PREFRENCES_ADV",
                        CameraPreference
                                .getImageUpdateTipPreferenceKey(),
                        false)) {
                    tip = FlashNotSupportTip.TIP_TYPE_IMAGE_UPDATE;
                }
            } else {
                if (!CameraPreference
                        .getBooleanValue(
                                "CAMERA_PREFRENCES_ADV",
                                CameraPreference
                                        .getLongTimeNoUseTipPreferenceKey(),
                                false)) {
                    tip = FlashNotSupportTip.TIP_TYPE_LONG_TIME_NO_USE;
                }
            }
        }
        if ((tip == FlashNotSupportTip.TIP_TYPE_LONG_TIME_NO_USE) && (guideActivateExternalFlash())) {
            tip = -1;
        }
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
        // Toasts only when Tools.isAvaiableSpace(50) reports too little room.
        if (!Tools.isAvaiableSpace(50)) {
            Toast.makeText(this,
                    this.getResources().getString(R.string.no_space),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Called through checkShutter before a capture. Every path leaves bFlashWork false and returns
    // false. With the flash usable and its battery under FLASH_NOT_WORK_LOW_BATTERY_POWER, it also
    // posts the low-battery notice.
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
                if ((getPictureNum != null) && (getPictureNum
                        .getBatteryPercent() < Constants.FLASH_NOT_WORK_LOW_BATTERY_POWER)) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = Constants.FLASH_NEED_NOT_WORK;
                    msg.arg1 = FlashManager.FlashManagerListener.NOFLASH_TOO_LOW_BATTERY;
                    uiHandler.sendMessage(msg);
                    bFlashWork = false;
                    return bFlashWork;
                }
            }

        }
        return bFlashWork;
    }

    // Pushes every stored setting into the preview after it is attached or reattached: flash,
    // resolution, video quality, effects, quality, grid, burst, focus rules and timing. Expert
    // mode is switched on first. White balance, ISO and exposure are applied only when the scene
    // mode is auto, and shutter speed and ISO are then reset to automatic without saving.
    private void initPreviewVar() {
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExpertModePreferenceKey(), true);
        if (mPreview != null) {
            long time_s = System.currentTimeMillis();
            mPreview.setHandler(uiHandler);
            mPreview.setDisplaySize(mWindowWidth, mWindowHeight);
            mPreview.setCameraInBackground(isCameraCanInBackground);
            mPreview.setTest(is_test);
            // Flash mode is stored per camera id and defaults to "flash_on".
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
        if ((mPreview != null) && (value != null)) {
            mPreview.setVideoQuality(value, cameraid);
        }
    }

    @Override
    protected void onResume() {
        Log.d("CameraActivity", "onResume");
        super.onResume();

        // The current brightness mode, and the level when the mode is manual, are saved so that
        // onStop can restore them before the screen is forced to manual at 255.
        saveSreenModeBrightness();
        setSreenModeBrightness();

        // Registered on each resume and unregistered on each pause.
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(mRingerModeReceiver, filter);

        if (mFlashManager != null && mFlashManagerListener != null) {
            mFlashManager.setListener(mFlashManagerListener);
        }
        initPowerData();
        if (null == mKeyguardManager) {
            mKeyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        }
        // A secure session starts with an empty session list and wakes the screen after 500 ms.
        if (mBSecureCamera) {
            mSecurePicList.clear();
            uiHandler.sendEmptyMessageDelayed(Constants.SCREEN_BRIGHT, 500);
        }

        // On API 23 and later, a missing storage or camera permission shows the request dialog
        // once and detaches the preview. Dismissing the dialog rechecks the permissions and
        // finishes the activity if one is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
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
            // The dialog's listener is removed before dismissing, so closing it here does not run
            // checkSelfPermission.
            if (mRequestPermissionDialog != null && mRequestPermissionDialog.isShowing()) {
                mRequestPermissionDialog.setOnDismissListener(null);
                mRequestPermissionDialog.dismiss();
            }
            // A resume resets the back-to-exit window.
            CameraApplication.getInstance().isToTime = false;
            Log.i("CameraActivity", "mPreview : " + mPreview);
            addPreview();
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(Constants.HIDE_FOCUS_RING);
            }

            // Null sensor fields are passed to registerListener as they are.
            mSensorManager.registerListener(this.accelerometerListener, mSensorAccelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this.magneticListener, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this.mSensorEventListener, mLinearAcceleration,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this.mSensorEventListener, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);

            if (!isCameraCanInBackground) {
                setImmersiveMode(true);
            }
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
                uiHandler.sendEmptyMessage(Constants.LONG_TIME_NO_USE_START);
            }
            if (getCurrentRingerMode() == AudioManager.RINGER_MODE_NORMAL && mAudioManager != null) {
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, CameraPreference.getBooleanValue(
                        "CAMERA_PREFRENCES_ADV", CameraPreference.getMuteSoundPreferenceKey(), false));
            }
            // Enabling the orientation listener is retried 5 s after resume, in addition to the
            // attempt from OPEN_CAMERA_DONE.
            uiHandler.sendEmptyMessageDelayed(Constants.INIT_ORIENTATION, 5000);
            // Bursts and timers left over from before the pause are cancelled.
            cleanTimerAndBurst();

            if (mBNeedFlashAttached) {
                mBNeedFlashAttached = false;
                uiHandler.sendEmptyMessage(Constants.INIT_FLASH_IMAGE_BY_CAMERA);
            }
            // Panel and dialog listeners are attached on every resume.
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
            uiHandler.removeMessages(Constants.FOCUS);
            uiHandler.sendEmptyMessageDelayed(Constants.FOCUS, 2000);
        }
    }

    // Reloads flash compensation and power from the advanced store as decimal strings.
    // Compensation keeps only its low byte, so 300 becomes 44, and power is cast to short.
    private void initPowerData() {
        // Flash External Power init

        String curNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashWidgeKey(), Integer.toString(0));

        adjust_num = intChangeByte(Integer.parseInt(curNum, 10));

        String curPowerNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashPowerKey(),
                Integer.toString(Constants.FLASH_POWER_INITIAL_VALUE));
        int IntFlashPower = Integer.parseInt(curPowerNum, 10);
        Flash_power_num = (short) IntFlashPower;
    }

    @Override
    protected void onPause() {
        Log.d("CameraActivity", "onPause");
        super.onPause();
        // Pending key shots and refocus messages are dropped so they cannot fire against a paused
        // preview.
        if (uiHandler != null) {
            uiHandler.removeMessages(Constants.TAKE_PIC);
            uiHandler.removeMessages(Constants.FOCUS);
        }
        mSensorManager.unregisterListener(this.accelerometerListener);
        mSensorManager.unregisterListener(this.magneticListener);
        mSensorManager.unregisterListener(this.mSensorEventListener);

        if (locationListener != null) {
            mLocationManager.removeUpdates(locationListener);
            locationListener = null;
        }

        // The flash stops reporting events until onResume sets the listener again.
        if (mFlashManager != null) {
            mFlashManager.setListener(null);
        }

        if (mAudioManager != null && getCurrentRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        }

        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        // restoreRingerMode writes back mRingerMode, which getCurrentRingerMode refreshes every
        // time it is read.
        restoreRingerMode();
        unregisterReceiver(mRingerModeReceiver);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("CameraActivity", "onStop");
        super.onStop();

        // The special burst stops, a third-party capture still open reports RESULT_CANCELED, and
        // the saved brightness is restored.
        stopSpecialBurst();
        if (isFromThirdApp()) {
            setResultCode(Activity.RESULT_CANCELED);
        }
        restoreSreenModeBrightness();
    }

    @Override
    protected void onDestroy() {
        Log.d("CameraActivity", "onDestroy");

        lockScreenBroadcastReceiver.unRegisterScreenActionReceiver(this);

        unregisterReceiver(mHomeKeyEventReceiver);

        // The flash manager is stopped, released and detached before the activity goes away.
        if (mFlashManager != null) {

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

        // Unless the activity is serving a third-party caller, destroying it ends the whole
        // process.
        if (!isFromThirdApp()) {
            System.exit(0);
        }
    }

    // The preview's location is cleared before it pauses.
    private void pausePreView() {
        mPreview.resetLocation();
        mPreview.onPause();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Builds the view holder and connects the shutter's click, long-click and touch events to
        // one listener. The settings panel is sized to a square of 90% of the window width and the
        // setup button area to half of 80%; on a 1080-pixel-wide screen that is 972x972 and
        // 432x432.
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

        settinglinearParams.height = mWindowWidth * 9 / 10;
        settinglinearParams.width = mWindowWidth * 9 / 10;
        mHolder.getSettingViewView().setLayoutParams(settinglinearParams);

        int setupDialogWidth = mWindowWidth * 4 / 5;
        ViewGroup.LayoutParams mSetupButtonViewPara = mHolder.getSetupButtonViewLayout().getLayoutParams();
        mSetupButtonViewPara.height = setupDialogWidth / 2;
        mSetupButtonViewPara.width = setupDialogWidth / 2;
        mHolder.getSetupButtonViewLayout().setLayoutParams(mSetupButtonViewPara);

        mHolder.getSetupButtonCoverView().setVisibility(View.INVISIBLE);

        // The logo view is hidden for third-party captures.
        if (isFromThirdApp()) {
            mHolder.hideASUSLogo();
        }

    }

    // When location storing is on and no listener exists, adds one on the "network" and "gps"
    // providers, each only if present, and forwards every fix to the preview. When storing is off,
    // removes an existing listener.
    private void setupLocationListener() {
        Log.d("CameraActivity", "setupLocationListener");

        boolean store_location = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getLocationPreferenceKey(), false);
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
                if ((isoString.contains(isoStringValues[i]))) {
                    break;
                }
            }
        }
        // The matched table value is not used; ISO 100 is always reported.
        return 100;
    }

    // Formats the preview's picture size as "WIDTHxHEIGHT", for example "4000x3000"; sendShutter
    // passes this to checkShutter. Returns null without a preview or a size.
    private String getCurrentResolution() {
        String text = null;
        if (mPreview != null) {
            CameraController.Size size = mPreview.getPictureSize();
            if (size != null) {
                text = String.format(Locale.US, "%dx%d", size.width, size.height);
            }
        }
        return text;
    }

	// One row from the latest-media query: MediaStore id, kind, content URI, DATE_TAKEN,
	// orientation in degrees (0 for videos) and file path.
	class Media {
		public long id;
		public boolean video;
		public Uri uri;
		public long date;
		public int orientation;
		public String path;

		Media(long id, boolean video, Uri uri, long date, int orientation,
			  String path) {
			this.id = id;
			this.video = video;
			this.uri = uri;
			this.date = date;
			this.orientation = orientation;
			this.path = path;
		}
	}

    
    
    /**
     * Starts the external flash shutter sequence; returns true only when the
     * picture is taken through the black cloth animation.
     */
    private boolean sendShutter() {
        boolean ret = false;
        FlashMode flashMode = getExternalFlashMode();
        if (flashMode != FlashMode.FLASH_OFF) {
            short iso = 100;
            String strResolution = null;
            short max = 70;
            short distance = 20;
            float realSHX;
            // Under the not-work battery threshold, the shot proceeds without flash and the method
            // returns false.
            if (getPictureNum != null
                    && getPictureNum.getBatteryPercent() < Constants.FLASH_NOT_WORK_LOW_BATTERY_POWER) {
                bFlashWork = false;
            } else if (mFlashManager != null) {
                // ISO, luma and exposure time are sampled now so the EXIF comment matches this
                // shot.
                mASUSISO = mPreview.getASUSISO();
                mASUSLuma = mPreview.getASUSLuma();
                mASUSExposure = mPreview.getASUSExposureTime();
                realSHX = mASUSISO * mASUSExposure;
                String environmentModel = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getEnvironmentModelPreferenceKey(), "preference_environment_indoor");
                
                String changedISO;
                // Indoor forces ISO "50" and outdoor forces "200"; any other environment uses the
                // stored ISO, "100" by default.
                if("preference_environment_indoor".equals(environmentModel)){
                    changedISO = "50";
                } else if("preference_environment_outdoor".equals(environmentModel)){
                    changedISO = "200";
                } else {
                    changedISO = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), "100");
                }
                mCurrentISO = changedISO;
                
                // In external-on mode, power comes from the level table divided by ten and
                // distance from the seek circle, with the infinity marker mapped to 5. In other
                // modes, max stays 70 and distance stays 20.
                if (flashMode == FlashMode.FLASH_ON_EX_OPEN) {
                    max = (short) (mFlashManager.XENON_UFO_POWER_LEVEL[getUfoPowerLevel()] / 10);
                    distance = mDistance;

                    if (distance == Constants.FLASH_POWER_NUMBER_INFINITY) {
                        distance = 5;
                    }
                }
                if (changedISO != null) {
                    iso = getCurrentISO(changedISO);
                }
                strResolution = getCurrentResolution();
                // A subject reported too close forces distance 0.
                if (mBDistanceTooClose) {
                    distance = 0;
                }

                // A bright scene skips the flash unless bright flashing is enabled. The notice is
                // sent only when the flash is paired and not already too close; shutter speed and
                // ISO are reset; and false is returned so the caller shoots without flash.
                if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBrightFlashingPreferenceKey(), false) 
                        && mPreview.isEnvLightHight()) {
                            
                    if (mFlashManagerListener != null && !mBDistanceTooClose) {
                        if(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), false)){
                            mFlashManagerListener.onNeednotFlash(
                                    FlashManager.FlashManagerListener.NOFLASH_TOO_BRIGHT);
                        }
                    }
                    bFlashWork = false;                  
                    setShutterSpeed(0);
                    setISO(mPictureISO, false);
                } else {
                    // The flash is armed only when checkShutter accepts the ISO, size and
                    // distance; beginShutter's result becomes bFlashWork.
                    mFlashPower = max * 10;
                    if (mFlashManager.checkShutter(iso,
                            strResolution, distance, false)
                            ) {
                        bFlashWork = mFlashManager.beginShutter(max, adjust_num);
                    }
                    // The ISO is copied into a final local because the listener runs later, once
                    // the cloth has closed.
                    final String setISO = changedISO;
                    if (mHolder != null) {
                        mHolder.getBlackCloth().setListener(
                                new ShutterBlackClothView.ShutterBlackClothViewListener() {
                                    @Override
                                    public void onAnimatorOpen() {
                                    }

                                    @Override
                                    public void onAnimatorClose() {
                                        // When the flash fires: focus is set to infinity for
                                        // distances over 10, after cancelling the pending refocus;
                                        // shutter speed switches to the flash value for this size;
                                        // and colour temperature is set.
                                        if (bFlashWork) {
                                            if (mDistance > 10) {
                                                uiHandler.removeMessages(Constants.FOCUS);
                                                mPreview.setFocusValue("focus_mode_infinity", false);
                                            }
                                            
                                            setShutterSpeed(Constants.SHUTTER_SPEED);
                                            setISO(setISO, false);
                                            mWBState = 0;           
                                            mPreview.setASUSColorTemp();
                                        }
                                        // The listener removes itself so that a later cloth
                                        // animation cannot start another shot.
                                        mHolder.getBlackCloth().setListener(null);
                                        // takePictureRun receives true when the flash is not
                                        // firing, the same value the non-flash paths pass.
                                        if (mPreview != null)
                                            mPreview.takePictureRun(!bFlashWork);
                                    }
                                });
                        mHolder.getBlackCloth().closeSutterBlackCloth();
                    }
                    
                    // true tells beforeTakePicture that the shot will be taken from the cloth
                    // callback, not at once.
                    ret = true;
                }
            }else{                            
                // Reached when mFlashManager is null.
                ToastFactory.getToast(this, "Xenon Flash " + getString(R.string.external_not_need_work_too_low_battery), Gravity.CENTER).show();
            }
        }
        return ret;
    }
        

    private boolean isSupportFlash() {
        return PhoneModel.isSupportFlashModel() && mPreview != null && mPreview.isASUSNewImage();
    }

    // A speed of 0 means automatic. Constants.SHUTTER_SPEED is replaced by the flash manager's
    // speed for the current "WxH" size; if the manager or the size is missing, the sentinel value
    // itself is passed on.
    private void setShutterSpeed(int speed) {
        if (mPreview != null) {
            // SHUTTER_SPEED means: use the flash shutter speed for the current picture size
            if(speed==Constants.SHUTTER_SPEED){
                final CameraController.Size currentSize = mPreview.getPictureSize();
                if (mFlashManager != null && currentSize != null) {
                    speed = (int) mFlashManager.getShutterSpeed(currentSize.width + "x" + currentSize.height);
                }
            }
            mPreview.setShutterSpeedForASUS(speed);
        }
    }
    
    

    /**
     * to notice user that someone is using flash so often.
     */
    protected void chargeTip(){
        // Shown unless its preference is set, and hidden automatically after 5 s.
        Log.i("CameraActivity", "chargeTip "+CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getChargeTipPreferenceKey(), false));
        if(!this.isFinishing()  
                && !CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getChargeTipPreferenceKey(), false)){
            mChargeTip = new FlashNotSupportTip(this, FlashNotSupportTip.TIP_TYPE_CHARGE);
            mChargeTip.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
                @Override
                public void onDismiss(DialogInterface dialog) {
                    uiHandler.removeMessages(Constants.HIDE_CHARGE_TIP);
                }
            });
            mChargeTip.show();
            setDialogRotation(mOrientationCompensation);

            uiHandler.sendEmptyMessageDelayed(Constants.HIDE_CHARGE_TIP, 5000L);
        }
    }
    // Keeps the last ten flash times; when the tenth falls within 90 s of the first, the charge
    // tip shows. For example, ten shots at 0, 9, …, 81 s give 81000 ms ≤ 90000 and trigger it, and
    // each further quick shot triggers it again.
    public void recordUseTime(){
        if(mUseFlashTime!=null){
            if(mUseFlashTime.size()>= 10){
                mUseFlashTime.remove(0);
            }
            mUseFlashTime.add(System.currentTimeMillis());
            if (mUseFlashTime.size() == 10
                    && mUseFlashTime.get(10 - 1)
                            - mUseFlashTime.get(0) <= 90000L) {//10 uses within 90 seconds
                chargeTip();
            }
        }
    }

    // The show-when-locked preference is only logged here. screenBright is where
    // FLAG_SHOW_WHEN_LOCKED gets set for secure sessions.
    private void setWindowFlagsForCamera() {
        Log.d("CameraActivity", "setWindowFlagsForCamera");

        // Enable FLAG_KEEP_SCREEN_ON
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getShowWhenLockedPreferenceKey(), true)) {
            Log.d("CameraActivity", "do show when locked");
        } else {
            Log.d("CameraActivity", "don't show when locked");
        }

        // Low-profile system UI
        setImmersiveMode(true);

        isCameraCanInBackground = false;

    }

    // Animates each control to the compensation angle over 200 ms and passes the angle to the
    // preview, tips, fragments and side panels. CameraOrientationEventListener calls it whenever
    // the compensation changes.
    public void updateInterfaceOrientation() {
        Log.d("CameraActivity", "updateInterfaceOrientation()");

        setViewRotation(mHolder.getShutterButton(), mOrientationCompensation);
        setViewRotation(mHolder.getFlashButton(), mOrientationCompensation);
        setViewRotation(mHolder.getSettingButton(), mOrientationCompensation);
        setViewRotation(mHolder.getPhotobgButton(), mOrientationCompensation);
        setViewRotation(mHolder.getExternalFlashCharge(), mOrientationCompensation);
        setViewRotation(mHolder.getSettingViewView().getExpandableListView(), mOrientationCompensation);

        setViewRotation(mHolder.getCamreButton(), mOrientationCompensation);
        setViewRotation(mHolder.getGeneralButton(), mOrientationCompensation);
        setViewRotation(mHolder.getAsusLog(), mOrientationCompensation);
        setViewRotation(mHolder.getUFOSetup(), mOrientationCompensation);
        setViewRotation(mHolder.getUfoSetupDialog(), mOrientationCompensation);
        setViewRotation(mHolder.getUfoSetupActivateDialog(), mOrientationCompensation);
        setViewRotation(mHolder.getProgressDialog(), mOrientationCompensation);

        setFilesDirPathRotation(mOrientationCompensation);
        setViewRotation(mHolder.getFilesDirPathView(), mOrientationCompensation);

        setDialogRotation(mOrientationCompensation);
        if(mPreview != null)
            mPreview.setUIRotation(mOrientationCompensation);
        setThumbnailFlingerRotation(mOrientationCompensation);
        setImageEditFragmentRotation(mOrientationCompensation);
        setGalleryFragmentRotation(mOrientationCompensation);
        setGuideSetupRotation(mOrientationCompensation);
        if(mHolder.getMainUIUfoFlashStrength()!=null){
            mHolder.getMainUIUfoFlashStrength().setUIRotation(mOrientationCompensation);
        }
        if(mHolder.getMainUIUfoEnvironment()!=null){
            mHolder.getMainUIUfoEnvironment().setUIRotation(mOrientationCompensation);
        }
        if(mHolder.getMainUIUfoISO()!=null){
            mHolder.getMainUIUfoISO().setUIRotation(mOrientationCompensation);
        }

    }
    private void setGuideSetupRotation(int rotation){
        if(mHolder!=null){
            mHolder.getUfoGuideSetupView().setRotation(rotation); 
        }
    }
    
    // Rotation reaches the edit fragment only while it is added and marked as shown.
    private void setImageEditFragmentRotation(int rotaion) {
        if(mImageEditFragment != null && mImageEditFragment.isAdded()){
            Configuration mConfiguration = new Configuration();
            mConfiguration.orientation = rotaion;
            if(isFragmentShow){
                mImageEditFragment.onConfigurationChanged(mConfiguration);
            }
        }
    }
    
    private void setGalleryFragmentRotation(int rotaion){
        if(mGalleryFragment!=null && mGalleryFragment.isAdded()){
            Configuration mConfiguration = new Configuration();
            mConfiguration.orientation = rotaion;
            mGalleryFragment.onConfigurationChanged(mConfiguration);
        }
    }

    // Each rotation animates over 200 ms with deceleration; null views are skipped.
    private void setViewRotation(View v, float rotation) {
            if (v != null) {
                v.animate().rotation(rotation).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
            }
    }

    // Uses abs(rotation)/90, so -90 counts as 90. Upright and upside-down use wrap-content height
    // with no shift. Sideways uses 90% of the window width and lifts the view by three dp units
    // plus the camera tab's height.
    public void setFilesDirPathRotation(int rotation) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mHolder.getFilesDirPathView().getLayoutParams();
        int getCamreButtonheight = mHolder.getCamreButton().getHeight();
        int rotationnum = Math.abs(rotation);
        switch (rotationnum/90) {
            case 0://0°
            case 2://180°
            case 4://360°
                layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                mHolder.getFilesDirPathView().animate().translationY(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                break;
            case 1://90°
            case 3://270°
                layoutParams.height = mWindowWidth*9 / 10;
                mHolder.getFilesDirPathView().animate().translationY(-Util.getDpSize(this) * 3 - getCamreButtonheight).setDuration(200)
                    .setInterpolator(new DecelerateInterpolator()).start();
            break;
        default:
            break;
        }
        mHolder.getFilesDirPathView().setLayoutParams(layoutParams);
    }

    // Opens the newest item in the app's folder in an external viewer. A stale URI falls back to
    // the whole images collection. The REVIEW action is tried first, and ACTION_VIEW only if
    // nothing handles it.
    public void clickedGallery() {
        Log.d("CameraActivity", "clickedGallery========>");
        // find most recent uri
        Uri uri = null;
        Media media = getLatestMedia(mCameraMode);
        if (media != null)
            uri = media.uri;

        if (uri != null) {
            Log.d("CameraActivity", "found most recent uri: " + uri);
            try {
                // Opening and closing a read descriptor proves the entry still resolves to a file.
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    Log.d("CameraActivity", "uri no longer exists (1): " + uri);
                    uri = null;
                } else
                    pfd.close();
            } catch (IOException ex) {
                Log.d("CameraActivity", "uri no longer exists (2): " + uri);
                uri = null;
            }
        }

        if (uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (!is_test) {

            Log.d("CameraActivity", "launch uri:" + uri);
            try {
                Intent intent = new Intent("com.android.camera.action.REVIEW", uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d("CameraActivity", "REVIEW_ACTION intent didn't work, try ACTION_VIEW");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                }

            }

        }
    }

    public void onFlashButtonClick() {
    }

    // Hides the zoom UI and applies the special burst rules. It then takes a picture unless a
    // third-party result was already delivered, the shutter gate is closed, or a single shot is
    // still in progress.
    public void clickedTakePhoto() {
        uiHandler.sendEmptyMessage(Constants.INIT_ZOOM_UI_INVISIBLE);
        Log.d("CameraActivity", "clickedTakePhoto");
        
        if (withTakePicture()) {
            if (!mBAfterTakePictureFromThirdApp && mBAllowTakePicture && !mPreview.isTakingPhotoNotBurst()) {
                takePicture();
            }
        }
    }

    // With a special burst pending, the preview is put into bursting state before the press.
    private void takePicture() {
        Log.d("CameraActivity", "takePicture");
        mBAfterTakePictureFromThirdApp = false;
        if (SPECIAL_BURST_TIMES > 0) {

            mPreview.setBurstingState(true);
        }
            mPreview.takePicturePressed();

    }

    // With the flash available, a key shot honours the disabled shutter, so volume keys cannot
    // shoot while the flash is charging.
    private void takePicFromKey() {
        if (mFlashManager == null || !mFlashManager.isAvailable()) {
            clickedTakePhoto();
        } else {
            if (mHolder.getShutterButton().isEnabled())
                clickedTakePhoto();
        }
    }

    // Sets the gallery button from the newest item in the app's folder, using the MediaStore mini
    // thumbnail rotated by its stored orientation. A blank icon is used when nothing is found or
    // when a secure session has saved nothing yet.
    public void updateGalleryIcon() {
        Log.d("CameraActivity", "updateGalleryIcon");
        long time_s = System.currentTimeMillis();

        Media media = getLatestMedia(mCameraMode);

        Bitmap thumbnail = null;
        if (media != null) {
            
            if (media.video) {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), media.id, MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            } else {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), media.id, MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            }

            if (thumbnail != null) {
                // For one phone model on API 24 and later, the thumbnail is rebuilt from the file
                // at the same size.
                if(PhoneModel.isASUS_ZU680KL() && Build.VERSION.SDK_INT > 23){
                    thumbnail = ImageTools.getImageThumbnail(media.path, thumbnail.getWidth(), thumbnail.getHeight());
                }
                Log.d("CameraActivity", "media.orientation: " + media.orientation);
                if (media.orientation != 0) {
                    Log.d("CameraActivity", "thumbnail size is " + thumbnail.getWidth() + " x " + thumbnail.getHeight());

                    Matrix matrix = new Matrix();
                    matrix.setRotate(media.orientation, (float) thumbnail.getWidth() * 0.5f,
                            (float) thumbnail.getHeight() * 0.5f);
                    try {
                        Bitmap rotated_thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                        // createBitmap may return the same object, so the source is recycled only
                        // when a new bitmap was made.
                        if (rotated_thumbnail != thumbnail) {
                            thumbnail.recycle();
                            thumbnail = rotated_thumbnail;
                        }
                    } catch (Throwable t) {
                        Log.d("CameraActivity", "failed to rotate thumbnail");
                    }
                }

            }
        }
        if (mBSecureCamera && mLastPicName == null) {
            thumbnail = null;
        }
        if (thumbnail != null) {
            Log.d("CameraActivity", "set gallery button to thumbnail");
            updateGalleryIconToBitmap(thumbnail);
            setPictureIsExit(true);
        } else {
            Log.d("CameraActivity", "set gallery button to blank");
            updateGalleryIconToBlank();
            setPictureIsExit(false);
        }

        Log.d("CameraActivity", "time to update gallery icon: " + (System.currentTimeMillis() - time_s));
        return;
    }

    public void setPictureIsExit(boolean state) {
        this.mBpictureIsExit = state;
    }

    public boolean getPictureIsExit() {
        return this.mBpictureIsExit;
    }
    // Restores the placeholder image and the grey backdrop. The padding is read first and written
    // back after the image change.
    private void updateGalleryIconToBlank() {
        Log.d("CameraActivity", "updateGalleryIconToBlank");
        final ImageButton galleryButton = (ImageButton) this.findViewById(R.id.photo_button);
        int bottom = galleryButton.getPaddingBottom();
        int top = galleryButton.getPaddingTop();
        int right = galleryButton.getPaddingRight();
        int left = galleryButton.getPaddingLeft();
        Log.d("CameraActivity", "padding: " + bottom);

        galleryButton.setImageBitmap(null);
        galleryButton.setImageResource(R.drawable.btn_control_photo);
        mHolder.getPhotobgButton().setBackgroundColor(Color.parseColor("#3e3e3e"));

        galleryButton.setPadding(left, top, right, bottom);
        gallery_bitmap = null;
    }

    // Only CAMERA_MODE_PHOTO changes mCameraMode; the value 3 opens the gallery instead. The
    // shutter icon is set to the plain image in every case.
    public void setCameraMode(int newMode) {
        Log.d("CameraActivity","setCameraMode = "+newMode);
        int resID = R.drawable.btn_ring_camera_normal;
        switch (newMode) {
        case CAMERA_MODE_PHOTO:
            mCameraMode = CAMERA_MODE_PHOTO;
            resID = R.drawable.btn_ring_camera_normal;
            break;
        case 3:
            clickedGallery();
            break;
        default:
            break;
        }

        mHolder.getShutterButton().setImageDrawable(getResources().getDrawable(resID));
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
            }
        });

    }

    private void setImmersiveMode(boolean on) {
        if (on) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    // True when the list contains the value; a null list gives false.
    private boolean isSupportedFlashValue(String value, List<String> mFlashModes) {
        return (mFlashModes != null && -1 != mFlashModes.indexOf(value));
    }

	// Inserts the image row directly, with the current picture size (0 when unknown), orientation
	// 0 and modified time in seconds, then announces it with both new-picture broadcasts.
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void insertMediaStoreImage(File photo_file) {
		Log.d("CameraActivity", "insertMediaStoreImage= " + photo_file.getAbsolutePath());
		int width = (mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().width);
		int height = (mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().height);
		int orientation = 0;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, photo_file.getAbsolutePath());
		values.put(MediaStore.Images.Media.SIZE, photo_file.length());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, photo_file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
		values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);

		values.put(MediaStore.Images.ImageColumns.WIDTH, width);
		values.put(MediaStore.Images.ImageColumns.HEIGHT, height);



		Uri u = null;

		u = getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Log.d("CameraActivity", "imageFileUri = " + u);

		if (u != null) {
			sendBroadcast(new Intent(
					"android.hardware.action.NEW_PICTURE", u));
			sendBroadcast(new Intent(
					"com.android.camera.NEW_PICTURE", u));
		}
	}

	// Video counterpart: inserts an mp4 row and sends the new-video broadcast.
	private void insertMediaStoreVideo(File photo_file) {
		Log.d("CameraActivity", "insertMediaStoreVideo= " + photo_file.getAbsolutePath());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, photo_file.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE, photo_file.length());
		values.put(MediaStore.Video.Media.DISPLAY_NAME, photo_file.getName());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);

		Uri u = null;
		u = getContentResolver().insert(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		Log.d("CameraActivity", "imageFileUri = " + u);
		if (u != null) {
			sendBroadcast(new Intent(
					"android.hardware.action.NEW_VIDEO", u));
		}
	}

	// Records the path in the session list, remembers the file name for a secure session, and asks
	// the media scanner to index the file. The scan callback sends the new-picture or new-video
	// broadcast and brings PQ_CORRECT_DONE forward to 500 ms.
	protected void broadcastFile(File file, final boolean is_new_picture,
								 final boolean is_new_video) {
		mSecurePicList.add(0, file.getPath());

		if (mBSecureCamera && file != null) {
			mLastPicName = file.getName();
		} else {
			mLastPicName = null;
		}
		Log.d("CameraActivity", "broadcastFile");

		if (!file.isDirectory()) {
			failed_to_scan = true;

			MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.d("CameraActivity", "Scanned " + path + ":");
							Log.d("CameraActivity", "-> uri=" + uri);
							if (is_new_picture) {
								sendBroadcast(new Intent(
										"android.hardware.action.NEW_PICTURE", uri));
								sendBroadcast(new Intent(
										"com.android.camera.NEW_PICTURE", uri));

								failed_to_scan = false;
								// The scanned row is queried back only for logging.
								String[] CONTENT_PROJECTION = { MediaStore.Images.Media.DATA,
										MediaStore.Images.Media.DISPLAY_NAME,
										MediaStore.Images.Media.MIME_TYPE,
										MediaStore.Images.Media.SIZE };
								Cursor c = getContentResolver().query(uri,
										CONTENT_PROJECTION, null, null, null);
								if (c == null) {
									Log.e("CameraActivity",
											"Couldn't resolve given uri [1]: "
													+ uri);
								} else if (!c.moveToFirst()) {
									Log.e("CameraActivity",
											"Couldn't resolve given uri [2]: "
													+ uri);
									c.close();
								} else {
									String file_path = c.getString(c
											.getColumnIndex(MediaStore.Images.Media.DATA));
									String file_name = c.getString(c
											.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
									String mime_type = c.getString(c
											.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
									Log.d("CameraActivity", "file_path: " + file_path);
									Log.d("CameraActivity", "file_name: " + file_name);
									Log.d("CameraActivity", "mime_type: " + mime_type);
									c.close();
								}
							} else if (is_new_video) {
								sendBroadcast(new Intent(
										"android.hardware.action.NEW_VIDEO", uri));

								failed_to_scan = false;
							} else {
								failed_to_scan = false;
							}

							Log.d("CameraActivity", "PQ_CORRECT_DONE : " + isPicCorrectDone);
							uiHandler.removeMessages(Constants.PQ_CORRECT_DONE);
							uiHandler.sendEmptyMessageDelayed(
									Constants.PQ_CORRECT_DONE, 500);
						}
					});
			// Fall back to inserting the media store entry directly if the scan did not complete synchronously
			if (failed_to_scan) {
				if (is_new_picture) {
					insertMediaStoreImage(file);
				}else if (is_new_video) {
					insertMediaStoreVideo(file);
				}
			}
		}
	}

	// Builds seven space-separated fields: delay timing, flash power, white balance state, app
	// version name, ISO, exposure time and colour temperature. Timing keeps only its low 16 bits,
	// so -1 becomes 65535. Returns null without a flash manager or a preview.
	protected String getExifComment() {
		int timingValue;

		if(mFlashManager == null || mPreview == null ){
			return null;
		}else{
			timingValue=mFlashManager.getCurrentDelayTiming()& 0xFFFF;
			return timingValue+ " " + mFlashPower + " " + mWBState + " "+ mSoftVersion+" "+mASUSISO+" "+mASUSExposure + " " + mPreview.getColorTemp();
		}
	}

	// Builds a video icon from a frame and scales it down to the button width, keeping the aspect
	// ratio: 1920x1080 into a 192-pixel button becomes 192x108. Extraction failures are swallowed,
	// and the old thumbnail is recycled only after it has been replaced.
	private void updateGalleryIconToBitmap(String video_name) {
		long time_s = System.currentTimeMillis();
		final Bitmap old_thumbnail = thumbnail;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video_name);
			thumbnail = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} finally {
			try {
				retriever.release();
			} catch (RuntimeException | IOException ex) {
			}
		}
		if (thumbnail != null && thumbnail != old_thumbnail) {
			ImageButton galleryButton = (ImageButton) findViewById(R.id.photo_button);

			final int width = thumbnail.getWidth();
			final int height = thumbnail.getHeight();
			Log.d("CameraActivity", "    video thumbnail size " + width + " x " + height);
			if (width > galleryButton.getWidth()) {
				float scale = (float) galleryButton.getWidth() / width;
				int new_width = Math.round(scale * width);
				int new_height = Math.round(scale * height);
				Log.d("CameraActivity", "    scale video thumbnail to "
						+ new_width + " x " + new_height);
				Bitmap scaled_thumbnail = Bitmap
						.createScaledBitmap(thumbnail, new_width, new_height,
								true);
				if (scaled_thumbnail != thumbnail) {
					thumbnail.recycle();
					thumbnail = scaled_thumbnail;
				}
			}
			updateGalleryIconToBitmap(thumbnail);
			if (old_thumbnail != null) {
				old_thumbnail.recycle();
			}
		}

		Log.d("CameraActivity", "    time to create thumbnail: "+ (System.currentTimeMillis() - time_s));
	}

	// Crops the bitmap to a circle, shows it on the gallery button and switches the backdrop to
	// the border drawable. A null or recycled circle leaves the image unchanged but still changes
	// the backdrop.
	private void updateGalleryIconToBitmap(Bitmap bitmap) {
		Log.d("CameraActivity", "updateGalleryIconToBitmap");
		Bitmap circleBitMap = ImageTools.getCircleBitmap(bitmap);

		ImageButton galleryButton = (ImageButton) findViewById(R.id.photo_button);

		if (circleBitMap != null && !circleBitMap.isRecycled()) {
			galleryButton.setImageBitmap(circleBitMap);
			gallery_bitmap = circleBitMap;
		}
		mHolder.getPhotobgButton().setBackgroundResource(R.drawable.boder);
	}

	public Camera getCamera() {
		return mPreview.getCamera();
	}

	public Preview getPreview() {
		return mPreview;
	}

	// removeRunnable and postRunnableOnUI act on mHandler and do nothing before initView has
	// created it.
	public void removeRunnable(Runnable run) {
		if (mHandler != null) {
			mHandler.removeCallbacks(run);
		}
	}

	public void postRunnableOnUI(Runnable run, long delay) {
		if (mHandler != null) {
			mHandler.postDelayed(run, delay);
		}
	}

	public CameraHolder getHolder() {
		return mHolder;
	}

	// This setter and several after it share one pattern: apply the value to the preview when its
	// camera is open, then persist it.
	public void setFlashMode(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setFlashMode(value);
		}
		if (value != null) {
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getFlashPreferenceKey(getPreview()
							.getCameraId()), value);
		}
	}

	public void setMuteSound(Boolean value) {
		if (mPreview.getCamera() != null) {
			mPreview.setMuteSound(value);
		}
		// The notification stream is muted or unmuted only in normal ringer mode.
		if (mAudioManager != null && getCurrentRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,
					value.booleanValue());
		}

		CameraPreference.setBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getMuteSoundPreferenceKey(), value);
	}

	public void setPhotoTimeDelay(String value) {
		if (value != null) {
			mPreview.setPhotoTimeDelay(value);
		}

		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getTimerPreferenceKey(), value);
	}

	// Burst mode reaches the preview only when no flash is available, because with the flash,
	// setSpecialBurst drives the preview. The value is persisted either way.
	public void setBrustMode(String value) {
		if (value != null
				&& (mFlashManager == null || !mFlashManager.isAvailable())) {
			mPreview.setBrustMode(value);
		}
		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getBurstModePreferenceKey(), value);
	}

	public void setImageQuality(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setImageQuality(value);
		}

		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getQualityPreferenceKey(), value);
	}

	public void setFaceDetect(Boolean value) {
		if (mPreview.getCamera() != null) {
			mPreview.setFaceDetect(value);
		}

		CameraPreference
				.setBooleanValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getFaceDetectionPreferenceKey(),
						value);
	}

	// Turns face detection off in the preview without touching the stored preference.
	public void setFaceDetectChangeMode() {
		if (mPreview.getCamera() != null) {
			mPreview.setFaceDetect(false);
		}
	}

	// For the front camera, ISO, exposure and white balance go back to auto and are saved; every
	// camera returns to scene mode auto.
	private void updateAuto() {
		if (mPreview != null) {
			if (getPreview().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				updateISO("auto", true);

				updateEV(0, true);
				updateWB("auto", true);
			}
			updateSceneMode("auto");
		}
	}

	private void updateISO(String value, boolean needSet) {
		if (needSet) {
			setISO(value, true);
		}
	}

	private void updateEV(int value, boolean needSet) {
		if (needSet) {
			setExposureCompensation(value + "");
		}
	}

	// A null mode means auto; it is applied and saved only when a preview exists.
	public void updateSceneMode(String mode) {
		if (mode == null) {
			mode = "auto";
		}
		if (mPreview != null) {
			mPreview.setSceneMode(mode);
			saveSceneMode(mode);
		}
	}

	private void updateWB(String mode, boolean needSet) {
		if (needSet) {
			setWhiteBalance(mode);
		}
	}

	// Note that the reset ISO value is "100", not "auto".
	private void saveSceneMode(String value) {
		if (value != null) {
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getSceneModePreferenceKey(), value);

			// A non-auto scene mode resets the manual white balance, ISO and exposure settings
			if (!value.equals("auto")) {
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getWhiteBalancePreferenceKey(), "auto");
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getISOPreferenceKey(), "100");
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getExposurePreferenceKey(), "0");
			}
		}
	}

	public void setExposureCompensation(String value) {
		if (mPreview != null && value != null) {
			mPreview.setExposureCompensation(value);
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getExposurePreferenceKey(), value);
		}
	}

	public void setFocusMode(String value) {
		if (mPreview != null) {
		}
	}

	// The ISO is applied, and applied once more if the preview reads back something different. It
	// is saved only when save is true.
	public void setISO(String value, boolean save) {
		if (mPreview != null && value != null) {
			mPreview.setISO(value);
			if (mPreview.getISO() != null && !mPreview.getISO().equals(value)) {
				mPreview.setISO(value);
			}

			if (save) {
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getISOPreferenceKey(), value);
			}
		}
	}

	public void setMeteringMode(String value) {
		if (mPreview != null) {
		}
	}

	public void setWhiteBalance(String value) {
		if (mPreview != null && value != null) {
			mPreview.setWhiteBalance(value,true);
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getWhiteBalancePreferenceKey(), value);
		}
	}

	public void setAntibanding(String value) {
		if (mPreview != null && value != null) {
			mPreview.setAntibanding(value);
		}
	}

	public void setPhotoResolution(int width, int height) {
		if (mPreview != null) {
			mPreview.setPhotoResolution(width, height);
		}
	}

	// Only the low byte of the decimal value is kept; a non-number throws NumberFormatException.
	public void setExternalFlashCompensation(String value) {
		adjust_num = intChangeByte(Integer.parseInt(value,10));
	}

	// True when the file lies directly inside the given folder
	private boolean isCustomPathFile(String file_name, String custom_name) {
		boolean bIsSetPath = false;
		if (file_name != null) {
			// The folder part is the text before the last "/". Equal length plus containment means
			// an exact match, so "/dcim/x/a.jpg" matches "/dcim/x" but "/dcim/x/sub/a.jpg" does
			// not.
			String path = file_name.substring(0, file_name.lastIndexOf("/"));

			if (path.length() == custom_name.length()) {
				bIsSetPath = file_name.contains(custom_name);
			} else {
				bIsSetPath = false;
			}
		}
		return bIsSetPath;
	}

	// Walks MediaStore rows newest first, by DATE_TAKEN and then id, with images limited to JPEG,
	// and returns the first whose file sits directly in the app's image folder, or null. Columns
	// are read by position: id at 0 and date at 1, then orientation at 2 and path at 3 for images,
	// or path at 2 for videos.
	private Media getLatestMedia(boolean video) {
		Media media = null;
		Uri baseUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = video ? new String[] { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA } : new String[] {
				MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA };
		String selection = video ? "" : "mime_type='image/jpeg'";
		String order = video ? MediaStore.Video.Media.DATE_TAKEN + " DESC,"
				+ MediaStore.Video.Media._ID + " DESC" : MediaStore.Images.Media.DATE_TAKEN + " DESC,"
				+ MediaStore.Images.Media._ID + " DESC";
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(baseUri, // URI
					projection, // Select columns
					selection, null, // Selection args (none).
					order // Order by
			);

			String imageFolderAbsolutePath = ImageTools.getImageFolder()
					.getAbsolutePath();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String name;
					if (video) {
						name = cursor.getString(2);
					} else {
						name = cursor.getString(3);
					}

					if (isCustomPathFile(name, imageFolderAbsolutePath)) {
						long id = cursor.getLong(0);
						long date = cursor.getLong(1);
						int orientation = video ? 0 : cursor.getInt(2);
						Uri uri = ContentUris.withAppendedId(baseUri, id);
						Log.d("CameraActivity", "found most recent uri for " + (video ? "video" : "images")
								+ ": " + uri + "===>"+ name);
						media = new Media(id, video, uri, date, orientation,
								name);
						break;
					} else {
						// moveToNext runs before the isAfterLast check, so the loop ends right
						// after the last row.
						cursor.moveToNext();
						if (cursor.isAfterLast()) {
							break;
						}
					}
				} while (true);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return media;
	}

	// Queries the preferred kind first: videos when media_type equals
	// MediaRecorder.OutputFormat.MPEG_4, images otherwise. The other kind is queried only if the
	// first finds nothing.
	private Media getLatestMedia(int media_type) {
		Media image_media = null;
		Media video_media = null;
		if (media_type == MediaRecorder.OutputFormat.MPEG_4) {
			video_media = getLatestMedia(true);
			if (video_media == null) {
				image_media = getLatestMedia(false);
			}
		} else {
			image_media = getLatestMedia(false);
			if (image_media == null) {
				video_media = getLatestMedia(true);
			}
		}
		Media media = null;
		if (image_media != null && video_media == null) {
			Log.d("CameraActivity", "only found images");
			media = image_media;
		} else if (image_media == null && video_media != null) {
			Log.d("CameraActivity", "only found videos");
			media = video_media;
		} else if (image_media != null && video_media != null) {
			Log.d("CameraActivity", "found images and videos");
			Log.d("CameraActivity", "latest image date: " + image_media.date);
			Log.d("CameraActivity", "latest video date: " + video_media.date);
			if (image_media.date >= video_media.date) {
				Log.d("CameraActivity", "latest image is newer");
				media = image_media;
			} else {
				Log.d("CameraActivity", "latest video is newer");
				media = video_media;
			}
		}
		return media;
	}

	// Camera and volume long presses are flagged so that their key up delays the shot.
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mBLongPressCameraKey = true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Tracking is started so that holding a volume key reaches onKeyLongPress. Volume downs
		// are then consumed, so the system volume does not change; every key is also consumed
		// during a single shot or while the activation dialog is showing.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// tracked, so that holding the key reaches onKeyLongPress
			event.startTracking();
		}
		if ((mPreview != null && mPreview.isTakingPhotoNotBurst())
				|| (mHolder != null && mHolder
				.getUfoSetupActivateDialog().getVisibility() == View.VISIBLE)
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		// A first focus key down schedules a key focus 200 ms later. A running timer countdown or
		// an open editor blocks it.
		if (keyCode == KeyEvent.KEYCODE_FOCUS
				&& mBAllowFocus
				&& mBFirstFocus
				&& mPreview != null
				&& !mPreview.isOnTimer() && !mBImageEdit) {
			mBFirstFocus = false;
			mPreview.setKeyUpFlag(false);
			keyHandler.sendEmptyMessageDelayed(Constants.SHORT_PRESS_FOCUS, 200);
		}

		// A camera key down cancels that pending focus and blocks further focus-key handling.
		if (keyCode == KeyEvent.KEYCODE_CAMERA
				&& mBFirstTakePicture) {
			mBFirstTakePicture = false;
			keyHandler.removeMessages(Constants.SHORT_PRESS_FOCUS);

			mBAllowFocus = false;

		}

		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((mPreview != null && mPreview.isTakingPhotoNotBurst())
                || (mHolder != null && mHolder.getUfoSetupActivateDialog()
                        .getVisibility()==View.VISIBLE)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            mBFirstFocus = true;
            mBAllowFocus = true;
            mPreview.setKeyUpFlag(true);
        }
        
        // A volume key up acts as the shutter: panels close and the picture is taken at once, or
        // 500 ms later after a long press.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mBFirstTakePicture = true;
            if (mBAllowTakePicture && !mBImageEdit) {
                hideMainControl(0);
                if (mBLongPressCameraKey) {
                    uiHandler.sendEmptyMessageDelayed(Constants.TAKE_PIC, 500);
                } else {
                    takePicFromKey();
                }
            }
            mBLongPressCameraKey = false;
        }

        // Back key cases in priority order; every branch consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mHolder != null && mHolder.getUfoGuideSetupView().getGuideView().getVisibility() == View.VISIBLE)
            {
                // the setup guide is showing: the back key is consumed without action
            }
            else if (mGalleryFragment != null && mGalleryFragment.isAdded()) {
                hideGalleryFragment();
            } else if (mBImageEdit) {
                onCancelClick();
            } else if ((mHolder.getNewSettingLayout().getVisibility() == View.VISIBLE)) {
                hideMainControl(0);
            } else if (!isPicCorrectDone) {
                ToastFactory.getToast(this,
                        getResources().getString(R.string.correct_picture),Gravity.CENTER).show();
            } else {
                // The first press shows the "press again" toast, sets isToTime and schedules the
                // application's task for 2 s. A second press while isToTime holds leaves: a
                // third-party capture returns RESULT_CANCELED, otherwise the camera is released
                // and the activity finishes.
                if (!CameraApplication.getInstance().isToTime) {
                    ToastFactory.hideToast();
                    CameraApplication.getInstance().isToTime = true;
                    Toast.makeText(
                            CameraActivity.this,
                            getResources().getString(
                                    R.string.click_exit),
                            Toast.LENGTH_SHORT).show();
                    if (!CameraApplication.getInstance().hasTask) {
                        CameraApplication.getInstance().resetTask();
                        CameraApplication.getInstance().timer.schedule(
                                CameraApplication.getInstance().task,
                                2000);
                    }
                } else {
                    if (isFromThirdApp()) {
                        afterTakePictureFromThirdApp(RESULT_CANCELED);
                    } else {
                        if (mPreview != null) {
                            mPreview.releaseCamera();
                        }
                        CameraApplication.getInstance().removeActivity(this);
                        finish();
                    }
                }
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    // Stores the progress as the flash power, both under the shared key and under the current
    // flash mode's key, and uses the same value as mDistance. The distance text is progress/20
    // floored to one decimal, so 37 becomes "1.8".
    public void SeekCircleChange(int nProgress) {
        Flash_power_num = getShort(nProgress);
        CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",CameraPreference.getExternalFlashPowerKey(), Integer.toString(nProgress));
        String strFlashMode =CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",CameraPreference.getExternalFlashModePreferenceKey(),"LowNoiseMode");
        if (strFlashMode.equals("NightBacklightMode")) {
            CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getNightBackLightPowerKey(), Integer.toString(nProgress));
        } else if (strFlashMode.equals("LowNoiseMode")) {
                CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getLowLightPowerKey(), Integer.toString(nProgress));
        }
        mDistance = (short) nProgress;
        DecimalFormat df = new DecimalFormat("##0.0");
        df.setRoundingMode(RoundingMode.FLOOR);
        String distanceText = df.format(nProgress / 20.0f);
        new StringBuilder(distanceText).append(" M").toString();
    }

    public void LongclickFlashButton() {

    }

    // Closes the panels and asks through a dialog; continuing launches the external camera app and
    // exits.
    public void clickFlashButton() {

        hideMainControl(0);
            mFlashBtnTip = new ExpertDialog(this, R.string.flash_button_tip);
            mFlashBtnTip.setCallBack(new ExpertDialog.CallBack() {
                @Override
                public void onResult(boolean isContinue) {
                    if (isContinue) {
                        startASUSCamera();
                    }
                }
            });
            mFlashBtnTip.show();
            mFlashBtnTip.setRotation(mOrientationCompensation);
    }

    // Blocked while correction runs. A normal session opens the external viewer after 200 ms. A
    // secure session shows PictureListFragment with only this session's paths and blocks capture
    // while it is open.
    public void clickPhotoButton() {
        hideMainControl(0);
        if (isPicCorrectDone) {
            if (!mBSecureCamera) {
                if (this.mPreview != null) {
                    mPreview.setDrawFocusFlag(false);
                }
                ToastFactory.hideToast();
                if (uiHandler != null) {
                    uiHandler.removeMessages(Constants.START_GALLERY);
                    uiHandler.sendEmptyMessageDelayed(Constants.START_GALLERY, 200);
                }
            } else {
                ToastFactory.hideToast();
                if (gallery_bitmap != null) {
                    mGalleryFragment = new PictureListFragment();
                    mGalleryFragment.setImageList(mSecurePicList);
                    mFragmentManager = getFragmentManager();
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.add(R.id.camera_app_root,mGalleryFragment, "GAllERY");
                    mFragmentTransaction.commitAllowingStateLoss();
                    mBImageEdit = true;
                    mBAllowTakePicture = false;
                    mGalleryFragment.initOrientation(mFragmentOrientation);
                }
            }
        } else {
            ToastFactory.getToast(this,
                    getResources().getString(R.string.correct_picture),Gravity.CENTER).show();
        }
    }
    // Closes every panel except settings, then toggles the settings panel.
    public void clickSettingButton() {
        hideMainControl(1);
        newsettingView();
    }

    // Returns the low byte of res: 300 (0x12C) gives 44, and 200 gives -56 because byte is signed.
    private byte intChangeByte(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (res & 0xFF);
        targets[1] = (byte) ((res & 0xFF00) >> 8);
        targets[2] = (byte) ((res & 0xFF0000) >> 16);
        targets[3] = (byte) ((res & 0xFF000000) >> 24);
        return targets[0];
    }

    // Keeps only the low 16 bits of value, read as a signed short: 100 stays 100, 70000 (0x11170)
    // becomes 4464, and 40000 becomes -25536.
    private short getShort(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) ((value & 0xFF00) >> 8);
        bytes[2] = (byte) ((value & 0xFF0000) >> 16);
        bytes[3] = (byte) ((value & 0xFF000000) >> 24);
        return (short)((bytes[0] & 0x00FF) | ((bytes[1] << 8) & 0xFF00));
    }

    // Camera id 1 counts as front; with no preview, the camera counts as rear.
    private boolean isFrontCamera() {
        boolean bFront = false;
        if (getPreview() != null) {
            if (getPreview().getCameraId() == 1) {
                bFront = true;
            } else {
                bFront = false;
            }
        } else {
            bFront = false;
        }
        return bFront;
    }

    private FlashMode getExternalFlashMode() {

        FlashMode mFlashMode = FlashMode.FLASH_OFF;
        switch (mSelectedFlashRes) {
        case 0:
            mFlashMode = FlashMode.FLASH_AUTO;
            break;
        case 1:
            mFlashMode = FlashMode.FLASH_OFF;
            break;
        case 2:
            mFlashMode = FlashMode.FLASH_ON_EX_AUTO;
            break;
        case 3:
            mFlashMode = FlashMode.FLASH_ON_EX_OPEN;
            break;
        default:
            break;
        }
        return mFlashMode;
    }

    // With an available flash on the rear camera, a stored burst of n becomes SPECIAL_BURST_TIMES,
    // which this class drives: "1" gives 0, "3" gives 3, and "5" is capped at 3 with the
    // preference rewritten to "3". The preview is set to single shots and its GUI hidden.
    // Otherwise the preview gets the stored burst mode. Nothing changes while a special burst is
    // already running.
    public void setSpecialBurst() {
        if (!isSpecialBurst()) {
            if (mFlashManager != null && mFlashManager.isAvailable()
                    && !isFrontCamera()) {
                String nBurtTimes = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                        CameraPreference.getBurstModePreferenceKey(), "1");
                mPreview.stopBurstPhotos();
                mPreview.setBrustMode("1");
                SPECIAL_BURST_TIMES = Integer.parseInt(nBurtTimes);
                if (SPECIAL_BURST_TIMES > 3) {
                    SPECIAL_BURST_TIMES = 3;
                    CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBurstModePreferenceKey(), "3");
                } else if (SPECIAL_BURST_TIMES == 1) {
                    SPECIAL_BURST_TIMES = 0;
                }
                getPreview().showGUI(false);
            } else {
                String nBurtTimes = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                        CameraPreference.getBurstModePreferenceKey(), "1");
                mPreview.setBrustMode(nBurtTimes);
                SPECIAL_BURST_TIMES = 0;
            }
        }
    }

    // Ends a special burst: the preview timer is allowed again, the GUI is shown and bursting is
    // cleared. It needs a non-null preview.
    private void stopSpecialBurst() {
        getPreview().setNeedOntimer(true);
        getPreview().showGUI(true);
        getPreview().setBurstingState(false);
        SPECIAL_BURST_TIMES = 0;
    }

    private boolean isSpecialBurst() {
        return SPECIAL_BURST_TIMES > 0;
    }

    // Without a usable flash the shot is always allowed. With one, a count of 3 under a running
    // timer ends the burst and allows the shot, a count of 1 or 2 refuses it, and 0, or 3 without
    // a timer, allows it.
    private boolean withTakePicture() {
        if (mFlashManager != null && mFlashManager.isAvailable()) {
            setSpecialBurst();
            if ((SPECIAL_BURST_TIMES == 3) && getPreview().isOnTimer()) {
                stopSpecialBurst();
            } else if ((SPECIAL_BURST_TIMES < 3) && isSpecialBurst()) {
                return false;
            }
        }
        return true;
    }

    // Available: flash icon, empty battery, indicator shown and a new charge cycle started after
    // dropping any pending one. Unavailable: plain icon, indicator hidden, shutter and key gate
    // enabled, and the special burst ended.
    private void changeUFOFlashMode(boolean available) {
        if (available) {
            this.ShutterButtonImageResourceID = R.drawable.btn_ring_camera_flashmode_normal;
            mHolder.getShutterButton().setImageResource(
                    ShutterButtonImageResourceID);
            mHolder.getExternalFlashCharge().getImageView().setBackgroundResource(
                            R.drawable.flash_battery_null);
            mHolder.getExternalFlashCharge().setVisibility(View.VISIBLE);
            flashHandler.removeMessages(Constants.START_FLASH_ELECTRIC);
            flashHandler.sendEmptyMessage(Constants.START_FLASH_ELECTRIC);
        } else {
            this.ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;
            mHolder.getShutterButton().setImageResource(
                    ShutterButtonImageResourceID);
            mHolder.getExternalFlashCharge().setVisibility(View.INVISIBLE);
            flashHandler.removeMessages(Constants.START_FLASH_ELECTRIC);
            mHolder.getShutterButton().setEnabled(true);
            mBAllowTakePicture = true;
            stopSpecialBurst();
        }
    }

    public void showPictureNum(int number) { }

    void setupEvent(String category,
            String action, String label) { }

    // Reads the stored resolution label for the current camera under its front or back key,
    // falling back to CameraPreference.IMAGE_SCALE_DEFAULT. OPEN_CAMERA_DONE stores a size when
    // this returns null.
    public String getStringValuePhotoRate() {
        String res;
        if (isFrontCamera()) {
            res = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceFrontKey(getPreview().getCameraId()),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        } else {
            res = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                    CameraPreference.getResolutionPreferenceBackKey(getPreview().getCameraId()),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        }
        return res;
    }

    public void setStringValuePhotoRate(boolean isfront,int ID, String val) {
        if (isfront) {
            CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getResolutionPreferenceFrontKey(ID), val);
        } else {
            CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",CameraPreference.getResolutionPreferenceBackKey(ID), val);
        }

    }

    // Reads the power for the current flash mode's key; an unknown mode leaves Flash_power_num
    // unchanged.
    public short getFlashPower() {
        String strFlashMode = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                CameraPreference.getExternalFlashModePreferenceKey()
                ,"LowNoiseMode");
        if (strFlashMode.equals("NightBacklightMode")) {
            String strFlashPowerNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                    CameraPreference.getNightBackLightPowerKey(),
                    Integer.toString(Constants.FLASH_POWER_INITIAL_VALUE));
            Flash_power_num = (short) Integer.parseInt(strFlashPowerNum, 10);
        } else if (strFlashMode.equals("LowNoiseMode")) {
            String strFlashPowerNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getLowLightPowerKey(),
                    Integer.toString(Constants.FLASH_POWER_INITIAL_VALUE));
            Flash_power_num = (short) Integer.parseInt(strFlashPowerNum, 10);
        }
        return Flash_power_num;
    }

    public byte getAdjustNum() {
        return adjust_num;
    }

    public FlashManager getFlashManager() {
        return mFlashManager;
    }

    @SuppressLint("DefaultLocale")
    private void refreshResol() {
        // Replaces the offered sizes with flash-table sizes that the camera supports, walking
        // getSupportResolution's result from the end. It is skipped for the front camera, an
        // unavailable flash, an empty result or the single "ALL" entry, all of which leave the
        // window-filtered list as it was.
        if (mFlashManager != null) {
            String[] supportResol = getSupportResolution();
            if (supportResol != null && mFlashManager.isAvailable()
                    && !isFrontCamera()) {
                if ((supportResol.length>0)&&((supportResol.length != 1)|| !supportResol[0].equals("ALL"))) {
                    mPictureSize.clear();
                    mSupportedPictureSize.clear();
                    for (int i = supportResol.length - 1; i >= 0; i--) {
                        String str = supportResol[i];
                        if (str != null && str.length() > 0) {
                            String tmp = str.replaceAll(" ","").toLowerCase();
                            int index = tmp.indexOf("x");
                            if (index >= 0) {
                                int width = Integer.parseInt(tmp.substring(0,index));
                                int height = Integer.parseInt(tmp.substring(index + 1, tmp.length()));
                                if (checkResol(width, height)) {
                                    mPictureSize.add(ImageTools.getPictureSize(width, height));
                                    mSupportedPictureSize.add(new CameraController.Size(width,height));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Stops bursts, cancels the countdown and ends a special burst. cleanAction does the same and
    // then adjusts the burst preference.
    private void cleanTimerAndBurst() {
        if (getPreview() != null) {
            getPreview().stopBurstPhotos();
            getPreview().cancelTimer();
            stopSpecialBurst();
        }
    }

    private void cleanAction(boolean cleanBurstTime) {
        if (getPreview() != null) {
            getPreview().stopBurstPhotos();
            getPreview().cancelTimer();
            stopSpecialBurst();
        }

        // true caps a stored burst above 3 at "3"; false reapplies the stored burst through
        // setBrustMode.
        if (cleanBurstTime) {
            String nBurtTimes = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                    CameraPreference.getBurstModePreferenceKey(),
                    "1");
            int num = Integer.parseInt(nBurtTimes);
            if (num > 3) {
                CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",CameraPreference.getBurstModePreferenceKey(), "3");
            }
        } else {
            String nBurtTimes = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                    CameraPreference.getBurstModePreferenceKey(), "1");
            this.setBrustMode(nBurtTimes);
        }

    }

    // cleanISO and cleanExposure reset the preview and the main store to auto ISO and zero
    // exposure.
    public void cleanISO() {
        if (mPreview != null) {
            mPreview.setISO("auto");
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",CameraPreference.getISOPreferenceKey(), "auto");
            updateISO("auto", false);
        }
    }

    public void cleanExposure() {
        if (mPreview != null) {
            mPreview.setExposureCompensation("0");
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getExposurePreferenceKey(), "0");
            updateEV(0, false);
        }
    }

    // True only for an exact width and height match among the preview's supported sizes.
    private boolean checkResol(int width, int height) {
        if((getPreview() != null)
                &&(getPreview().getSupportedPictureSizes() != null)
                &&(getPreview().getSupportedPictureSizes().size()>0)) {
            for (int i = 0; i < getPreview().getSupportedPictureSizes().size(); i++) {
                if (getPreview().getSupportedPictureSizes().get(i).height == height
                        && getPreview().getSupportedPictureSizes().get(i).width == width) {
                    return true;
                }
            }
        }
        return false;
    }

    // Reads the flash table and returns a single "ALL" entry unchanged. Otherwise it keeps
    // camera-supported entries, one per aspect ratio with the larger area winning, in a TreeSet
    // sorted as strings, and returns null when nothing remains. Entries are read as "W x H", with
    // spaces and case ignored.
    private String[] getSupportResolution() {
        if (mFlashManager != null) {
            Set<String> supportResolution = new TreeSet<String>();
            String[] supportResol = mFlashManager.getResolutionFromDB();
            if((supportResol != null) && (supportResol.length > 0)) {
                if ((supportResol.length>0)&&(supportResol.length == 1)&& supportResol[0].equals("ALL")) {
                    return supportResol;
                } else {
                    for (int i = supportResol.length - 1; i >= 0; i--) {
                        String str = supportResol[i];
                        if (str != null && str.length() > 0) {
                            String tmp = str.replaceAll(" ","").toLowerCase();
                            int index = tmp.indexOf("x");
                            if (index >= 0) {
                                int width = Integer.parseInt(tmp.substring(0, index));
                                int height = Integer.parseInt(tmp.substring(index + 1, tmp.length()));
                                if (checkResol(width, height)) {
                                    // filtrateResol returns 0 for a new ratio, -1 when an entry of
                                    // that ratio is at least as large, or the position+1 of a
                                    // smaller entry; that smaller entry is removed by position
                                    // before this one is added.
                                    int sameRatioPosition = filtrateResol(supportResolution, width, height);
                                    if (sameRatioPosition == 0) {
                                        supportResolution.add(str);
                                    } else if (sameRatioPosition > 0) {
                                        // replace the smaller entry of the same ratio by this one
                                        supportResolution.remove(supportResolution.toArray(new String[0])[sameRatioPosition - 1]);
                                        supportResolution.add(str);
                                    }
                                }
                            }
                        }
                    }
                    if(supportResolution ==null || supportResolution.size() ==0){
                        return null;
                    }else{
                        try{
                            String[] array = new String[supportResolution.size()];
                            return supportResolution.toArray(array);
                        }catch(Throwable e){
                            Log.e("CameraActivity","get support resolution Exception"+e);
                        }
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return null;
    }

    // Compares ratios by cross-multiplying. With {"1920x1080", "4000x3000"}, 3264x2448 matches
    // 4000x3000 at position 1 but is smaller, so the result is -1. Checking 4000x3000 against
    // {"3264x2448"} returns 1.
    private int filtrateResol(Set<String> supportResolution, int width, int height) {
        if (supportResolution != null && supportResolution.size() > 0) {
            String[] array = new String[supportResolution.size()];
            int i = 0;
            for (final String s : supportResolution.toArray(array)) {
                if (s != null && s.length() > 0) {
                    String tmp = s.replaceAll(" ","").toLowerCase();
                    int index = tmp.indexOf("x");
                    if (index >= 0) {
                        int w = Integer.parseInt(tmp.substring(0, index));
                        int h = Integer.parseInt(tmp.substring(index + 1, tmp.length()));
                        if (w * height == h * width) {
                            return (w * h < width * height) ? (++i) : -1;
                        }
                    }
                }
                i++;
            }
        }
        return 0;
    }

    // Blocks the calling thread for one second; an interrupt only prints the trace.
    private void stall() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    // Takes the text between "(" and the last character of the stored back-camera label, so "12M
    // (4:3)" gives "4:3". An empty or null label gives "16:9".
    private String getCurrentRatio() {
        String ratio;
        String defRes = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getResolutionPreferenceBackKey(getPreview().getCameraId()),
                CameraPreference.IMAGE_SCALE_DEFAULT);
        if (defRes != null && defRes.length() > 0) {
            int index = defRes.indexOf("(");
            ratio = defRes.substring(index + 1, defRes.length() - 1);
        } else {
            ratio = "16:9";
        }
        return ratio;
    }

    // "4:3" parses to 4 and 3, and 4000x3000 matches because 4000×3 equals 3000×4.
    private boolean isAccord(int width, int height) {
        boolean accord = false;
        String ratio = getCurrentRatio();
        int index = 0;
        int ratioWidth = 0;
        int ratioheight = 0;
        if (ratio != null && ratio.length() > 0) {
            index = ratio.indexOf(":");
            try {
                ratioWidth = Integer.parseInt(ratio.substring(0, index));
                ratioheight = Integer.parseInt(ratio.substring(index + 1,
                        ratio.length()));
            } catch (Exception e) {
                Log.d("CameraActivity", e.toString());
            }
            if (width * ratioheight == height * ratioWidth) {
                accord = true;
            }
        }
        return accord;

    }

    @SuppressLint("DefaultLocale")
    private void changeResol(boolean bAvailable) {
        // Chooses a stored back-camera resolution from the flash table. Walking from the last
        // entry, the first size that the camera supports and that matches the current ratio is
        // stored and applied; failing that, the last entry is used if the camera supports it. The
        // front camera, a missing table or an "ALL" entry leave the setting alone.
        if (mFlashManager == null) {
            return;
        }
        String[] resolution = getSupportResolution();
        if (resolution == null) {
            return;
        }
        if (isFrontCamera()) {
            return;
        }
        if (resolution.length <= 0) {
            return;
        }
        int w = 0, h = 0;
        for (int i = resolution.length - 1; i >= 0; --i) {
            String str = resolution[i];
            if (str == null || str.length() <= 0) {
                continue;
            }
            if (str.equals("ALL")) {
                return;
            }
            String string = str.replaceAll(" ", "").toLowerCase();
            int idx = string.indexOf("x");
            if (idx >= 0) {
                int resWidth = Integer.parseInt(string.substring(0, idx));
                int resHeight = Integer.parseInt(string.substring(idx + 1, string.length()));
                if (i == (resolution.length - 1)) {
                    w = resWidth;
                    h = resHeight;
                }

                if ((mFlashManager.isAvailable() || bAvailable) && checkResol(resWidth, resHeight)
                        && isAccord(resWidth, resHeight)) {
                    setStringValuePhotoRate(false, getPreview().getCameraId(),
                            ImageTools.getPictureSize(resWidth, resHeight));
                    getPreview().setPhotoResolutionSize(0);
                    return;
                }
            }
        }
        if (checkResol(w, h)) {
            setStringValuePhotoRate(false, getPreview().getCameraId(),
                    ImageTools.getPictureSize(w, h));
            getPreview().setPhotoResolutionSize(0);
        }
    }

    // A relaunch re-checks third-party capture, secure mode and the stored flash mode, with even
    // flash values again replaced by 3.
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("CameraActivity", "onNewIntent : " + intent);
        if (intent != null && "take_photo_from_third_app".equals(intent.getAction())) {
            mIntent = intent;
            mbFromThirdApp = true;
            mImageCaptureIntenUri = null;
            Bundle myExtras = TakePhotoActivity.getExtras();
            if (myExtras != null) {
                mImageCaptureIntenUri = myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
            }
        }
        mKeyguardManager = (KeyguardManager) getApplicationContext().getSystemService(
                Context.KEYGUARD_SERVICE);
        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
            mBSecureCamera = true;
        }
        mSelectedFlashRes = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getFlashModePreferenceKey(), 3);
        if (mSelectedFlashRes % 2 == 0) {
            mSelectedFlashRes = 3;
        }
        super.onNewIntent(intent);
    }

    // Requires both a third-party signal, either the action or the sticky flag, and a non-null
    // output URI.
    public boolean isFromThirdApp() {
        return ((mIntent != null && "take_photo_from_third_app".equals(mIntent.getAction())) || mbFromThirdApp)
                && (mImageCaptureIntenUri != null);
    }

    // Finishes a third-party capture. The flash manager is released, and on RESULT_OK a JPEG at
    // quality 100 is written to the caller's URI unless the preview already writes there. The
    // bitmap comes from the original, then the thumbnail, then the decoded file; if none is
    // usable, the activity finishes with the given code. A write failure turns the code into
    // RESULT_CANCELED.
    private void afterTakePictureFromThirdApp(int resultCode) {
        mBAfterTakePictureFromThirdApp = true;
    	if (uiHandler != null) {
            uiHandler.sendEmptyMessage(Constants.HIDE_CAMERA_BUTTON);
    	}
        if (mFlashManager != null) {
            mFlashManager.stopCharge();
            mFlashManager.release();
            mFlashManager.setListener(null);
            mFlashManager = null;
        }

        if (resultCode == RESULT_OK) {
            uiHandler.sendEmptyMessage(Constants.SHOW_PROGRESS);

            if (mPreview != null && mPreview.getImageCaptureIntentUri() == null
                    && mImageCaptureIntenUri != null) {

                Bitmap bitmap = CameraApplication.getInstance().getOriginalBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = CameraApplication.getInstance().getThumbnailBitmap();
                }
                if ((bitmap == null || bitmap.isRecycled()) && mFile != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    options.inPurgeable = true;
                    bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                }
                Log.i("CameraActivity", "bitmap : " + (bitmap == null ? "null" : bitmap.isRecycled()));
                if (bitmap == null || bitmap.isRecycled()) {
                    setResultCode(resultCode);
                    CameraApplication.getInstance().removeActivity(this);
                    finish();
                    return;
                }
                // The chosen filter is burned into the result only for flashed shots.
                if (bFlashWork && mExposureCorrect != null
                        && selectPostion != Constants.originalIndex) {
                    mExposureCorrect.whitebalance_correct(bitmap, bitmap.getWidth(),
                            bitmap.getHeight(), Constants.u[selectPostion],
                            Constants.v[selectPostion],
                            selectPostion < Constants.index
                                    && selectPostion != Constants.originalIndex ? 2 : 0);
                }
                OutputStream outputStream = null;
                try {
                    outputStream = this.getContentResolver().openOutputStream(mImageCaptureIntenUri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    resultCode = RESULT_CANCELED;
                } catch (SecurityException se) {
                    se.printStackTrace();
                    resultCode = RESULT_CANCELED;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        setResultCode(resultCode);
        CameraApplication.getInstance().removeActivity(this);
        finish();
    }

    // Timer(true) runs on a daemon thread, so it does not keep the process alive.
    private void initTimer() {
        // 初始化
        if (mTimer == null) {
            mTimer = new Timer(true);
        }

        mTimerTask = new MyTimerTask();
        mTimer.schedule(mTimerTask, NO_USE_TIME);
    }

    // purge drops cancelled tasks from the timer's queue.
    private void cleanTimer() {
        if (mTimerTask != null && mTimer != null) {
            mTimerTask.cancel();
            // 清除已取消的定时器
            mTimer.purge();
        }
    }

    private boolean isNeedLongTimeNoUseTip() {
        return !isFinishing() && mFlashManager != null && mFlashManager.isAvailable();
    }

    @Override
    public void onUserInteraction() {
        Log.i("CameraActivity", "onUserInteraction");
    }

    // Starts the other camera app, by the secure action in a secure session or by explicit
    // component otherwise, with a source extra. On success the camera is released and the
    // application exits; if no such app exists, a toast is shown.
    public void startASUSCamera() {
        try {
            Intent intent = new Intent();
            if (mBSecureCamera) {
                intent.setAction("com.asus.camera.action.STILL_IMAGE_BACK_CAMERA_SECURE");
            } else {
                intent.setClassName("com.asus.camera", "com.asus.camera.CameraApp");
            }

            Bundle bundle = new Bundle();
            bundle.putString("source", "ZenFlash");
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            if (mPreview != null) {
                mPreview.releaseCamera();
            }
            CameraApplication.getInstance().exit();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.getApplicationContext(),
                    this.getString(R.string.asus_camera_stopped), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    // Turns every tip or dialog currently showing to the given angle.
    private void setDialogRotation(int rotation) {
        if (mLongTimeTip != null && mLongTimeTip.isShowing()) {
            mLongTimeTip.rotation(rotation);
        }

        if (mDistanceCloseTip != null && mDistanceCloseTip.isShowing()) {
            mDistanceCloseTip.rotation(rotation);
        }

        if (mBrightnessTip != null && mBrightnessTip.isShowing()) {
            mBrightnessTip.rotation(rotation);
        }

        if (mFlashExceptionDialog != null && mFlashExceptionDialog.isShowing()) {
            mFlashExceptionDialog.rotation(rotation);
        }

        if (mChargeTip != null && mChargeTip.isShowing()) {
            mChargeTip.rotation(rotation);
        }

        if (mColorPreviewTip != null && mColorPreviewTip.isShowing()) {
            mColorPreviewTip.rotation(rotation);
        }

        if (mFlashBtnTip != null && mFlashBtnTip.isShowing()) {
            mFlashBtnTip.rotation(rotation);
        }

        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.rotation(rotation);
        }
    }

    // If the keyguard is no longer locked, the session stops being secure. The window shows over
    // the lock screen, and a screen-waking wake lock is held for 500 ms unless the receiver
    // already saw the screen on.
    private void screenBright() {
        PowerManager mPowerManager = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);
        if (mKeyguardManager != null && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
            mBSecureCamera = false;
        }

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (!mBAlreadyTurnOnScreen) {
            if (mWakeLock == null) {
                mWakeLock = mPowerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "ZenFlashPlugIn");
            }

            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire(500);
            }
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Updates both permission flags from whichever subset was answered and closes the dialog
        // when both are granted; the dialog's dismiss listener then runs checkSelfPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    mBHasCameraPermission = true;
                }
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mBHasStoragePermission = true;
                }
            } else {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    mBHasCameraPermission = false;
                }
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mBHasStoragePermission = false;
                }
            }
        }
        Log.i("CameraActivity", "mBHasCameraPermission: " + mBHasCameraPermission + " " + mBHasStoragePermission);
        if (mBHasCameraPermission && mBHasStoragePermission) {
            uiHandler.sendEmptyMessage(Constants.HIDE_REQUEST_PERMISSIONS_DIALOG);
        }
    }

    // Reopens the preview when both permissions are granted, marking a flash attach for the next
    // resume if the flash is available; otherwise the activity finishes.
    protected void checkSelfPermission() {

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            if (mHolder != null && mFlashManager != null && mFlashManager.isAvailable()) {
                mBNeedFlashAttached = true;
            }
            if (mPreview != null) {
                Log.i("CameraActivity", "reopen ");
                mPreview.onResume();
            }
        } else {
            finish();
        }
    }

    // Returning to portrait pauses and resumes the preview.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mPreview != null) {
                mPreview.onPause();
                mPreview.onResume();
            }
        }
    }

    // Save and cancel from the edit fragment remove it and continue in backFromImageEdit. Both
    // need the fragment manager that dealPreviewImage set.
    @Override
    public void onSureClick(final int postion) {
        if (mFragmentManager != null) {
            isFragmentShow = false;

            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.remove(mImageEditFragment);
            mFragmentTransaction.commitAllowingStateLoss();
            backFromImageEdit(true, postion);
        }
    }

    @Override
    public void onCancelClick() {
        if (mFragmentManager != null) {
            isFragmentShow = false;

            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.remove(mImageEditFragment);
            mFragmentTransaction.commitAllowingStateLoss();

            backFromImageEdit(false, 0);
        }
    }

    // Save: rewrites mFile with the chosen filter on a worker thread and recolours the gallery
    // icon from the original scaled to thumbnail size. Cancel: deletes the file and its MediaStore
    // row, refreshes the icon and cancels a third-party capture.
    private void backFromImageEdit(boolean bneedsave, int postion) {
        mBImageEdit = false;
        if (bneedsave) {
            mBNeedSavePic = true;
            selectPostion = postion;
            Log.i("CameraActivity", "editImage : " + selectPostion);
            updateLocalFile(selectPostion, mFile);
            if (mExposureCorrect != null) {
                Bitmap bitmap = null;
                if (CameraApplication.getInstance().getOriginalBitmap() != null
                        && CameraApplication.getInstance().getThumbnailBitmap() != null) {
                    if (!CameraApplication.getInstance().getOriginalBitmap().isRecycled()) {
                        bitmap = ImageTools.zoomImage(CameraApplication.getInstance()
                                .getOriginalBitmap(),
                                CameraApplication.getInstance().getThumbnailBitmap().getWidth(),
                                CameraApplication.getInstance().getThumbnailBitmap().getHeight());

                    } else if (!CameraApplication.getInstance().getThumbnailBitmap().isRecycled()) {
                        bitmap = CameraApplication.getInstance().getThumbnailBitmap();
                    }
                }
                if (bitmap != null) {
                    mExposureCorrect.whitebalance_correct(bitmap, bitmap.getWidth(),
                            bitmap.getHeight(), Constants.u[selectPostion],
                            Constants.v[selectPostion],
                            selectPostion < Constants.index
                                    && selectPostion != Constants.originalIndex ? 2 : 0);

                    updateGalleryIconToBitmap(bitmap);
                }
            }
        } else {
            mBNeedSavePic = false;
            if (mFile != null && mFile.exists()) {
                mFile.delete();
                String[] str = {
                        mFile.getPath()
                };
                try {
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", str);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            updateGalleryIcon();

            if (isFromThirdApp()) {
                afterTakePictureFromThirdApp(RESULT_CANCELED);
            }
        }
    	
    }

    // Closes the in-app gallery and re-enables capture; removePicInfoFromMediaScanner is called on
    // the fragment before it is removed.
    private void hideGalleryFragment() {
        mBImageEdit = false;
        mBAllowTakePicture = true;
        if (mFragmentManager != null) {
            mGalleryFragment.removePicInfoFromMediaScanner();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.remove(mGalleryFragment);
            mFragmentTransaction.commitAllowingStateLoss();
        }
    }

    // The fragment hands back the list it kept, which replaces the session list.
    @Override
    public void onExit(ArrayList<String> picList) {
        mSecurePicList = picList;
    	hideGalleryFragment();
        if (mSecurePicList != null && mSecurePicList.size() > 0) {
            updateGalleryIcon();
        } else {
            updateGalleryIconToBlank();
        }
    }

    // Registers an accelerometer-based ScreenOrientationDetector at UI rate. Each change is stored
    // and forwarded to an open gallery fragment.
    private void openSensor() {
        SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mOrientationDetector = new ScreenOrientationDetector(new OnScreenOrientationChangeListener() {
            @Override
            public void onScreenOrientationChange(int iOrientation) {
                mFragmentOrientation = iOrientation;
                if (mGalleryFragment != null) {
                    mGalleryFragment.setOrientation(iOrientation);
                }
            }
        });

        if (mSensor != null) {
            sensorMgr.registerListener(mOrientationDetector, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    	
    }

    private void closeSensor() {
        SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(mOrientationDetector);
        }
    	
    }

    // The real result code travels in the "ResultCode" extra and in TakePhotoActivity's static
    // field; the activity result code itself is always THIRD_APP_RESULT_CODE.
    private void setResultCode(int resultCode) {
        TakePhotoActivity.setResultCode(resultCode);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("ResultCode", resultCode);
        data.putExtras(bundle);
        setResult(Constants.THIRD_APP_RESULT_CODE, data);
    }

    // Enables or disables the main buttons together; the side panel buttons follow only once their
    // listener exists.
    protected void setButtonEnabled(boolean bEnable) {
        if (mHolder == null) {
            return;
        }
        mHolder.getUFOSetup().setEnabled(bEnable);
        mHolder.getAsusLog().setEnabled(bEnable);
        mHolder.getPhotoButton().setEnabled(bEnable);
        mHolder.getSettingButton().setEnabled(bEnable);
        mHolder.getFlashButton().setEnabled(bEnable);
        mHolder.getShutterButton().setEnabled(bEnable);
        if (mUfoSideEnvironmentListener != null) {
            mHolder.getMainUIUfoEnvironment().setButtonEnabled(bEnable);
        }
    }

    // Closes all floating panels except one: 1 keeps settings, 2 the side panels, 3 the setup
    // dialog and 4 the activation dialog; 0 closes them all.
    public void hideMainControl(int iException) {
        if (mHolder == null) {
            return;
        }
        if (2 != iException) {
            hideMainSideUI();
        }

        if (1 != iException) {
            hideMainSettingUI();
        }

        if (3 != iException) {
            hideUfoSetupDialogUI();
        }
        if (4 != iException) {
            hideUfoSetupActivateDialogUI();
        }
    }

    // The side panels are closed only while the environment bar is visible.
    public void hideMainSideUI() {
        if (mHolder.getMainUIUfoEnvironment().getVisibility() == View.VISIBLE) {
            mHolder.getMainUIUfoFlashStrength().setVisibility(View.INVISIBLE);
            mHolder.getMainUIUfoEnvironment().clearBackground();
            mHolder.getMainUIUfoISO().setVisibility(View.INVISIBLE);
        }
    }

    private static final short DEFAULT_DISTANCE = 20;

    private class CameraOrientationEventListener extends OrientationEventListener {

        public CameraOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            mOrientation = Util.roundOrientation(orientation, mOrientation);
            // Always calculate the up-to-date orientationCompensation.
            int orientationCompensation = 0;
            Display display = getWindowManager().getDefaultDisplay();

            // Device orientation plus display rotation, wrapped below 360, with 90 and 270 then
            // swapped.
            int degree = display.getRotation();
            Util.getDisplayRotation(CameraActivity.this);
            switch (degree) {
                case Surface.ROTATION_0:
                    degree = 0;
                    break;
                case Surface.ROTATION_90:
                    degree = 90;
                    break;
                case Surface.ROTATION_180:
                    degree = 180;
                    break;
                case Surface.ROTATION_270:
                    degree = 270;
                    break;
            }
            if (mOrientation + degree >= 360)
                orientationCompensation = mOrientation + degree - 360;
            else
                orientationCompensation = mOrientation + degree;

            if (orientationCompensation == 90) {
                orientationCompensation += 180;
            } else if (orientationCompensation == 270) {
                orientationCompensation -= 180;
            }

            // A jump of 270 or more goes the short way by becoming negative. From 0, a raw 90
            // becomes 270 after the swap and then -90, so the views turn 90 degrees back instead
            // of 270 forward.
            if ((orientationCompensation - mOrientationCompensation) >= 270) {
                orientationCompensation = orientationCompensation - 360;
            }

            // Orientation changed.
            if (mOrientationCompensation != orientationCompensation) {
                mOrientationCompensation = orientationCompensation;
                updateInterfaceOrientation();
                if (mPreview != null) {
                    mPreview.onOrientationChanged(orientation);
                }
            }
        }
    }

    // getPictureAllSize holds every window-filtered size, while getSupportPictureSize may be the
    // list narrowed to the flash table.
    public ArrayList<String> getPictureAllSize() {
        return mAllPictureSize;
    }

    public ArrayList<String> getSupportPictureSize() {
        return mPictureSize;
    }

    // Toggles the settings layout. Opening it refreshes the size list, highlights the button and
    // selects the camera tab.
    public void newsettingView() {
        if (mHolder != null) {
            if (mHolder.getNewSettingLayout().getVisibility() == View.VISIBLE) {
                hideMainSettingUI();
            } else {
                mHolder.getNewSettingLayout().setVisibility(View.VISIBLE);
                mHolder.getSettingViewView().setSupportPictureSize(getSupportPictureSize());
                mHolder.getSettingViewView().setSettingPictureSize();
                mHolder.getSettingButton().setImageResource(R.drawable.btn_control_set_click);
                clickCamreButton();
            }
        }
    }

    public void setExpandableListGroup(int groupPosition) {
        mHolder.getSettingViewView().getExpandableListView().setSelectedGroup(groupPosition);
    }

    // Highlights the camera tab with a 2 dp line and sets the general tab's line to 1 dp;
    // clickGeneralButton does the reverse. Both close the folder picker.
    public void clickCamreButton() {
        if (mHolder != null) {
            mHolder.getCamreButton().setImageResource(R.drawable.leftbar_tab_btn_camera_click);
            mHolder.getGeneralButton().setImageResource(R.drawable.btn_setting_other);
            mHolder.getSettingCamreLine().setBackgroundColor(
                    getResources().getColor(R.color.asus_color_setting_line_click));
            mHolder.getSettingCamreLine().setHeight(Util.getDpSize(this) * 2);
            mHolder.getSettingGeneralLine().setBackgroundColor(
                    getResources().getColor(R.color.asus_color_setting_line));
            mHolder.getSettingGeneralLine().setHeight(Util.getDpSize(this) * 1);
            hideFilesDirPathView();
        }
    }

    public void clickGeneralButton() {
        if (mHolder != null) {
            mHolder.getCamreButton().setImageResource(R.drawable.btn_setting_camre);
            mHolder.getGeneralButton().setImageResource(R.drawable.leftbar_tab_btn_more_click);
            mHolder.getSettingCamreLine().setBackgroundColor(
                    getResources().getColor(R.color.asus_color_setting_line));
            mHolder.getSettingCamreLine().setHeight(Util.getDpSize(this) * 1);
            mHolder.getSettingGeneralLine().setBackgroundColor(
                    getResources().getColor(R.color.asus_color_setting_line_click));
            mHolder.getSettingGeneralLine().setHeight(Util.getDpSize(this) * 2);
            hideFilesDirPathView();
        }
    }

    public void hideFilesDirPathView() {
        if (mHolder.getFilesDirPathView().getVisibility() == View.VISIBLE) {
            mHolder.getFilesDirPathView().setVisibility(View.INVISIBLE);
        }
    }

    public void startLoadFileManager(boolean externalLoad) {
        if (mHolder != null) {
            if (externalLoad) {
                mHolder.getFilesDirPathView().setVisibility(View.VISIBLE);
                mHolder.getFilesDirPathView().initRoot();
            } else {
                mHolder.getFilesDirPathView().setVisibility(View.INVISIBLE);
            }
        }
    }

    // A non-null path is stored and refreshes the label and the gallery icon; the folder picker
    // closes in either case.
    public void setLoadPaths(String curPath) {
        if(curPath!=null){
        CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getSaveLocationPreferenceKey(), curPath);
        if(mHolder!=null){
        mHolder.getSettingViewView().chageLoadPathText();
        }
        updateLoadPath();
        }
        startLoadFileManager(false);
    }

    public void updateLoadPath() {
        updateGalleryIcon();
    }

    public void setTakeWithoutFocus(Boolean takeWithoutFocus) {
        if (mPreview.getCamera() != null) {
            mPreview.setAllowTakeWithoutFocus(takeWithoutFocus);
        }
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getTakeWithNoFocusPreferenceKey(), takeWithoutFocus);
    }

    public void setExpertMode(Boolean expertMode) {
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExpertModePreferenceKey(), expertMode);
    }

    public void setShowGrid(String value) {
        if ((mPreview) != null && (value != null)) {
            mPreview.setPreviewShowGrid(value);
        }
    }

    public void setPicStaticTime(int value) {
        if ((mPreview) != null) {
            mPreview.setPictureStaticTime(value);
        }
    }

    // Detaches and reattaches the preview, reapplies all settings and marks the optical flash
    // setup as needed again.
    public void changeResolution() {
        if (mPreview != null) {
            removePreview();
            addPreview();
        }
        initPreviewVar();
        mNeedOPFlashSetup = true;
    }

    public void clickAsusLogButton() {
        hideMainControl(0);
        startASUSCamera();
    }

    // Toggles the setup dialog after closing the other panels.
    public void clickUFOSetupButton() {
        hideMainControl(3);
        if (mHolder.getUfoSetupDialog().getVisibility() != View.VISIBLE) {
            mHolder.getUfoSetupDialog().initState(mWindowWidth, mWindowHeight);
            mHolder.getUfoSetupDialog().setVisibility(View.VISIBLE);
        } else {
            hideUfoSetupDialogUI();
        }
    }

    // Runs on the setup thread: binds the camera, writes the setup parameters, waits 10 ms, then
    // applies the optical parameters and shows the result. Returns early without a manager or an
    // open camera.
    public void setupFlash() {
        if (mFlashManager == null) {
            return;
        }
        if (mPreview == null || mPreview.getCamera() == null) {
            return;
        }

        mFlashManager.setCamera(mPreview.getCamera());
        mFlashManager.setupFlashParameter();

        try {
            Thread.sleep(10);
            updateOpFlashParameter();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isThreadRun = false;
    }

    // Failure shows a toast. Success shows the activation dialog on the main thread and disables
    // the other buttons while it is up.
    public boolean updateOpFlashParameter() {

        boolean result = true;
        if (!setOpticalFlashParameter()) {
            /* setting failed */
            result = false;

            showToast(R.string.op_flash_set_failed, android.widget.Toast.LENGTH_LONG);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideMainControl(4);
                    if (mHolder.getUfoSetupActivateDialog().getVisibility() != View.VISIBLE) {
                        mHolder.getUfoSetupActivateDialog().initState(mWindowWidth,
                                mWindowHeight);
                        mHolder.getUfoSetupActivateDialog().setVisibility(View.VISIBLE);
                        setButtonEnabled(false);
                    } else {
                        hideUfoSetupActivateDialogUI();
                    }
                }
            });
        }

        return result;
    }

    public void showToast(final int textId, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastFactory.hideToast();
                ToastFactory.getToast(getApplicationContext(), getResources().getString(textId),
                        duration).show();
            }
        });
    }

    // Sends ISO 100, the seek distance, head 0, the current size and the table power for the
    // current level. Returns true when the manager is missing or not open.
    public boolean setOpticalFlashParameter() {

        boolean result = true;
        if (mFlashManager != null && mFlashManager.isOpen()) {
            short isoValue = 100;
            String resolution = getCurrentResolutionForTiming();
            short distance = mDistance;
            short head = 0;
            result = mFlashManager.setOpticalFlashParameter(isoValue, distance, head, resolution,
                    mFlashManager.XENON_UFO_POWER_LEVEL[getUfoPowerLevel()], true);
        }
        return result;
    }

    // Same "WxH" formatting as getCurrentResolution, but based on getCurrentPicSize.
    private String getCurrentResolutionForTiming() {

        String resolution = null;
        if (mPreview != null) {
            CameraController.Size picSize = mPreview.getCurrentPicSize();
            if (picSize != null) {
                resolution = String.format(Locale.US, "%dx%d", picSize.width, picSize.height);
            }
        }
        return resolution;
    }

    // On the main thread, closes any current dialog first. The timeout dialog cannot be cancelled,
    // and any answer to it turns optical communication off.
    public void showCamDialog(final int id) {
        runOnUiThread(new Runnable() {
            public void run() {
                closeCamDialog();

                switch (id) {
                    case DIALOG_OPFLASH_SETUP_TIMEOUT:
                        mCurrentDialog = new FlashExceptionDialog(CameraActivity.this,
                                R.string.setup_fail);
                        mCurrentDialog.setCallBack(new FlashExceptionDialog.CallBack() {
                            @Override
                            public void onResult(boolean result) {
                                setOpticalCommunication(false);
                            }

                        });
                        mCurrentDialog.show();
                        mCurrentDialog.setCancelable(false);
                        mCurrentDialog.setRotation(mOrientationCompensation);
                        break;
                }
            }
        });
    }

    public void closeCamDialog() {
        if (mCurrentDialog != null) {
            mCurrentDialog.cancel();
            mCurrentDialog = null;
        }
    }

    // Persists the setting and opens or closes the flash device to match it.
    public void setOpticalCommunication(boolean value) {
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getOpticalCommunicationKey(),
                value);
        mNeedOPFlashSetup = value;
        if (mNeedOPFlashSetup) {
            if (mFlashManager != null) {
                mFlashManager.open();
            }
        } else {
            closeFlashDevice();
        }
    }

    protected void closeFlashDevice() {
        if (mFlashManager != null) {
            mFlashManager.close();
        }
    }

    // true starts the setup timer and shows the setup dialog; false hides the dialog and stops the
    // timer.
    private void enableOpFlashSetup(boolean enable) {
        if (enable) {
            if (mFlashManager != null) {
                mFlashManager.setupOPFlashTimer();
            }
            if (mHolder.getUfoSetupDialog().getVisibility() != View.VISIBLE) {
                mHolder.getUfoSetupDialog().initState(mWindowWidth, mWindowHeight);
                mHolder.getUfoSetupDialog().setVisibility(View.VISIBLE);
            }
        } else {
            hideUfoSetupDialogUI();
            if (mFlashManager != null) {
                mFlashManager.closeOPFlashTimer();
            }
        }
    }

    public void saveSreenModeBrightness() {
        int sreenMode = Util.getScreenMode(this);
        if (sreenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getScreenBrightnessPreferenceKey(),
                    Util.getScreenBrightness(this));
        }
        CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getScreenModePreferenceKey(), sreenMode);
    }

    // Forces manual brightness mode at the maximum value, 255.
    public void setSreenModeBrightness() {
        Util.setScreenMode(this, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Util.setScreenBrightness(this, 255);
    }

    // Falls back to automatic mode; the brightness level is restored only when the mode is manual.
    public void restoreSreenModeBrightness() {
        int sreenMode = CameraPreference.getIntValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getScreenModePreferenceKey(),
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Util.setScreenMode(this, sreenMode);
        if (sreenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            int sreenBrightness = CameraPreference.getIntValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getScreenBrightnessPreferenceKey(), 255);
            Util.setScreenBrightness(this, sreenBrightness);
        }
    }

    public void setGuideFristSystemUpdate() {
        guideFrist = getResources().getString(R.string.guide_frist_setup_system_update);
    }

    public void setGuideFristUse() {
        guideFrist = getResources().getString(R.string.guide_frist_setup_apk_use);
    }

    public void setGuideFristNopairing() {
        guideFrist = getResources().getString(R.string.guide_frist_setup_no_pairing);
    }

    // Shows the guide when a guide text was chosen; true tells checkSupport to drop the long-time
    // tip.
    public boolean guideActivateExternalFlash() {
        boolean result = false;
        if ((mHolder != null) && (guideFrist != null)) {
            mHolder.getUfoGuideSetupView().fristGuide(guideFrist);
            result = true;
        }
        return result;
    }

    // Also refreshes mRingerMode as a side effect.
    public int getCurrentRingerMode() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRingerMode = audio.getRingerMode();
        return mRingerMode;
    }

    public void restoreRingerMode() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(mRingerMode);
    }

    public void hideMainSettingUI() {
        if (mHolder.getNewSettingLayout().getVisibility() == View.VISIBLE) {
            mHolder.getNewSettingLayout().setVisibility(View.INVISIBLE);
            mHolder.getSettingButton().setImageResource(R.drawable.btn_control_set_normal);
        }
    }

    // Hiding the setup dialog also ends its activation animation and removes the button cover.
    public void hideUfoSetupDialogUI() {
        if (mHolder.getUfoSetupDialog().getVisibility() == View.VISIBLE) {
            mHolder.getUfoSetupDialog().endActivateFlash();
            mHolder.getUfoSetupDialog().setVisibility(View.INVISIBLE);
            hideUfoSetupDialogButtonCoverUI();
        }
    }

    public void hideUfoSetupActivateDialogUI() {
        if (mHolder.getUfoSetupActivateDialog().getVisibility() == View.VISIBLE) {
            mHolder.getUfoSetupActivateDialog().setVisibility(View.INVISIBLE);
        }
    }

    public void hideUfoSetupDialogButtonCoverUI() {
        if (mHolder.getSetupButtonCoverView().getVisibility() == View.VISIBLE) {
            mHolder.getSetupButtonCoverView().setVisibility(View.INVISIBLE);
        }
    }

    // "preference_flash_weak" and "preference_flash_strong" map to their levels;
    // "preference_flash_normal" and any other string give the normal level.
    private int getUfoPowerLevel() {
        int powerLevel = Constants.UFO_POWER_LEVEL_NORMAL;
        if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getFlashStrengthPreferenceKey(),
                "preference_flash_normal").equals(
                "preference_flash_weak")) {
            powerLevel = Constants.UFO_POWER_LEVEL_WEAK;
        } else if (!CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getFlashStrengthPreferenceKey(),
                "preference_flash_normal").equals(
                "preference_flash_normal")) {
            if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getFlashStrengthPreferenceKey(),
                    "preference_flash_normal").equals(
                    "preference_flash_strong")) {
                powerLevel = Constants.UFO_POWER_LEVEL_STONG;
            }
        }
        return powerLevel;
    }

    // Runs only for a paired flash; the strength buttons are disabled for the duration of the
    // call.
    private void setUfoPower() {
        boolean isSucceful = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getSuccessfulPairingPreferenceKey(), false);
        if (isSucceful) {
            mHolder.getMainUIUfoFlashStrength().setClickableState(false);
            if (getFlashManager() != null) {
                getFlashManager().setUfoPowerLevel(getUfoPowerLevel());
            }
            mHolder.getMainUIUfoFlashStrength().setClickableState(true);
        }
    }

    // Locks the preview and removes it when the container has any child. addPreview unlocks it and
    // adds it only when the container is empty, so the preview is never added twice.
    private void removePreview() {
        if (mPreview != null) {
            mPreview.setScreenLocked(true);
            if (mHolder!=null && mHolder.getMainView()!=null && mHolder.getMainView().getChildAt(0)!=null) {
                mHolder.getMainView().removeView(mPreview);
            }
        }
    }

    private void addPreview() {
        if (mPreview != null) {
            mPreview.setScreenLocked(false);
            Log.i("CameraActivity","mHolder.getMainView().getChildAt(0) : "+mHolder.getMainView().getChildAt(0));
            if (mHolder!=null && mHolder.getMainView()!=null && mHolder.getMainView().getChildAt(0) == null) {
                mHolder.getMainView().addView(mPreview);
            }
        }
    }

    // Forwards settings panel events. The image edit toggle also overwrites bFlashWork until the
    // next capture recomputes it.
    private class CameraSettingListener implements CameraSettingView.CameraSettingListener {

        @Override
        public void clickCameraSettingGeneralButton() {
            clickGeneralButton();
        }

        @Override
        public void clickCameraSettingCamreButton() {
            clickCamreButton();
        }

        @Override
        public void setCameraSettingMuteSound(Boolean mute_sound) {
            setMuteSound(mute_sound);
        }

        @Override
        public void setCameraSettingFaceDetect(Boolean face_detect) {
            setFaceDetect(face_detect);
        }

        @Override
        public void setCameraSettingTakeWithoutFocus(boolean takeWithoutFocus) {
            setTakeWithoutFocus(takeWithoutFocus);
        }

        @Override
        public void setCameraSettingExpertMode(boolean expertMode) {
            setExpertMode(expertMode);
        }

        @Override
        public void changeCameraSettingResolution() {
            changeResolution();
        }

        @Override
        public void setCameraSettingImageQuality(String quality) {
            setImageQuality(quality);
        }

        @Override
        public void updateCameraSettingLoadPath() {
            updateLoadPath();
        }

        @Override
        public void startCameraSettingLoadFileManager(boolean externalLoad) {
            startLoadFileManager(externalLoad);
        }

        @Override
        public void setCameraSettingShowGrid(String value) {
            setShowGrid(value);
        }

        @Override
        public void setCameraSettingPicStaticTime(int time) {
            setPicStaticTime(time);
        }

        @Override
        public void setCameraSettingAntibanding(String value) {
            setAntibanding(value);
        }

        @Override
        public void setCameraSettingImageEdit(boolean enabled) {
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getImageEditPreferenceKey(), enabled);
            bFlashWork = enabled;
        }

        @Override
        public void setCameraSettingBrightFlashing(boolean enabled) {
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getBrightFlashingPreferenceKey(), enabled);
        }

        @Override
        public void setCameraSettingAutomaticImageQuality(boolean enabled) {
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getImageEnhancementPreferenceKey(), enabled);
        }
    }

    // Touch down closes the panels and returns false, so the click still arrives. Long clicks are
    // consumed and do nothing. Clicks shoot in photo mode, are ignored in video mode and are
    // logged in any other mode.
    public class MainShutterClickListener implements
            View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("CameraActivity", "onTouch");
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    hideMainControl(0);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }

        @Override
        public void onClick(View v) {
            Log.d("CameraActivity", "onClick==" + mCameraMode);
            setupEvent("main ui", "button click", "shutter clicik");
            if (mCameraMode == CAMERA_MODE_PHOTO) {
                clickedTakePhoto();
            } else if (mCameraMode != CAMERA_MODE_VIDEO) {
                Log.e("CameraActivity", "Unknown Camera Mode: " + mCameraMode + " ; No capture transformer");
            }
        }
    }

    // Cancel counts a failure: the fifth shows the timeout dialog and resets the count, while
    // earlier ones reopen setup with its timer; pairing is stored as false. OK stores pairing as
    // true and clears the count.
    private class UfoSetupActivateDialogListener
            implements UfoSetupActivateDialog.UfoSetupActivateDialogListener {

        @Override
        public void clickSetupActivateCancle() {
            Log.d("CameraActivity", "clickSetupActivateCancle");
            hideMainControl(3);
            setButtonEnabled(true);
            mOPFlashSetupFailedTimes++;
            if (mOPFlashSetupFailedTimes > 4) {
                mOPFlashSetupFailedTimes = 0;
                showCamDialog(DIALOG_OPFLASH_SETUP_TIMEOUT);
            } else {
                enableOpFlashSetup(true);
            }
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getSuccessfulPairingPreferenceKey(), false);
        }

        @Override
        public void clickSetupActivateOK() {
            Log.d("CameraActivity", "clickSetupActivateOK");
            hideMainControl(0);
            setButtonEnabled(true);
            mNeedOPFlashSetup = false;
            mOPFlashSetupFailedTimes = 0;

            if (mFlashManager != null) {
                mFlashManager.setupOpFlashSuccess();
            }
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getSuccessfulPairingPreferenceKey(), true);

        }
    }

    // Each environment button closes the other panels and toggles the strength panel: it opens if
    // hidden and closes when the same environment is tapped again. The choice is saved.
    private class UfoSideEnvironmentListener
            implements UfoSideEnvironment.UfoSideEnvironmentListener {
        @Override
        public void clickIndoor() {
            hideMainControl(2);
            String mode = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getEnvironmentModelPreferenceKey(),
                    "preference_environment_indoor");
            if (mHolder != null) {
                if (mHolder.getMainUIUfoFlashStrength().getVisibility() != View.VISIBLE) {
                    mHolder.getMainUIUfoFlashStrength().setVisibility(View.VISIBLE);
                } else if ("preference_environment_indoor".equals(mode)) {
                    mHolder.getMainUIUfoFlashStrength().setVisibility(View.INVISIBLE);
                    mHolder.getMainUIUfoEnvironment().clearBackground();
                }
                mHolder.getMainUIUfoISO().setVisibility(View.INVISIBLE);
                CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getEnvironmentModelPreferenceKey(),
                        "preference_environment_indoor");
            }
        }

        @Override
        public void clickOutdoor() {
            hideMainControl(2);
            String mode = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getEnvironmentModelPreferenceKey(),
                    "preference_environment_indoor");
            if (mHolder != null) {
                if (mHolder.getMainUIUfoFlashStrength().getVisibility() != View.VISIBLE) {
                    mHolder.getMainUIUfoFlashStrength().setVisibility(View.VISIBLE);
                } else if ("preference_environment_outdoor".equals(mode)) {
                    mHolder.getMainUIUfoFlashStrength().setVisibility(View.INVISIBLE);
                    mHolder.getMainUIUfoEnvironment().clearBackground();
                }
                mHolder.getMainUIUfoISO().setVisibility(View.INVISIBLE);
                CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getEnvironmentModelPreferenceKey(),
                        "preference_environment_outdoor");
            }
        }

        /**
         * Hard movement also shows the ISO panel, and when the stored ISO contains "auto", stores
         * "100" instead.
         */
        @Override
        public void clickHardMovement() {
            hideMainControl(2);
            String mode = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getEnvironmentModelPreferenceKey(),
                    "preference_environment_indoor");
            if (mHolder != null) {
                mHolder.getMainUIUfoISO().initISOView();
                if (mHolder.getMainUIUfoFlashStrength().getVisibility() != View.VISIBLE) {
                    mHolder.getMainUIUfoFlashStrength().setVisibility(View.VISIBLE);
                    mHolder.getMainUIUfoISO().setVisibility(View.VISIBLE);
                } else if ("preference_environment_hard_movement".equals(mode)) {
                    mHolder.getMainUIUfoFlashStrength().setVisibility(View.INVISIBLE);
                    mHolder.getMainUIUfoISO().setVisibility(View.INVISIBLE);
                    mHolder.getMainUIUfoEnvironment().clearBackground();
                } else {
                    mHolder.getMainUIUfoISO().setVisibility(View.VISIBLE);
                }
                CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getEnvironmentModelPreferenceKey(),
                        "preference_environment_hard_movement");
                if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getISOPreferenceKey(), "auto")
                        .contains("auto")) {
                    CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                            CameraPreference.getISOPreferenceKey(), "100");
                }

            }
        }
    }

    // Each strength button saves and applies the level only when it changes.
    private class UfoSideFlashStrengthListener
            implements UfoSideFlashStrength.UfoSideFlashStrengthListener {
        @Override
        public void clickUfoFlashWeak() {
            if (!CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getFlashStrengthPreferenceKey(), "preference_flash_normal")
                    .equals("preference_flash_weak")) {
                CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getFlashStrengthPreferenceKey(), "preference_flash_weak");
                setUfoPower();
            }
        }

        @Override
        public void clickUfoFlashNormal() {
            if (!CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getFlashStrengthPreferenceKey(), "preference_flash_normal")
                    .equals("preference_flash_normal")) {
                CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getFlashStrengthPreferenceKey(), "preference_flash_normal");
                setUfoPower();
            }

        }

        @Override
        public void clickUfoFlashStrong() {
            if (!CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getFlashStrengthPreferenceKey(), "preference_flash_normal")
                    .equals("preference_flash_strong")) {
                CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getFlashStrengthPreferenceKey(), "preference_flash_strong");
                setUfoPower();
            }
        }
    }

    // Auto flash modes get power optimisation when focus starts and power analysis when it ends.
    private class MainFocusListener implements Preview.HudFocusListener {
        @Override
        public void onFocusStart(boolean small_adjustment) {
            FlashMode flashMode = getExternalFlashMode();
            if (mFlashManager != null && mFlashManager.isAvailable()) {
                if (mOptimalityParameter != null && (flashMode == FlashMode.FLASH_ON_EX_AUTO
                        || flashMode == FlashMode.FLASH_AUTO)) {
                    mOptimalityParameter.autoOptimalize();
                }
            }
        }

        @Override
        public void onFocusReturns(boolean small_adjustment, boolean success, boolean cancelled,
                                   int physicalvalue, int realvalue, boolean bClose) {
            FlashMode flashMode = getExternalFlashMode();
            if (mFlashManager != null && mFlashManager.isAvailable()) {
                if (mOptimalityParameter != null && (flashMode == FlashMode.FLASH_ON_EX_AUTO
                        || flashMode == FlashMode.FLASH_AUTO)) {
                    mOptimalityParameter.analyseOptimalityPower();
                }
            }
            // The too-close state is recomputed on every focus result. It is raised, and the
            // too-close notice sent, only when bright flashing is off, focus reports close, and
            // the flash is available and paired.
            mBDistanceTooClose = false;
            if (!cancelled) {
                mDetectedDistance = physicalvalue;
                Log.i("CameraActivity", "close : " + bClose);
                if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getBrightFlashingPreferenceKey(), false)) {
                    if (bClose && (mFlashManager != null) &&
                            mFlashManager.isAvailable()) {
                        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                                CameraPreference.getSuccessfulPairingPreferenceKey(), false)) {
                            if (mFlashManagerListener != null) {
                                mBDistanceTooClose = true;
                                mFlashManagerListener.onNeednotFlash(
                                        FlashManager.FlashManagerListener.NOFLASH_TOO_CLOSE);
                            }
                        }
                    }
                }
            }
            // The focus outcome reaches uiHandler 50 ms later as HIDE_FOCUS_AFTER_FOCUS.
            Message msg = uiHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("cancelled", cancelled);
            b.putBoolean("success", success);
            b.putBoolean("smallAdjust", small_adjustment);
            msg.setData(b);
            msg.what = Constants.HIDE_FOCUS_AFTER_FOCUS;
            uiHandler.sendMessageDelayed(msg, 50);
        }
    }

    // Preview callbacks around a capture: beforeTakePicture decides whether to fire and arms the
    // flash, checkShutter resets the flash state, and afterTakePicture updates charging and
    // restores settings.
    private class MyCallBackForFlash implements Preview.CallBackForFlash {
        @Override
        public void beforeTakePicture() {
            // The output URI is read again from mIntent's extras and handed to the preview.
            if (isFromThirdApp()) {
                Log.d("CameraActivity", "from image capture intent");
                mImageCaptureIntenUri = null;
                Bundle extras = mIntent.getExtras();
                if (extras != null) {
                    mImageCaptureIntenUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                    Log.d("CameraActivity", "save to: " + mImageCaptureIntenUri);
                    if (mPreview != null && mImageCaptureIntenUri != null) {
                        mPreview.setIntentUri(mImageCaptureIntenUri);
                    }
                }
            }
            // A paired, available flash goes through sendShutter, and the shot is taken at once if
            // it returns false. Otherwise the cloth closes and the shot runs immediately.
            if (mFlashManager != null && mFlashManager.isAvailable() && CameraPreference
                    .getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getSuccessfulPairingPreferenceKey(), false)) {
                if (!sendShutter()) {
                    if (mPreview != null) {
                        mPreview.takePictureRun(true);
                    }
                }
            } else {
                if (mHolder != null) {
                    mHolder.getBlackCloth().closeSutterBlackCloth();
                }
                if (mPreview != null) {
                    mPreview.takePictureRun(true);
                }
            }
            // setFlashFlag receives bFlashWork as sendShutter or triggerExternalFlash left it.
            if (mPreview != null) {
                mPreview.setFlashFlag(bFlashWork);
            }
        }

        @Override
        public void checkShutter() {
            triggerExternalFlash();
        }

        @Override
        public void afterTakePicture(byte[] data) {
            // The raw JPEG bytes are stored on mIntent under "bytes".
            if (mIntent != null) {
                mIntent.putExtra("bytes", data);
            }
            // Per-shot overrides are undone: the too-close flag, the colour temperature, white
            // balance (back to auto) and the bright-light flag.
            mBDistanceTooClose = false;
            mPreview.setASUSColorTemp(0);
            setWhiteBalance("auto");
            mPreview.setEnvLightHight(false);
            if (!isFrontCamera()) {
                if (mFlashManager != null && mFlashManager.isAvailable()) {
                    // A fired flash starts the next charge cycle and counts down the special
                    // burst, ending it at 0.
                    if (bFlashWork) {
                        flashHandler.sendEmptyMessage(Constants.START_FLASH_ELECTRIC);
                        if (isSpecialBurst()) {
                            SPECIAL_BURST_TIMES--;
                            if (SPECIAL_BURST_TIMES <= 0) {
                                stopSpecialBurst();
                            }
                        }
                    }
                }
                // In external-off mode, the only remaining step is hiding the black cloth.
                FlashMode flashMode = getExternalFlashMode();
                if (flashMode == FlashMode.FLASH_OFF) {
                    uiHandler.sendEmptyMessage(Constants.SWITCH_CAMERA_END);
                } else {
                    if (mFlashManager != null && mFlashManager.isAvailable()) {
                        if (!bFlashWork) {
                            chargeTimes = 2;
                        } else {
                            chargeTimes = 0;
                            recordUseTime();
                            mPreview.setFocusValue("focus_mode_continuous_picture", true);
                            if (uiHandler != null) {
                                uiHandler.sendEmptyMessage(Constants.LONG_TIME_NO_USE_START);
                            }
                        }
                        showPictureNum(0);
                    } else {
                        cleanISO();
                    }
                    setShutterSpeed(0);
                    setISO("auto", false);
                    // When the edit fragment is about to open, the cloth stays closed for another
                    // second; otherwise it is hidden now.
                    if (bFlashWork && SPECIAL_BURST_TIMES <= 0
                            && CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageEditPreferenceKey(), false)) {
                        uiHandler.sendEmptyMessageDelayed(Constants.SWITCH_CAMERA_END, 1000);
                    } else {
                        mHolder.getBlackCloth().setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        @Override
        public void onZoom(int zRatio, float v) {
            Log.i("CameraActivity", "ZoomRatio : " + v + " " + zRatio);
        }

        @Override
        public void onCameraParametersSet() {

        }

        /**
         * Third-party results are finished through afterTakePictureFromThirdApp with RESULT_OK.
         */
        @Override
        public void takePictureForThirdAPP() {
            afterTakePictureFromThirdApp(RESULT_OK);
        }

    }

}
