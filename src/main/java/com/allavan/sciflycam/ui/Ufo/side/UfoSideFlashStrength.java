/*
 * A side panel for choosing weak, normal or strong flash, where each choice is a row holding an
 * icon and a label. init inflates the layout, binds the views, attaches a click listener to each
 * row and calls initState, which highlights the row matching the stored flash-strength preference.
 * A row tap first resets every row with recoveryUiState, then gives the chosen row a light-yellow
 * label and its clicked icon, then calls the matching UfoSideFlashStrengthListener method.
 * setUIRotation turns icons and labels together and shifts the labels sideways when the angle is
 * an odd number of quarter turns.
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
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.utils.Util;
import com.zalverex.asuszenflash3.R;

public class UfoSideFlashStrength extends LinearLayout {
    private final static String TAG = "MainUIUfoFlashStrength";
    
    private TextView mWeakTV;
    private TextView mNormalTV;
    private TextView mStrongTV;
    private ImageView mStrongImageV;
    private ImageView mNormalImageV;
    private ImageView mWeakImageV;
    private LinearLayout mWeakLayout;
    private LinearLayout mNormalLayout;
    private LinearLayout mStrongLayout;
    
    private ViewGroup mRootView;
    /**
     * Tap receiver. While it is null, a row tap leaves the highlight unchanged and reports
     * nothing.
     */
    private UfoSideFlashStrengthListener mUfoSideFlashStrengthListener;
    
    public interface UfoSideFlashStrengthListener {
        void clickUfoFlashWeak();
        void clickUfoFlashNormal();
        void clickUfoFlashStrong();
    }
    
    public void setListener(UfoSideFlashStrengthListener l) {
        this.mUfoSideFlashStrengthListener = l;
    }
    
    public UfoSideFlashStrength(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public UfoSideFlashStrength(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public UfoSideFlashStrength(Context context) {
        super(context);
        init();
    }
    
    /**
     * On a null context, resources or inflate result it logs and returns before the views are
     * bound, leaving every view field null. The rows, not the icons or labels, receive the click
     * listeners.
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
                .inflate(R.layout.main_ufo_side_flash_strength, this);
        if (mRootView == null) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }

        mWeakTV = (TextView) mRootView.findViewById(R.id.tv_ufo_flash_weak);
        mNormalTV = (TextView) mRootView.findViewById(R.id.tv_ufo_flash_normal);
        mStrongTV = (TextView) mRootView.findViewById(R.id.tv_ufo_flash_strong);
        mStrongImageV = (ImageView) mRootView.findViewById(R.id.iv_ufo_flash_strong);
        mNormalImageV = (ImageView) mRootView.findViewById(R.id.iv_ufo_flash_normal);
        mWeakImageV = (ImageView) mRootView.findViewById(R.id.iv_ufo_flash_weak);
        mWeakLayout = (LinearLayout) mRootView.findViewById(R.id.ufo_flash_weak_linearlayout);
        mNormalLayout = (LinearLayout) mRootView.findViewById(R.id.ufo_flash_normal_linearlayout);
        mStrongLayout = (LinearLayout) mRootView.findViewById(R.id.ufo_flash_strong_linearlayout);
        mWeakLayout.setOnClickListener(new ButtonClickListener());
        mNormalLayout.setOnClickListener(new ButtonClickListener());
        mStrongLayout.setOnClickListener(new ButtonClickListener());
        
        initState();
    }

    /**
     * Enables or disables the three rows, which are the click targets. The icons and labels
     * themselves are not changed.
     */
    public void setClickableState(boolean value){
        mWeakLayout.setEnabled(value);
        mNormalLayout.setEnabled(value);
        mStrongLayout.setEnabled(value);
    }

    /**
     * The default "preference_flash_normal" highlights the normal row when nothing is stored. A
     * value matching none of the three leaves the icons and colours as the layout defines them.
     */
    private void initState(){
        String flashStrength = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getFlashStrengthPreferenceKey(), "preference_flash_normal");
        
        if(flashStrength.equals("preference_flash_weak")){
            recoveryUiState();
            mWeakTV.setTextColor(getResources().getColor(R.color.lightyellow));
            mWeakImageV.setImageResource(R.drawable.flash_weak_click);
        }
        else if(flashStrength.equals("preference_flash_normal")){
            recoveryUiState();
            mNormalTV.setTextColor(getResources().getColor(R.color.lightyellow));
            mNormalImageV.setImageResource(R.drawable.flash_normal_click);
        }
        else if(flashStrength.equals("preference_flash_strong")){
            recoveryUiState();
            mStrongTV.setTextColor(getResources().getColor(R.color.lightyellow));
            mStrongImageV.setImageResource(R.drawable.flash_strong_click);
        }
    }

    class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Each case keeps the order reset, highlight, notify, so exactly one row is
            // highlighted when the listener runs.
            switch (v.getId()) {
            case R.id.ufo_flash_weak_linearlayout:
                if (mUfoSideFlashStrengthListener != null) {
                    recoveryUiState();
                    mWeakTV.setTextColor(getResources().getColor(R.color.lightyellow));
                    mWeakImageV.setImageResource(R.drawable.flash_weak_click);
                    mUfoSideFlashStrengthListener.clickUfoFlashWeak();
                }
                break;
            case R.id.ufo_flash_normal_linearlayout:
                if (mUfoSideFlashStrengthListener != null) {
                    recoveryUiState();
                    mNormalTV.setTextColor(getResources().getColor(R.color.lightyellow));
                    mNormalImageV.setImageResource(R.drawable.flash_normal_click);
                    mUfoSideFlashStrengthListener.clickUfoFlashNormal();
                }
                break;
            case R.id.ufo_flash_strong_linearlayout:
                if (mUfoSideFlashStrengthListener != null) {
                    recoveryUiState();
                    mStrongTV.setTextColor(getResources().getColor(R.color.lightyellow));
                    mStrongImageV.setImageResource(R.drawable.flash_strong_click);
                    mUfoSideFlashStrengthListener.clickUfoFlashStrong();
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Puts all three rows in the unselected look, with white labels and unclick icons, so a later
     * highlight starts from a uniform state.
     */
    private void recoveryUiState() {
        mWeakTV.setTextColor(getResources().getColor(R.color.clock_white));
        mNormalTV.setTextColor(getResources().getColor(R.color.clock_white));
        mStrongTV.setTextColor(getResources().getColor(R.color.clock_white));
        mStrongImageV.setImageResource(R.drawable.flash_strong_unclick);
        mNormalImageV.setImageResource(R.drawable.flash_normal_unclick);
        mWeakImageV.setImageResource(R.drawable.flash_weak_unclick);
    }

    /**
     * Labels get both a rotation and a horizontal shift from setViewRotationL, while the icons
     * only rotate.
     */
    public void setUIRotation(int mOrientationCompensation) { 
        setViewRotation(mStrongImageV, mOrientationCompensation);
        setViewRotation(mNormalImageV, mOrientationCompensation);
        setViewRotation(mWeakImageV, mOrientationCompensation);
        setViewRotation(mWeakTV, mOrientationCompensation);
        setViewRotation(mNormalTV, mOrientationCompensation);
        setViewRotation(mStrongTV, mOrientationCompensation);
        
        setViewRotationL(mWeakTV, mOrientationCompensation);
        setViewRotationL(mNormalTV, mOrientationCompensation);
        setViewRotationL(mStrongTV, mOrientationCompensation);
    }
    
    /**
     * Animates to an absolute angle over 200 ms with deceleration, so repeating the same angle
     * causes no motion. Null views are skipped.
     */
    private void setViewRotation(View v, int rotation) {
        if (v == null) {
            return;
        }
        
        v.animate().rotation(rotation).setDuration(200).setInterpolator(
              new DecelerateInterpolator()).start();
    }
    
    /**
     * Chooses each label's sideways shift from how many whole quarter turns the angle's magnitude
     * holds. The shift is 0 under Util.isLunarSetting() and -40 pixels otherwise. For example, -90
     * becomes 90, gives case 1 and shifts the label; 180 gives case 2 and moves it back to 0; 45
     * gives case 0, also 0. Angles of 450 or more reach the default branch and keep the current
     * translation.
     */
    private void setViewRotationL(View v, int rotation) {

        int translationX = Util.isLunarSetting() ? 0 : -40;
        // Taking the absolute value makes -90 and 90 give the same shift.
        rotation = Math.abs(rotation);
        switch (rotation / 90) {
        case 0:
        case 2:
        case 4:
            v.animate().translationX(0).setDuration(200).setInterpolator(
                    new DecelerateInterpolator()).start();
            break;
        case 1:
        case 3:
            v.animate().translationX(translationX).setDuration(200).setInterpolator(
                    new DecelerateInterpolator()).start();
            break;
        default:
            break;
        }
    }
}
