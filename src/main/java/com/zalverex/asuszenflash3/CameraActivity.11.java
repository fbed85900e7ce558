package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.ui.Ufo.UfoSetupActivateDialog;
import com.allavan.sciflycam.ui.Ufo.UfoSetupDialog;
import com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideEnvironment;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideFlashStrength;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideISO;
import com.talvevio.FlashManager;
import java.util.TimerTask;

@SuppressLint({"DefaultLocale", "NewApi"})
public class CameraActivity extends Activity implements
        ImageEditFragment.BtnClickListener, PictureListFragment.GalleryEventListener {

    private Intent mIntent;

    private FlashManager mFlashManager = null;


    private FlashManagerListener mFlashManagerListener = null;


    private OptimalityParameter mOptimalityParameter = null;

    private CameraHolder mHolder;

    private Preview mPreview = null;

    private boolean bFlashWork = false;

    // 1 = photo mode, 2 = video mode
    private int mCameraMode = 1;


    private int mOPFlashSetupFailedTimes;

    private int mDetectedDistance = 0;

    private boolean mBDistanceTooClose = false;

    private boolean mNeedOPFlashSetup = true;

    private Uri mImageCaptureIntenUri = null;

    private Handler hideUfoSetupDialogHandler;

    @SuppressLint("HandlerLeak")
    private Handler flashHandler;

    // On ACTION_DOWN the main controls are hidden with mode 0. Returning false lets the view still
    // deliver its click and long-click events.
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
            // Returning true consumes the long press, so a long press on the shutter does not also
            // fire onClick.
            return true;
        }

        @Override
        public void onClick(View v) {
            Log.d("CameraActivity", "onClick==" + mCameraMode);
            setupEvent("main ui", "button click", "shutter clicik");
            // Only mode 1 captures. Mode 2 is a known mode that does nothing here, and any other
            // value is only logged.
            if (mCameraMode == 1) {
                clickedTakePhoto();
            } else if (mCameraMode != 2) {
                Log.e("CameraActivity", "Unknown Camera Mode: " + mCameraMode + " ; No capture transformer");
            }
        }
    }

    private class UfoGuideSetupViewListener implements UfoGuideSetupView.UfoGuideSetupViewListener {

        @Override
        public void clickGuideThree() {
            clickUFOSetupButton();
        }
    }

    private class UfoSetupActivateDialogListener
            implements UfoSetupActivateDialog.UfoSetupActivateDialogListener {

        @Override
        public void clickSetupActivateCancle() {
            Log.d("CameraActivity", "clickSetupActivateCancle");
            hideMainControl(3);
            setButtonEnabled(true);
            mOPFlashSetupFailedTimes++;
            // The counter hits 5 on the fifth cancel in a row. At that point it resets to 0 and
            // dialog 8 replaces another setup prompt.
            if (mOPFlashSetupFailedTimes > 4) {
                mOPFlashSetupFailedTimes = 0;
                showCamDialog(8);
            } else {
                enableOpFlashSetup(true);
            }
            // Cancelling always clears the pairing flag. While it is false, focus results cannot
            // suppress the flash and beforeTakePicture takes the non-flash capture path.
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getSuccessfulPairingPreferenceKey(), false);
        }

        @Override
        public void clickSetupActivateOK() {
            Log.d("CameraActivity", "clickSetupActivateOK");
            hideMainControl(0);
            setButtonEnabled(true);
            // Success stops further setup prompts and clears the cancel count, so the five-cancel
            // limit starts over.
            mNeedOPFlashSetup = false;
            mOPFlashSetupFailedTimes = 0;

            if (mFlashManager != null) {
                mFlashManager.setupOpFlashSuccess();
            }
            // This flag gates the external-flash shutter path in beforeTakePicture and the
            // too-close check in onFocusReturns.
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getSuccessfulPairingPreferenceKey(), true);

        }
    }

    private class UfoSetupDialogListener implements UfoSetupDialog.UfoSetupDialogListener {
        @Override
        public void clickSetupCancle() {
            // The dialog result is posted as message 0 for cancel and 1 for OK instead of being
            // handled inline.
            hideUfoSetupDialogHandler.sendEmptyMessage(0);
        }

        @Override
        public void clickSetupOK() {
            Log.d("CameraActivity", "clickSetupOK");
            hideUfoSetupDialogHandler.sendEmptyMessage(1);
        }

    }

    private class UfoSideEnvironmentListener
            implements UfoSideEnvironment.UfoSideEnvironmentListener {
        @Override
        public void clickIndoor() {
            hideMainControl(2);
            // When no environment is stored, the current mode is read as indoor.
            String mode = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getEnvironmentModelPreferenceKey(),
                    "preference_environment_indoor");
            if (mHolder != null) {
                // If the strength panel is hidden, a tap shows it. Tapping the already stored
                // environment again while the panel is visible hides it and clears the highlight.
                // Tapping a different one keeps it visible and only switches the stored mode.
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

        @Override
        public void clickHardMovement() {
            hideMainControl(2);
            String mode = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getEnvironmentModelPreferenceKey(),
                    "preference_environment_indoor");
            if (mHolder != null) {
                // Hard movement is the only environment that also shows the ISO panel. The ISO
                // view is reinitialised before its visibility is decided.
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
                // An ISO value that contains "auto" is replaced by "100", so hard movement always
                // ends with a fixed stored ISO. Any other stored value is kept.
                if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getISOPreferenceKey(), "auto")
                        .contains("auto")) {
                    CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                            CameraPreference.getISOPreferenceKey(), "100");
                }

            }
        }
    }

    private class UfoSideFlashStrengthListener
            implements UfoSideFlashStrength.UfoSideFlashStrengthListener {
        @Override
        public void clickUfoFlashWeak() {
            // The default strength is normal. setUfoPower runs only when the stored strength
            // actually changes, so repeated taps on the same level send nothing.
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

    private class MainUIUfoISOListener implements UfoSideISO.MainUIUfoISOListener {
        @Override
        public void clickUfoISO(String iso) {
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getISOPreferenceKey(), iso);
        }
    }

    private enum FlashMode {
        FLASH_OFF, FLASH_AUTO, FLASH_ON_EX_AUTO, FLASH_ON_EX_OPEN
    }

    // Set to 2 after a capture in which the flash did not fire, and to 0 after one in which it
    // did.
    private int chargeTimes = 0;

    // Decremented once per capture with a fired flash while a special burst runs. At 0 or below
    // the burst stops, and only then can the delayed image-edit message be sent.
    private int SPECIAL_BURST_TIMES = 0;

    private class MainFocusListener implements Preview.HudFocusListener {
        @Override
        public void onFocusStart(boolean small_adjustment) {
            // Flash parameter optimisation runs only for the two automatic modes and only while
            // the flash manager reports itself available.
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
            // The too-close flag is reset on every focus result, so only the latest focus can set
            // it. afterTakePicture clears it again.
            mBDistanceTooClose = false;
            // A cancelled focus leaves mDetectedDistance at its previous value and never
            // suppresses the flash.
            if (!cancelled) {
                mDetectedDistance = physicalvalue;
                Log.i("CameraActivity", "close : " + bClose);
                // With bright flashing enabled, a close subject does not suppress the flash.
                if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getBrightFlashingPreferenceKey(), false)) {
                    if (bClose && (mFlashManager != null) &&
                            mFlashManager.isAvailable()) {
                        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                                CameraPreference.getSuccessfulPairingPreferenceKey(), false)) {
                            if (mFlashManagerListener != null) {
                                mBDistanceTooClose = true;
                                // This goes through the listener, so the suppression reaches
                                // uiHandler as message 26 with reason 0.
                                mFlashManagerListener.onNeednotFlash(0);
                            }
                        }
                    }
                }
            }
            // The focus outcome goes to uiHandler as message 23 after 50 ms. The bundle keys are
            // "cancelled", "success" and "smallAdjust".
            Message msg = uiHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("cancelled", cancelled);
            b.putBoolean("success", success);
            b.putBoolean("smallAdjust", small_adjustment);
            msg.setData(b);
            msg.what = 23;
            uiHandler.sendMessageDelayed(msg, 50);
        }
    }

    private class FlashManagerListener implements FlashManager.FlashManagerListener {
        @Override
        public void onFlashAttached(int msg) {
        }

        @Override
        public void onFlashDetached(int msg) {
        }

        @Override
        public void onNeednotFlash(int reason) {
            // Flash manager events are relayed to uiHandler rather than handled here: 26 for no
            // flash needed, 33 for warnings and 28 for errors. The reason travels in arg1.
            Message message = uiHandler.obtainMessage();
            message.what = 26;
            message.arg1 = reason;
            uiHandler.sendMessage(message);
        }

        @Override
        public void onFlashMsg(int msg) {
        }

        @Override
        public void onFlashWarnings(int reason) {
            Message message = uiHandler.obtainMessage();
            message.what = 33;
            message.arg1 = reason;
            uiHandler.sendMessage(message);
        }

        @Override
        public void onFlashError(int errMsg) {
            uiHandler.sendEmptyMessage(28);
        }

    }

    private class MyCallBackForFlash implements Preview.CallBackForFlash {
        @Override
        public void beforeTakePicture() {
            if (isFromThirdApp()) {
                Log.d("CameraActivity", "from image capture intent");
                // The output URI is cleared before the extras are read, so a capture intent
                // without EXTRA_OUTPUT does not reuse the previous URI. The preview keeps its
                // previous URI in that case.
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
            if (mFlashManager != null && mFlashManager.isAvailable() && CameraPreference
                    .getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getSuccessfulPairingPreferenceKey(), false)) {
                // When sendShutter returns true, takePictureRun is not called here. A false return
                // captures at once without waiting on the flash.
                if (!sendShutter()) {
                    if (mPreview != null) {
                        mPreview.takePictureRun(true);
                    }
                }
            } else {
                if (mHolder != null) {
                    // Without a paired, available flash, the black cloth is closed before
                    // capturing directly.
                    mHolder.getBlackCloth().closeSutterBlackCloth();
                }
                if (mPreview != null) {
                    mPreview.takePictureRun(true);
                }
            }
            // The flash flag is passed to the preview after capture has been started on every
            // path.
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
            // The JPEG bytes are stored on the launching intent under "bytes".
            if (mIntent != null) {
                mIntent.putExtra("bytes", data);
            }
            mBDistanceTooClose = false;
            // Color temperature, white balance and environment light are reset after every shot,
            // front or rear.
            mPreview.setASUSColorTemp(0);
            setWhiteBalance("auto");
            mPreview.setEnvLightHight(false);
            // The front camera skips all flash and exposure handling below.
            if (!isFrontCamera()) {
                if (mFlashManager != null && mFlashManager.isAvailable()) {
                    if (bFlashWork) {
                        flashHandler.sendEmptyMessage(46);
                        if (isSpecialBurst()) {
                            SPECIAL_BURST_TIMES--;
                            if (SPECIAL_BURST_TIMES <= 0) {
                                stopSpecialBurst();
                            }
                        }
                    }
                }
                FlashMode flashMode = getExternalFlashMode();
                // With the flash off, message 17 is sent at once and shutter speed and ISO are
                // left unchanged.
                if (flashMode == FlashMode.FLASH_OFF) {
                    uiHandler.sendEmptyMessage(17);
                } else {
                    if (mFlashManager != null && mFlashManager.isAvailable()) {
                        if (!bFlashWork) {
                            // A shot taken without the flash firing sets chargeTimes to 2. A fired
                            // flash resets it, records use time, returns to continuous focus and
                            // sends message 39.
                            chargeTimes = 2;
                        } else {
                            chargeTimes = 0;
                            recordUseTime();
                            mPreview.setFocusValue("focus_mode_continuous_picture", true);
                            if (uiHandler != null) {
                                uiHandler.sendEmptyMessage(39);
                            }
                        }
                        showPictureNum(0);
                    } else {
                        cleanISO();
                    }
                    // Any non-off flash mode restores shutter speed 0 and auto ISO after the shot.
                    setShutterSpeed(0);
                    setISO("auto", false);
                    // Message 17 is delayed by 1000 ms only after a fired flash, with no burst
                    // remaining and image edit enabled. Every other case hides the black cloth
                    // immediately.
                    if (bFlashWork && SPECIAL_BURST_TIMES <= 0
                            && CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageEditPreferenceKey(), false)) {
                        uiHandler.sendEmptyMessageDelayed(17, 1000);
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

        @Override
        public void takePictureForThirdAPP() {
            afterTakePictureFromThirdApp(RESULT_OK);
        }

    }

    // Plain holder for one media item. All fields are set in the constructor and left public.
    class Media {
        public long id;
        public boolean video;
        public Uri uri;
        public long date;
        public int orientation;
        public String path;

        Media(long id, boolean video, Uri uri, long date, int orientation, String path) {
            this.id = id;
            this.video = video;
            this.uri = uri;
            this.date = date;
            this.orientation = orientation;
            this.path = path;
        }
    }

    // TimerTask.run executes on the Timer's own thread, so the work is handed to uiHandler as
    // message 38.
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(38);
            }
        }

    }

}
