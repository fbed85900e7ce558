package com.allavan.sciflycam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalverex.asuszenflash3.R;

/**
 * Charging indicator of the external flash. The ImageView's background is the battery outline
 * (set by the activity); its image is a clip drawable whose level runs from empty to full over the
 * charge time of the flash power level, (level + 3) seconds.
 */
public class CustomClipLoading extends FrameLayout {

	private static final int MAX_LEVEL = 10000;

	private ImageView mImageView;

	private ValueAnimator mLoadingAnimator;

	private int mDuration = (2 + 3) * 1000;

	public CustomClipLoading(Context context) {
		super(context);
		initView();
	}

	public CustomClipLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.custom_loading, this);
		mImageView = (ImageView) findViewById(R.id.iv_progress);
		mImageView.setImageLevel(0);

		mLoadingAnimator = ValueAnimator.ofInt(0, MAX_LEVEL);
		mLoadingAnimator.setInterpolator(new LinearInterpolator());
		mLoadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mImageView.setImageLevel((Integer) animation.getAnimatedValue());
			}
		});
	}

	/**
	 * powerLevel is the flash power level (0 weak, 2 normal, 4 strong); a full charge then takes
	 * (powerLevel + 3) seconds, the time the activity keeps the shutter disabled.
	 */
	public void setSpeed(int powerLevel) {
		mDuration = (powerLevel + 3) * 1000;
	}

	/**
	 * Starts filling from empty; a charge still running starts over.
	 */
	public void start() {
		mLoadingAnimator.cancel();
		mImageView.setImageLevel(0);
		mLoadingAnimator.setDuration(mDuration);
		mLoadingAnimator.start();
	}

	/**
	 * Ends the fill and empties the clip, so only the background (the full battery set by the
	 * activity) shows.
	 */
	public void stop() {
		mLoadingAnimator.cancel();
		mImageView.setImageLevel(0);
	}

	public ImageView getImageView() {
		return mImageView;
	}
}
