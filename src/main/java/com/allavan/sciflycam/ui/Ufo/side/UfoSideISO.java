/*
 * Builds a row of ISO image buttons from a camera's supported ISO strings, shows the saved ISO in
 * its pressed drawable, and passes each tap to a listener. Callers set the values with initISO and
 * then call initView, which reads the saved ISO from CameraPreference, inflates the layout and
 * fills the gallery through checkCapability. Each supported string maps to one of four tags by
 * substring match, and strings that match none get no button. mWidgetComponents mirrors the
 * gallery's buttons, and selection, reset and rotation all walk over it.
 */
package com.allavan.sciflycam.ui.Ufo.side;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.utils.Util;
import com.zalverex.asuszenflash3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Side bar widget that shows the supported ISO values as buttons
 * and reports the selected one to its listener.
 */
public class UfoSideISO extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "MainUIUfoISO";

    /**
     * Only 50, 100, 200 and 400 get buttons; ISO_3200 and ISO_6400 serve only the exclusion in
     * getISOTagString, and ISO_AUTO only the skips during selection.
     */
    private static final String ISO_100 = "100";
    private static final String ISO_3200 = "3200";
    private static final String ISO_200 = "200";
    private static final String ISO_400 = "400";
    private static final String ISO_800 = "800";
    private static final String ISO_1600 = "1600";
    private static final String ISO_6400 = "6400";
    private static final String ISO_12800 = "12800";
    private static final String ISO_AUTO = "auto";
    private static final String ISO_50 = "50";

    /**
     * getISOTagString checks these in this order and the first substring hit wins; the tag it
     * returns is one of these same String objects, which addImageButton relies on when it compares
     * by reference.
     */
    private final String[] mOptions = {
            ISO_400, ISO_200, ISO_100, ISO_50
    };

    private Context mContext;
    private ViewGroup mRootView;
    private LinearLayout mGallery;

    /**
     * initISO stores the caller's list reference here, not a copy; a null or empty list leaves the
     * gallery without buttons.
     */
    private List<String> mSupportISOList = new ArrayList<String>();
    /**
     * Buttons in the order they were added to mGallery; removeAllViewFromWidget clears both
     * together so the two stay in step.
     */
    private List<View> mWidgetComponents = new ArrayList<View>();

    public UfoSideISO(Context context, List<String> supportISO) {
        super(context);
    }

    /**
     * Saved ISO read in initView, default "100", used to draw the matching button pressed while
     * the buttons are built.
     */
    private String currentISO;

    private MainUIUfoISOListener mMainUIUfoISOListener;

    /**
     * Receives the tag of the tapped button, which is one of "50", "100", "200" or "400".
     */
    public interface MainUIUfoISOListener {
        void clickUfoISO(String ufoISO);
    }

    public void setListener(MainUIUfoISOListener mListener) {
        this.mMainUIUfoISOListener = mListener;
    }

    /**
     * Call before initView, since the gallery is built from whatever list is held then; later
     * changes to the list are not shown until checkCapability runs again.
     */
    public void initISO(List<String> mSupportedIsos) {
        mSupportISOList = mSupportedIsos;
    }

    public void initView() {
        // init all element
        if (mSupportISOList != null) {
            // Read before init so that each button added in checkCapability can be drawn pressed
            // if it matches the saved value.
            currentISO = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), ISO_100);
            init();
        }
    }

    public UfoSideISO(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UfoSideISO(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view and finds the gallery container; a null at any step logs
     * and returns before checkCapability, so no buttons are built.
     */
    private void init() {
        mContext = getContext();
        if (null == mContext) {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }

        // Get the resources from calling context.
        Resources res = getResources();
        if (null == res) {
            Log.e(TAG, "Null resources when initializing widget");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as the root attaches the inflated layout to the widget, so the returned
        // view is this LinearLayout itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.main_ufo_side_iso, this);

        if (null == mRootView) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }
        mGallery = (LinearLayout) mRootView.findViewById(R.id.iso_gallery);

        checkCapability();
    }

    /**
     * Clears the gallery and mWidgetComponents before adding, so running it again does not
     * duplicate buttons; for example ["auto","100","200","3200"] gives two buttons, 100 and 200.
     */
    private void checkCapability() {
        if (null == mSupportISOList) {
            Log.e(TAG, "Null SupportISOList when checkCapability ");
            return;
        }

        if (mSupportISOList.isEmpty()) {
            Log.e(TAG, "Empty SupportISOList when checkCapability ");
            return;
        }
        removeAllViewFromWidget();
        for (String iso : mSupportISOList) {
            addISOButtontoWidget(iso);
        }
    }

    /**
     * The currentISO mark is applied after each added button; new buttons start in their normal
     * drawable and the component list is no longer empty, so this only presses the matching button
     * and never triggers a rebuild.
     */
    private void addISOButtontoWidget(String isoValue) {
        String tagString = getISOTagString(isoValue);
        if (null != tagString) {
            // set current selected id to mWidgetComponents for optimize next
            // change view selection
            addImageButton(tagString);
            setCurrentISOSelected(currentISO);
        }
    }

    /**
     * Returns the first mOptions entry the string contains, or null; for example "iso-100" gives
     * "100", while "800", "1600" and "12800" contain none of the four and give null.
     */
    private String getISOTagString(String iso) {
        String tag = null;
        for (String curr : mOptions) {
            if (iso.contains(curr)) {
                // A value containing "3200" also contains "200", and one containing "6400" also
                // contains "400"; breaking here keeps them from showing as the ISO 200 or 400
                // button and leaves them with no button at all.
                if (iso.contains(ISO_3200) || iso.contains(ISO_6400)) {
                    break;
                }
                tag = curr;
                break;
            }
        }
        return tag;
    }

    /**
     * remove all view from UFO widget
     */
    public void removeAllViewFromWidget() {
        // mGallery is still null before init has run, but the component list is cleared anyway.
        if (null != mGallery) {
            mGallery.removeAllViews();
        }
        mWidgetComponents.clear();
    }

    /**
     * reset all ISO buttons of the widget to their unselected state, so the
     * current one can be set to clicked next time an ISO is selected
     */
    private void resetCurrentISOSelected() {
        if (null == mWidgetComponents) {
            Log.e(TAG, "can't resetCurrentISOSelected when not initialize before");
            return;
        }
        // An empty list triggers a rebuild, which can press the saved currentISO button before the
        // loop below releases it again.
        if (mWidgetComponents.isEmpty()) {
            Log.d(TAG, "resetCurrentISOSelected when not checkCapability before");
            checkCapability();
        }

        for (View component : mWidgetComponents) {
            String componentTag = (String) component.getTag();
            // Tags equal to "auto" are left untouched; none of the buttons built here carries that
            // tag.
            if (null != componentTag && componentTag.equals(ISO_AUTO)) {
                continue;
            }
            unclickImageButton(componentTag, component);
        }
    }

    /**
     * change current state of the ISO widget when a new ISO is set
     *
     * @param isoValue : new ISO value
     */
    public void setCurrentISOSelected(String isoValue) {
        if (null == mWidgetComponents) {
            Log.e(TAG, "can't setCurrentISOSelected when not initialize before");
            return;
        }
        if (mWidgetComponents.isEmpty()) {
            Log.d(TAG, "setCurrentISOSelected when not checkCapability before");
            checkCapability();
        }
        // Only presses the matching button and never releases the others, so callers reset first
        // when the selection changes; a null or unmatched value changes nothing.
        for (View component : mWidgetComponents) {
            String componentTag = (String) component.getTag();
            if (null != componentTag && componentTag.equals(isoValue)) {
                if (isoValue.equals(ISO_AUTO)) {
                    // can not be selected by click
                    continue;
                }

                // this component is the current ISO, set its state to
                // clicked.
                clickImageButton(isoValue, component);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            // Reset must come first because setCurrentISOSelected only presses and never releases,
            // so without it two buttons would show as pressed.
            resetCurrentISOSelected();
            String isoValue = (String) v.getTag();
            setCurrentISOSelected(isoValue);
            if (null != mMainUIUfoISOListener) {
                mMainUIUfoISOListener.clickUfoISO(isoValue);
            }
        }
    }

    /**
     * Re-syncs the pressed button with the stored preference, defaulting to "100"; it does not
     * update currentISO, so a later rebuild still marks the value read in initView.
     */
    public void initISOView() {
        resetCurrentISOSelected();
        setCurrentISOSelected(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getISOPreferenceKey(), ISO_100));
    }

    /**
     * Compares by reference, so only the constant objects returned by getISOTagString match. Each
     * branch builds the same button at a quarter of the screen width (a 1080 px screen gives 270
     * px), with its normal drawable and this class as the click listener.
     */
    public void addImageButton(String tagString) {
        if (ISO_50 == tagString) {
            ImageView isoImageView = new ImageView(mContext);
            isoImageView.setTag(tagString);
            isoImageView.setImageDrawable(getResources().getDrawable(R.drawable.iso50_nor));

            LayoutParams params = new LinearLayout.LayoutParams(
                    Util.getSreenWidth(mContext) / 4, LayoutParams.WRAP_CONTENT);
            isoImageView.setLayoutParams(params);
            isoImageView.setOnClickListener(this);
            mGallery.addView(isoImageView);
            mWidgetComponents.add(isoImageView);
        } else if (ISO_100 == tagString) {
            ImageView isoImageView = new ImageView(mContext);
            isoImageView.setTag(tagString);
            isoImageView.setImageDrawable(getResources().getDrawable(R.drawable.iso100_nor));

            LayoutParams params = new LinearLayout.LayoutParams(
                    Util.getSreenWidth(mContext) / 4, LayoutParams.WRAP_CONTENT);
            isoImageView.setLayoutParams(params);
            isoImageView.setOnClickListener(this);
            mGallery.addView(isoImageView);
            mWidgetComponents.add(isoImageView);
        } else if (ISO_200 == tagString) {
            ImageView isoImageView = new ImageView(mContext);
            isoImageView.setTag(tagString);
            isoImageView.setImageDrawable(getResources().getDrawable(R.drawable.iso200_nor));

            LayoutParams params = new LinearLayout.LayoutParams(
                    Util.getSreenWidth(mContext) / 4, LayoutParams.WRAP_CONTENT);
            isoImageView.setLayoutParams(params);
            isoImageView.setOnClickListener(this);
            mGallery.addView(isoImageView);
            mWidgetComponents.add(isoImageView);
        } else if (ISO_400 == tagString) {
            ImageView isoImageView = new ImageView(mContext);
            isoImageView.setTag(tagString);
            isoImageView.setImageDrawable(getResources().getDrawable(R.drawable.iso400_nor));

            LayoutParams params = new LinearLayout.LayoutParams(
                    Util.getSreenWidth(mContext) / 4, LayoutParams.WRAP_CONTENT);
            isoImageView.setLayoutParams(params);
            isoImageView.setOnClickListener(this);
            mGallery.addView(isoImageView);
            mWidgetComponents.add(isoImageView);
        }
    }

    /**
     * Restores the normal drawable for one of the four tags; any other tag leaves the view as it
     * is.
     */
    public void unclickImageButton(String componentTag, View component) {
        if (componentTag.equals(ISO_50)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso50_nor));
        } else if (componentTag.equals(ISO_100)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso100_nor));
        } else if (componentTag.equals(ISO_200)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso200_nor));
        } else if (componentTag.equals(ISO_400)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso400_nor));
        }
    }

    /**
     * Same mapping as unclickImageButton, but with the pressed drawables.
     */
    public void clickImageButton(String currentISO, View component) {
        if (currentISO.equals(ISO_50)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso50_click));
        } else if (currentISO.equals(ISO_100)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso100_click));
        } else if (currentISO.equals(ISO_200)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso200_click));
        } else if (currentISO.equals(ISO_400)) {
            ((ImageView) component).setImageDrawable(getResources().getDrawable(
                    R.drawable.iso400_click));
        }
    }

    /**
     * 设置UI根据orientation旋转
     *
     * @param mOrientationCompensation
     */
    public void setUIRotation(int mOrientationCompensation) {
        // The rotation is an absolute target angle, so repeating the same value leaves the buttons
        // still; only the buttons turn, not the gallery around them.
        for (View component : mWidgetComponents) {
            setViewRotation(component, mOrientationCompensation);
        }
    }

    /**
     * Starts a 200 ms decelerating animation from the view's current angle toward the given one.
     */
    private void setViewRotation(View v, float rotation) {
        if (v != null) {
            v.animate().rotation(rotation).setDuration(200L)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

}
