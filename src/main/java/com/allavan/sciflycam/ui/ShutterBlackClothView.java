/*
 * Covers the screen and animates a shutter by erasing a centred circle whose radius shrinks or
 * grows. closeSutterBlackCloth makes the view visible and shrinks the hole from full size to
 * nothing; openSutterBlackCloth grows it back and then hides the view. Both animators write the
 * shared mCircleProgress and call invalidate, and onDraw turns that progress into the circle
 * radius. The listener is told when each animation ends.
 */
package com.allavan.sciflycam.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.allavan.sciflycam.utils.Util;

public class ShutterBlackClothView extends View{
	
	/**
	 * While closing, progress at or below this snaps to 0, so the hole vanishes before the
	 * animation ends instead of shrinking to a dot.
	 */
	private float                  LIMIT_CLOSE_CIRCLE_PROGRESS = 0.15f;
	/**
	 * While opening, progress at or above this snaps to 1, so the last part of the animation shows
	 * the hole at full size.
	 */
	private float                  LIMIT_OPEN_CIRCLE_PROGRESS = 0.85f;
	
	private ValueAnimator          mCloseCircleAnimator;
	private ValueAnimator          mOpenCircleAnimator;
	/**
	 * Fraction of mDismissCircleRadius used as the hole radius: 1 uncovers the whole screen and 0
	 * uncovers none of it.
	 */
	private float                  mCircleProgress = 0.0f;
	
	private float                  mDismissCircleRadius = 0.0f;
	private int                    mScreenWidth;
	private int                    mScreenHeight;
	private Paint                  mPaint;
	private int                    mAnimatorDurtion = 100;
	private ShutterBlackClothViewListener  
								   mListener;
	public interface ShutterBlackClothViewListener{
		public void onAnimatorClose();
		public void onAnimatorOpen();
	}
	
	public void setListener(ShutterBlackClothViewListener listener){
		mListener = listener;
	}

	public ShutterBlackClothView(Context context) {
		super(context);
		initView();
	}

	public ShutterBlackClothView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ShutterBlackClothView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView(){
		mScreenWidth = Util.getScreenSize(getContext()).x;
		mScreenHeight = Util.getScreenSize(getContext()).y;
		// Half the screen diagonal, so a circle at the centre reaches every corner; for 1080x1920
		// this is sqrt(291600 + 921600) ≈ 1101.5 px. The divisions are integer but exact when both
		// sides are even.
		mDismissCircleRadius = (float)Math.sqrt((mScreenWidth*mScreenWidth)/4+(mScreenHeight*mScreenHeight)/4);
		
		mPaint = new Paint();
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setAntiAlias(true);
		// CLEAR mode makes the circle erase pixels instead of painting them, which is why the
		// paint colour does not matter.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		mCloseCircleAnimator = new ValueAnimator();
		mCloseCircleAnimator.setDuration(mAnimatorDurtion);
		mCloseCircleAnimator.setFloatValues(1.0f, 0.0f);
		mCloseCircleAnimator.setStartDelay(10);
		mCloseCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mCircleProgress = (Float) animation.getAnimatedValue();
				if (mCircleProgress - LIMIT_CLOSE_CIRCLE_PROGRESS <= 0) {
					mCircleProgress = 0f;
				}
				invalidate();
			}
		});
		mCloseCircleAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(mListener != null){
					mListener.onAnimatorClose();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				;
			}
		});
		
		mOpenCircleAnimator = new ValueAnimator();
		mOpenCircleAnimator.setDuration(mAnimatorDurtion);
		mOpenCircleAnimator.setFloatValues(0.0f, 1.0f);
		mOpenCircleAnimator.setStartDelay(10);
		mOpenCircleAnimator.setInterpolator(new AccelerateInterpolator());
		mOpenCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mCircleProgress = (Float) animation.getAnimatedValue();
				if (mCircleProgress - LIMIT_OPEN_CIRCLE_PROGRESS >= 0) {
					mCircleProgress = 1f;
				}

				invalidate();
			}
		});
		mOpenCircleAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The view is hidden before the listener is notified, so it no longer blocks
				// touches when the callback runs.
				setVisibility(View.GONE);
				if(mListener != null){
					mListener.onAnimatorOpen();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				;
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch while the view is visible, so the controls beneath cannot be used
		// mid-shutter.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(getVisibility() == View.GONE){
			return;
		}
		canvas.drawCircle(mScreenWidth/2, mScreenHeight/2, mCircleProgress * mDismissCircleRadius, mPaint);
	}
	
	/**
	 * Starts from a full-size hole (progress 1) after a 10 ms delay and runs for 100 ms.
	 */
	public void closeSutterBlackCloth(){
		if (mCloseCircleAnimator != null){
			setVisibility(View.VISIBLE);
			mCloseCircleAnimator.start();
		}
	}
	
	public void openSutterBlackCloth(){
		if (mOpenCircleAnimator != null){
			// An open request made while the close animation is still running is dropped, not
			// queued, so the caller has to wait for onAnimatorClose.
			if(!mCloseCircleAnimator.isRunning()){
				mOpenCircleAnimator.start();
			}
		}
	}

}
