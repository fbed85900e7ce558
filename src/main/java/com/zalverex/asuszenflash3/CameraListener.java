/*
 * Routes clicks and touches from the camera screen's buttons to CameraActivity, choosing the
 * action by the view's id. Clicks on the photo, setting and flash buttons also log an event
 * through setupEvent. The photo button also swaps its background while it is pressed.
 */
package com.zalverex.asuszenflash3;

import android.view.MotionEvent;
import android.view.View;

public class CameraListener implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener {

	private CameraActivity mActivity;

	public CameraListener(CameraActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public void onClick(View view) {
		String label = "";
		switch (view.getId()) {
		case R.id.photo_button:
			mActivity.clickPhotoButton();
			label = "photo_button";
			break;
		case R.id.btn_bottom_setup:
			mActivity.clickUFOSetupButton();
			break;
		case R.id.setting_button:
			mActivity.clickSettingButton();
			label = "setting_button";
			break;
		case R.id.flash_button:
			label = "flash_button";
			mActivity.clickFlashButton();
			break;
		case R.id.btn_asus_log:
			mActivity.clickAsusLogButton();
			break;
		case R.id.setting_camre:
			mActivity.clickCamreButton();
			mActivity.setExpandableListGroup(0);
			break;
		case R.id.setting_general:
			mActivity.clickGeneralButton();
			mActivity.setExpandableListGroup(3);
			break;
		default:
			break;
		}
		// Only the cases that set a label reach this point with a nonempty one. The others leave
		// it as "" and log nothing.
		if (label.length() > 1) {
			String category = "main ui";
			String action = "button click";
			mActivity.setupEvent(category, action, label);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Returning false leaves the long press unconsumed, so the click still fires on release.
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.photo_button:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mActivity.getHolder().getPhotobgButton()
						.setBackgroundResource(R.drawable.boder_touch);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mActivity.getHolder().getPhotobgButton()
						.setBackgroundResource(R.drawable.boder);
			}
			break;
		default:
			break;
		}
		// Returning false lets the view go on to its own click handling, so onClick still runs
		// after the background swap.
		return false;
	}
}
