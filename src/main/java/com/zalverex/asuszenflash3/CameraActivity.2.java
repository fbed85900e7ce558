package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.base.SoundManager;
import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.allavan.sciflycam.ui.RequestPermissionDialog;
import com.allavan.sciflycam.ui.ThumbnailFlinger;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.ToastFactory;
import com.talvevio.FlashManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera screen that also receives image-edit and gallery callbacks. Camera, flash and tip events
 * arrive as numbered messages on uiHandler.
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {

    public int mWindowWidth;
    public int mWindowHeight;
    private FrameLayout rootLayout;
    private boolean isCreated = false;
    private ImageView black_background;
    private FlashManager mFlashManager = null;
    private Preview mPreview = null;
    private boolean bFlashWork = false;
    private int ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;
    private CameraHolder mHolder;
    private ThumbnailFlinger mThumbnailFlinger;
    private GetPictureNum getPictureNum = null;
    // Message 31 re-arms its timer only when this equals 2.
    private int mSelectedFlashRes = 3;
    private int mOrientationCompensation = 0;
    private ArrayList<CameraController.Size> mSupportedPictureSize = new ArrayList<CameraController.Size>();
    private ArrayList<String> mPictureSize = new ArrayList<String>();
    private ArrayList<String> mAllPictureSize = new ArrayList<String>();
    private FlashNotSupportTip mChargeTip;
    // True only between a finished camera open and the next open request.
    private boolean mBCameraOpenDone = false;
    // Makes the ISO view build only on the first camera open.
    private boolean mFristInitISO = true;
    // Set back to true by message 41.
    private boolean isPicCorrectDone = true;
    private String filePath = null;
    private boolean mBAllowTakePicture = true;
    private FlashNotSupportTip mBrightnessTip;
    private FlashNotSupportTip mDistanceCloseTip;
    private FlashNotSupportTip mLongTimeTip;
    // A value above 0 keeps the flash edit path from being taken after capture.
    private int SPECIAL_BURST_TIMES;
    private RequestPermissionDialog mRequestPermissionDialog;
    private CameraOrientationEventListener mOrientationListener;

    // Created with the activity, so messages run on the main thread. Every case touches views or
    // dialogs.
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle mBundle = msg.getData();
            switch (msg.what) {
            case 0:
                hideMainControl(View.INVISIBLE);
                break;
            case 3:
                if (mBundle != null) {
                    File file = (File) mBundle.getSerializable("File");
                }
                break;
            case 4:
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
            case 7: {
                // picture taken: rotate, show thumbnail, then save or edit
                Bitmap originalBitmap = (Bitmap) mBundle
                        .getParcelable("Bitmap");
                CameraApplication.getInstance().setThumbnailBitmap(
                        (Bitmap) mBundle.getParcelable("ThumbnailBitmap"));
                File file = (File) mBundle.getSerializable("File");
                if (originalBitmap != null) {
                    // arg2 carries the rotation in degrees. At 0 the bitmap is used unchanged.
                    int rotation = msg.arg2;
                    if (rotation != 0) {
                        Matrix m = new Matrix();
                        // Rotating about the centre with filtering lets createBitmap fit the
                        // result to the rotated bounds. A 4000x3000 bitmap turned by 90 comes back
                        // as 3000x4000.
                        m.setRotate(rotation, (float) originalBitmap
                                .getWidth() * 0.5f,
                                (float) originalBitmap.getHeight() * 0.5f);
                        originalBitmap = Bitmap.createBitmap(
                                originalBitmap, 0, 0, originalBitmap
                                        .getWidth(), originalBitmap
                                        .getHeight(), m, true);
                    }

                    CameraApplication.getInstance().setOriginalBitmap(
                            originalBitmap);
                    setPictureIsExit(true);
                    updateGalleryIconToBitmap(originalBitmap);

                    // arg1 is the time handed to dealPreviewImage. In the plain save path a value
                    // of 0 or less skips the preview.
                    int time = msg.arg1;

                    // The edit path is taken only when the flash worked, no special burst count is
                    // pending, and the image-edit preference is on. Every other case saves the
                    // file directly.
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
                            // When the flash worked, or on that model above API 23, the file is
                            // written back at the original index instead of being broadcast.
                            if (bFlashWork
                                    || (PhoneModel.isASUS_ZU680KL() && Build.VERSION.SDK_INT > 23)) {
                                updateLocalFile(Constants.originalIndex,
                                    file);
                            } else {
                                broadcastFile(file, true, false);
                            }
                            filePath = file.getPath();
                        }
                        // A picture requested by another app returns RESULT_OK straight away
                        // instead of going on to the preview.
                        if (isFromThirdApp()) {
                            afterTakePictureFromThirdApp(Activity.RESULT_OK);
                        } else {
                            // The burst preference is stored as a string and defaults to "1".
                            // parseInt throws if the stored value is not an integer. The preview
                            // is shown only for single shots.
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
            case 10: {
                // Capture ended without focus. The shutter icon is reset to match flash
                // availability, both burst kinds are stopped, and the shutter sound plays unless
                // muted.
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
            case 11:
                // camera opened: collect picture sizes and reset capture settings
                if (mPreview != null) {
                    // The flash manager is bound to the newly opened camera before anything else
                    // uses it.
                    if (mFlashManager != null) {
                        mFlashManager.setCamera(mPreview.getCamera());
                        mFlashManager.open();
                    }
                    stopSpecialBurst();
                    List<CameraController.Size> all_size = mPreview.getSupportedPictureSizes();
                    if (all_size != null) {
                        Log.i("CameraActivity", "mWindowHeight : " + mWindowHeight + "  " + mWindowWidth);
                        int window_min = Math.min(mWindowHeight, mWindowWidth);
                        int window_max = Math.max(mWindowHeight, mWindowWidth);
                        mPictureSize.clear();
                        mAllPictureSize.clear();
                        mSupportedPictureSize.clear();

                        for (int i = 0; i < all_size.size(); i++) {
                            CameraController.Size size = all_size.get(i);
                            Log.i("CameraActivity", "size : " + all_size.get(i).width + "  "
                                    + all_size.get(i).height);
                            // A size is kept if its shorter side reaches the window's shorter side
                            // or its longer side reaches the window's longer side, so orientation
                            // does not matter. With a 1080x1920 window, 1280x720 is dropped (720 <
                            // 1080 and 1280 < 1920), while 1920x1080 is kept because 1920 >= 1920.
                            if (Math.min(size.height, size.width) >= window_min
                                    || Math.max(size.height, size.width) >= window_max) {
                                // The three lists are appended together, so the same index refers
                                // to the same size in each. The log loop below reads mPictureSize
                                // by the index of mSupportedPictureSize.
                                mSupportedPictureSize.add(size);

                                mPictureSize.add(ImageTools.getPictureSize(
                                        size.width, size.height));

                                mAllPictureSize.add(ImageTools.getPictureSize(
                                        size.width, size.height));
                            }
                        }
                        // The resolution lists are adjusted only when the flash manager reports it
                        // is available.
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
                    CameraController.Size size = mPreview.getPictureSize();
                    if (size != null) {
                        if (isFrontCamera()) {
                            // A photo rate is recorded only if none is stored yet, so a choice the
                            // user already made survives reopening. The two branches differ only
                            // in the front-camera flag.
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
                    // Message 37 runs checkSupport, but only while isCreated is still set.
                    uiHandler.sendEmptyMessage(37);
                    mPreview.setFocusValue(
                            "focus_mode_continuous_picture",
                            true);
                    // Shutter speed and ISO are reset to automatic each time the camera opens.
                    setShutterSpeed(0);
                    setISO("auto", false);
                    if (mBBackFromImageEdit) {
                        mBBackFromImageEdit = false;
                    }
                }
                // Removing before sending leaves at most one pending message 51.
                uiHandler.removeMessages(51);
                uiHandler.sendEmptyMessage(51);
                if (mHolder != null && mPreview.supportsISOs()) {
                    mHolder.getMainUIUfoISO().initISO(
                            mPreview.getSupportedISOs());
                    // The ISO list is refreshed on every open, but its view is built only on the
                    // first.
                    if (mFristInitISO) {
                        mHolder.getMainUIUfoISO().initView();
                        mFristInitISO = false;
                    }
                }
                // Cleared again by message 14 before the preview resumes, so this flag is true
                // only after an open has finished.
                mBCameraOpenDone = true;
                break;
            case 12: {
                // arg1: 0 = pressed icon, 1 = normal icon
                if (mFlashManager == null
                        || (mFlashManager != null && mFlashManager
                                .isAvailable())) {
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
            case 14:
                Log.d("CameraActivity", "mHandler OPEN_CAMERA");
                mBCameraOpenDone = false;
                if (mPreview != null) {
                    mPreview.onResume();
                }
                break;
            case 15:
                pausePreView();
                break;
            case 16:
                if (mHolder != null) {
                    Log.i("CameraActivity", "SWITCH_CAMERA_START");
                    mHolder.getBlackCloth().closeSutterBlackCloth();
                }
                break;
            case 17:
                if (mHolder != null) {
                    Log.i("CameraActivity", "SWITCH_CAMERA_END");
                    mHolder.getBlackCloth().setVisibility(View.INVISIBLE);
                }
                break;
            case 24:
                checkSpaceLeft();
                break;
            case 25:
                showErrorTip();
                break;
            case 26:
                // arg1 codes: 1 means too bright, 0 means too close, 4 means low battery. The
                // first two tips are suppressed in FLASH_AUTO, and the battery toast is not.
                if (msg.arg1 == 1) {
                    if (getExternalFlashMode() != FlashMode.FLASH_AUTO) {
                        tooBrightnessTip();
                    }
                }
                if (msg.arg1 == 0) {
                    if (getExternalFlashMode() != FlashMode.FLASH_AUTO) {
                        ToastFactory.getToast(
                                CameraActivity.this,
                                getString(R.string.external_not_need_work_too_close),
                                17).show();
                    }
                }
                if (msg.arg1 == 4) {
                    ToastFactory.getToast(
                            CameraActivity.this,
                            getString(R.string.external_not_need_work_too_low_battery),
                            17).show();
                }
                break;
            case 28:
                Toast.makeText(
                        CameraActivity.this,
                        getResources().getString(
                                R.string.external_flash_nonsupport),
                        Toast.LENGTH_SHORT).show();
                break;
            case 29:
                // Only a percentage below 3 warns. Exactly 2 asks to check the battery, and below
                // that says it is too low. Battery power is marked off whenever either toast
                // shows.
                if (getPictureNum != null
                        && getPictureNum.getBatteryPercent() < 3) {
                    if (getPictureNum.getBatteryPercent() >= 2) {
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
            case 31:
                // Each message 31 pushes the 5 second deadline for message 32 back. This happens
                // only while the selected flash resource is 2.
                if (mHolder != null
                        && mSelectedFlashRes == 2) {
                    uiHandler.removeMessages(32);
                    uiHandler.sendEmptyMessageDelayed(
                            32, 5000);
                }
                break;
            case 33:
                if (msg.arg1 == 0) {
                    if (getExternalFlashMode() != FlashMode.FLASH_AUTO) {
                        diatanceTooCloseTip();
                    }
                }
                // The update tip is shown unless the image-update preference is already true.
                if (msg.arg1 == 4) {
                    boolean update = CameraPreference.getBooleanValue(
                            "CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageUpdateTipPreferenceKey(),
                            false);
                    if (!update) {
                        mLongTimeTip = new FlashNotSupportTip(
                                CameraActivity.this, 0);
                        mLongTimeTip.show();
                        setDialogRotation(mOrientationCompensation);
                    }
                }
                if (msg.arg1 == 3) {
                    checkSupport();
                }
                break;
            case 37:
                // The flag is cleared first, so checkSupport runs only once per creation through
                // this path.
                if (isCreated) {
                    isCreated = false;
                    checkSupport();
                }
                break;
            case 38:
                Log.i("CameraActivity", "LONG_TIME_NO_USE");
                if (isNeedLongTimeNoUseTip()) {
                    mLongTimeTip = new FlashNotSupportTip(CameraActivity.this,
                            3);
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
            case 39:
                Log.i("CameraActivity", "LONG_TIME_NO_USE_START");
                if (isNeedLongTimeNoUseTip()) {
                    // The old timer is cleaned before a new one starts, so only one long-idle
                    // timer runs.
                    cleanTimer();
                    initTimer();
                }
                break;
            case 40:
                // A tip is cancelled only while it is showing and the activity is not finishing.
                if (mDistanceCloseTip != null && mDistanceCloseTip.isShowing()
                        && !isFinishing()) {
                    mDistanceCloseTip.cancel();
                }
                break;
            case 41:
                Log.d("CameraActivity", "Constants.PQ_CORRECT_DONE : " + isPicCorrectDone);
                isPicCorrectDone = true;
                break;
            case 42:
                if (mChargeTip != null && mChargeTip.isShowing()
                        && !isFinishing()) {
                    mChargeTip.cancel();
                }
                break;
            case 43:
                if (mBrightnessTip != null && mBrightnessTip.isShowing()
                        && !isFinishing()) {
                    mBrightnessTip.cancel();
                }
                break;
            case 44:
                if (mHolder != null && mHolder.getProgressDialog() != null) {
                    mHolder.getProgressDialog().setVisibility(View.VISIBLE);
                }
                break;
            case 45:
                if (mHolder != null) {
                    // The button and the flag are disabled together, so both the button and code
                    // that checks the flag refuse a new capture.
                    mHolder.getShutterButton().setEnabled(false);
                    mBAllowTakePicture = false;
                }
                break;
            case 50:
                clickedGallery();
                break;
            case 51:
                // The listener is created once and only re-enabled on later opens.
                if (mOrientationListener == null) {
                    mOrientationListener = new CameraOrientationEventListener(
                            CameraActivity.this);
                    mOrientationListener.enable();
                } else {
                    mOrientationListener.enable();
                }
                break;
            case 53:
                if (mRequestPermissionDialog != null
                        && mRequestPermissionDialog.isShowing()) {
                    mRequestPermissionDialog.cancel();
                }
                break;
            case 54:
                screenBright();
                break;
            case 55:
                if (mPreview != null) {
                    mPreview.setFocusValue(
                            "focus_mode_continuous_picture",
                            true);
                }
                break;
            default:
                break;
            }
        };
    };

    private int selectPostion = 0;
    private boolean mBNeedSavePic = false;
    private boolean mBBackFromImageEdit = false;
    private boolean mBNeedRequestPermission = true;
    private boolean mBImageEdit = false;
    // Ends the thumbnail animation, then removes the dim background and the thumbnail view from
    // the root layout.
    private Runnable mThumbnailDismissRun = new Runnable() {

        @Override
        public void run() {
            mThumbnailFlinger.doAnimationEnd();
            rootLayout.removeView(black_background);
            rootLayout.removeView(mThumbnailFlinger);
        }
    };

    // External flash modes. FLASH_AUTO suppresses the too-bright and too-close tips.
    private enum FlashMode {
        FLASH_OFF, FLASH_AUTO, FLASH_ON_EX_AUTO, FLASH_ON_EX_OPEN
    }

}
