/*
 * Finds and keeps the camera screen's views so the activity and its helpers can reach them through
 * getters. The constructor casts the given Activity to CameraActivity and looks up every view at
 * once. It must therefore run after that activity has set its content view and after its preview
 * exists, because the settings view is given the preview's camera id during lookup.
 * setClickListener then hands one CameraListener to the buttons. Apart from the activity and the
 * found views, the holder keeps no state.
 */
package com.zalverex.asuszenflash3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.sciflycam.ui.CustomClipLoading;
import com.allavan.sciflycam.ui.ShutterBlackClothView;
import com.allavan.sciflycam.ui.Ufo.UfoSetupActivateDialog;
import com.allavan.sciflycam.ui.Ufo.UfoSetupButtoCover;
import com.allavan.sciflycam.ui.Ufo.UfoSetupDialog;
import com.allavan.sciflycam.ui.Ufo.guide.UfoGuideSetupView;
import com.allavan.sciflycam.ui.Ufo.setting.CameraSettingView;
import com.allavan.sciflycam.ui.Ufo.setting.GetFilesDirPath;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideEnvironment;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideFlashStrength;
import com.allavan.sciflycam.ui.Ufo.side.UfoSideISO;

/**
 * Looks up and holds the views of the camera screen.
 */
public class CameraHolder {
    /**
     * The activity all views are looked up in; it is null only when the constructor got null, and
     * then findViews leaves every view field null.
     */
    private CameraActivity mContext;
    private ViewGroup mMainView;
    private ImageButton mPhotoButton;
    private ImageButton mSettingButton;
    private ImageButton mFlashButton;
    private ImageButton mShutterButton;
    private ImageView mAsusLog;
    private ImageView mUfoSetup;
    private UfoSetupDialog mUfoSetupDialog;
    private UfoSetupActivateDialog mUfoSetupActivateDialog;
    private UfoSideEnvironment mUfoSideEnvironment;
    private UfoSideFlashStrength mUfoSideFlashStrength;
    private UfoSideISO mUfoSideISO;
    private ShutterBlackClothView mShutterBlackClothView;
    private LinearLayout photo_button_bg;

    private LinearLayout mNewSettingLayout;
    private ImageView mSettingCamre;
    private ImageView mSettingOther;
    private CameraSettingView mCameraSettingView;
    // for setup button cover
    private UfoSetupButtoCover mSetupButtonCoverView;
    private FrameLayout mSetupButtonViewLayout;

    // for guide
    private UfoGuideSetupView mUfoGuideSetupView;

    // for external flash
    private CustomClipLoading mExternalFlashCharge;

    private LinearLayout mProgressDialog;

    /**
     * Besides being looked up, this view receives the activity through setCameraActivity during
     * findViews.
     */
    private GetFilesDirPath mLoadPath;

    private TextView mSettingCamreLine;

    private TextView mSettingOtherLine;

    public CameraHolder(Activity context) {
        // The cast throws ClassCastException when the activity is not a CameraActivity; lookup
        // follows straight away, so the layout must already be in place.
        mContext = (CameraActivity) context;
        findViews();
    }

    /**
     * Each lookup casts to the view class the layout declares; an id missing from the layout gives
     * null, and if that happens for mLoadPath or mCameraSettingView, the calls made on them here
     * throw NullPointerException.
     */
    private void findViews() {
        if (mContext != null) {

            mMainView = (ViewGroup) mContext
                    .findViewById(R.id.gl_renderer_container);
            mShutterButton = (ImageButton) mContext
                    .findViewById(R.id.btn_shutter);
            mShutterBlackClothView = (ShutterBlackClothView) mContext
                    .findViewById(R.id.black_cloth);
            photo_button_bg = (LinearLayout) mContext
                    .findViewById(R.id.photo_button_bg);
            mPhotoButton = (ImageButton) mContext
                    .findViewById(R.id.photo_button);
            mSettingButton = (ImageButton) mContext
                    .findViewById(R.id.setting_button);
            mFlashButton = (ImageButton) mContext
                    .findViewById(R.id.flash_button);
            mAsusLog = (ImageView) mContext.findViewById(R.id.btn_asus_log);
            mUfoSetup = (ImageView) mContext.findViewById(R.id.btn_bottom_setup);
            mUfoSetupDialog = (UfoSetupDialog) mContext
                    .findViewById(R.id.ufo_ui_setup_dialog);
            mUfoSetupActivateDialog = (UfoSetupActivateDialog) mContext
                    .findViewById(R.id.ufo_ui_setup_activate_dialog);
            mUfoSideEnvironment = (UfoSideEnvironment) mContext
                    .findViewById(R.id.main_ufo_side_environment);
            mUfoSideFlashStrength = (UfoSideFlashStrength) mContext
                    .findViewById(R.id.main_ufo_side_flash_strength);
            mUfoSideISO = (UfoSideISO) mContext
                    .findViewById(R.id.main_ufo_side_iso);
            mSettingCamre = (ImageView) mContext.findViewById(R.id.setting_camre);

            mSettingCamreLine = (TextView) mContext
                    .findViewById(R.id.setting_camre_line);
            mSettingOther = (ImageView) mContext
                    .findViewById(R.id.setting_general);
            mSettingOtherLine = (TextView) mContext
                    .findViewById(R.id.setting_general_line);
            mLoadPath = (GetFilesDirPath) mContext
                    .findViewById(R.id.new_setting_load_path);
            mLoadPath.setCameraActivity(mContext);
            mNewSettingLayout = (LinearLayout) mContext
                    .findViewById(R.id.new_setting_layout);
            mCameraSettingView = (CameraSettingView) mContext
                    .findViewById(R.id.new_setting_view);
            // Hands the settings view the supported picture sizes and the id of the camera the
            // preview is using, so getPreview must return a non-null preview at this point.
            mCameraSettingView.setPictureSizeAndCameraId(
                    mContext.getSupportPictureSize(), mContext.getPreview()
                            .getCameraId());

            // customClipLoading
            mExternalFlashCharge = (CustomClipLoading) mContext
                    .findViewById(R.id.customClipLoading);

            // setup for button cover
            mSetupButtonCoverView = (UfoSetupButtoCover) mContext
                    .findViewById(R.id.iv_setup_cover_sfv);
            mSetupButtonViewLayout = (FrameLayout) mContext
                    .findViewById(R.id.iv_setup_cover);

            // for guide view
            mUfoGuideSetupView = (UfoGuideSetupView) mContext
                    .findViewById(R.id.setup_guide_view);

            // progress dialog
            mProgressDialog = (LinearLayout) mContext
                    .findViewById(R.id.progress_dialog);

        }
    }

    public UfoGuideSetupView getUfoGuideSetupView() {
        return mUfoGuideSetupView;
    }

    public ViewGroup getMainView() {
        return mMainView;
    }

    /**
     * Returns the photo ImageButton typed as its superclass ImageView.
     */
    public ImageView getPhotoButton() {
        return mPhotoButton;
    }

    public ImageView getAsusLog() {
        return mAsusLog;
    }

    public ImageView getUFOSetup() {
        return mUfoSetup;
    }

    public UfoSetupDialog getUfoSetupDialog() {
        return mUfoSetupDialog;
    }

    public UfoSetupActivateDialog getUfoSetupActivateDialog() {
        return mUfoSetupActivateDialog;
    }

    public ImageButton getShutterButton() {
        return mShutterButton;
    }

    public ShutterBlackClothView getBlackCloth() {
        return mShutterBlackClothView;
    }

    public LinearLayout getPhotobgButton() {
        return photo_button_bg;
    }

    public UfoSideEnvironment getMainUIUfoEnvironment() {
        return mUfoSideEnvironment;
    }

    public UfoSideFlashStrength getMainUIUfoFlashStrength() {
        return mUfoSideFlashStrength;
    }

    public UfoSideISO getMainUIUfoISO() {
        return mUfoSideISO;
    }

    public GetFilesDirPath getFilesDirPathView() {
        return mLoadPath;
    }

    public LinearLayout getNewSettingLayout() {
        return mNewSettingLayout;
    }

    public CameraSettingView getSettingViewView() {
        return mCameraSettingView;
    }

    public ImageView getCamreButton() {
        return mSettingCamre;
    }

    public ImageView getGeneralButton() {
        return mSettingOther;
    }

    public TextView getSettingCamreLine() {
        return mSettingCamreLine;
    }

    public TextView getSettingGeneralLine() {
        return mSettingOtherLine;
    }

    public UfoSetupButtoCover getSetupButtonCoverView() {
        return mSetupButtonCoverView;
    }

    public FrameLayout getSetupButtonViewLayout() {
        return mSetupButtonViewLayout;
    }

    /**
     * The listener is passed to setOnTouchListener as well as setOnClickListener, so
     * CameraListener is both kinds of listener. Only the settings, flash and photo buttons are
     * skipped when the settings button is missing; the camera-settings, general, logo and setup
     * views are used without a null check.
     */
    public void setClickListener(CameraListener listener) {
        if (mSettingButton != null) {
            mSettingButton.setOnClickListener(listener);
            mFlashButton.setOnClickListener(listener);
            mPhotoButton.setOnClickListener(listener);
            mPhotoButton.setOnTouchListener(listener);
        }

        mSettingCamre.setOnClickListener(listener);
        mSettingOther.setOnClickListener(listener);
        mAsusLog.setOnClickListener(listener);
        mUfoSetup.setOnClickListener(listener);

    }

    public ImageButton getFlashButton() {
        return mFlashButton;
    }

    public ImageButton getSettingButton() {
        return mSettingButton;
    }

    public CustomClipLoading getExternalFlashCharge() {
        return mExternalFlashCharge;
    }

    public LinearLayout getProgressDialog() {
        return mProgressDialog;
    }

    /**
     * INVISIBLE keeps the logo's space in the layout, unlike GONE, so the views around it do not
     * move.
     */
    public void hideASUSLogo() {
        if (null != mAsusLog) {
            mAsusLog.setVisibility(View.INVISIBLE);
        }
    }
}
