/*
 * Confirmation dialog that shows a caller-supplied string resource with confirm and cancel
 * buttons. Each button reports its choice to an optional CallBack and then always dismisses the
 * dialog. The content panel can be turned, instantly or animated, to follow device orientation,
 * but only after onCreate has looked it up.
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

public class ExpertDialog extends Dialog {
	private RelativeLayout mLayout;
	private int mResID;
	private Button mDownButton, mCancleButton;
	private TextView mDescription;

	/**
	 * resourceID is a string resource id; it is read only in findViews, when the dialog is first
	 * created.
	 */
	public ExpertDialog(Context context, int resourceID) {
		super(context);
		mResID = resourceID;
	}

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and findViews must run after it
		// so that the ids resolve.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sure);
	
		Window window = getWindow();
		int window_W;
		Display display = window.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The shorter screen side is used so that the square window fits in either orientation; on
        // a 1080x1920 screen each side is 1080*7/8 = 945 px.
        window_W = Math.min(point.x, point.y);
        
		window.setLayout(window_W * 7 / 8, window_W * 7 / 8);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		findViews();
		registerListeners();
	}

	private CallBack mCallBack;

	public interface CallBack {
		void onResult(boolean result);
	}

	private void findViews() {
		mDownButton = (Button) findViewById(R.id.sure);
		mCancleButton = (Button) findViewById(R.id.cancel);
		mDescription = (TextView) findViewById(R.id.description);
		mLayout = (RelativeLayout) findViewById(R.id.dialog_tip);
		mDescription.setText(mResID);
	}

	private void registerListeners() {
		mCancleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The callback is optional, so the dialog still dismisses when none is set.
				if (mCallBack != null) {
					mCallBack.onResult(false);
				}
				ExpertDialog.this.dismiss();
			}
		});
		mDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCallBack != null) {
					mCallBack.onResult(true);
				}
				ExpertDialog.this.dismiss();
			}
		});
	}

	public void setCallBack(CallBack callBack) {
		this.mCallBack = callBack;
	}

	/**
	 * Animates to an absolute angle over 200 ms with deceleration; before onCreate mLayout is null
	 * and the call does nothing.
	 */
	public void rotation(int rotation) {
		if (mLayout != null) {
			mLayout.animate()
					.rotation(rotation)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
		}
	}

	/**
	 * Applies the angle at once with no animation, for example when the dialog first opens.
	 */
	public void setRotation(int rotation) {
		if (mLayout != null) {
			mLayout.setRotation(rotation);
		}
	}

}
