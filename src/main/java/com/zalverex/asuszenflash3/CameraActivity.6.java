package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.ui.FlashNotSupportTip;
import com.allavan.sciflycam.ui.ShutterBlackClothView;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.ToastFactory;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"DefaultLocale", "NewApi"})
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener, PictureListFragment.GalleryEventListener {

    public boolean mBpictureIsExit;

    private PictureListFragment mGalleryFragment;

    private Handler mHandler;

    private boolean isCameraCanInBackground = false;

    // All the view except the preview are placed in the holder.
    private CameraHolder mHolder;

    private FlashManager mFlashManager = null;
    private FlashManagerListener mFlashManagerListener = null;
    private Preview mPreview = null;
    private boolean bFlashWork = false;

    private GetPictureNum getPictureNum = null;

    private int mCameraMode = 1;

    // Used for developing and interaction tests.
    public boolean is_test = false;

    public Bitmap gallery_bitmap = null;
	
	private String mLastPicName = null;

    private String mPictureISO = "auto";
    private int mOrientationCompensation = 0;
    public byte adjust_num = 0;
    private short mDistance = 20;
    private boolean mBDistanceTooClose = false;
    
    private boolean mBSecureCamera = false;
    private int mWBState = 0;
    private float mASUSISO = 0;
    private float mASUSLuma = 0;
    private float mASUSExposure = 0;
    // times of the recent flash uses, for the charge tip
    private ArrayList<Long> mUseFlashTime = new ArrayList<Long>();
    private FlashNotSupportTip mChargeTip;
    
    private boolean mBAllowTakePicture = true;
    
    private int mFlashPower;
    
    public int mWindowWidth;
    
    private ImageEditFragment mImageEditFragment;

    private int SPECIAL_BURST_TIMES;
    
    private boolean mBAfterTakePictureFromThirdApp;
    
    private String mCurrentISO;
    private boolean isFragmentShow;
    
    private enum FlashMode {
        FLASH_OFF, FLASH_AUTO, FLASH_ON_EX_AUTO, FLASH_ON_EX_OPEN
    }
    class Media {

        Media(long id, boolean video, Uri uri, long date, int orientation, String path) {
            this.id = id;
            this.video = video;
            this.uri = uri;
            this.date = date;
            this.orientation = orientation;
            this.path = path;
        }

        public long id;

        public boolean video;

        public Uri uri;

        public long date;

        public int orientation;

        public String path;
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
            // Battery below 2 percent disables the flash for this shot and returns false without a
            // message. A null getPictureNum skips the battery check.
            if (getPictureNum != null && getPictureNum.getBatteryPercent() < 2) {
                bFlashWork = false;
            } else if (mFlashManager != null) {
                mASUSISO = mPreview.getASUSISO();
                mASUSLuma = mPreview.getASUSLuma();
                mASUSExposure = mPreview.getASUSExposureTime();
                realSHX = mASUSISO * mASUSExposure;
                String environmentModel = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getEnvironmentModelPreferenceKey(), "preference_environment_indoor");
                
                String changedISO;
                // The environment preference overrides the stored ISO: indoor gives "50", outdoor
                // gives "200", and only other values read the ISO preference, which defaults to
                // "100".
                if("preference_environment_indoor".equals(environmentModel)){
                    changedISO = "50";
                } else if("preference_environment_outdoor".equals(environmentModel)){
                    changedISO = "200";
                } else {
                    changedISO = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), "100");
                }
                mCurrentISO = changedISO;
                
                if (flashMode == FlashMode.FLASH_ON_EX_OPEN) {
                    // Integer division drops the remainder, and mFlashPower later multiplies it
                    // back, e.g. a level of 155 gives max 15 and mFlashPower 150. Other flash
                    // modes keep max 70 and distance 20.
                    max = (short) (mFlashManager.XENON_UFO_POWER_LEVEL[getUfoPowerLevel()] / 10);
                    distance = mDistance;

                    if (distance == 1024) {
                        distance = 5;
                    }
                }
                if (changedISO != null) {
                    iso = getCurrentISO(changedISO);
                }
                strResolution = getCurrentResolution();
                // Applied after the mode-specific distance, so a too-close subject sends 0 in
                // every flash mode.
                if (mBDistanceTooClose) {
                    distance = 0;
                }

                // With bright flashing off and a bright scene the flash is skipped. The shutter
                // speed goes back to 0 and the ISO to mPictureISO, and ret stays false. The
                // listener is told only for a paired unit when the subject is not too close.
                if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBrightFlashingPreferenceKey(), false) 
                        && mPreview.isEnvLightHight()) {
                            
                    if (mFlashManagerListener != null && !mBDistanceTooClose) {
                        if(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getSuccessfulPairingPreferenceKey(), false)){
                            mFlashManagerListener.onNeednotFlash(1); 
                        }
                    }
                    bFlashWork = false;                  
                    setShutterSpeed(0);
                    setISO(mPictureISO, false);
                } else {
                    mFlashPower = max * 10;
                    if (mFlashManager.checkShutter(iso,
                            strResolution, distance, false)
                            ) {
                        bFlashWork = mFlashManager.beginShutter(max, adjust_num);
                    }
                    // Copied into a final local so the anonymous listener below can read it when
                    // the animation ends.
                    final String setISO = changedISO;
                    if (mHolder != null) {
                        mHolder.getBlackCloth().setListener(
                                new ShutterBlackClothView.ShutterBlackClothViewListener() {
                                    @Override
                                    public void onAnimatorOpen() {
                                    }

                                    @Override
                                    public void onAnimatorClose() {
                                        // The flash settings are applied only after the cloth has
                                        // closed and just before the capture. This keeps the
                                        // preview's own values in place until the moment of the
                                        // shot.
                                        if (bFlashWork) {
                                            // Beyond 10 the focus is fixed at infinity, and
                                            // pending message 55 is cancelled first so it cannot
                                            // change the focus again.
                                            if (mDistance > 10) {
                                                uiHandler.removeMessages(55);
                                                mPreview.setFocusValue("focus_mode_infinity", false);
                                            }
                                            
                                            setShutterSpeed(20);
                                            setISO(setISO, false);
                                            mWBState = 0;           
                                            mPreview.setASUSColorTemp();
                                        }
                                        // Clearing the listener makes this callback run once per
                                        // shutter press.
                                        mHolder.getBlackCloth().setListener(null);
                                        if (mPreview != null)
                                            mPreview.takePictureRun(!bFlashWork);
                                    }
                                });
                        mHolder.getBlackCloth().closeSutterBlackCloth();
                    }
                    
                    // True even when checkShutter failed; the picture is still taken when the
                    // cloth closes, with takePictureRun told the flash did not fire.
                    ret = true;
                }
            }else{                            
                ToastFactory.getToast(this, "Xenon Flash " + getString(R.string.external_not_need_work_too_low_battery), Gravity.CENTER).show();
            }
        }
        return ret;
    }
        

    private boolean isSupportFlash() {
        return PhoneModel.isSupportFlashModel() && mPreview != null && mPreview.isASUSNewImage();
    }

    // Any value other than 20 is sent unchanged. 20 is replaced by the flash manager's speed for a
    // "widthxheight" key such as "4000x3000". It stays 20 when the manager or picture size is
    // null.
    private void setShutterSpeed(int shx) {
        if (mPreview != null) {
            // 20 means: use the flash shutter speed for the current picture size
            if(shx==20){
                final CameraController.Size currentSize = mPreview.getPictureSize();
                if (mFlashManager != null && currentSize != null) {
                    shx = (int) mFlashManager.getShutterSpeed(currentSize.width + "x" + currentSize.height);
                }
            }
            mPreview.setShutterSpeedForASUS(shx);
        }
    }
    
    

    /**
     * to notice user that someone is using flash so often.
     */
    protected void chargeTip(){
        Log.i("CameraActivity", "chargeTip "+CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getChargeTipPreferenceKey(), false));
        if(!this.isFinishing()  
                && !CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getChargeTipPreferenceKey(), false)){
            // Shown only once the activity is not finishing and the preference is off. The
            // rotation is set after show so the tip matches the current orientation.
            mChargeTip = new FlashNotSupportTip(this, 5);
            mChargeTip.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
                @Override
                public void onDismiss(DialogInterface dialog) {
                    uiHandler.removeMessages(42);
                }
            });
            mChargeTip.show();
            setDialogRotation(mOrientationCompensation);

            // Message 42 is posted 5000 ms after showing; an earlier dismissal removes it in
            // onDismiss so it never arrives late.
            uiHandler.sendEmptyMessageDelayed(42, 5000L);
        }
    }
    // Keeps a sliding window of the last 10 flash timestamps. The tip fires when the oldest and
    // newest of those 10 are at most 90000 ms apart, e.g. first use at 0 s and tenth at 85 s gives
    // 85000 ms and shows it. Each later use inside such a window calls chargeTip again.
    public void recordUseTime(){
        if(mUseFlashTime!=null){
            // Dropping the oldest entry before adding keeps the list at 10 entries or fewer, so
            // index 9 is always the newest once the size is 10.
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

    // mHolder is dereferenced directly here, so this must only run after the holder exists.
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
    
    private void setImageEditFragmentRotation(int rotaion) {
        if(mImageEditFragment != null && mImageEditFragment.isAdded()){
            Configuration mConfiguration = new Configuration();
            mConfiguration.orientation = rotaion;
            // Only an added fragment that is currently shown is told about the rotation.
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

    // Null views are skipped; the rest turn over 200 ms with deceleration.
    private void setViewRotation(View v, float rotation) {
            if (v != null) {
                v.animate().rotation(rotation).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
            }
    }

    public void setFilesDirPathRotation(int rotation) {
        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) mHolder.getFilesDirPathView().getLayoutParams();
        int getCamreButtonheight = mHolder.getCamreButton().getHeight();
        int rotationnum = Math.abs(rotation);
        // The sign of the rotation is ignored and it is bucketed by 90. For example, -270 becomes
        // 3 and takes the sideways layout. 45 becomes 0 and is treated as upright. 450 or more
        // only reapplies the current params.
        switch (rotationnum/90) {
            case 0://0°
            case 2://180°
            case 4://360°
                linearParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                mHolder.getFilesDirPathView().animate().translationY(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                break;
            case 1://90°
            case 3://270°
                // Sideways the path view is 90 percent of mWindowWidth tall, e.g. 1080 gives 972.
                // It is lifted above the camera button by its height plus three dp.
                linearParams.height = mWindowWidth*9 / 10;
                mHolder.getFilesDirPathView().animate().translationY(-Util.getDpSize(this) * 3 - getCamreButtonheight).setDuration(200)
                    .setInterpolator(new DecelerateInterpolator()).start();
            break;
        default:
            break;
        }
        mHolder.getFilesDirPathView().setLayoutParams(linearParams);
    }

    public void clickedGallery() {
        Log.d("CameraActivity", "clickedGallery========>");
        // find most recent uri
        Uri uri = null;
        Media media = getLatestMedia(mCameraMode);
        if (media != null)
            uri = media.uri;

        // A stale media entry is detected by opening it; a null descriptor or an IOException falls
        // back to the whole images collection.
        if (uri != null) {
            Log.d("CameraActivity", "found most recent uri: " + uri);
            try {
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
                // The review action is tried first. If no activity handles it, ACTION_VIEW is
                // started only when something resolves it, otherwise nothing opens.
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

    public void clickedTakePhoto() {
        // Message 49 is sent on every press, even when the checks below block the capture.
        uiHandler.sendEmptyMessage(49);
        Log.d("CameraActivity", "clickedTakePhoto");
        
        if (withTakePicture()) {
            // Presses are ignored after a capture for a third app, while capture is disallowed, or
            // during a non-burst capture.
            if (!mBAfterTakePictureFromThirdApp && mBAllowTakePicture && !mPreview.isTakingPhotoNotBurst()) {
                takePicture();
            }
        }
    }

    private void takePicture() {
        Log.d("CameraActivity", "takePicture");
        mBAfterTakePictureFromThirdApp = false;
        if (SPECIAL_BURST_TIMES > 0) {

            mPreview.setBurstingState(true);
        }
            mPreview.takePicturePressed();

    }

    private void takePicFromKey() {
        if (mFlashManager == null || !mFlashManager.isAvailable()) {
            clickedTakePhoto();
        } else {
            // With an available flash manager, a key press obeys the shutter button's enabled
            // state so it cannot bypass a disabled shutter.
            if (mHolder.getShutterButton().isEnabled())
                clickedTakePhoto();
        }
    }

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
                // On this model above SDK 23 the thumbnail is decoded again from the file path at
                // the same size.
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
                        // createBitmap can return the same bitmap, and recycling it would then
                        // destroy the result, so only a new bitmap replaces and recycles the old
                        // one.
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
        // A secure camera with no picture taken in this session shows a blank button instead of
        // earlier media.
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
    private void updateGalleryIconToBlank() {
        Log.d("CameraActivity", "updateGalleryIconToBlank");
        final ImageButton galleryButton = (ImageButton) this.findViewById(R.id.photo_button);
        // Padding is read before and reapplied after swapping the image so the button keeps its
        // size.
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

    public void setCameraMode(int newMode) {
        Log.d("CameraActivity","setCameraMode = "+newMode);
        int resID = R.drawable.btn_ring_camera_normal;
        // Mode 3 only opens the gallery and leaves mCameraMode unchanged. Unknown modes change
        // nothing but still reset the shutter icon.
        switch (newMode) {
        case 1:
            mCameraMode = 1;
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

    // A null list counts as not supported.
    private boolean isSupportedFlashValue(String value, List<String> mFlashModes) {
        return (mFlashModes != null && -1 != mFlashModes.indexOf(value));
    }
    
}
