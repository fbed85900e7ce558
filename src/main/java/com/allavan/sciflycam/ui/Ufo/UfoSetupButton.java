/*
 * Draws a round button: a filled disc, a ring just outside it, and a centred label whose size
 * follows the view width. The start and end methods switch the label between two strings and
 * request a redraw. The text scale comes from a string resource that is parsed as a float while
 * the view is constructed.
 */
package com.allavan.sciflycam.ui.Ufo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalverex.asuszenflash3.R;

@SuppressLint("NewApi")
public class UfoSetupButton extends View {
    private Paint paint;
    
    /**
     * Field initializers run after the superclass constructor, so getResources() is usable here.
     */
    private String setupText = getResources().getString(R.string.setup_dialog_text);
    /**
     * Overwritten by loadPairingSize() during init().
     */
    private String setupPairingSize = getResources().getString(R.string.setup_dialog_text);
    /**
     * Fraction of the half-width used as text size: a half-width of 100 with 0.5 gives a size of
     * 50.
     */
    private float PairingSize = 0.5f;
    
    private int mColorText = getResources().getColor(R.color.ufo_setup_dialog_text_background);
    private int mInnerColorCircle = getResources().getColor(R.color.ufo_setup_dialog_circle_background);

    private int innerCircle;

    private Context context;

    private Rect mBounds;

    public UfoSetupButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public UfoSetupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
    }

    public UfoSetupButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public UfoSetupButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        mBounds = new Rect();

        loadPairingSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int center = getWidth() / 2;
        int ringWidth = dip2px(context, 2);
        innerCircle = center - ringWidth;
        
        canvas.save();
        // No style is set before this disc. The style is FILL on the first draw, and every draw
        // ends by setting FILL, so the disc is always filled.
        paint.setColor(mInnerColorCircle);
        paint.setAntiAlias(false);
        paint.setStrokeWidth(2);
        canvas.drawCircle(center, center, innerCircle, paint);
        canvas.restore();
        
        canvas.save();
        paint.setColor(mColorText);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ringWidth);
        paint.setStyle(Style.STROKE);
        canvas.drawCircle(center, center, innerCircle+1+ringWidth/2, paint);
        canvas.restore();

        canvas.save();
        paint.setColor(mColorText);
        paint.setAntiAlias(false);

        paint.setStyle(Style.FILL);
        paint.setTextSize(center*PairingSize);

        // Bounds of the current label centre its box horizontally and put the baseline half the
        // text height below centre.
        paint.getTextBounds(setupText, 0, setupText.length(), mBounds);
        float textWidth = mBounds.width();
        float textHeight = mBounds.height();
        canvas.drawText(setupText, getWidth() / 2 - textWidth / 2,
                getHeight() / 2 + textHeight / 2, paint);

        super.onDraw(canvas);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void startActivateFlashChangeText() {
        setupText = getResources().getString(R.string.setup_dialog_paring);
        invalidate();
    }
    
    public void endActivateFlashChangeText() {
        setupText = getResources().getString(R.string.setup_dialog_text);
        invalidate();
    }
    
    
    private void loadPairingSize()
    {
        setupPairingSize = getResources().getString(R.string.setup_dialog_pairing_text_size);
        // Throws NumberFormatException if the resource is not numeric, which aborts construction.
        PairingSize = Float.parseFloat(setupPairingSize);
    }
    
}
