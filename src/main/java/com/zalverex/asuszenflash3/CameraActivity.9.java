package com.zalverex.asuszenflash3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.ui.ExpertDialog;
import com.allavan.sciflycam.ui.FlashExceptionDialog;
import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.allavan.sciflycam.ui.FunctionTipDialog;
import com.allavan.sciflycam.ui.imageview.detector.OnScreenOrientationChangeListener;
import com.allavan.sciflycam.ui.imageview.detector.ScreenOrientationDetector;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ImageTools;
import com.talvevio.FlashManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {
    private Bitmap thumbnail = null;
    private FlashManager mFlashManager = null;
    private Preview mPreview = null;
    private Timer mTimer;
    private MyTimerTask mTimerTask;

    private boolean bFlashWork = false;

    // Default flash mode 3. Only odd values are accepted when read back.
    private int mSelectedFlashRes = 3;

    private Intent mIntent;

    private ExposureCorrect mExposureCorrect = new ExposureCorrect();

    private boolean mbFromThirdApp = false;
    private boolean mBSecureCamera = false;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mBAlreadyTurnOnScreen = false;
    private KeyguardManager mKeyguardManager = null;
    private UfoSideEnvironmentListener mUfoSideEnvironmentListener = null;
    private int selectPostion = 0;
    private CameraHolder mHolder;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private ImageEditFragment mImageEditFragment;
    private boolean mBNeedSavePic = false;
    private boolean mBImageEdit = false;
    private PictureListFragment mGalleryFragment;
    private File mFile;
    private Uri mImageCaptureIntenUri = null;
    private boolean mBAllowTakePicture = true;
    private ScreenOrientationDetector mOrientationDetector;
    private boolean mBAfterTakePictureFromThirdApp;
    private boolean mBHasCameraPermission;
    private boolean mBHasStoragePermission;
    private FlashExceptionDialog mFlashExceptionDialog;
    private FlashNotSupportTip mLongTimeTip;
    private FlashNotSupportTip mDistanceCloseTip;
    private FlashNotSupportTip mBrightnessTip;
    private FlashNotSupportTip mChargeTip;
    private FunctionTipDialog mColorPreviewTip;
    private ExpertDialog mFlashBtnTip;
    private FlashExceptionDialog mCurrentDialog;
    private ArrayList<String> mSecurePicList;
    private Sensor mSensor;
    private int mFragmentOrientation;
    private boolean mBNeedFlashAttached;
    private boolean isFragmentShow;

    @SuppressLint("DefaultLocale")
    private void changeResol(boolean bAvailable) {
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
        // Scans from the last entry to the first. The last entry also supplies the fallback size w
        // × h, used when no entry passes the checks below.
        for (int i = resolution.length - 1; i >= 0; --i) {
            String str = resolution[i];
            if (str == null || str.length() <= 0) {
                continue;
            }
            // An "ALL" entry met before a match ends the method without changing the photo size.
            if (str.equals("ALL")) {
                return;
            }
            // Spaces are stripped and case is lowered, so "1920 X 1080" parses as width 1920 and
            // height 1080. A non-numeric part makes parseInt throw NumberFormatException.
            String string = str.toString().replaceAll(" ", "").toLowerCase();
            int idx = string.indexOf("x");
            if (idx >= 0) {
                String width = string.substring(0, idx);
                int resWidth = Integer.parseInt(width);
                String height = string.substring(idx + 1, string.length());
                int resHeight = Integer.parseInt(height);
                if (i == (resolution.length - 1)) {
                    w = resWidth;
                    h = resHeight;
                }

                // The first entry from the end that passes both size checks becomes the photo
                // size. This applies only while flash is available or the caller passes true.
                if ((mFlashManager.isAvailable() || bAvailable) && checkResol(resWidth, resHeight)
                        && isAccord(resWidth, resHeight)) {
                    setStringValuePhotoRate(false, getPreview().getCameraId(),
                            ImageTools.getPictureSize(resWidth, resHeight));
                    getPreview().setPhotoResolutionSize(0);
                    return;
                }
            }
        }
        // Reached when nothing matched. w and h stay 0 if the last entry was blank or had no "x",
        // and checkResol decides whether 0 × 0 is applied.
        if (checkResol(w, h)) {
            setStringValuePhotoRate(false, getPreview().getCameraId(),
                    ImageTools.getPictureSize(w, h));
            getPreview().setPhotoResolutionSize(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("CameraActivity", "onNewIntent : " + intent);
        if (intent != null && "take_photo_from_third_app".equals(intent.getAction())) {
            mIntent = intent;
            mbFromThirdApp = true;
            mImageCaptureIntenUri = null;
            Bundle myExtras = TakePhotoActivity.getExtras();
            if (myExtras != null) {
                mImageCaptureIntenUri = (Uri) myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
            }
        }
        mKeyguardManager = (KeyguardManager) getApplicationContext().getSystemService(
                Context.KEYGUARD_SERVICE);
        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
            mBSecureCamera = true;
        }
        mSelectedFlashRes = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getFlashModePreferenceKey(), 3);
        // Only odd stored flash modes are kept. An even value, such as 2, falls back to the
        // default 3.
        if (mSelectedFlashRes % 2 == 0) {
            mSelectedFlashRes = 3;
        }
        super.onNewIntent(intent);
    }

    public boolean isFromThirdApp() {
        // Needs both a third-party marker and a non-null output URI from the extras. Without the
        // URI the activity behaves as a normal capture.
        return ((mIntent != null && "take_photo_from_third_app".equals(mIntent.getAction())) || mbFromThirdApp)
                && (mImageCaptureIntenUri != null);
    }

    private void afterTakePictureFromThirdApp(int resultCode) {
        mBAfterTakePictureFromThirdApp = true;
    	if (uiHandler != null) {
            uiHandler.sendEmptyMessage(45);
    	}
        // The flash manager is stopped, released and detached before the result is written. The
        // field is nulled, so later code sees no manager.
        if (mFlashManager != null) {
            mFlashManager.stopCharge();
            mFlashManager.release();
            mFlashManager.setListener(null);
            mFlashManager = null;
        }

        if (resultCode == RESULT_OK) {
            uiHandler.sendEmptyMessage(44);

            if (mPreview != null && mPreview.getImageCaptureIntentUri() == null
                    && mImageCaptureIntenUri != null) {

                // Bitmaps are tried in order: the full-size original, then the thumbnail, then a
                // fresh decode of mFile. If all fail, the result code is still set and the
                // activity finishes without writing output.
                Bitmap bitmap = CameraApplication.getInstance().getOriginalBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = CameraApplication.getInstance().getThumbnailBitmap();
                }
                if ((bitmap == null || bitmap.isRecycled()) && mFile != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    options.inPurgeable = true;
                    String old_file_path = mFile.getAbsolutePath();
                    bitmap = BitmapFactory.decodeFile(old_file_path, options);
                }
                Log.i("CameraActivity", "bitmap : " + (bitmap == null ? "null" : bitmap.isRecycled()));
                if (bitmap == null || bitmap.isRecycled()) {
                    setResultCode(resultCode);
                    CameraApplication.getInstance().removeActivity(this);
                    finish();
                    return;
                }
                // White balance is applied in place only when flash fired and a non-original
                // position is selected. The last argument is 2 for positions below
                // Constants.index, else 0.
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
                    // Writes JPEG at quality 100 to the caller's URI. outputStream is nulled after
                    // close, so the finally block does not close it twice.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (SecurityException se) {
                    se.printStackTrace();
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
        // Every path ends by reporting the result, removing this activity from the application's
        // list and finishing.
        setResultCode(resultCode);
        CameraApplication.getInstance().removeActivity(this);
        finish();
    }

    // Runs on the Timer thread, so it only posts message 38 to uiHandler and touches no views.
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(38);
            }
        }

    };

    private void initTimer() {
        // 初始化
        if (mTimer == null) {
            // A daemon timer, so it does not keep the process alive.
            mTimer = new Timer(true);
        }

        mTimerTask = new MyTimerTask();
        // One-shot delay of 900000 ms, i.e. 15 minutes. Calling this again without cleanTimer
        // leaves the earlier task scheduled as well.
        mTimer.schedule(mTimerTask, 900000L);
    }

    private void cleanTimer() {
        if (mTimerTask != null && mTimer != null) {
            // Cancelling plus purge drops the task from the queue. The Timer itself stays usable
            // for the next initTimer.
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

    public void startASUSCamera() {
        try {
            Intent intent = new Intent();
            // On the lock screen the secure still-image action is used instead of naming the
            // external app's class.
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
            // The camera is released and the application exits only after startActivity returns.
            // If no activity handles the intent, a toast is shown and this activity keeps the
            // camera.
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

    // Each dialog that is currently showing is turned to the new rotation. Null or hidden dialogs
    // are skipped.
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

    private void screenBright() {
        PowerManager mPowerManager = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);
        // Clears the secure flag once the keyguard no longer restricts input. This method never
        // sets it.
        if (mKeyguardManager != null && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
            mBSecureCamera = false;
        }

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The wake lock is created once and held for at most 500 ms, just long enough to wake the
        // screen. The timeout releases it without an explicit release call.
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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays. An empty result leaves both flags
        // unchanged.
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
        // Message 53 is sent only when both camera and storage are granted.
        if (mBHasCameraPermission && mBHasStoragePermission) {
            uiHandler.sendEmptyMessage(53);
        }
    }

    protected void checkSelfPermission() {

        // Calls the framework checkSelfPermission(String) overload, not this method. Missing
        // either permission finishes the activity.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // Flash re-attach is requested only when the UI holder exists and the manager reports
            // available.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to portrait restarts the preview, by pausing and resuming it.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mPreview != null) {
                mPreview.onPause();
                mPreview.onResume();
            }
        }
    }

    @Override
    public void onSureClick(final int postion) {
        if (mFragmentManager != null) {
            isFragmentShow = false;

            // commitAllowingStateLoss lets the fragment be removed even after the activity state
            // was saved.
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

    private void backFromImageEdit(boolean bneedsave, int postion) {
        mBImageEdit = false;
        if (bneedsave) {
            mBNeedSavePic = true;
            selectPostion = postion;
            Log.i("CameraActivity", "editImage : " + selectPostion);
            // The local file is rewritten for the chosen position before the gallery icon changes.
            updateLocalFile(selectPostion, mFile);
            if (mExposureCorrect != null) {
                Bitmap bitmap = null;
                // Both bitmaps must be non-null. The original is scaled to thumbnail size, or the
                // thumbnail itself is used if the original was recycled.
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
            // Cancel deletes the file and its MediaStore row, matched by path. A third-party
            // request then finishes with RESULT_CANCELED.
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

    private void hideGalleryFragment() {
        mBImageEdit = false;
        mBAllowTakePicture = true;
        if (mFragmentManager != null) {
            // mGalleryFragment must be non-null whenever mFragmentManager is.
            mGalleryFragment.removePicInfoFromMediaScanner();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.remove(mGalleryFragment);
            mFragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onExit(ArrayList<String> picList) {
        mSecurePicList = picList;
    	hideGalleryFragment();
        // A null or empty list shows a blank gallery icon.
        if (mSecurePicList != null && mSecurePicList.size() > 0) {
            updateGalleryIcon();
        } else {
            updateGalleryIconToBlank();
        }
    }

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
            // Without an accelerometer no listener is registered, so the gallery fragment never
            // receives orientation changes.
            sensorMgr.registerListener(mOrientationDetector, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    	
    }

    private void closeSensor() {
        SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(mOrientationDetector);
        }
    	
    }

    private void setResultCode(int resultCode) {
        // The code goes to TakePhotoActivity and into the extras under "ResultCode". The activity
        // result itself is always Constants.THIRD_APP_RESULT_CODE.
        TakePhotoActivity.setResultCode(resultCode);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("ResultCode", resultCode);
        data.putExtras(bundle);
        setResult(Constants.THIRD_APP_RESULT_CODE, data);
    }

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
        // The environment control is toggled only when its listener exists.
        if (mUfoSideEnvironmentListener != null) {
            mHolder.getMainUIUfoEnvironment().setButtonEnabled(bEnable);
        }
    }

    public void hideMainControl(int iException) {
        if (mHolder == null) {
            return;
        }
        // iException names one panel to keep: 2 keeps the side UI, 1 the settings UI, 3 the setup
        // dialog and 4 the activate dialog. Any other value hides all four.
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

    public void hideMainSideUI() {
        // Side controls are hidden only while the environment panel is visible. Requires a
        // non-null mHolder.
        if (mHolder.getMainUIUfoEnvironment().getVisibility() == View.VISIBLE) {
            mHolder.getMainUIUfoFlashStrength().setVisibility(View.INVISIBLE);
            mHolder.getMainUIUfoEnvironment().clearBackground();
            mHolder.getMainUIUfoISO().setVisibility(View.INVISIBLE);
        }
    }

}
