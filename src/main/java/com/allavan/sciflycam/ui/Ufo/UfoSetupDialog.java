/*
 * Builds a setup panel from a layout: a prompt, a cancel button, and a round UfoSetupButton that
 * acts as OK, with clicks on both controls going to one registered listener. initState sizes the
 * panel and the round button from the window width once both have layout params.
 * startActivateFlash and endActivateFlash swap the prompt and cancel texts and disable or enable
 * both controls together, so calls are meant to alternate. Touches that reach the panel are
 * consumed.
 */
package com.allavan.sciflycam.ui.Ufo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalverex.asuszenflash3.R;

@SuppressLint("NewApi")
public class UfoSetupDialog extends FrameLayout {

    private static final String TAG = "UfoSetupDialog";

    private ViewGroup mRootView;
    private Button mSetupButton;
    private UfoSetupButton mSetupView;
    private TextView mSetupText;
    
    private UfoSetupDialogListener mUfoSetupDialogListener;

    public interface UfoSetupDialogListener {
        void clickSetupCancle();

        void clickSetupOK();
    }

    public void setListener(UfoSetupDialogListener listener) {
        mUfoSetupDialogListener = listener;
    }

    public UfoSetupDialog(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public UfoSetupDialog(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UfoSetupDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UfoSetupDialog(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }

        Resources res = getResources();
        if (res == null) {
            Log.e(TAG, "Null resources when initializing widget");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) inflater.inflate(
                R.layout.main_ufo_setup_dialog, this);
        if (mRootView == null) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }
        mSetupButton = (Button) mRootView.findViewById(R.id.bt_setup_cancle);
        // The OK control is the custom round view; the cast fails if the layout has a different
        // type under this id.
        mSetupView = (UfoSetupButton) mRootView.findViewById(R.id.iv_setup_ok);
        mSetupText = (TextView) mRootView
                .findViewById(R.id.tv_setup_dialog_text);

        ButtonClickListener listener = new ButtonClickListener();
        mSetupView.setOnClickListener(listener);
        mSetupButton.setOnClickListener(listener);
    }

    /**
     * For a window 1080 wide, the panel becomes 864 by 972 and the round button 432 by 432.
     */
    public void initState(int mWindowWidth, int mWindowHeight) {
        int setupDialogWidth = mWindowWidth * 4 / 5;
        int setupDialogHeight = mWindowWidth * 9 / 10;

        @SuppressWarnings("deprecation")
        ViewGroup.LayoutParams settinglinearParams = this.getLayoutParams();
        settinglinearParams.height = setupDialogHeight;
        settinglinearParams.width = setupDialogWidth;
        this.setLayoutParams(settinglinearParams);

        // LayoutParams here is FrameLayout's nested type, so the round button's params must be of
        // that type or the cast throws.
        LayoutParams setupPara = (LayoutParams) mSetupView.getLayoutParams();

        setupPara.height = setupDialogWidth / 2;
        setupPara.width = setupDialogWidth / 2;
        mSetupView.setLayoutParams(setupPara);
    }

    /**
     * With both controls disabled, neither listener method can fire until endActivateFlash.
     */
    public void startActivateFlash() {
        startActivateText();
        mSetupView.setEnabled(false);
        mSetupButton.setEnabled(false);
    }

    public void endActivateFlash() {
        endActivateText();
        mSetupView.setEnabled(true);
        mSetupButton.setEnabled(true);

    }

    public void startActivateText() {
        // Only the prompt and the cancel button change here; the round button keeps its own label.
        mSetupText.setText(getResources().getString(
                R.string.setup_activate_top_dialog));
        mSetupButton.setText(getResources().getString(
                R.string.setup_dialog_paring));
    }

    public void endActivateText() {
        mSetupText.setText(getResources().getString(R.string.setup_dialog));
        mSetupButton.setText(getResources().getString(R.string.widget_cancle));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Only the cancel button and the round button map to listener calls; other ids do nothing.
     */
    class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_setup_cancle:
                    if (mUfoSetupDialogListener != null)
                        mUfoSetupDialogListener.clickSetupCancle();
                    break;
                case R.id.iv_setup_ok:
                    if (mUfoSetupDialogListener != null)
                        mUfoSetupDialogListener.clickSetupOK();
                    break;
            }
        }
    }
}
