/*
 * Single-button notice dialog that shows a caller-supplied string resource in the shared
 * confirmation layout with the cancel button hidden. Pressing the visible button reports true to
 * an optional CallBack and then dismisses the dialog. As in the expert dialog, the panel can be
 * turned to follow orientation only after onCreate has looked it up, since until then mLayout is
 * null.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.asuszenflash3.R;

@SuppressLint("NewApi") 
public class FlashExceptionDialog extends Dialog {
	private RelativeLayout mLayout;
	private int mResID;
	private Button mSureButton,mCancleButton;
	
	/**
	 * resourceID is a string resource id, applied to the description when the dialog is first
	 * created.
	 */
	public FlashExceptionDialog(Context context, int  resourceID) {
		super(context);
		mResID = resourceID;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title must be removed before setContentView, and the view lookups need the layout
		// already in place.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sure);			
		Window window = getWindow();
		int window_W;
		Display display = window.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Both sides are 7/8 of the shorter screen side, giving a square window; on 720x1280 that
        // is 630 px.
        window_W = Math.min(point.x, point.y);
		window.setLayout(window_W * 7 / 8, window_W * 7 / 8);
	    window.setBackgroundDrawableResource(android.R.color.transparent);
		findViews();
		registerListeners();
	}
	
	private CallBack mCallBack;
	
	public interface CallBack{
		void onResult(boolean result);
	}
	

	private void findViews() {
		mSureButton = (Button) findViewById(R.id.sure);
		mCancleButton = (Button) findViewById(R.id.cancel);
		// Hiding the cancel button means the user can only acknowledge the message, so only true
		// reaches the callback through the buttons.
		mCancleButton.setVisibility(View.GONE);
		TextView description = (TextView) findViewById(R.id.description);
		description.setText(mResID);
		mLayout = (RelativeLayout) findViewById(R.id.dialog_tip);

	}
	
	public void setCallBack(CallBack callBack){
		this.mCallBack = callBack ;
	}

	private void registerListeners() {
		mCancleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCallBack != null) {
					mCallBack.onResult(false);
				}
				FlashExceptionDialog.this.dismiss();
			}
		});
		mSureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissal happens whether or not a callback was set.
				if (mCallBack != null) {	
					mCallBack.onResult(true);
				}
				FlashExceptionDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Animates to an absolute angle over 200 ms with deceleration; it does nothing until onCreate
	 * has set mLayout.
	 */
	public void rotation(int rotation){
		if (mLayout != null){
			mLayout.animate().rotation(rotation).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
		}
	}
	
	/**
	 * Sets the angle at once, without animation.
	 */
	public void setRotation(int rotation){
		if (mLayout != null){
			mLayout.setRotation(rotation);
		}
	}
	
}
