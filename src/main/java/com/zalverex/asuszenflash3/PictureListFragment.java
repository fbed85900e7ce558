package com.zalverex.asuszenflash3;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.sciflycam.ui.ExpertDialog;
import com.allavan.sciflycam.utils.ExifUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Picture browser of the secure (lock-screen) camera. It shows only the pictures of the list the
 * activity hands over (those taken in this session, newest first), one at a time: a swipe goes to
 * the next or previous one, delete removes the shown one after a confirmation, back hands the
 * list, without the deleted pictures, to the activity, which takes the fragment off.
 */
public class PictureListFragment extends Fragment {

	public interface GalleryEventListener {
		void onExit(ArrayList<String> picList);
	}

	private ArrayList<String> mImageList = new ArrayList<String>();

	/** Deleted files whose media store entries go in removePicInfoFromMediaScanner. */
	private ArrayList<String> mDeletedList = new ArrayList<String>();

	private int mCurrentIndex = 0;

	private int mOrientation = 0;

	private int mWindowWidth = 0;

	private int mWindowHeight = 0;

	private View mView;

	private ImageView mPicture;

	private TextView mCurrentText;

	private TextView mTotalText;

	private ExpertDialog mDeleteDialog;

	private GestureDetector mGestureDetector;

	/**
	 * The list is used as it is, not copied: deleting from it here also updates the activity's
	 * list.
	 */
	public void setImageList(ArrayList<String> list) {
		if (list != null) {
			mImageList = list;
		}
		mCurrentIndex = 0;
	}

	/**
	 * Stores the orientation before the view exists; it is applied once the view is created.
	 */
	public void initOrientation(int orientation) {
		mOrientation = orientation;
	}

	/**
	 * Turns the browser to orientation degrees (0, 90, 180, 270 or -90); before the view exists
	 * it is only stored.
	 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
		if (mView != null) {
			applyOrientation();
		}
		if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
			mDeleteDialog.setRotation(orientation);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity puts its orientation compensation in degrees here.
		setOrientation(newConfig.orientation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_pictures, container, false);
		if (container != null) {
			mWindowWidth = container.getWidth();
			mWindowHeight = container.getHeight();
		}
		mPicture = (ImageView) mView.findViewById(R.id.extendedViewPager);
		mCurrentText = (TextView) mView.findViewById(R.id.current_index);
		mTotalText = (TextView) mView.findViewById(R.id.total_num);

		mView.findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		mView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		mView.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});

		mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// Swiping to the left shows the next (older) picture.
				if (velocityX < 0 && mCurrentIndex < mImageList.size() - 1) {
					mCurrentIndex++;
					showPicture();
				} else if (velocityX > 0 && mCurrentIndex > 0) {
					mCurrentIndex--;
					showPicture();
				}
				return true;
			}
		});
		// The browser takes every touch, so the camera controls underneath get none.
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		applyOrientation();
		showPicture();
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
			mDeleteDialog.dismiss();
		}
		mView = null;
	}

	/**
	 * Removes the media store entries of the pictures deleted here, so other apps' galleries no
	 * longer list them. The activity calls it just before it takes the fragment off.
	 */
	public void removePicInfoFromMediaScanner() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		for (String path : mDeletedList) {
			activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + "=?", new String[] { path });
		}
		mDeletedList.clear();
	}

	private void exit() {
		if (getActivity() instanceof GalleryEventListener) {
			((GalleryEventListener) getActivity()).onExit(mImageList);
		}
	}

	private void showDeleteDialog() {
		if (mImageList.isEmpty()) {
			return;
		}
		mDeleteDialog = new ExpertDialog(getActivity(), R.string.delete_image);
		mDeleteDialog.setCallBack(new ExpertDialog.CallBack() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					deleteCurrentPicture();
				}
			}
		});
		mDeleteDialog.show();
		mDeleteDialog.setRotation(mOrientation);
	}

	private void deleteCurrentPicture() {
		if (mCurrentIndex >= mImageList.size()) {
			return;
		}
		String path = mImageList.remove(mCurrentIndex);
		new File(path).delete();
		mDeletedList.add(path);
		// With the last picture gone there is nothing left to browse.
		if (mImageList.isEmpty()) {
			exit();
			return;
		}
		if (mCurrentIndex >= mImageList.size()) {
			mCurrentIndex = mImageList.size() - 1;
		}
		showPicture();
	}

	private void showPicture() {
		if (mView == null) {
			return;
		}
		mTotalText.setText(String.valueOf(mImageList.size()));
		if (mImageList.isEmpty()) {
			mCurrentText.setText("0");
			mPicture.setImageBitmap(null);
			return;
		}
		mCurrentText.setText(String.valueOf(mCurrentIndex + 1));
		mPicture.setImageBitmap(decodePicture(mImageList.get(mCurrentIndex)));
	}

	/**
	 * Decodes the picture scaled down by a power of two to about the screen's size and turned
	 * upright by its EXIF rotation. Returns null when the file is gone or unreadable.
	 */
	private Bitmap decodePicture(String path) {
		int maxSide = Math.max(Math.max(mWindowWidth, mWindowHeight),
				getResources().getDisplayMetrics().heightPixels);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		int rotation = ExifUtil.getExifOrientation(path);
		if (bitmap != null && rotation != 0) {
			Matrix m = new Matrix();
			m.setRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		return bitmap;
	}

	/**
	 * Turns the whole browser; at 90 or 270 degrees its width and height are swapped so that it
	 * still fills the portrait screen.
	 */
	private void applyOrientation() {
		if (mWindowWidth > 0 && mWindowHeight > 0) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWindowWidth, mWindowHeight);
			if ((mOrientation + 360) % 360 == 90 || (mOrientation + 360) % 360 == 270) {
				params.width = mWindowHeight;
				params.height = mWindowWidth;
			}
			params.gravity = Gravity.CENTER;
			mView.setLayoutParams(params);
		}
		mView.setRotation(mOrientation);
	}
}
