/*
 * A confirm dialog with no title, on a transparent window background, holding two buttons from the
 * dialog_sure layout. Either button passes the choice to the optional CallBack, then dismisses the
 * dialog. The click listeners read mCallBack when clicked, so setCallBack works before or after
 * the dialog is shown.
 */
package com.allavan.sciflycam.ui.Ufo.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalverex.asuszenflash3.R;

public class ExpertDialog extends Dialog {

    private Button mDownButton;

    private CallBack mCallBack;

    private Button mCancleButton;

    public ExpertDialog(Context mContext) {
        super(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this call before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sure);

        Window w = getWindow();
        Display display = w.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // A transparent window background means only the layout's own drawing is visible.
        w.setBackgroundDrawableResource(android.R.color.transparent);
        findViews();
        registerListeners();
    }

    private void findViews() {
        mDownButton = (Button)findViewById(R.id.sure);
        mCancleButton = (Button)findViewById(R.id.cancel);
    }

    private void registerListeners() {
        mCancleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback runs before dismiss. A null callback just closes the dialog.
                if (mCallBack != null) {
                    mCallBack.onResult(false);
                }
                ExpertDialog.this.dismiss();
            }
        });
        mDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onResult(true);
                }
                ExpertDialog.this.dismiss();

            }
        });
    }

    public void setCallBack(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    /**
     * onResult gets true from the sure button and false from the cancel button. Closing the dialog
     * any other way, such as with the back key, does not call it.
     */
    public interface CallBack {
        public void onResult(boolean result);
    }
}
