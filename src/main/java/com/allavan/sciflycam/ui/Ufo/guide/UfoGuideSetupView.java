/*
 * A full-screen overlay that walks the user through a guide, one step per tap. fristGuide shows
 * the overlay with the first text. The next touch-down swaps that text for a second image and
 * text. The touch-down after that hides the overlay and tells the listener. Which of mTextFrist
 * and mImageSecond is VISIBLE is the only step state: onTouchEvent reads it to pick the next step.
 * setRotation turns both texts to follow the device orientation, and it also moves the second text
 * on quarter turns.
 */
package com.allavan.sciflycam.ui.Ufo.guide;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.asuszenflash3.R;

public class UfoGuideSetupView extends FrameLayout {

    private static final String TAG = "UfoDirectionSetupView";

    private ViewGroup mRootView;

    private FrameLayout mGuideView;

    private TextView mTextFrist;

    private ImageView mImageSecond;

    private TextView mTextSecond;

    /**
     * Optional. When it is null, the last step still hides the overlay, but nobody is told.
     */
    private UfoGuideSetupViewListener mUfoGuideSetupViewListener;

    public void setListener(UfoGuideSetupViewListener mUfoGuideSetupViewListener) {
        this.mUfoGuideSetupViewListener = mUfoGuideSetupViewListener;
    }

    public UfoGuideSetupView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public UfoGuideSetupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UfoGuideSetupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UfoGuideSetupView(Context context) {
        super(context);
        init();
    }

    /**
     * Called by every constructor, so each instance loads the same layout and starts hidden. If
     * the context, the resources or the inflated layout is missing, it logs and returns early, and
     * the child fields stay null.
     */
    private void init() {
        final Context context = getContext();

        if (context == null) {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }

        // Get the resources
        Resources res = getResources();

        if (res == null) {
            Log.e(TAG, "Null resources when initializing widget");
            return;
        }

        // Load the layout's XML file to view hierarchy
        final LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout to this view and returns this view, so
        // mRootView is the widget itself.
        mRootView = (ViewGroup)inflater.inflate(R.layout.main_guide_setup_view, this);

        if (mRootView == null) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }

        mGuideView = (FrameLayout)mRootView.findViewById(R.id.guide_view);
        mTextFrist = (TextView)mRootView.findViewById(R.id.tv_guide_frist);
        mImageSecond = (ImageView)mRootView.findViewById(R.id.iv_guide_second);
        mTextSecond = (TextView)mRootView.findViewById(R.id.tv_guide_second);
        // The container, every child and the widget start INVISIBLE, so nothing shows until
        // fristGuide runs.
        mGuideView.setVisibility(View.INVISIBLE);
        mTextFrist.setVisibility(View.INVISIBLE);
        mImageSecond.setVisibility(View.INVISIBLE);
        mTextSecond.setVisibility(View.INVISIBLE);
        setVisibility(View.INVISIBLE);
    }

    public FrameLayout getGuideView() {
        return mGuideView;
    }

    /**
     * Only ACTION_DOWN moves the guide on. A touch while the first text shows goes to step two,
     * and a touch while the second image shows finishes the guide. Returning true for every event
     * keeps touches on the overlay from reaching views beneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mTextFrist.getVisibility() == View.VISIBLE) {
                secondGuide();
            } else if (mImageSecond.getVisibility() == View.VISIBLE) {
                threeGuide();

            }
        }

        return true;
    }

    /**
     * A null string is ignored and the overlay stays as it was. Calling it again later restarts
     * the guide at step one, whatever step was shown before.
     */
    public void fristGuide(String string) {
        if (string != null) {
            this.setVisibility(View.VISIBLE);
            mGuideView.setVisibility(View.VISIBLE);
            mTextFrist.setText(string);
            mTextFrist.setVisibility(View.VISIBLE);
            mImageSecond.setVisibility(View.INVISIBLE);
            mTextSecond.setVisibility(View.INVISIBLE);
        }
    }

    private void secondGuide() {
        mTextFrist.setVisibility(View.INVISIBLE);
        mImageSecond.setVisibility(View.VISIBLE);
        mTextSecond.setVisibility(View.VISIBLE);
    }

    /**
     * The widget and its container are hidden, but the second image and text stay VISIBLE. A later
     * fristGuide call resets them.
     */
    private void threeGuide() {
        mGuideView.setVisibility(View.INVISIBLE);
        this.setVisibility(View.INVISIBLE);
        if (mUfoGuideSetupViewListener != null) {
            mUfoGuideSetupViewListener.clickGuideThree();
        }
    }

    /**
     * This is an int overload, separate from View.setRotation(float). It leaves this view
     * unrotated and turns only the two texts. The null check skips the work when init stopped
     * early.
     */
    public void setRotation(int rotation) {
        if (mTextFrist != null && mTextSecond != null) {
            setViewRotation(mTextFrist, rotation);
            setSecondTextRotation(rotation);
        }
    }

    private void setViewRotation(View v, float rotation) {
        if (v != null) {
            // The animation runs 200 ms and slows down as it ends. The rotation is an absolute
            // target angle, so repeated calls with the same value do not add up.
            v.animate().rotation(rotation).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();

        }
    }

    /**
     * The quarter-turn count decides the offset, and the offsets are pixel sizes read from
     * dimension resources. For example, -90 gives abs 90, then 90/90 = 1, so the text moves to
     * (translationX, -translationY). 180 gives 2, which moves it back to (0, 0). Any value from 0
     * to 89 counts as case 0. A value of 450 or more matches no case, so the text keeps its
     * previous offset.
     */
    public void setSecondTextRotation(int rotation) {
        int translationX = getResources().getDimensionPixelSize(
                R.dimen.tv_guide_second_translationX);
        int translationY = getResources().getDimensionPixelSize(
                R.dimen.tv_guide_second_translationY);
        int rotationnum = Math.abs(rotation);
        switch (rotationnum / 90) {
            case 0:
            case 2:
            case 4:
                mTextSecond.animate().translationY(0).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                mTextSecond.animate().translationX(0).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                break;
            case 1:
            case 3:
                mTextSecond.animate().translationY(-translationY).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                mTextSecond.animate().translationX(translationX).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                break;
        }
        // The rotation runs after the translation, whatever case was taken.
        setViewRotation(mTextSecond, rotation);
    }

    /**
     * Called once the user taps past the second step.
     */
    public interface UfoGuideSetupViewListener {
        void clickGuideThree();
    }
}
