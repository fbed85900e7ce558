/*
 * Builds a confirm/cancel panel by inflating a layout into this FrameLayout and turning clicks on
 * its two buttons into calls on one registered listener. A host creates the view, sets a listener,
 * then calls initState once the view sits in a parent, to size it from the window width. A single
 * shared click handler picks the listener method from the clicked view's id, and clicks are
 * dropped while no listener is set.
 */
package com.allavan.sciflycam.ui.Ufo;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalverex.asuszenflash3.R;

public class UfoSetupActivateDialog extends FrameLayout {
    private static final String TAG = "UfoSetupActivateDialog";

    private ViewGroup mRootView;
    private Button mSetupCancleButton;
    private Button mSetupOKButton;

    private ImageView mSetupFlashView;
    /**
     * May stay null, and then clicks do nothing; the handler reads it on each click, so it can be
     * replaced at any time.
     */
    private UfoSetupActivateDialogListener mUfoSetupActivateDialogListener;

    public interface UfoSetupActivateDialogListener {
        void clickSetupActivateCancle();

        void clickSetupActivateOK();
    }

    public void setListener(UfoSetupActivateDialogListener listener) {
        mUfoSetupActivateDialogListener = listener;
    }

    public UfoSetupActivateDialog(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public UfoSetupActivateDialog(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UfoSetupActivateDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UfoSetupActivateDialog(Context context) {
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
                R.layout.main_ufo_setup_activate_dialog, this);
        if (mRootView == null) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }
        mSetupCancleButton = (Button) mRootView
                .findViewById(R.id.bt_setup_activate_cancle);
        mSetupOKButton = (Button) mRootView
                .findViewById(R.id.bt_setup_activate_ok);
        mSetupFlashView = (ImageView) mRootView
                .findViewById(R.id.bt_setup_activate_view);

        // One handler instance serves both buttons and tells them apart by view id.
        ButtonClickListener listener = new ButtonClickListener();
        mSetupCancleButton.setOnClickListener(listener);
        mSetupOKButton.setOnClickListener(listener);
    }

    /**
     * getLayoutParams() must be non-null, so the view has to be in a parent first. Both sizes come
     * from the window width: a width of 1080 gives 864 wide by 972 tall.
     */
    public void initState(int mWindowWidth, int mWindowHeight) {
        int setupDialogWidth = mWindowWidth * 4 / 5;
        int setupDialogHeight = mWindowWidth * 9 / 10;

        @SuppressWarnings("deprecation")
        ViewGroup.LayoutParams settinglinearParams = this.getLayoutParams();
        settinglinearParams.height = setupDialogHeight;
        settinglinearParams.width = setupDialogWidth;
        this.setLayoutParams(settinglinearParams);
    }

    /**
     * Non-static so it reads this dialog's listener field at click time; ids other than the two
     * buttons fall through the switch with no effect.
     */
    class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_setup_activate_cancle:
                    if (mUfoSetupActivateDialogListener != null)
                        mUfoSetupActivateDialogListener.clickSetupActivateCancle();
                    break;
                case R.id.bt_setup_activate_ok:
                    if (mUfoSetupActivateDialogListener != null)
                        mUfoSetupActivateDialogListener.clickSetupActivateOK();
                    break;
            }
        }
    }
}
