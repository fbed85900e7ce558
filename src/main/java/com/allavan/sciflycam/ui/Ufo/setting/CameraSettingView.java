/*
 * Builds a camera settings panel on an ExpandableListView whose groups are either on/off toggles
 * or single-choice lists. It reads current values from CameraPreference's "CAMERA_PREFRENCES_ADV"
 * store and turns them into display labels. When the user clicks, it turns the chosen label back
 * into a stored value, writes it, and reports it through CameraSettingListener.
 * setPictureSizeAndCameraId must be called before anything else, because it creates the adapter
 * and list view that every other method uses. Three parallel arrays are indexed by group position,
 * and the child text and icon maps are keyed by the group's string resource id.
 */
package com.allavan.sciflycam.ui.Ufo.setting;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.utils.ImageTools;
import com.zalverex.asuszenflash3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the inflated settings layout. Keeps the click and scroll listeners, the adapter, and the
 * preference read/write helpers together, so each setting is mapped between label and stored value
 * in one place.
 */
public class CameraSettingView extends FrameLayout {
    /**
     * Group position of the last group handled by the expand/collapse branch of
     * GroupClickListener, or -1 before any such click. It decides whether a click expands,
     * collapses or switches the open group.
     */
    private int lastClick = -1;
    /**
     * Child labels per group, keyed by the group's string resource id rather than its position.
     * The img_pop entry is the mSupportPictureSizeForShow list object itself, not a copy of it.
     */
    public Map<Integer, List<String>> mChildText = new HashMap<Integer, List<String>>();
    /**
     * Child icon resource ids per group, keyed like mChildText. Each list has one radio-off icon
     * per child label.
     */
    public Map<Integer, List<Integer>> mChildLogs = new HashMap<Integer, List<Integer>>();
    /**
     * Pixels for one dp on this display, cast down to int. At density 2.0 this is 2; at 1.5
     * applyDimension returns 1.5 and the cast gives 1.
     */
    private final int dpSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
            .getDisplayMetrics());
    /**
     * Supported picture size values as stored in preferences. This references the list handed to
     * setSupportPictureSize.
     */
    private ArrayList<String> mSupportPictureSize = new ArrayList<String>();
    /**
     * Display form of each entry in mSupportPictureSize at the same index. onChildClick relies on
     * this alignment to map a clicked label position back to a stored size.
     */
    private ArrayList<String> mSupportPictureSizeForShow = new ArrayList<String>();

    /**
     * Set to the result of inflating into this view. With a non-null root, inflate returns that
     * root, so this is the view itself.
     */
    private ViewGroup mRootView;
    private ExpandableListView mSettingOtherListView;
    private ExpandableSettingAdapter mSettingOtherAdapter;
    /**
     * Group header labels passed to the adapter. The array is built in initData, which must run
     * before init constructs the adapter.
     */
    private String[] mChildChangeFatherText;
    /**
     * 1 selects the front-camera resolution key; any other value selects the back-camera key.
     */
    private int mCameraId = 0;
    // Final father item array
    private int mFathercategory[] = { R.string.camera_settings,
            R.string.set_mute,
            R.string.set_face_detection, // set_face_detection
            R.string.general_settings,
            R.string.img_qua, // img_qua
            R.string.img_pop, // img_pop
            R.string.img_load, // img_load
            R.string.img_line, // img_line
            R.string.img_preview, // img_preview
            R.string.image_edit_mode,
            R.string.img_bright_flashing,
            R.string.img_flashexp,
            R.string.img_reset }; // img_reset
    // Final father item arrow (0 means no arrow icon)
    public int mFatherArrow[] = { 0, // camera_settings
            R.drawable.btn_set_cancle_checkbox, // set_mute
            R.drawable.btn_set_cancle_checkbox, // set_face_detection
            0, // general_settings
            R.drawable.btn_setting_arrow_down, // img_qua
            R.drawable.btn_setting_arrow_down, // img_pop
            R.drawable.btn_setting_arrow_down, // img_load
            R.drawable.btn_setting_arrow_down, // img_line
            R.drawable.btn_setting_arrow_down, // img_preview
            R.drawable.btn_set_cancle_checkbox, // image_edit_mode
            R.drawable.btn_set_cancle_checkbox, // img_bright_flashing
            R.drawable.btn_setting_arrow_down, // img_flashexp
            0, // img_reset
    };
    // Final child items array
    public int[][] mChildsubcategory = {
            {},
            {},
            {},
            {},
            {
                    // img_qua
                    R.string.img_qua_3m,// img_qua_3m
                    R.string.img_qua_2m,// img_qua_2m
                    R.string.img_qua_1m }, // img_qua_1m
            {
                    // img_pop
                    R.string.img_pop_169,
                    R.string.img_pop_43 },
            {
                    // img_load
                    R.string.img_load_default,// img_load_default
                    R.string.img_load_diy },// img_load_diy
            {
                    // img_line
                    R.string.Sudoku,// Sudoku
                    R.string.gold, // gold
                    R.string.img_close }, // img_close
            {
                    // img_static_time
                    R.string.boost, // img_static_time
                    R.string.boost_one, // img_static_time_one
                    R.string.boost_three, // img_static_time_three
                    R.string.boost_five, // img_static_time_five
                    R.string.boost_ten }, // img_static_time_ten
            {},
            {},
            {
                    // img_flashexp
                    R.string.img_flashexp_auto, // img_flashexp_auto
                    R.string.img_flashexp_50, // img_flashexp_50
                    R.string.img_flashexp_100, // img_flashexp_100
                    R.string.img_flashexp_pli, // img_flashexp_pli
            },
            {}, };

    /**
     * Callbacks through which this view reports setting changes and section changes to its owner.
     * Every call site checks for a null listener first, so running without one only skips the
     * notifications.
     */
    public interface CameraSettingListener {
        public void clickCameraSettingGeneralButton();

        public void clickCameraSettingCamreButton();

        public void setCameraSettingMuteSound(Boolean value);

        public void setCameraSettingFaceDetect(Boolean value);

        public void setCameraSettingImageQuality(String value);

        public void updateCameraSettingLoadPath();

        public void startCameraSettingLoadFileManager(boolean value);

        public void setCameraSettingShowGrid(String value);

        public void setCameraSettingPicStaticTime(int value);

        public void setCameraSettingAntibanding(String value);
        
        public void setCameraSettingBrightFlashing(boolean value);
        
        public void setCameraSettingTakeWithoutFocus(boolean value);
        
        public void setCameraSettingImageEdit(boolean value);
        
        public void changeCameraSettingResolution();
        
        public void setCameraSettingExpertMode(boolean value);
        
        public void setCameraSettingAutomaticImageQuality(boolean value);
    }

    private Context mContext;

    private CameraSettingListener mCameraSettingListener;

    /**
     * All three constructors only store the context for intToString; no layout is built until
     * setPictureSizeAndCameraId.
     */
    public CameraSettingView(Context context) {
        super(context);
        mContext = context;
    }

    public CameraSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CameraSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * May be set at any time. Clicks that arrive before it is set still update preferences but
     * notify no one.
     */
    public void setListener(CameraSettingListener listener) {
        mCameraSettingListener = listener;
    }

    private static final String TAG = "CameraSettingView";

    /**
     * Resolves each header string once from mContext, in list order, so the adapter gets
     * ready-made text instead of ids.
     */
    private void initData() {
        mChildChangeFatherText = new String[] { intToString(R.string.camera_settings),
                intToString(R.string.set_mute),
                intToString(R.string.set_face_detection), // set_face_detection
                intToString(R.string.general_settings),
                intToString(R.string.img_qua),// img_qua
                intToString(R.string.img_pop),// img_pop
                intToString(R.string.img_load),// img_load
                intToString(R.string.img_line),// img_line
                intToString(R.string.img_preview),// img_preview
                intToString(R.string.image_edit_mode),
                intToString(R.string.img_bright_flashing),
                intToString(R.string.settings_image_enhancement),
                intToString(R.string.img_nofocus),
                intToString(R.string.img_flashexp),
                intToString(R.string.img_reset)};// img_reset
    }

    /**
     * The order matters. Sizes come first because initChildText reads mSupportPictureSizeForShow.
     * initData comes before init because the adapter is built from mChildChangeFatherText. init
     * comes before initListView because initListView pushes values into the adapter that init
     * creates.
     */
    public void setPictureSizeAndCameraId(ArrayList<String> PictureSize, int CameraId) {
        setSupportPictureSize(PictureSize);
        mCameraId = CameraId;
        initData();
        init();
        initListView();
    }

    /**
     * Inflates the layout, builds the adapter with headers, arrows, child labels and icons, and
     * attaches the child, group and scroll listeners. On a null context, resources or root it logs
     * and returns, leaving the list view and adapter unset.
     */
    private void init() {
        Context context = getContext();
        if (null == context) {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }
        Resources res = getResources();
        if (null == res) {
            Log.e(TAG, "Null resources when initializing widget");
            return;
        }
        // Passing this as root attaches the layout to this FrameLayout, so the list view is looked
        // up inside this view.
        mRootView = (ViewGroup)((LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.main_ufo_new_setting_view, this);
        if (mRootView == null) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }
        mSettingOtherListView = (ExpandableListView)mRootView.findViewById(R.id.setting_general_listview);
        mSettingOtherAdapter = new ExpandableSettingAdapter(context,
                mFathercategory, mFatherArrow, mChildChangeFatherText);
        // Child text and icons must be filled before setChildInfo, because the adapter receives
        // these maps at this point.
        initChildText();
        initChildLogs();
        mSettingOtherAdapter.setChildInfo(mChildText, mChildLogs);
        mSettingOtherListView.setAdapter(mSettingOtherAdapter);
        mSettingOtherListView.setOnChildClickListener(new ChildClickListener());
        mSettingOtherListView.setOnGroupClickListener(new GroupClickListener());
        mSettingOtherListView.setOnScrollListener(new ScrollListener());

        initCamre();
    }

    public ExpandableListView getExpandableListView() {
        return mSettingOtherListView;
    }

    public int getDpSize() {
        return dpSize;
    }

    /**
     * Removes the default group indicator and scroll bar, since each header draws its own arrow or
     * checkbox from mFatherArrow.
     */
    private void initCamre() {
        mSettingOtherListView.setGroupIndicator(null);
        mSettingOtherListView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Reads every setting from preferences and pushes the current state into the adapter. Booleans
     * become checkbox states; strings and ints become child labels for initCamreSetting. Besides
     * initial setup, it runs after reset and after picture sizes change to refresh the whole
     * panel.
     */
    private void initListView() {
        // mute sound
        Boolean mute_sound = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getMuteSoundPreferenceKey(), false);
        mSettingOtherAdapter.clickCheckBox(mute_sound, R.string.set_mute);

        // face detection
        Boolean face_detect = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getFaceDetectionPreferenceKey(), false);
        mSettingOtherAdapter.clickCheckBox(face_detect, R.string.set_face_detection);

        // take with no focus
        Boolean focus = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getTakeWithNoFocusPreferenceKey(), false);
        mSettingOtherAdapter.clickCheckBox(focus, R.string.img_nofocus);

        // image edit mode
        Boolean isImageEdit = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getImageEditPreferenceKey(), false);
        mSettingOtherAdapter.clickCheckBox(isImageEdit, R.string.image_edit_mode);

        // bright flashing
        Boolean isBrightFlashing = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getBrightFlashingPreferenceKey(), false);
        mSettingOtherAdapter.clickCheckBox(isBrightFlashing, R.string.img_bright_flashing);
        
        //Image automatic image quality enhancement
        Boolean image_enhancement = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getImageEnhancementPreferenceKey(), false);
        mSettingOtherAdapter.clickCheckBox(image_enhancement, R.string.settings_image_enhancement);

        // img_qua
        String quality = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getQualityPreferenceKey(), "90");
        // Stored JPEG-style quality numbers map to labels: "50" to 2m, "20" to 1m, "90" to 3m. Any
        // other stored string is passed on unchanged as the label.
        if ("50".equals(quality)) {
            quality = intToString(R.string.img_qua_2m); // 2M
        } else if ("20".equals(quality)) {
            quality = intToString(R.string.img_qua_1m); // 1M
        } else if ("90".equals(quality)) {
            quality = intToString(R.string.img_qua_3m); // 3M
        }

        // img_load
        String localPath = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getSaveLocationPreferenceKey(), "FlashCamera");
        // Both the legacy "FlashCamera" value and the current default folder path count as the
        // default location. Any other path shows the custom-location label.
        if ("FlashCamera".equals(localPath)
                || ImageTools.getDefaultFolder().equals(localPath)) {
            localPath = intToString(R.string.img_load_default);
        } else {
            localPath = intToString(R.string.img_load_diy);

        }

        // img_line:Sudoku gold none
        String line = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getShowGridPreferenceKey(), "preference_grid_none");
        // Any stored value other than none or 3x3, including "preference_grid_gold", shows the
        // gold label.
        if ("preference_grid_none".equals(line)) {
            line = intToString(R.string.img_close); // none
        } else if ("preference_grid_3x3".equals(line)) {
            line = intToString(R.string.Sudoku); // Sudoku
        } else {
            line = intToString(R.string.gold); // gold
        }

        // img_sd_time
        int time = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getPictureStaticTimePreferenceKey(), 0);
        // Stored seconds outside 0, 1, 3, 5 and 10 fall through the switch and keep the boost
        // label set here.
        String staticTime = intToString(R.string.boost); // 0
        switch (time) {
            case 0:
                break;
            case 1:
                staticTime = intToString(R.string.boost_one); // 1s
                break;
            case 3:
                staticTime = intToString(R.string.boost_three); // 3s
                break;
            case 5:
                staticTime = intToString(R.string.boost_five); // 5s
                break;
            case 10:
                staticTime = intToString(R.string.boost_ten); // 10s
                break;
        }

        String Antibanding = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getAntibandingPreferenceKey(), "auto");
        // These are the inverse of the strings setAntibanding writes, so a stored value
        // round-trips to the same label.
        if ("auto".equals(Antibanding)) {
            Antibanding = intToString(R.string.img_flashexp_auto);
        } else if ("50hz".equals(Antibanding)) {
            Antibanding = intToString(R.string.img_flashexp_50);
        } else if ("60hz".equals(Antibanding)) {
            Antibanding = intToString(R.string.img_flashexp_100);
        } else if ("off".equals(Antibanding)) {
            Antibanding = intToString(R.string.img_flashexp_pli);
        }

        // img_resolution
        String ResolutionValue;
        // The key is chosen the same way in setImageScale, getStringValuePhotoRate and
        // initResolution, so reads and writes use the same slot.
        if (getCameraId() == 1) {// front
            ResolutionValue = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceFrontKey(getCameraId()),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        } else {
            ResolutionValue = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceBackKey(getCameraId()),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        }
        // Converts the stored size string to the same display form used for
        // mSupportPictureSizeForShow, so the adapter can match it against the img_pop child
        // labels.
        if (ResolutionValue != null) {
            ResolutionValue = ImageTools.getResolutionForSettingShow(ResolutionValue);
        }
        mSettingOtherAdapter.initCamreSetting(quality, localPath, line, staticTime, Antibanding,
                ResolutionValue);
    }

    /**
     * Resolves through the constructor's context. Comparisons against labels depend on it
     * returning the same text that initChildText put in the lists.
     */
    public String intToString(int resId) {
        return mContext.getString(resId);
    }

    /**
     * Maps a quality label to its stored number, writes it, and passes the stored form to the
     * listener. For example, the 2m label becomes "50". A string that matches no label is stored
     * as it is. Null is ignored entirely.
     */
    private void setImageQuality(String quality) {
        if (quality != null) {
            if (quality.equals(intToString(R.string.img_qua_2m))) {
                quality = "50";
            } else if (quality.equals(intToString(R.string.img_qua_1m))) {
                quality = "20";
            } else if (quality.equals(intToString(R.string.img_qua_3m))) {
                quality = "90";
            }
            CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getQualityPreferenceKey(), quality);
            if (mCameraSettingListener != null) {
                mCameraSettingListener.setCameraSettingImageQuality(quality);
            }
        }
    }

    /**
     * Writes and notifies only when value differs from what is stored for the current camera.
     * Clicking the already-selected size therefore triggers no resolution change.
     */
    private void setImageScale(String value) {
        if (!(getStringValuePhotoRate().equals(value))) {
            if (getCameraId() == 1) {
                CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getResolutionPreferenceFrontKey(getCameraId()),
                        value);
            } else {
                CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getResolutionPreferenceBackKey(getCameraId()),
                        value);
            }
            if (mCameraSettingListener != null) {
                mCameraSettingListener.changeCameraSettingResolution();
            }
        }
    }

    /**
     * Reads the stored picture size for the current camera, falling back to IMAGE_SCALE_DEFAULT.
     */
    private String getStringValuePhotoRate() {
        String value;
        if (getCameraId() == 1) {
            value = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceFrontKey((getCameraId())),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        } else {
            value = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceBackKey((getCameraId())),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        }
        return value;
    }

    /**
     * Only the default-location label writes a value (the default folder path) and asks the
     * listener to refresh the path. Any other value, null included, only asks the listener to open
     * a file manager, and nothing is stored here.
     */
    public void setSaveLocation(String value) {
        if (value != null && value.equals(intToString(R.string.img_load_default))) {
            String defaultFolder = ImageTools.getDefaultFolder();
            CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getSaveLocationPreferenceKey(), defaultFolder);
            if (mCameraSettingListener != null) {
                mCameraSettingListener.updateCameraSettingLoadPath();
            }
        } else {
            if (mCameraSettingListener != null) {
                mCameraSettingListener.startCameraSettingLoadFileManager(true);
            }
        }
    }

    /**
     * Takes a string resource id, not a label. Sudoku stores "preference_grid_3x3", gold stores
     * "preference_grid_gold", and anything else, img_close included, stores
     * "preference_grid_none".
     */
    private void setPreviewLine(int id) {
        String value = "preference_grid_none";
        switch (id) {
            case R.string.Sudoku:
                value = "preference_grid_3x3";
                break;
            case R.string.gold:
                value = "preference_grid_gold";
                break;
        }
        CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getShowGridPreferenceKey(), value);
        if (mCameraSettingListener != null) {
            mCameraSettingListener.setCameraSettingShowGrid(value);
        }
    }

    /**
     * childPosition indexes the picture_static_time integer array. For example, position 2 stores
     * and reports times[2]. A position past the array's end is ignored with no write and no
     * callback.
     */
    private void setPictureStaticTime(int childPosition) {
        int[] times = getResources().getIntArray(R.array.picture_static_time);
        if (times != null && times.length > childPosition) {
            CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getPictureStaticTimePreferenceKey(), times[childPosition]);
            if (mCameraSettingListener != null) {
                mCameraSettingListener.setCameraSettingPicStaticTime(times[childPosition]);
            }
        }
    }

    /**
     * Inverse of the antibanding mapping in initListView. The matched label becomes "auto",
     * "50hz", "60hz" or "off" before it is stored and reported. Unmatched text is stored as given,
     * and null does nothing.
     */
    private void setAntibanding(String value) {
        if (value != null) {
            if (value.equals(intToString(R.string.img_flashexp_auto))) {
                value = "auto";
            } else if (value.equals(intToString(R.string.img_flashexp_50))) {
                value = "50hz";
            } else if (value.equals(intToString(R.string.img_flashexp_100))) {
                value = "60hz";
            } else if (value.equals(intToString(R.string.img_flashexp_pli))) {
                value = "off";
            }
            CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getAntibandingPreferenceKey(), value);
            if (mCameraSettingListener != null) {
                mCameraSettingListener.setCameraSettingAntibanding(value);
            }
        }
    }

    /**
     * Writes the same flag to both the expert-mode key and the first-expert key. It then sets the
     * checkbox of the group at groupPosition, so groupPosition must be a valid index into
     * mFathercategory.
     */
    protected void openExpertMode(boolean expert_mode, int groupPosition) {
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExpertModePreferenceKey(), expert_mode);
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getFirstExpertPreferenceKey(), expert_mode);
        mSettingOtherAdapter.clickCheckBox(expert_mode, mFathercategory[groupPosition]);
    }

    /**
     * Handles a choice inside an expanded group. The group's string id picks the setter, and the
     * child position picks the label or value. The adapter then moves the chosen label into the
     * group header.
     */
    class ChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
            switch (mFathercategory[groupPosition]) {
                case R.string.img_qua: {
                    // mChildsubcategory holds the child ids at this group position in the same
                    // order as the labels shown, so childPosition selects the clicked option.
                    setImageQuality(intToString(mChildsubcategory[groupPosition][childPosition]));
                    break;
                }
                case R.string.img_pop: {
                    // For img_pop the labels come from mSupportPictureSizeForShow, not
                    // mChildsubcategory. The stored value is taken from mSupportPictureSize at the
                    // same index, which relies on both lists being built in step by
                    // setSupportPictureSize.
                    if (mSupportPictureSizeForShow.contains(mChildText.get(mFathercategory[groupPosition]).get(childPosition))) {
                        setImageScale(mSupportPictureSize.get(childPosition));
                    }
                    break;
                }
                case R.string.img_load: {
                    setSaveLocation(intToString(mChildsubcategory[groupPosition][childPosition]));
                    break;
                }
                case R.string.img_line: {
                    setPreviewLine(mChildsubcategory[groupPosition][childPosition]);
                    break;
                }
                case R.string.img_preview: {
                    // Passes the position, not a label. The value comes from the
                    // picture_static_time resource array at that index.
                    setPictureStaticTime(childPosition);
                    break;
                }
                case R.string.img_flashexp: {
                    setAntibanding(intToString(mChildsubcategory[groupPosition][childPosition]));
                    break;
                }
            }
            // Choosing a custom save location leaves the current UI unchanged
            if (!(mChildText.get(mFathercategory[groupPosition]).get(childPosition).equals(intToString(R.string.img_load_diy)))) {
                mSettingOtherAdapter.childChangeFather(groupPosition, childPosition);
            }
            // Returning false leaves the click to the list view's default child handling.
            return false;
        }
    }

    /**
     * Toggle groups flip a boolean, the reset group restores defaults, and every other group
     * expands or collapses by hand. Returning true stops the list view's own expand/collapse, so
     * lastClick is the only record of which group is open.
     */
    class GroupClickListener implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            switch (mFathercategory[groupPosition]) {
                // Flips the stored value and reports it, then updates the checkbox. Unlike the
                // toggles further down, this branch does not write the new value to
                // CameraPreference.
                case R.string.set_mute: {
                    // update mute sound
                    Boolean mute_sound = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getMuteSoundPreferenceKey(), false);
                    if (mute_sound) {
                        mute_sound = false;
                    } else {
                        mute_sound = true;
                    }
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingMuteSound(mute_sound);
                    }
                    mSettingOtherAdapter.clickCheckBox(mute_sound, mFathercategory[groupPosition]);
                    break;
                }
                // Same pattern as mute: the inverted value goes to the listener and the checkbox,
                // and no preference write happens in this branch.
                case R.string.set_face_detection: {
                    // update face detect
                    Boolean face_detect = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getFaceDetectionPreferenceKey(), false);
                    if (face_detect) {
                        face_detect = false;
                    } else {
                        face_detect = true;
                    }
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingFaceDetect(face_detect);
                    }
                    mSettingOtherAdapter.clickCheckBox(face_detect, mFathercategory[groupPosition]);
                    break;
                }
                // Restores defaults: unchecks mute, face detection, image edit and bright flashing
                // through the listener and the checkboxes. It then routes quality, location, grid,
                // static time and antibanding through their setters, and stores the first 16:9
                // size. initListView runs last, so every shown value is reread from what is now
                // stored.
                case R.string.img_reset: {
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingMuteSound(false);
                    }
                    mSettingOtherAdapter.clickCheckBox(false, R.string.set_mute);
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingFaceDetect(false);
                    }
                    mSettingOtherAdapter.clickCheckBox(false, R.string.set_face_detection);
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingImageEdit(false);
                    }
                    mSettingOtherAdapter.clickCheckBox(false, R.string.image_edit_mode);
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingBrightFlashing(false);
                    }
                    mSettingOtherAdapter.clickCheckBox(false, R.string.img_bright_flashing);
                    setImageQuality(intToString(R.string.img_qua_3m)); // 3M
                    setSaveLocation(intToString(R.string.img_load_default)); // Default
                    setPreviewLine(R.string.img_close); // none
                    // Index 0 of picture_static_time, not the value 0, is what gets stored.
                    setPictureStaticTime(0); // 0s
                    setAntibanding(intToString(R.string.img_flashexp_auto));
                    // Writes the first 16:9 size directly without going through setImageScale, so
                    // the resolution listener is called explicitly on the next step.
                    initResolution();
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.changeCameraSettingResolution();
                    }
                    initListView();
                    break;
                }
                // Toggle groups from here on write the flipped value to preferences before
                // updating the checkbox and notifying.
                case R.string.img_nofocus: {
                    Boolean focus = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getTakeWithNoFocusPreferenceKey(), false);
                    if (focus) {
                        focus = false;
                    } else {
                        focus = true;
                    }
                    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getTakeWithNoFocusPreferenceKey(), focus);
                    mSettingOtherAdapter.clickCheckBox(focus, mFathercategory[groupPosition]);
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingTakeWithoutFocus(focus);
                    }
                    break;
                }
                case R.string.img_bright_flashing: {
                    Boolean isBrightFlashing = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getBrightFlashingPreferenceKey(), false);
                    if (isBrightFlashing) {
                        isBrightFlashing = false;
                    } else {
                        isBrightFlashing = true;
                    }
                    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getBrightFlashingPreferenceKey(), isBrightFlashing);
                    mSettingOtherAdapter.clickCheckBox(isBrightFlashing, mFathercategory[groupPosition]);
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingBrightFlashing(isBrightFlashing);
                    }
                    break;
                }
                case R.string.settings_image_enhancement: {
                    Boolean image_enhancement = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageEnhancementPreferenceKey(), false);
                    if (image_enhancement) {
                        image_enhancement = false;
                    } else {
                        image_enhancement = true;
                    }
                    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageEnhancementPreferenceKey(), image_enhancement);
                    mSettingOtherAdapter.clickCheckBox(image_enhancement, mFathercategory[groupPosition]);
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingAutomaticImageQuality(image_enhancement);
                    }
                    break;
                }
                case R.string.image_edit_mode: {
                    Boolean isImageEdit = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageEditPreferenceKey(), false);
                    if (isImageEdit) {
                        isImageEdit = false;
                    } else {
                        isImageEdit = true;
                    }
                    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getImageEditPreferenceKey(), isImageEdit);
                    mSettingOtherAdapter.clickCheckBox(isImageEdit, mFathercategory[groupPosition]);
                    if (mCameraSettingListener != null) {
                        mCameraSettingListener.setCameraSettingImageEdit(isImageEdit);
                    }
                    break;
                }
                // Covers every group without a case above, including the two section headers.
                // Trace: the first click on group 4 expands it and sets lastClick to 4. Clicking 4
                // again collapses it. Clicking 5 next collapses 4, expands 5, and makes 5 the last
                // click.
                default: {
                    // With no earlier click the group is opened directly. The checks below then
                    // fall through, because -1 never equals a group position.
                    if (lastClick == -1) {
                        mSettingOtherListView.expandGroup(groupPosition);
                        mSettingOtherListView.setSelectedGroup(groupPosition);
                        mSettingOtherAdapter.changeArrowUI(groupPosition, true);
                    }
                    if (lastClick != (-1) && lastClick != groupPosition) {
                        mSettingOtherListView.collapseGroup(lastClick);
                        mSettingOtherAdapter.changeArrowUI(lastClick, false);
                        mSettingOtherListView.expandGroup(groupPosition);
                        mSettingOtherListView.setSelectedGroup(groupPosition);
                        mSettingOtherAdapter.changeArrowUI(groupPosition, true);
                    } else if (lastClick == groupPosition) {
                        if (mSettingOtherListView.isGroupExpanded(groupPosition)) {
                            mSettingOtherListView.collapseGroup(groupPosition);
                            mSettingOtherAdapter.changeArrowUI(groupPosition, false);
                        } else if (!mSettingOtherListView.isGroupExpanded(groupPosition)) {
                            mSettingOtherListView.expandGroup(groupPosition);
                            mSettingOtherListView.setSelectedGroup(groupPosition);
                            mSettingOtherAdapter.changeArrowUI(groupPosition, true);
                        }
                    }
                    lastClick = groupPosition;
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Shows the custom-location label in the load-path header. onChildClick skips
     * childChangeFather for that choice, so this public method is the way that label gets applied.
     */
    public void chageLoadPathText() {
        mSettingOtherAdapter.chageLoadPathUI(R.string.img_load_diy);
    }

    /**
     * Rebuilds the panel after the supported sizes change. It may seed a 16:9 default, then
     * refills the label and icon maps before reloading values. The maps are cleared and refilled
     * in place, so they are the same objects that init handed to setChildInfo.
     */
    public void setSettingPictureSize() {
        initFristResolution();
        initChildText();
        initChildLogs();
        initListView();
    }

    private int getCameraId() {
        return mCameraId;
    }

    /**
     * Reports which section is on screen while the list scrolls. This fires on every scroll
     * callback, not only when the section changes.
     */
    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // Groups 0 to 2 have no children, so flat position 3 is the general_settings header.
            // Once it reaches the top, the general section is reported; above that, the camera
            // section.
            if (firstVisibleItem >= 3) {
                if (mCameraSettingListener != null) {
                    mCameraSettingListener.clickCameraSettingGeneralButton();
                }
            } else {
                if (mCameraSettingListener != null) {
                    mCameraSettingListener.clickCameraSettingCamreButton();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Rebuilds one label list per group from mChildsubcategory, except img_pop. That group shares
     * the mSupportPictureSizeForShow list itself, so later refills by setSupportPictureSize show
     * up in this map without another rebuild.
     */
    public void initChildText() {
        this.mChildText.clear();
        for (int i = 0; i < mChildsubcategory.length; i++) {
            List<String> list = new ArrayList<String>();
            if (mFathercategory[i] == R.string.img_pop) {
                list = mSupportPictureSizeForShow;
            }
            for (int j = 0; j < mChildsubcategory[i].length; j++) {
                if (mFathercategory[i] != R.string.img_pop) {
                    list.add(intToString(mChildsubcategory[i][j]));
                }
            }
            this.mChildText.put(mFathercategory[i], list);
        }

    }

    /**
     * Gives each child one radio-off icon, so every list is as long as its label list. For img_pop
     * this means one icon per supported size, not per entry in mChildsubcategory.
     */
    public void initChildLogs() {
        this.mChildLogs.clear();
        for (int i = 0; i < mChildsubcategory.length; i++) {
            List<Integer> list = new ArrayList<Integer>();
            if (mFathercategory[i] == R.string.img_pop) {
                for (int m = 0; m < mSupportPictureSizeForShow.size(); m++) {
                    list.add(R.drawable.btn_setting_radio_off);
                }
            }
            for (int j = 0; j < mChildsubcategory[i].length; j++) {
                if (mFathercategory[i] != R.string.img_pop) {
                    list.add(R.drawable.btn_setting_radio_off);
                }
            }
            this.mChildLogs.put(mFathercategory[i], list);
        }

    }

    /**
     * Seeds a 16:9 size only when the stored value is IMAGE_SCALE_DEFAULT. The check uses ==, so
     * it matches only that exact string object, not an equal but distinct string.
     */
    public void initFristResolution() {
        String ResolutionValue;
        if (getCameraId() == 1) {// front
            ResolutionValue = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceFrontKey(getCameraId()),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        } else {
            ResolutionValue = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceBackKey(getCameraId()),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        }
        if (ResolutionValue == CameraPreference.IMAGE_SCALE_DEFAULT) {
            initResolution();
        }
    }

    /**
     * Stores the first supported size whose text contains "16:9" under the current camera's key.
     * With no such size, or an empty or null list, nothing is written. No listener is called here.
     */
    public void initResolution() {
        ArrayList<String> mInitSupportPictureSize = mSupportPictureSize;
        if (mInitSupportPictureSize != null && mInitSupportPictureSize.size() > 0) {
            for (int i = 0; i < mInitSupportPictureSize.size(); i++) {
                if (mInitSupportPictureSize.get(i).indexOf("16:9") != -1) {
                    if (getCameraId() == 1) {// front
                        CameraPreference
                                .setStringValue(
                                        "CAMERA_PREFRENCES_ADV",
                                        CameraPreference
                                                .getResolutionPreferenceFrontKey(getCameraId()),
                                        mInitSupportPictureSize.get(i));
                    } else {
                        CameraPreference
                                .setStringValue(
                                        "CAMERA_PREFRENCES_ADV",
                                        CameraPreference
                                                .getResolutionPreferenceBackKey(getCameraId()),
                                        mInitSupportPictureSize.get(i));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy. The display list is cleared and
     * refilled in place, keeping its object identity for the img_pop entry of mChildText and its
     * index alignment with the stored sizes. A null argument leaves the display list empty.
     */
    public void setSupportPictureSize(ArrayList<String> sizes) {
        this.mSupportPictureSize = sizes;
        mSupportPictureSizeForShow.clear();
        if (mSupportPictureSize != null) {
            for (int i = 0; i < mSupportPictureSize.size(); i++) {
                mSupportPictureSizeForShow.add(ImageTools.getResolutionForSettingShow(mSupportPictureSize.get(i)));
            }
        }
    }

}
