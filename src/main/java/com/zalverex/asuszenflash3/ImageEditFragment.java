/*
 * Shows a captured photo next to a row of white-balance variants and reports the user's choice to
 * the hosting activity. onResume sizes and rotates the root frame through setFragment, then posts
 * message 0, whose handler runs updateUI. updateUI builds the variants once, fills the grid and
 * wires the sure and cancel buttons. Those buttons disable the screen and call onSureClick or
 * onCancelClick when the activity implements BtnClickListener. The fragment is retained across
 * configuration changes, so the bitmap arrays survive and later updateUI calls only rebind the
 * views.
 */
package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.ui.ImageGalleryAdapter;
import com.allavan.sciflycam.ui.ThumbnailFlinger;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ImageTools;

@SuppressLint("NewApi")
public class ImageEditFragment extends Fragment {
    private static final String TAG = "ImageEditFragment";

    /**
     * The hosting activity implements this interface. If it does not, sure and cancel still
     * disable the screen but report nothing.
     */
    public interface BtnClickListener {
        void onCancelClick();

        void onSureClick(int index);
    }

    private ThumbnailFlinger mThumbnailFlinger;
    private Button mSureBtn;
    private Button mCancelBtn;
    private LinearLayout mTopLayout;
    private HorizontalScrollView mBottomLayout;

    private LinearLayout mButtonLayout;

    private Bitmap mOriginalBitmap;
    private Bitmap mThumbnailBitmap;

    private GridView mGridView;
    private TextView mTotal;
    private TextView mSelected;

    private LinearLayout mParentLayout;

    private ExposureCorrect mExposureCorrect = new ExposureCorrect();

    /**
     * Index of the chosen variant, kept between calls so that a rebuilt grid and preview restore
     * the choice.
     */
    private int selectPostion = Constants.originalIndex;

    /**
     * There is one slot per entry of Constants.u, and slot i is corrected with Constants.u[i] and
     * Constants.v[i]. images holds thumbnail-sized copies for the grid, and originalImages holds
     * full-size copies for the preview.
     */
    private Bitmap[] images = new Bitmap[Constants.u.length];
    private Bitmap[] originalImages = new Bitmap[Constants.u.length];
    private View mView;
    private int mOrientation;
    private int mWindowWidth = 0;
    private int mWindowHeight = 0;
    private FrameLayout mFragmentLayout;
    private boolean isChoice = false;

    /**
     * Message 0 refreshes the screen unless the first variant has been recycled. Message 1 cancels
     * the edit without disabling the buttons first.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (images[0] != null) {
                        if (images[0].isRecycled()) {
                            Log.d(TAG, "bitmap is recycled");
                            break;
                        }
                    }
                    updateUI();
                    break;

                case 1:
                    cancelEdit();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * For the system, which re-creates a fragment with the empty constructor when it restores
     * the activity.
     */
    public ImageEditFragment() {
    }

    /**
     * The width and height are the window size that setFragment lays the root frame out to. They
     * are swapped when the frame is turned by 90 or 270 degrees.
     */
    public ImageEditFragment(int width, int height) {
        mWindowWidth = width;
        mWindowHeight = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        mView = inflater.inflate(R.layout.image_edit, container, false);
        initView(mView);
        return mView;
    }

    /**
     * Disables both buttons and the grid and drops the button listeners, so one tap cannot report
     * a choice twice.
     */
    private void stopChoice() {
        mSureBtn.setEnabled(false);
        mCancelBtn.setEnabled(false);
        mGridView.setEnabled(false);

        mSureBtn.setOnClickListener(null);
        mCancelBtn.setOnClickListener(null);
    }

    /**
     * Binds the fields from the given view. updateUI calls this again on mView so that the fields
     * point at the current layout.
     */
    private void initView(View view) {
        mThumbnailFlinger = (ThumbnailFlinger) view
                .findViewById(R.id.preview_image);
        mSureBtn = (Button) view.findViewById(R.id.sure);
        mCancelBtn = (Button) view.findViewById(R.id.cancel);
        mGridView = (GridView) view.findViewById(R.id.image_effect);
        mTotal = (TextView) view.findViewById(R.id.total_num);
        mSelected = (TextView) view.findViewById(R.id.current_index);

        mParentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);

        mTopLayout = (LinearLayout) view.findViewById(R.id.top_layout);
        mBottomLayout = (HorizontalScrollView) view
                .findViewById(R.id.bottom_layout);
        mButtonLayout = (LinearLayout) view.findViewById(R.id.button);

        mThumbnailFlinger.setOnTouchListener(mListener);
        mFragmentLayout = (FrameLayout) mView.findViewById(R.id.fragment_horizontal);


    }

    @Override
    public void onResume() {
        // The frame size and rotation are set here. The variants are built later, when the posted
        // message 0 is handled.
        setFragment(mOrientation);

        super.onResume();
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updateUI() {
        initView(mView);
        mOriginalBitmap = CameraApplication.getInstance().getOriginalBitmap();

        // Nothing is built until the application holds an original bitmap. Each later resume posts
        // another refresh, which tries again.
        if (mThumbnailFlinger == null || mOriginalBitmap == null) {
            return;
        }

        Log.i(TAG,
                mOriginalBitmap.getWidth() + " " + mOriginalBitmap.getHeight());
        Log.i(TAG, (mOriginalBitmap.getRowBytes() * mOriginalBitmap.getHeight())
                + "");
        // With an application thumbnail, the grid copies are scaled to its size. Without one, a
        // circle version of the original is used below.
        if (CameraApplication.getInstance().getThumbnailBitmap() != null) {
            mThumbnailBitmap = ImageTools.zoomImage(
                    mOriginalBitmap,
                    CameraApplication.getInstance().getThumbnailBitmap()
                            .getWidth(),
                    CameraApplication.getInstance().getThumbnailBitmap()
                            .getHeight());

            Log.i(TAG,
                    (mThumbnailBitmap.getRowBytes() * mThumbnailBitmap
                            .getHeight()) + "");
            Log.i(TAG, mThumbnailBitmap.getWidth() + " "
                    + mThumbnailBitmap.getHeight());
        }

        Log.i(TAG,
                mOriginalBitmap.getWidth() + " " + mOriginalBitmap.getHeight());
        // The last slot is filled only during the build, so a null there means the variants have
        // not been built yet. After the first build, later refreshes skip this whole block,
        // including the listeners.
        if (images[Constants.u.length - 1] == null) {
            if (mThumbnailBitmap == null) {
                mThumbnailBitmap = ImageTools.getCircleBitmap(mOriginalBitmap);
            }

            for (int i = 0, size = images.length; i < size; i++) {
                // Each slot gets its own mutable copy of the source; createBitmap would hand back
                // an immutable source itself.
                images[i] = mThumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true);

            }

            for (int i = 0, size = originalImages.length; i < size; i++) {
                originalImages[i] = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (mExposureCorrect != null) {
                for (int i = 0, size = images.length; i < size; i++) {
                    // Slot 0 stays uncorrected. The last argument is 2 for slots below
                    // Constants.index other than Constants.originalIndex, and 0 for the rest.
                    if (i != 0) {
                        Log.d(TAG, "whitebalance_correct start: "
                                + images[i].getWidth() + " "
                                + images[i].getHeight());
                        mExposureCorrect.whitebalance_correct(images[i],
                                images[i].getWidth(), images[i].getHeight(),
                                Constants.u[i], Constants.v[i],
                                (i < Constants.index && i != Constants.originalIndex) ? 2
                                        : 0);
                        Log.d(TAG, "whitebalance_correct end");
                    }
                }

                // The same correction is repeated on the full-size copies, so the preview matches
                // the thumbnail the user picked.
                for (int i = 0, size = originalImages.length; i < size; i++) {
                    if (i != 0) {
                        Log.d(TAG, "whitebalance_correct start: "
                                + originalImages[i].getWidth() + " "
                                + originalImages[i].getHeight());
                        mExposureCorrect
                                .whitebalance_correct(
                                        originalImages[i],
                                        originalImages[i].getWidth(),
                                        originalImages[i].getHeight(),
                                        Constants.u[i],
                                        Constants.v[i],
                                        (i < Constants.index && i != Constants.originalIndex) ? 2
                                                : 0);
                        Log.d(TAG, "whitebalance_correct end");
                    }
                }
            }

            if (mThumbnailBitmap != null) {
                mTotal.setText(String.valueOf(images.length));
                mGridView.setNumColumns(images.length);
                // Each cell gets 205 pixels, so 5 variants make the row 1025 pixels wide, with one
                // grid column per variant.
                mParentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        205 * images.length, FrameLayout.LayoutParams.WRAP_CONTENT));
                final ImageGalleryAdapter mAdapter = new ImageGalleryAdapter(
                        getActivity(), images);
                mGridView.setAdapter(mAdapter);
                // Counts are shown 1-based, so the adapter's position 0 reads as "1".
                mSelected.setText(String.valueOf(mAdapter.getSelectPosition() + 1));

                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // A tap on the cell that is already selected does nothing. Otherwise the
                        // label, the full-size preview and the adapter's highlight all move to the
                        // new position.
                        if (selectPostion != position) {
                            selectPostion = position;
                            mSelected.setText(String.valueOf(selectPostion + 1));
                            mThumbnailFlinger
                                    .setBitmap(originalImages[selectPostion]);
                            mAdapter.setSelection(position);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // The range check keeps a saved index that is out of range from reaching the
                // adapter.
                if (selectPostion >= 0 && selectPostion < originalImages.length) {
                    mAdapter.setSelection(selectPostion);
                    mAdapter.notifyDataSetChanged();
                }

            }

            mSureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopChoice();
                    selectEdit(selectPostion);
                }
            });

            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopChoice();
                    cancelEdit();
                }
            });

            if (selectPostion >= 0 && selectPostion < originalImages.length) {
                mThumbnailFlinger.setBitmap(originalImages[selectPostion]);
            }
        }
    }

    /**
     * Each finger lift on the preview shows or hides the top bar, the effect row and the buttons
     * together. Returning false leaves the event to the preview itself.
     */
    private View.OnTouchListener mListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mTopLayout != null) {
                    if (mTopLayout.getVisibility() == View.VISIBLE) {
                        mTopLayout.setVisibility(View.GONE);
                        mBottomLayout.setVisibility(View.GONE);
                        mButtonLayout.setVisibility(View.GONE);
                    } else {
                        mTopLayout.setVisibility(View.VISIBLE);
                        mBottomLayout.setVisibility(View.VISIBLE);
                        mButtonLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            return false;
        }
    };

    protected void selectEdit(int selectPostion) {
        if (getActivity() instanceof BtnClickListener) {
            ((BtnClickListener) getActivity()).onSureClick(selectPostion);
        }

    }

    protected void cancelEdit() {
        if (getActivity() instanceof BtnClickListener) {
            ((BtnClickListener) getActivity()).onCancelClick();
        }
    }

    /**
     * The new configuration's orientation is stored, and onResume is called directly to apply the
     * layout again and post a refresh.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        Log.d(TAG, "onConfigurationChanged");
        onResume();
    }

    public void setFragment(int orientation){
        // mFragmentLayout is set only in initView, so getView() in rotation() is non-null whenever
        // this runs.
        if(mFragmentLayout != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Adding 360 before the modulo maps negative angles into 0–359, so -90 is treated like
            // 270. At 90 or 270, a 1080×1920 window gives a frame 1920 wide and 1080 high, which
            // the rotation below turns to fit the screen.
            if (((orientation + 360) % 360 == 90) || (orientation + 360) % 360 == 270) {
                params.width = mWindowHeight;
                params.height = mWindowWidth;
            } else {
                params.width = mWindowWidth;
                params.height = mWindowHeight;
            }
            params.gravity = Gravity.CENTER;
            mFragmentLayout.setLayoutParams(params);
            rotation(orientation);
        }
    }

    public void setWindowWidth(int width) {
        mWindowWidth = width;
    }

    public void setWindowHeight(int height) {
        mWindowHeight = height;
    }

    /**
     * setRotation takes degrees clockwise around the view's pivot, so this turns the whole
     * fragment view.
     */
    private void rotation(float orientation) {
        getView().setRotation(orientation);
    }
}
