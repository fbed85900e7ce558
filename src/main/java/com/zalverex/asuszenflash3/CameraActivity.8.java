package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.ui.ExpertDialog;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.ToastFactory;
import com.talvevio.FlashManager;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

@SuppressLint({"DefaultLocale","NewApi"})
public class CameraActivity extends Activity implements ImageEditFragment.BtnClickListener,
        PictureListFragment.GalleryEventListener {
    private ExpertDialog mFlashBtnTip;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private PictureListFragment mGalleryFragment;
    private CameraHolder mHolder;
    private FlashManager mFlashManager = null;
    private Preview mPreview = null;
    private int ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;
    // Index read by getExternalFlashMode; 3 starts in FLASH_ON_EX_OPEN.
    private int mSelectedFlashRes = 3;
    public Bitmap gallery_bitmap = null;
    private int mOrientationCompensation = 0;
    public short Flash_power_num = 50;
    public byte adjust_num = 0;
    private ArrayList<CameraController.Size> mSupportedPictureSize = new ArrayList<>();
    private ArrayList<String> mPictureSize = new ArrayList<>();
    private short mDistance = 20;
    private boolean mBSecureCamera = false;
    private boolean mBImageEdit = false;
    // While false, capture and exit are refused with a correction toast.
    private boolean isPicCorrectDone = true;
    private boolean mBAllowFocus = true;
    private boolean mBAllowTakePicture = true;
    private boolean mBFirstFocus = true;
    private boolean mBFirstTakePicture = true;
    private boolean mBLongPressCameraKey = false;
    // 0 means no special burst; otherwise setSpecialBurst leaves 2 or 3.
    private int SPECIAL_BURST_TIMES;
    @SuppressLint("HandlerLeak")
    private Handler flashHandler;
    private ArrayList<String> mSecurePicList;
    private int mFragmentOrientation;

    private enum FlashMode {
        FLASH_OFF, FLASH_AUTO, FLASH_ON_EX_AUTO, FLASH_ON_EX_OPEN
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up is swallowed while a non-burst photo is being taken or the activate dialog
        // is showing.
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
        
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mBFirstTakePicture = true;
            if (mBAllowTakePicture && !mBImageEdit) {
                hideMainControl(0);
                // A long press defers the capture by posting message 52 after 500 ms; a short
                // press shoots at once. The long-press flag is cleared on every release.
                if (mBLongPressCameraKey) {
                    uiHandler.sendEmptyMessageDelayed(52, 500);
                } else {
                    takePicFromKey();
                }
            }
            mBLongPressCameraKey = false;
        }

        // Back is handled in priority order: setup guide, gallery, image edit, settings panel,
        // pending correction, then the two-press exit.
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
                        getResources().getString(R.string.correct_picture),17).show();
            } else {
                if (!CameraApplication.getInstance().isToTime) {
                    ToastFactory.hideToast();
                    CameraApplication.getInstance().isToTime = true;
                    Toast.makeText(
                            CameraActivity.this,
                            getResources().getString(
                                    R.string.click_exit),
                            Toast.LENGTH_SHORT).show();
                    // The first back press only shows a hint and sets isToTime; the exit happens
                    // on a press while it is still set. The 2000 ms task is scheduled only when
                    // hasTask is clear.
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
            // Only the back key returns true here. Focus and volume key-ups also go to the default
            // handling after the code above.
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    public void SeekCircleChange(int nProgress) {
        Flash_power_num = getShort(nProgress);
        // The progress is stored as the general external flash power. The night-backlight and
        // low-noise modes also get it under their own key; other modes get only the general key.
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
        // The progress is read in twentieths and floored to one decimal: 25 gives 1.25, formatted
        // as "1.2", with " M" appended.
        String iDStancetwo = df.format(nProgress / 20.0f);
        new StringBuilder(String.valueOf(iDStancetwo)).append(" M").toString();
    }

    public void LongclickFlashButton() {

    }

    public void clickFlashButton() {

        hideMainControl(0);
            mFlashBtnTip = new ExpertDialog(this, R.string.flash_button_tip);
            mFlashBtnTip.setCallBack(new ExpertDialog.CallBack() {
                @Override
                public void onResult(boolean isContinue) {
                    // Only a continue result acts; on cancel the main controls stay hidden.
                    if (isContinue) {
                        startASUSCamera();
                    }
                }
            });
            mFlashBtnTip.show();
            mFlashBtnTip.setRotation(mOrientationCompensation);
    }

    public void clickPhotoButton() {
        hideMainControl(0);
        if (isPicCorrectDone) {
            if (!mBSecureCamera) {
                if (this.mPreview != null) {
                    mPreview.setDrawFocusFlag(false);
                }
                ToastFactory.hideToast();
                if (uiHandler != null) {
                    // Pending message 50 is removed first, so quick repeated taps post a single
                    // capture 200 ms later.
                    uiHandler.removeMessages(50);
                    uiHandler.sendEmptyMessageDelayed(50, 200);
                }
            } else {
                ToastFactory.hideToast();
                // In secure mode the gallery opens only once a picture exists, and it then blocks
                // capture and sets edit mode. commitAllowingStateLoss avoids an exception if the
                // activity state was already saved.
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
                    getResources().getString(R.string.correct_picture),17).show();
        }
    }
    public void clickSettingButton() {
        hideMainControl(1);
        newsettingView();
    }

    // Returns only the lowest byte of res as a signed byte, so 200 gives -56.
    private byte intChangeByte(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (res & 0xFF);
        targets[1] = (byte) ((res & 0xFF00) >> 8);
        targets[2] = (byte) ((res & 0xFF0000) >> 16);
        targets[3] = (byte) ((res & 0xFF000000) >> 24);
        return targets[0];
    }

    // Keeps only the low 16 bits of a, read as a signed short: 100 stays 100, 70000 (0x11170)
    // becomes 4464, and 40000 becomes -25536.
    private short getShort(int a) {
        byte[] b = new byte[4];
        b[0] = (byte) (a & 0xFF);
        b[1] = (byte) ((a & 0xFF00) >> 8);
        b[2] = (byte) ((a & 0xFF0000) >> 16);
        b[3] = (byte) ((a & 0xFF000000) >> 24);
        return (short)((b[0] & 0x00FF) | ((b[1] << 8) & 0xFF00));
    }

    private boolean isFrontCamera() {
        boolean bFront = false;
        if (getPreview() != null) {
            // Camera id 1 is treated as front; no preview counts as back.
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

    // Maps mSelectedFlashRes 0..3 to auto, off, on-auto and on-open; any other value gives
    // FLASH_OFF.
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

    // Does nothing once a special burst is set. With an available external flash on a back camera,
    // the preview's own burst is forced to "1" and the stored count is held here instead. Above 3
    // it is clamped and saved as "3", and 1 becomes 0, so only 2 or 3 count as a special burst.
    // Otherwise the stored count goes straight to the preview.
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

    private void stopSpecialBurst() {
        getPreview().setNeedOntimer(true);
        getPreview().showGUI(true);
        getPreview().setBurstingState(false);
        SPECIAL_BURST_TIMES = 0;
    }

    private boolean isSpecialBurst() {
        return SPECIAL_BURST_TIMES > 0;
    }

    // Returns false only for a special burst of 2. A count of 3 with the preview timer running
    // ends the special burst and proceeds. Without an available flash manager it always returns
    // true.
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

    // true shows the charge indicator with an empty battery and restarts message 46; removing it
    // first keeps only one pending. false hides the indicator, re-enables the shutter and ends any
    // special burst.
    private void changeUFOFlashMode(boolean flag) {
        if (flag) {
            this.ShutterButtonImageResourceID = R.drawable.btn_ring_camera_flashmode_normal;
            mHolder.getShutterButton().setImageResource(
                    ShutterButtonImageResourceID);
            mHolder.getExternalFlashCharge().getImageView().setBackgroundResource(
                            R.drawable.flash_battery_null);
            mHolder.getExternalFlashCharge().setVisibility(View.VISIBLE);
            flashHandler.removeMessages(46);
            flashHandler.sendEmptyMessage(46);
        } else {
            this.ShutterButtonImageResourceID = R.drawable.btn_ring_camera_normal;
            mHolder.getShutterButton().setImageResource(
                    ShutterButtonImageResourceID);
            mHolder.getExternalFlashCharge().setVisibility(View.INVISIBLE);
            flashHandler.removeMessages(46);
            mHolder.getShutterButton().setEnabled(true);
            mBAllowTakePicture = true;
            stopSpecialBurst();
        }
    }

    public void showPictureNum(int a) { }

    void setupEvent(String category,
            String action, String label) { }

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

    // Reads the power from the current mode's key, 25 when unset. Other modes return the last held
    // Flash_power_num, which starts at 50. The parsed int is cast to short, and a non-numeric
    // value throws.
    public short getFlashPower() {
        String strFlashMode = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                CameraPreference.getExternalFlashModePreferenceKey()
                ,"LowNoiseMode");
        if (strFlashMode.equals("NightBacklightMode")) {
            String strFlashPowerNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", 
                    CameraPreference.getNightBackLightPowerKey(),
                    Integer.toString(25));
            Flash_power_num = (short) Integer.parseInt(strFlashPowerNum, 10);
        } else if (strFlashMode.equals("LowNoiseMode")) {
            String strFlashPowerNum = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getLowLightPowerKey(),
                    Integer.toString(25));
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
        // The lists are rebuilt only with an available flash manager, a back camera and a list
        // other than the single "ALL"; otherwise they keep their previous contents. Walking
        // backwards fills them in reverse of the sorted order.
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
                            String tmp = str.toString().replaceAll(" ","").toLowerCase();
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

        // true clamps the stored burst count to 3 without applying it; false applies the stored
        // count to the preview unchanged.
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

    // Preview, stored preference and on-screen value are reset together; nothing changes without a
    // preview.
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

    // Needs an exact width and height match; a missing or empty size list gives false.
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

    // A single "ALL" entry is returned unchanged. Otherwise only sizes the preview supports are
    // kept, one per aspect ratio, the largest of each. The TreeSet orders entries as strings, not
    // by size, and drops exact duplicates. Returns null when the flash manager is missing, its
    // list is empty, or nothing matches.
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
                            // Spaces are stripped and case lowered before splitting, so "1920 X
                            // 1080" parses as 1920 by 1080, but the original string is what gets
                            // stored. A non-numeric part throws NumberFormatException.
                            String tmp = str.toString().replaceAll(" ","").toLowerCase();
                            int index = tmp.indexOf("x");
                            if (index >= 0) {
                                int width = Integer.parseInt(tmp.substring(0, index));
                                int height = Integer.parseInt(tmp.substring(index + 1, tmp.length()));
                                if (checkResol(width, height)) {
                                    int mflag = filtrateResol(supportResolution, width, height);
                                    if (mflag == 0) {
                                        supportResolution.add(str);
                                    } else if (mflag > 0) {
                                        // replace the smaller entry of the same ratio by this one
                                        supportResolution.remove(supportResolution.toArray(new String[0])[mflag - 1]);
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
                            supportResol = supportResolution.toArray(array);
                            return supportResol;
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

    // Returns 0 when no kept entry has the same aspect ratio as width x height, and -1 when one
    // does and is at least as large. Otherwise it returns that entry's 1-based position in the
    // set's iteration order. With {"1920x1080", "640x480"} and 3840x2160, the first entry matches
    // (1920*2160 == 1080*3840) and is smaller, so 1 is returned. Only the first same-ratio entry
    // is compared.
    private int filtrateResol(Set<String> supportResolution, int width, int height) {
        if (supportResolution != null && supportResolution.size() > 0) {
            String[] array = new String[supportResolution.size()];
            int i = 0;
            for (final String s : supportResolution.toArray(array)) {
                if (s != null && s.length() > 0) {
                    String tmp = s.toString().replaceAll(" ","").toLowerCase();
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

    // Blocks the calling thread for one second; an interrupt ends the wait early and is only
    // logged.
    private void stall() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    // Expects the stored value to end in "(w:h)" and takes the text between "(" and the last
    // character, so "... (4:3)" gives "4:3". With no "(" the whole value minus its last character
    // is returned. An empty or null value gives "16:9".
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

    // Compares width x height with the stored ratio by cross-multiplying, e.g. 4000x3000 against
    // "4:3" gives 12000 on both sides. If the ratio has no ":" or a part is not a number, the
    // exception is caught and a part stays 0; with both parts 0, every size matches.
    private boolean isAccord(int width, int height) {
        boolean bool = false;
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
                bool = true;
            }
        }
        return bool;

    }
}
