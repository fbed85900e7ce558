package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.ui.FlashExceptionDialog;
import com.allavan.sciflycam.ui.Ufo.setting.CameraSettingView;
import com.allavan.sciflycam.utils.ToastFactory;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;
import java.util.ArrayList;

/**
 * DefaultLocale covers the String.format in getCurrentResolutionForTiming, which formats with the
 * device locale.
 */
@SuppressLint({ "DefaultLocale", "NewApi" })
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {

    private CameraHolder mHolder;
    private FlashManager mFlashManager = null;
    private Preview mPreview = null;

    private boolean bFlashWork = false;

    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mOrientationCompensation = 0;
    public int mWindowWidth;
    public int mWindowHeight;
    private ArrayList<String> mPictureSize = new ArrayList<String>();
    private ArrayList<String> mAllPictureSize = new ArrayList<String>();
    // Distance passed to the optical flash parameters.
    private static final short DEFAULT_DISTANCE = 20;
    private short mDistance = DEFAULT_DISTANCE;
    public String guideFrist = null;
    private FlashExceptionDialog mCurrentDialog;
    private int mRingerMode = 0;
    private boolean mNeedOPFlashSetup = true;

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

            // Converts the Surface.ROTATION_* constant into degrees so it can be added to the
            // device angle.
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
            // The sum is wrapped into 0..359. For example, device 270 plus display 180 gives 450,
            // which becomes 90.
            if (mOrientation + degree >= 360)
                orientationCompensation = mOrientation + degree - 360;
            else
                orientationCompensation = mOrientation + degree;

            // 90 and 270 are swapped and 0 and 180 stay. For example, device 0 plus display 90
            // gives 90, which becomes 270.
            if (orientationCompensation == 90) {
                orientationCompensation += 180;
            } else if (orientationCompensation == 270) {
                orientationCompensation -= 180;
            }

            // A jump of 270 or more from the previous value is taken as a negative angle, so the
            // UI turns the short way. For example, going from 0 to 270 stores -90, a 90 degree
            // turn back instead of 270 forward. mOrientationCompensation can therefore be
            // negative.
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

    public ArrayList<String> getPictureAllSize() {
        return mAllPictureSize;
    }

    public ArrayList<String> getSupportPictureSize() {
        return mPictureSize;
    }

    // Toggles the setting panel. Supported sizes are pushed again on each opening, and the camera
    // tab is selected.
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

    public void setExpandableListGroup(int flag) {
        mHolder.getSettingViewView().getExpandableListView().setSelectedGroup(flag);
    }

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

    // A null path leaves the stored location untouched, but the file manager view is still hidden.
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

    // The preference is always saved. The preview only gets the value while a camera is open.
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

    // The preview is detached and reattached so it restarts with the new picture size. The flash
    // setup is flagged again because the resolution is part of the optical flash parameters.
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

    public void clickUFOSetupButton() {
        hideMainControl(3);
        if (mHolder.getUfoSetupDialog().getVisibility() != View.VISIBLE) {
            mHolder.getUfoSetupDialog().initState(mWindowWidth, mWindowHeight);
            mHolder.getUfoSetupDialog().setVisibility(View.VISIBLE);
        } else {
            hideUfoSetupDialogUI();
        }
    }

    private boolean isThreadRun;

    // Does nothing until both the flash manager and an open camera exist. In that case isThreadRun
    // is left unchanged.
    public void setupFlash() {
        if (mFlashManager == null) {
            return;
        }
        if (mPreview == null || mPreview.getCamera() == null) {
            return;
        }

        mFlashManager.setCamera(mPreview.getCamera());
        mFlashManager.setupFlashParameter();

        // The optical parameters are sent 10 ms after the basic flash setup. If the sleep is
        // interrupted they are not sent at all, but isThreadRun is still cleared.
        try {
            Thread.sleep(10);
            updateOpFlashParameter();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isThreadRun = false;
    }

    // May be called off the UI thread. Toast and dialog work is posted with runOnUiThread, so the
    // return value is known before the dialog changes.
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
                    // Works as a toggle: the activate dialog is shown and the buttons disabled, or
                    // it is hidden if already visible.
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

    public boolean setOpticalFlashParameter() {

        boolean result = true;
        // Returns true when the flash manager is missing or not open. Sending nothing counts as
        // success, so no failure toast is shown.
        if (mFlashManager != null && mFlashManager.isOpen()) {
            short isoValue = 100;
            String resolution = getCurrentResolutionForTiming();
            short distance = mDistance;
            short head = 0;
            // ISO is fixed at 100 and head at 0. The power table is indexed by getUfoPowerLevel,
            // which only yields 0, 2 or 4. The resolution may be null when there is no preview or
            // picture size.
            result = mFlashManager.setOpticalFlashParameter(isoValue, distance, head, resolution,
                    mFlashManager.XENON_UFO_POWER_LEVEL[getUfoPowerLevel()], true);
        }
        return result;
    }

    private String getCurrentResolutionForTiming() {

        String resolution = null;
        if (mPreview != null) {
            CameraController.Size picSize = mPreview.getCurrentPicSize();
            if (picSize != null) {
                // Builds the size as width x height. For example, 4160 by 3120 gives "4160x3120".
                resolution = String.format("%dx%d", picSize.width, picSize.height);
            }
        }
        return resolution;
    }

    public void showCamDialog(final int id) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only one dialog is kept. Any open one is cancelled first, so an unknown id just
                // closes the current dialog.
                closeCamDialog();

                switch (id) {
                    case 8:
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
                        // The dialog is rotated after show() so it matches the current interface
                        // orientation.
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

    public void setOpticalCommunication(boolean value) {
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getOpticalCommunicationKey(),
                value);
        mNeedOPFlashSetup = true;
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

    // Enabling starts the flash timer before showing the setup dialog. Disabling hides the dialog
    // before closing the timer.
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

    // Must run before setSreenModeBrightness, or the forced values would be saved. Brightness is
    // stored only while the mode is 0; the mode is always stored.
    public void saveSreenModeBrightness() {
        int sreenMode = Util.getScreenMode(this);
        if (sreenMode == 0) {
            CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getScreenBrightnessPreferenceKey(),
                    Util.getScreenBrightness(this));
        }
        CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getScreenModePreferenceKey(), sreenMode);
    }

    // Forces mode 0 and brightness 255, the top of Android's 0..255 brightness range.
    public void setSreenModeBrightness() {
        Util.setScreenMode(this, 0);
        Util.setScreenBrightness(this, 255);
    }

    // With nothing saved, mode 1 is restored and brightness is left alone. The saved brightness,
    // default 255, is applied only for mode 0.
    public void restoreSreenModeBrightness() {
        int sreenMode = CameraPreference.getIntValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getScreenModePreferenceKey(), 1);
        Util.setScreenMode(this, sreenMode);
        if (sreenMode == 0) {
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

    // Returns false and shows nothing while no guide text has been chosen or the holder is
    // missing.
    public boolean guideActivateExternalFlash() {
        boolean result = false;
        if ((mHolder != null) && (guideFrist != null)) {
            mHolder.getUfoGuideSetupView().fristGuide(guideFrist);
            result = true;
        }
        return result;
    }

    // Caches the ringer mode for restoreRingerMode. Without a prior call, mode 0
    // (AudioManager.RINGER_MODE_SILENT) is restored.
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

    public void hideUfoSetupDialogUI() {
        if (mHolder.getUfoSetupDialog().getVisibility() == View.VISIBLE) {
            // Activation is ended before the dialog is hidden, and the button cover is removed
            // with it.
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

    // weak maps to 0, strong to 4, and normal or any other stored value to 2.
    private int getUfoPowerLevel() {
        int powerLevel = 2;
        if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getFlashStrengthPreferenceKey(),
                "preference_flash_normal").equals(
                "preference_flash_weak")) {
            powerLevel = 0;
        } else if (!CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getFlashStrengthPreferenceKey(),
                "preference_flash_normal").equals(
                "preference_flash_normal")) {
            if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getFlashStrengthPreferenceKey(),
                    "preference_flash_normal").equals(
                    "preference_flash_strong")) {
                powerLevel = 4;
            }
        }
        return powerLevel;
    }

    // Only after a successful pairing. The strength control is unclickable while the power level
    // is pushed to the flash manager.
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

    private void removePreview() {
        if (mPreview != null) {
            mPreview.setScreenLocked(true);
            // Removal only happens when the main view has a first child, and the preview is
            // screen-locked while detached.
            if (mHolder!=null && mHolder.getMainView()!=null && mHolder.getMainView().getChildAt(0)!=null) {
                mHolder.getMainView().removeView(mPreview);
            }
        }
    }

    private void addPreview() {
        if (mPreview != null) {
            mPreview.setScreenLocked(false);
            Log.i("CameraActivity","mHolder.getMainView().getChildAt(0) : "+mHolder.getMainView().getChildAt(0));
            // The preview is only added into an empty main view, so it is never attached twice.
            if (mHolder!=null && mHolder.getMainView()!=null && mHolder.getMainView().getChildAt(0) == null) {
                mHolder.getMainView().addView(mPreview);
            }
        }
    }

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
            // The image edit setting is also mirrored into bFlashWork.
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
}
