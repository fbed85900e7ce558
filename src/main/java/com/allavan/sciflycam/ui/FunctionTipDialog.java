/*
 * Shows a square tip dialog for the colour preview tip, with a dismiss button and a remember row
 * whose state is saved through CameraPreference. onCreate sizes the window and makes its
 * background transparent. It then binds the views and sets the text before attaching the listeners
 * that depend on those fields. rotation and setRotation turn the inner layout and have no effect
 * until onCreate has run.
 */
package com.allavan.sciflycam.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.zalverex.asuszenflash3.R;

@SuppressLint("NewApi")
public class FunctionTipDialog extends Dialog {

    private Button mDownButton = null;
    private CheckBox mCheckBox = null;
    private LinearLayout mRememberLayout = null;
    private TextView mBoxDescription =null;
    private RelativeLayout mLayout ;
    public static final int TIP_TYPE_COLOR_PREVIEW = 0;
    /**
     * Set by the constructor; any value other than TIP_TYPE_COLOR_PREVIEW keeps the layout's
     * default text and saves nothing.
     */
    private int mCurrentType = -1;

	public FunctionTipDialog(Context context, int type) {
		super(context);
		mCurrentType = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.function_tip);
		Window w = getWindow();
		Display display = w.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// A square whose side is 7/8 of the shorter screen side, e.g. 945x945 px on a 1080x1920
		// display, so the same size fits in portrait and landscape.
		int shortSide = Math.min(point.x, point.y);
		w.setLayout(shortSide * 7 / 8, shortSide * 7 / 8);
		w.setBackgroundDrawableResource(android.R.color.transparent);
		findViews();
		registerListeners();
	}

    private void registerListeners(){
        if (mDownButton != null){
            mDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (mRememberLayout != null){
            mRememberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row toggles the check box by hand and stores the new state, so
                    // the saved value matches what the box shows.
                    boolean isChecked = false;
                    if (mCheckBox.isChecked()){
                        mCheckBox.setChecked(false);
                        isChecked = false;
                    } else {
                        mCheckBox.setChecked(true);
                        isChecked = true;
                    }
                    
                    if (mCurrentType == TIP_TYPE_COLOR_PREVIEW) { // color preview tip
                        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getColorPreviewTipPreferenceKey(), isChecked);
                    }
                }
            });
        }
    }

    private void findViews(){
        mDownButton = (Button) findViewById(R.id.sure);
        mCheckBox = (CheckBox) findViewById(R.id.check_box);
        mRememberLayout = (LinearLayout) findViewById(R.id.remember_box);
        mBoxDescription = (TextView) findViewById(R.id.box_description);
        mLayout = (RelativeLayout)findViewById(R.id.function_tip);
        if (mCurrentType == TIP_TYPE_COLOR_PREVIEW){
        	mBoxDescription.setText(R.string.color_temperature_preview);
        }
    }
    
    /**
     * Animated turn to an absolute angle in degrees over 200 ms, decelerating toward the end.
     */
    public void rotation(int rotate) {
    	if (mLayout != null)
    	mLayout.animate().rotation(rotate).setDuration(200)
		.setInterpolator(new DecelerateInterpolator()).start();
    }
    
    /**
     * Immediate turn without animation.
     */
    public void setRotation(int mOrientationCompensation){
    	if (mLayout != null)
    		mLayout.setRotation(mOrientationCompensation);
    }
}
