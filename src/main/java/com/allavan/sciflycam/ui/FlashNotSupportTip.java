/*
 * Shows a square tip dialog with a dismiss button and a remember row; the tip type passed to the
 * constructor picks the message and the preference key that row saves to through CameraPreference.
 * onCreate sizes the window first, then findViews binds the views and sets the text.
 * registerListeners runs only after that, because its handlers use the bound fields. rotation and
 * setRotation turn the inner layout to follow the device orientation, and the volume keys close
 * the dialog.
 */
package com.allavan.sciflycam.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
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
public class FlashNotSupportTip extends Dialog {

    private Button mDownButton = null;
    private CheckBox mCheckBox = null;
    private LinearLayout mRememberLayout = null;
    private TextView mDescription =null;
    private RelativeLayout mLayout ;
    /**
     * Tip types accepted by the constructor; each one selects a message in findViews and, except
     * TIP_TYPE_NO_USE, a preference key in the remember handler.
     */
    public static final int TIP_TYPE_IMAGE_UPDATE = 0;
    public static final int TIP_TYPE_NOT_SUPPORT_MODEL = 1;
    public static final int TIP_TYPE_LONG_TIME_NO_USE = 2;
    public static final int TIP_TYPE_NO_USE = 3;
    public static final int TIP_TYPE_TOO_CLOSE = 4;
    public static final int TIP_TYPE_CHARGE = 5;
    public static final int TIP_TYPE_TOO_BRIGHTNESS = 6;

    /**
     * Set once by the constructor; a value matching no TIP_TYPE constant leaves the layout's own
     * text and makes the remember row store nothing.
     */
    private int mCurrentType = -1;

	public FlashNotSupportTip(Context context, int type) {
		super(context);
		mCurrentType = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.not_support_tip);
		Window w = getWindow();
		Display display = w.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// The window is a square with sides of 7/8 of the shorter screen side, so it fits in both
		// orientations; for a 1080x1920 display that is 1080*7/8 = 945 px each way.
		int shortSide = Math.min(point.x, point.y);
		w.setLayout(shortSide * 7 / 8, shortSide * 7 / 8);
		// With a transparent window background, only what the layout itself draws is visible
		// around its edges.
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
                    // The whole row is the touch target: it flips the check box by hand and saves
                    // the new state, so ticking stores true and unticking stores false.
                    boolean isChecked = false;
                    if (mCheckBox.isChecked()){
                        mCheckBox.setChecked(false);
                        isChecked = false;
                    } else {
                        mCheckBox.setChecked(true);
                        isChecked = true;
                    }
                    
                    // Each write goes to the CAMERA_PREFRENCES_ADV store under the current type's
                    // key; TIP_TYPE_NO_USE has no branch because findViews hides its row.
                    if (mCurrentType == TIP_TYPE_IMAGE_UPDATE) { // image update tip
                        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getImageUpdateTipPreferenceKey(), isChecked);
                    } else if (mCurrentType == TIP_TYPE_NOT_SUPPORT_MODEL) { // model not support tip
                        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getModelNotSupportTipPreferenceKey(), isChecked);
                    } else if (mCurrentType == TIP_TYPE_LONG_TIME_NO_USE) { // long time no use tip
                        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getLongTimeNoUseTipPreferenceKey(), isChecked);
                    } else if (mCurrentType == TIP_TYPE_TOO_CLOSE){// 距离过近
                    	CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getDistanceTooCloseTipPreferenceKey(), isChecked);
					} else if (mCurrentType == TIP_TYPE_CHARGE){// 充电提示
						CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getChargeTipPreferenceKey(), isChecked);
					} else if (mCurrentType == TIP_TYPE_TOO_BRIGHTNESS){// 亮度过高
						CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getTooBrightnessTipPreferenceKey(), isChecked);
					}
                }
            });
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; before
     * that every field would stay null.
     */
    private void findViews(){
        mDownButton = (Button) findViewById(R.id.sure);
        mCheckBox = (CheckBox) findViewById(R.id.check_box);
        mRememberLayout = (LinearLayout) findViewById(R.id.remember_box);
        mDescription = (TextView) findViewById(R.id.description);
        mLayout = (RelativeLayout)findViewById(R.id.dialog_tip);
        if (mCurrentType == TIP_TYPE_IMAGE_UPDATE){
            mDescription.setText(R.string.not_support_flash_image);
        } else if (mCurrentType == TIP_TYPE_NOT_SUPPORT_MODEL) {
            mDescription.setText(R.string.not_support_flash_model);
        } else if (mCurrentType == TIP_TYPE_NO_USE) {
            mDescription.setText(R.string.long_time_no_use_tip);
            mRememberLayout.setVisibility(View.GONE);
        } else if (mCurrentType == TIP_TYPE_LONG_TIME_NO_USE) {
            mDescription.setText(R.string.long_time_no_use);
        } else if (mCurrentType == TIP_TYPE_TOO_CLOSE) {
            mDescription.setText(R.string.external_warning_too_close);
        } else if (mCurrentType == TIP_TYPE_CHARGE) {
            mDescription.setText(R.string.external_warning_charge);
        } else if (mCurrentType == TIP_TYPE_TOO_BRIGHTNESS) {
			mDescription.setText(R.string.external_flash_ambient_light);
		}
    }
    
    /**
     * Animates the layout to an absolute angle in degrees over 200 ms, slowing toward the end;
     * before onCreate, mLayout is null and the call does nothing.
     */
    public void rotation(int rotate) {
    	if (mLayout != null)
    	mLayout.animate().rotation(rotate).setDuration(200)
		.setInterpolator(new DecelerateInterpolator()).start();
    }
    
    /**
     * Sets the angle at once, without animation; this call is also ignored until onCreate has
     * bound mLayout.
     */
    public void setRotation(int mOrientationCompensation){
    	if (mLayout != null)
    		mLayout.setRotation(mOrientationCompensation);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys close the tip. Returning true for every key keeps all key presses, back
		// included, from reaching the default Dialog handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			dismiss();
		}
		return true;
	}

}
