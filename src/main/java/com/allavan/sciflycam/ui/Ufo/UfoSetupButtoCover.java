/*
 * Animates a circle that grows from the centre of a transparent surface and restarts from zero, on
 * a background thread that redraws about every 100 ms. surfaceCreated starts the thread, and
 * surfaceDestroyed clears the run flag so the loop ends after its current pass. On each frame, run
 * locks the canvas, moves the origin to the centre, lets draw clear it and paint the circle, then
 * growCircle steps the radius. The view consumes all touches.
 */
package com.allavan.sciflycam.ui.Ufo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalverex.asuszenflash3.R;

public class UfoSetupButtoCover extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {
    private static final String TAG = "SurfaceView";

    private int mColorCircle;

    private int mCircleradius;

    /**
     * Set true when a surface is created and false when it is destroyed; volatile so the drawing
     * thread sees the change.
     */
    private volatile boolean bSurfaceRun = true;

    private Canvas mCanvas;

    /**
     * Volatile so each loop can compare it with its own thread and stop once a newer thread
     * replaces it.
     */
    private volatile Thread mThread;
    private SurfaceHolder mSurfaceHolder;
    private Paint mPaint;
    private int innerCircle;

    public UfoSetupButtoCover(Context context) {
        super(context);
        mColorCircle = getResources().getColor(R.color.ufo_setup_dialog_circle);
        init();
    }

    public UfoSetupButtoCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColorCircle = getResources().getColor(R.color.ufo_setup_dialog_circle);
        init();
    }

    public void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        // The transparent format together with setZOrderOnTop lets the surface sit above the
        // window while what lies beneath shows through outside the circle.
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        setZOrderOnTop(true);

        mCircleradius = 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Log.d("sj", "surfaceCreated " + viewWidth + "  " + viewHeight);

        bSurfaceRun = true;
        // Each surface gets a new thread. An older thread still looping stops at its next check,
        // because mThread no longer points to it.
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void draw(Canvas canvas) {

        if (canvas != null) {

            // CLEAR wipes the previous frame to full transparency before the circle is drawn with
            // SRC.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            canvas.drawPaint(mPaint);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            // innerCircle is set here and read by growCircle(), so growCircle() must run after
            // draw() in each frame.
            int center = getWidth() / 2;
            int ringWidth = 2;
            innerCircle = center - ringWidth;

            mPaint.setColor(mColorCircle);
            mPaint.setAntiAlias(false);
            mPaint.setStrokeWidth(2);

            // Drawn at the origin, which run() has moved to the centre of the view.
            canvas.drawCircle(0, 0, mCircleradius, mPaint);
            Log.d(TAG, "draw");
        }
    }

    private void growCircle() {
        // Each step is a tenth of innerCircle. For a width of 100, innerCircle is 48 and the step
        // is 4, so radii 0, 4, ... 48 are drawn; then 52 exceeds 48 and resets to 0. One cycle is
        // 13 frames, about 1.3 s.
        mCircleradius += innerCircle / 10;

        if (mCircleradius > innerCircle) {
            mCircleradius = 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so nothing under the overlay receives it.
        return true;
    }

    public void run() {
        // A loop left over from an earlier surface ends once a newer one has started.
        while (bSurfaceRun && mThread == Thread.currentThread()) {

            // Holds the holder's monitor from lockCanvas to the post, so each frame is drawn and
            // posted as one step.
            synchronized (mSurfaceHolder) {

                mCanvas = mSurfaceHolder.lockCanvas();
                if (mCanvas != null) {
                    mCanvas.translate(getWidth() / 2, getHeight() / 2);

                    draw(mCanvas);
                    growCircle();
                    mSurfaceHolder.unlockCanvasAndPost(mCanvas);
                }
            }
            try {
                // An interrupt only ends this pause early; the loop keeps going until the flag or
                // the thread check stops it.
                Thread.sleep(100);
            } catch (Exception e) {

            }
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 2 dp at density 2.75 gives 5.5 + 0.5 = 6.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG, "surfaceChanged");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Only asks the loop to end; it does not wait for the thread to finish.
        bSurfaceRun = false;
    }
}
