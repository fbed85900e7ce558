package com.zalverex.asuszenflash3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.utils.ImageTools;
import com.talvevio.FlashManager;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class CameraActivity extends Activity implements
		ImageEditFragment.BtnClickListener, PictureListFragment.GalleryEventListener {

	private AudioManager mAudioManager;
	private int mFlashPower;

	private Handler mHandler;
	private CameraHolder mHolder;
	private Bitmap thumbnail = null;
	private FlashManager mFlashManager = null;

	private Preview mPreview = null;
	public boolean failed_to_scan = false;
	public Bitmap gallery_bitmap = null;
	private String mLastPicName = null;
	public byte adjust_num = 0;

	private String mSoftVersion = "1.0.0";

	private boolean mBSecureCamera = false;
	private boolean mBImageEdit = false;
	private int mWBState = 0;
	private float mASUSISO = 0;
	private float mASUSExposure = 0;
	private boolean isPicCorrectDone = true;
	private boolean mBAllowFocus = true;
	private boolean mBFirstFocus = true;
	private boolean mBFirstTakePicture = true;
	private boolean mBLongPressCameraKey = false;
	private ArrayList<String> mSecurePicList;

	class Media {
		public long id;
		public boolean video;
		public Uri uri;
		public long date;
		public int orientation;
		public String path;

		/**
		 * For videos, orientation is passed as 0.
		 */
		Media(long id, boolean video, Uri uri, long date, int orientation,
			  String path) {
			this.id = id;
			this.video = video;
			this.uri = uri;
			this.date = date;
			this.orientation = orientation;
			this.path = path;
		}
	}
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void insertMediaStoreImage(File photo_file) {
		Log.d("CameraActivity", "insertMediaStoreImage= " + photo_file.getAbsolutePath());
		// Width and height are stored as 0 when the preview has no current picture size.
		// Orientation is always stored as 0.
		int width = (mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().width);
		int height = (mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().height);
		int orientation = 0;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, photo_file.getAbsolutePath());
		values.put(MediaStore.Images.Media.SIZE, photo_file.length());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, photo_file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
		// MediaStore dates are in seconds, hence the division of milliseconds by 1000.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);

		values.put(MediaStore.Images.ImageColumns.WIDTH, width);
		values.put(MediaStore.Images.ImageColumns.HEIGHT, height);



		Uri u = null;

		u = getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Log.d("CameraActivity", "imageFileUri = " + u);

		if (u != null) {
			sendBroadcast(new Intent(
					"android.hardware.action.NEW_PICTURE", u));
			sendBroadcast(new Intent(
					"com.android.camera.NEW_PICTURE", u));
		}
	}

	private void insertMediaStoreVideo(File photo_file) {
		Log.d("CameraActivity", "insertMediaStoreVideo= " + photo_file.getAbsolutePath());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, photo_file.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE, photo_file.length());
		values.put(MediaStore.Video.Media.DISPLAY_NAME, photo_file.getName());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);

		Uri u = null;
		u = getContentResolver().insert(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		Log.d("CameraActivity", "imageFileUri = " + u);
		if (u != null) {
			sendBroadcast(new Intent(
					"android.hardware.action.NEW_VIDEO", u));
		}
	}

	protected void broadcastFile(File file, final boolean is_new_picture,
								 final boolean is_new_video) {
		// New paths go in at index 0, so the list runs newest first.
		mSecurePicList.add(0, file.getPath());

		if (mBSecureCamera && file != null) {
			mLastPicName = file.getName();
		} else {
			mLastPicName = null;
		}
		Log.d("CameraActivity", "broadcastFile");

		if (!file.isDirectory()) {
			// The flag is raised before the scan starts and cleared only inside the scan callback.
			// If the callback has not run by the time scanFile returns, the check below inserts
			// the MediaStore row itself. A late callback can then add a second entry.
			failed_to_scan = true;

			MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.d("CameraActivity", "Scanned " + path + ":");
							Log.d("CameraActivity", "-> uri=" + uri);
							if (is_new_picture) {
								sendBroadcast(new Intent(
										"android.hardware.action.NEW_PICTURE", uri));
								sendBroadcast(new Intent(
										"com.android.camera.NEW_PICTURE", uri));

								failed_to_scan = false;
								String[] CONTENT_PROJECTION = { MediaStore.Images.Media.DATA,
										MediaStore.Images.Media.DISPLAY_NAME,
										MediaStore.Images.Media.MIME_TYPE,
										MediaStore.Images.Media.SIZE };
								Cursor c = getContentResolver().query(uri,
										CONTENT_PROJECTION, null, null, null);
								if (c == null) {
									Log.e("CameraActivity",
											"Couldn't resolve given uri [1]: "
													+ uri);
								} else if (!c.moveToFirst()) {
									Log.e("CameraActivity",
											"Couldn't resolve given uri [2]: "
													+ uri);
									c.close();
								} else {
									String file_path = c.getString(c
											.getColumnIndex(MediaStore.Images.Media.DATA));
									String file_name = c.getString(c
											.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
									String mime_type = c.getString(c
											.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
									Log.d("CameraActivity", "file_path: " + file_path);
									Log.d("CameraActivity", "file_name: " + file_name);
									Log.d("CameraActivity", "mime_type: " + mime_type);
									c.close();
								}
							} else if (is_new_video) {
								sendBroadcast(new Intent(
										"android.hardware.action.NEW_VIDEO", uri));

								failed_to_scan = false;
							} else {
								failed_to_scan = false;
							}

							Log.d("CameraActivity", "PQ_CORRECT_DONE : " + isPicCorrectDone);
							// Removing the pending message first means several scans finishing
							// within 500 ms trigger message 41 only once, 500 ms after the last
							// one.
							uiHandler.removeMessages(41);
							uiHandler.sendEmptyMessageDelayed(
									41, 500);
						}
					});
			// Fall back to inserting the media store entry directly if the scan did not complete synchronously
			if (failed_to_scan) {
				if (is_new_picture) {
					insertMediaStoreImage(file);
				}else if (is_new_video) {
					insertMediaStoreVideo(file);
				}
			}
		}
	}

	protected String getExifComment() {
		int timingValue;

		if(mFlashManager == null || mPreview == null ){
			return null;
		}else{
			// Keeps only the low 16 bits, so a delay of -1 is written as 65535.
			timingValue=mFlashManager.getCurrentDelayTiming()& 0xFFFF;
			// Seven space-separated fields in a fixed order: delay, flash power, white balance
			// state, version, ISO, exposure, colour temperature. Anything parsing the EXIF comment
			// depends on this order.
			return timingValue+ " " + mFlashPower + " " + mWBState + " "+ mSoftVersion+" "+mASUSISO+" "+mASUSExposure + " " + mPreview.getColorTemp();
		}
	}

	private void updateGalleryIconToBitmap(String video_name) {
		long time_s = System.currentTimeMillis();
		final Bitmap old_thumbnail = thumbnail;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video_name);
			// A negative time asks the retriever for any frame it considers representative. On
			// failure, thumbnail keeps its old value and the block below is skipped.
			thumbnail = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} finally {
			try {
				retriever.release();
			} catch (RuntimeException ex) {
			}
		}
		if (thumbnail != null && thumbnail != old_thumbnail) {
			ImageButton galleryButton = (ImageButton) findViewById(R.id.photo_button);

			final int width = thumbnail.getWidth();
			final int height = thumbnail.getHeight();
			Log.d("CameraActivity", "    video thumbnail size " + width + " x " + height);
			// The thumbnail is only shrunk, never enlarged. For example, a 1920 x 1080 frame and a
			// 96 px button give a scale of 0.05 and a size of 96 x 54.
			if (width > galleryButton.getWidth()) {
				float scale = (float) galleryButton.getWidth() / width;
				int new_width = Math.round(scale * width);
				int new_height = Math.round(scale * height);
				Log.d("CameraActivity", "    scale video thumbnail to "
						+ new_width + " x " + new_height);
				Bitmap scaled_thumbnail = Bitmap
						.createScaledBitmap(thumbnail, new_width, new_height,
								true);
				// createScaledBitmap can return the same bitmap when no resize is needed.
				// Recycling it in that case would destroy the bitmap still in use.
				if (scaled_thumbnail != thumbnail) {
					thumbnail.recycle();
					thumbnail = scaled_thumbnail;
				}
			}
			updateGalleryIconToBitmap(thumbnail);
			// The old bitmap is recycled only after the new one has been handed to the button.
			if (old_thumbnail != null) {
				old_thumbnail.recycle();
			}
		}

		Log.d("CameraActivity", "    time to create thumbnail: "+ (System.currentTimeMillis() - time_s));
	}

	private void updateGalleryIconToBitmap(Bitmap bitmap) {
		Log.d("CameraActivity", "updateGalleryIconToBitmap");
		Bitmap circleBitMap = ImageTools.getCircleBitmap(bitmap);

		ImageButton galleryButton = (ImageButton) findViewById(R.id.photo_button);

		if (circleBitMap != null && !circleBitMap.isRecycled()) {
			galleryButton.setImageBitmap(circleBitMap);
			gallery_bitmap = circleBitMap;
		}
		mHolder.getPhotobgButton().setBackgroundResource(R.drawable.boder);
	}

	public Camera getCamera() {
		return mPreview.getCamera();
	}

	public Preview getPreview() {
		return mPreview;
	}

	public void removeRunnable(Runnable run) {
		// Both helpers do nothing when mHandler is null.
		if (mHandler != null) {
			mHandler.removeCallbacks(run);
		}
	}

	public void postRunnableOnUI(Runnable run, long delay) {
		if (mHandler != null) {
			mHandler.postDelayed(run, delay);
		}
	}

	public CameraHolder getHolder() {
		return mHolder;
	}

	public void setFlashMode(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setFlashMode(value);
		}
		if (value != null) {
			// The flash mode is stored under a key per camera id, so front and back cameras keep
			// separate settings.
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getFlashPreferenceKey(getPreview()
							.getCameraId()), value);
		}
	}

	public void setMuteSound(Boolean value) {
		if (mPreview.getCamera() != null) {
			mPreview.setMuteSound(value);
		}
		// Value 2 is AudioManager.RINGER_MODE_NORMAL. The notification stream is muted or unmuted
		// only in normal ringer mode.
		if (mAudioManager != null && getCurrentRingerMode() == 2) {
			mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,
					value.booleanValue());
		}

		CameraPreference.setBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getMuteSoundPreferenceKey(), value);
	}

	public void setPhotoTimeDelay(String value) {
		if (value != null) {
			mPreview.setPhotoTimeDelay(value);
		}

		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getTimerPreferenceKey(), value);
	}

	public void setBrustMode(String value) {
		// Burst mode reaches the preview only when there is no flash manager or it is unavailable.
		// The preference is saved either way, including null.
		if (value != null
				&& (mFlashManager == null || !mFlashManager.isAvailable())) {
			mPreview.setBrustMode(value);
		}
		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getBurstModePreferenceKey(), value);
	}

	public void setImageQuality(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setImageQuality(value);
		}

		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getQualityPreferenceKey(), value);
	}

	public void setFaceDetect(Boolean value) {
		if (mPreview.getCamera() != null) {
			mPreview.setFaceDetect(value);
		}

		CameraPreference
				.setBooleanValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getFaceDetectionPreferenceKey(),
						value);
	}

	public void setFaceDetectChangeMode() {
		if (mPreview.getCamera() != null) {
			mPreview.setFaceDetect(false);
		}
	}

	private void updateAuto() {
		if (mPreview != null) {
			// Only the front camera gets ISO, exposure and white balance reset. The scene mode
			// returns to auto for every camera.
			if (getPreview().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				updateISO("auto", true);

				updateEV(0, true);
				updateWB("auto", true);
			}
			updateSceneMode("auto");
		}
	}

	private void updateISO(String value, boolean needSet) {
		if (needSet) {
			setISO(value, true);
		}
	}

	private void updateEV(int value, boolean needSet) {
		if (needSet) {
			setExposureCompensation(value + "");
		}
	}

	public void updateSceneMode(String mode) {
		if (mode == null) {
			mode = "auto";
		}
		if (mPreview != null) {
			mPreview.setSceneMode(mode);
			saveSceneMode(mode);
		}
	}

	private void updateWB(String mode, boolean needSet) {
		if (needSet) {
			setWhiteBalance(mode);
		}
	}

	private void saveSceneMode(String value) {
		if (value != null) {
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getSceneModePreferenceKey(), value);

			// A non-auto scene mode resets the manual white balance, ISO and exposure settings
			if (!value.equals("auto")) {
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getWhiteBalancePreferenceKey(), "auto");
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getISOPreferenceKey(), "100");
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getExposurePreferenceKey(), "0");
			}
		}
	}

	public void setExposureCompensation(String value) {
		if (mPreview != null && value != null) {
			mPreview.setExposureCompensation(value);
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getExposurePreferenceKey(), value);
		}
	}

	public void setFocusMode(String value) {
		if (mPreview != null) {
		}
	}

	public void setISO(String value, boolean save) {
		if (mPreview != null && value != null) {
			mPreview.setISO(value);
			// If the preview reports a value other than the one just set, the ISO is applied a
			// second time.
			if (mPreview.getISO() != null && !mPreview.getISO().equals(value)) {
				mPreview.setISO(value);
			}

			if (save) {
				CameraPreference.setStringValue(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getISOPreferenceKey(), value);
			}
		}
	}

	public void setMeteringMode(String value) {
		if (mPreview != null) {
		}
	}

	public void setWhiteBalance(String value) {
		if (mPreview != null && value != null) {
			mPreview.setWhiteBalance(value,true);
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getWhiteBalancePreferenceKey(), value);
		}
	}

	public void setAntibanding(String value) {
		if (mPreview != null && value != null) {
			mPreview.setAntibanding(value);
		}
	}

	public void setPhotoResolution(int width, int height) {
		if (mPreview != null) {
			mPreview.setPhotoResolution(width, height);
		}
	}

	public void setExternalFlashCompensation(String value) {
		// Throws NumberFormatException when value is null or not a base-10 integer, and adjust_num
		// is then left unchanged.
		int IntAdjust = Integer.parseInt(value,10);
		adjust_num = intChangeByte(IntAdjust);
	}

	// True when the file lies directly inside the given folder
	private boolean isCustomPathFile(String file_name, String custom_name) {
		boolean bIsSetPath = false;
		if (file_name != null) {
			String foldername = file_name;
			// A name with no "/" makes lastIndexOf return -1, and substring then throws.
			String path = foldername.substring(0, foldername.lastIndexOf("/"));

			// For "/sdcard/DCIM/a.jpg" and folder "/sdcard/DCIM", the parent is 12 characters, the
			// same as the folder, so it matches. "/sdcard/DCIM/sub/a.jpg" has a longer parent and
			// is rejected.
			if (path.length() == custom_name.length()) {
				bIsSetPath = file_name.contains(custom_name);
			} else {
				bIsSetPath = false;
			}
		}
		return bIsSetPath;
	}

	private Media getLatestMedia(boolean video) {
		Media media = null;
		Uri baseUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = video ? new String[] { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA } : new String[] {
				MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA };
		String selection = video ? "" : "mime_type='image/jpeg'";
		// Newest DATE_TAKEN first, with _ID breaking ties, so the first row in the folder is the
		// latest one.
		String order = video ? MediaStore.Video.Media.DATE_TAKEN + " DESC,"
				+ MediaStore.Video.Media._ID + " DESC" : MediaStore.Images.Media.DATE_TAKEN + " DESC,"
				+ MediaStore.Images.Media._ID + " DESC";
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(baseUri, // URI
					projection, // Select columns
					selection, null, // Selection args (none).
					order // Order by
			);

			String imageFolderAbsolutePath = ImageTools.getImageFolder()
					.getAbsolutePath();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String name;
					if (video) {
						// Column indexes follow the projection above. DATA is column 2 for videos
						// and column 3 for images.
						name = cursor.getString(2);
					} else {
						name = cursor.getString(3);
					}

					if (isCustomPathFile(name, imageFolderAbsolutePath)) {
						long id = cursor.getLong(0);
						long date = cursor.getLong(1);
						// Only the image projection has ORIENTATION at index 2, so videos always
						// report 0.
						int orientation = video ? 0 : cursor.getInt(2);
						Uri uri = ContentUris.withAppendedId(baseUri, id);
						Log.d("CameraActivity", "found most recent uri for " + (video ? "video" : "images")
								+ ": " + uri + "===>"+ name);
						media = new Media(id, video, uri, date, orientation,
								name);
						break;
					} else {
						// The loop has no other exit. It stops at the first match or when the
						// cursor passes the last row.
						cursor.moveToNext();
						if (cursor.isAfterLast()) {
							break;
						}
					}
				} while (true);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return media;
	}

	private Media getLatestMedia(int media_type) {
		Media image_media = null;
		Media video_media = null;
		// The other media type is queried only when the preferred type returns nothing.
		if (media_type == MediaRecorder.OutputFormat.MPEG_4) {
			video_media = getLatestMedia(true);
			if (video_media == null) {
				image_media = getLatestMedia(false);
			}
		} else {
			image_media = getLatestMedia(false);
			if (image_media == null) {
				video_media = getLatestMedia(true);
			}
		}
		Media media = null;
		if (image_media != null && video_media == null) {
			Log.d("CameraActivity", "only found images");
			media = image_media;
		} else if (image_media == null && video_media != null) {
			Log.d("CameraActivity", "only found videos");
			media = video_media;
		} else if (image_media != null && video_media != null) {
			Log.d("CameraActivity", "found images and videos");
			Log.d("CameraActivity", "latest image date: " + image_media.date);
			Log.d("CameraActivity", "latest video date: " + video_media.date);
			if (image_media.date >= video_media.date) {
				Log.d("CameraActivity", "latest image is newer");
				media = image_media;
			} else {
				Log.d("CameraActivity", "latest video is newer");
				media = video_media;
			}
		}
		return media;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Only records the long press, and the key is still passed to the default handling.
			mBLongPressCameraKey = true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are always consumed. Every other key is also swallowed while a non-burst
		// photo is being taken or the setup dialog is visible.
		if ((mPreview != null && mPreview.isTakingPhotoNotBurst())
				|| (mHolder != null && mHolder
				.getUfoSetupActivateDialog().getVisibility() == View.VISIBLE)
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		// Focus starts only on the first focus-key press and only when no timer or image edit is
		// active. mBFirstFocus blocks repeats until it is set back to true.
		if (keyCode == KeyEvent.KEYCODE_FOCUS
				&& mBAllowFocus
				&& mBFirstFocus
				&& mPreview != null
				&& !mPreview.isOnTimer() && !mBImageEdit) {
			mBFirstFocus = false;
			mPreview.setKeyUpFlag(false);
			// Message 2 is delayed by 200 ms so that a camera-key press arriving first can cancel
			// it below.
			keyHandler.sendEmptyMessageDelayed(2, 200);
		}

		if (keyCode == KeyEvent.KEYCODE_CAMERA
				&& mBFirstTakePicture) {
			mBFirstTakePicture = false;
			// A camera-key press drops any pending focus message and turns off further focus
			// handling.
			keyHandler.removeMessages(2);

			mBAllowFocus = false;

		}

		return super.onKeyDown(keyCode, event);
	}

}
