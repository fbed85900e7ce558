/*
 * A side panel of three buttons (indoor, outdoor and hard movement) that shows the selected
 * environment mode and reports taps to a UfoSideEnvironmentListener. init inflates the layout and
 * binds each button with its frame layout, then initState highlights the button that matches the
 * stored environment preference. On a tap, all highlights are cleared by clearBackground and
 * clearButtonBackground. The tapped frame then turns grey, its button gets the clicked drawable,
 * and the matching listener callback runs. setUIRotation and setButtonEnabled apply the same
 * change to all three buttons.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allavan.sciflycam.base.CameraPreference;
import com.zalverex.asuszenflash3.R;

public class UfoSideEnvironment extends LinearLayout {
    private final static String TAG = "MainUILight";
    
    private FrameLayout mIndoorFLayout;
    private Button mTVIndoor;
    private FrameLayout mOutdoorFLayout;
    private Button mTVOutdoor;
    private FrameLayout mHardMovementFLayout;
    private Button mTVHardMovement;
    
    private ViewGroup mRootView;
    /**
     * Receiver of mode taps. While it is null, a tap changes neither the highlight nor anything
     * else.
     */
    private UfoSideEnvironmentListener mUfoSideEnvironmentListener;
    
    /**
     * Each callback fires after the panel has already redrawn its highlight for the tapped mode.
     */
    public interface UfoSideEnvironmentListener {
        void clickIndoor();
        void clickOutdoor();
        void clickHardMovement();
    }

    public void setListener(UfoSideEnvironmentListener l) {
        this.mUfoSideEnvironmentListener = l;
    }
    
    public UfoSideEnvironment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public UfoSideEnvironment(Context context) {
        super(context);
        init();
    }
    
    /**
     * Binding must finish before initState runs, because initState and the click handler use the
     * button and frame fields. On a null context, resources or inflate result it logs and returns
     * with them left unbound.
     */
    private void init() {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }
        Resources res = getResources();
        if (res == null) {
            Log.e(TAG, "Null resources when initializing widget");
            return;
        }
        mRootView = (ViewGroup) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.main_ufo_side_environment, this);
        if (mRootView == null) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }
        
        mIndoorFLayout = (FrameLayout) mRootView.findViewById(R.id.flayout_indoor);
        mOutdoorFLayout = (FrameLayout) mRootView.findViewById(R.id.flayout_outdoor);
        mHardMovementFLayout = (FrameLayout) mRootView.findViewById(R.id.flayout_hardmovement);
        
        mTVIndoor = (Button) mRootView.findViewById(R.id.tv_indoor);
        mTVOutdoor = (Button) mRootView.findViewById(R.id.tv_outdoor);
        mTVHardMovement = (Button) mRootView.findViewById(R.id.tv_hardmovement);
        
        mTVIndoor.setOnClickListener(new ButtonClickListener());
        mTVOutdoor.setOnClickListener(new ButtonClickListener());
        mTVHardMovement.setOnClickListener(new ButtonClickListener());
        
        initState();
    }

    /**
     * Reads the stored mode with "preference_environment_indoor" as the default, so a missing
     * value highlights indoor. Only the button drawable is set here, not the grey frame that a tap
     * adds. An unknown stored string matches none of the three checks and leaves the layout's own
     * backgrounds.
     */
    private void initState(){
        String mRepresentiveState = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getEnvironmentModelPreferenceKey(), "preference_environment_indoor");
        
        if(mRepresentiveState.equals("preference_environment_indoor")){
            // Clearing first leaves exactly one button with the clicked drawable.
            clearBackground();
            clearButtonBackground();
            mTVIndoor.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg_click));
        }
        
        if(mRepresentiveState.equals("preference_environment_outdoor")){
            clearBackground();
            clearButtonBackground();
            mTVOutdoor.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg_click));
        }
        
        if(mRepresentiveState.equals("preference_environment_hard_movement")){
            clearBackground();
            clearButtonBackground();
            mTVHardMovement.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg_click));
        }
    }

    class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Each case keeps the same order: reset all three, highlight the tapped one, then
            // notify. The listener therefore sees the panel already updated.
            switch (v.getId()) {
            case R.id.tv_outdoor:
                if (mUfoSideEnvironmentListener != null) {
                    clearBackground();
                    clearButtonBackground();
                    mOutdoorFLayout.setBackgroundColor(getResources().getColor(
                            R.color.widget_background_grey));
                    mTVOutdoor.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg_click));
                    mUfoSideEnvironmentListener.clickOutdoor();
                }
                break;
            case R.id.tv_indoor:
                if (mUfoSideEnvironmentListener != null) {
                    clearBackground();
                    clearButtonBackground();
                    mIndoorFLayout.setBackgroundColor(getResources().getColor(
                            R.color.widget_background_grey));
                    mTVIndoor.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg_click));
                    mUfoSideEnvironmentListener.clickIndoor();
                }
                break;
            case R.id.tv_hardmovement:
                if (mUfoSideEnvironmentListener != null) {
                    clearBackground();
                    clearButtonBackground();
                    mHardMovementFLayout.setBackgroundColor(getResources().getColor(
                            R.color.widget_background_grey));
                    mTVHardMovement.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg_click));
                    mUfoSideEnvironmentListener.clickHardMovement();
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Makes all three frame layouts transparent. It is public, so callers can drop the grey
     * selection frame without touching the button drawables.
     */
    public void clearBackground() {
        mIndoorFLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        mOutdoorFLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        mHardMovementFLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
    }
    
    /**
     * Restores the unselected rounded drawable on every button, which undoes any earlier highlight
     * before a new one is applied.
     */
    private void clearButtonBackground() {
        mTVIndoor.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg));
        mTVOutdoor.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg));
        mTVHardMovement.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_bg));
    }

    /**
     * Rotates the three buttons to the given angle in degrees, while the frame layouts stay
     * unrotated. The int is widened to float for setViewRotation.
     */
    public void setUIRotation(int mOrientationCompensation) {
        setViewRotation(mTVIndoor, mOrientationCompensation);
        setViewRotation(mTVOutdoor, mOrientationCompensation);
        setViewRotation(mTVHardMovement, mOrientationCompensation);
    }
    
    /**
     * Animates to an absolute angle over 200 ms with deceleration, so calling again with the same
     * angle causes no motion. Null views are skipped.
     */
    private void setViewRotation(View v, float rotation) {
        if (v == null) {
            return;
        }
        
        v.animate().rotation(rotation).setDuration(200).setInterpolator(
              new DecelerateInterpolator()).start();
    }

    /**
     * Toggles only the three buttons, since they carry the click listeners and the frame layouts
     * do not.
     */
    public void setButtonEnabled(boolean enabled) {
        mTVIndoor.setEnabled(enabled);
        mTVOutdoor.setEnabled(enabled);
        mTVHardMovement.setEnabled(enabled);
    }
}
