package com.allavan.sciflycam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Shows one picture fit-centred with its aspect kept. After a capture the activity lays it over
 * the screen for the picture static time: doAnimationStart flings the picture in, growing and
 * fading in to full size, doAnimationEnd stops it before the view is taken off. In the image-edit
 * screen it is the large preview. The bitmaps belong to the callers and are never recycled here.
 */
public class ThumbnailFlinger extends View {

	private static final int FLING_DURATION = 300;

	/** Size of the picture, as a share of the fitted size, when the fling starts. */
	private static final float FLING_START_SCALE = 0.3f;

	private Bitmap mBitmap;

	private Paint mPaint;

	private Matrix mMatrix = new Matrix();

	private RectF mSrcRect = new RectF();

	private RectF mDstRect = new RectF();

	private ValueAnimator mFlingAnimator;

	/** 0 at the start of the fling, 1 once the picture fills its fitted size. */
	private float mProgress = 1.0f;

	private Runnable mFlingRun = new Runnable() {
		@Override
		public void run() {
			mFlingAnimator.start();
		}
	};

	/**
	 * The fling is posted to the view's own queue, so the handler is not needed.
	 */
	public ThumbnailFlinger(Context context, Handler handler) {
		super(context);
		initView();
	}

	public ThumbnailFlinger(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mFlingAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
		mFlingAnimator.setDuration(FLING_DURATION);
		mFlingAnimator.setInterpolator(new DecelerateInterpolator());
		mFlingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
	}

	/**
	 * The previous bitmap is only dropped, not recycled: the image-edit screen shows its bitmaps
	 * again and the activity may hand over the application's original.
	 */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	/**
	 * Starts the fling from the beginning, also when the view is reused for the next picture. It
	 * is posted, so it begins once the view just added has been laid out.
	 */
	public void doAnimationStart() {
		doAnimationEnd();
		mProgress = 0.0f;
		post(mFlingRun);
	}

	/**
	 * Stops the fling and leaves the picture at full size.
	 */
	public void doAnimationEnd() {
		removeCallbacks(mFlingRun);
		mFlingAnimator.cancel();
		mProgress = 1.0f;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Takes the whole gesture, so the image-edit screen's touch listener also sees ACTION_UP
		// and the camera controls underneath get nothing while a picture is shown.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mDstRect.set(0, 0, getWidth(), getHeight());
		mMatrix.setRectToRect(mSrcRect, mDstRect, Matrix.ScaleToFit.CENTER);
		float scale = FLING_START_SCALE + (1.0f - FLING_START_SCALE) * mProgress;
		mMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		mPaint.setAlpha((int) (255 * mProgress));
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}
}
