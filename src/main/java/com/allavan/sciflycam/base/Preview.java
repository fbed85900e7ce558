package com.allavan.sciflycam.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ExifUtil;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera view. It opens the camera through CameraController once it is resumed, unlocked
 * and not yet open, shows the preview on its surface, takes the pictures and writes them, and
 * reports to the activity's uiHandler: 11 camera open, 25 camera error, 12 shutter icon (arg1 0
 * pressed, 1 normal), 17 lift the black cover, 10 capture dropped for want of focus, 0 touch, 7
 * picture saved. Settings set before the camera opens are stored and applied when it does. All
 * public methods run on the main thread.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";

	public interface CallBackForFlash {
		void beforeTakePicture();

		void checkShutter();

		void afterTakePicture(byte[] data);

		void onZoom(int zRatio, float v);

		void onCameraParametersSet();

		void takePictureForThirdAPP();
	}

	public interface HudFocusListener {
		void onFocusStart(boolean small_adjustment);

		void onFocusReturns(boolean small_adjustment, boolean success, boolean cancelled,
				int physicalvalue, int realvalue, boolean bClose);
	}

	/**
	 * A focus that has not returned by then counts as failed. CameraController's rear autoFocus
	 * alone blocks about 0.75 s for its LED measurement.
	 */
	private static final long FOCUS_TIMEOUT = 3000;
	/**
	 * How long the focus ring stays after a focus returns.
	 */
	private static final long FOCUS_RING_TIME = 1000;
	/**
	 * Longer side of the "ThumbnailBitmap" of message 7.
	 */
	private static final int THUMBNAIL_SIZE = 200;
	/**
	 * The "WxH" at the start of an ImageTools.getPictureSize label.
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("^(\\d+)x(\\d+)");

	private static final int FOCUS_NONE = 0;
	private static final int FOCUS_RUNNING = 1;
	private static final int FOCUS_SUCCESS = 2;
	private static final int FOCUS_FAILED = 3;

	private final CallBackForFlash callback;
	private HudFocusListener hudFocusListener = null;
	private Handler uiHandler = null;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ScaleGestureDetector scaleDetector;

	private CameraController controller = null;
	private CameraController.CameraFeatures features = null;
	private int cameraId = 0;
	private boolean hasSurface = false;
	private boolean paused = false;
	private boolean screenLocked = false;
	private boolean cameraInBackground = false;
	private int displayWidth = 0;
	private int displayHeight = 0;

	// settings, applied when the camera opens and at once while it is open
	private String flashValue = null;
	private String sceneMode = null;
	private String colorEffect = null;
	private String whiteBalance = null;
	private String iso = null;
	private String exposure = null;
	private int jpegQuality = 0;
	private String antibanding = null;
	private String focusValue = null;
	private Integer shutterSpeed = null;
	private Integer colorTemp = null;
	private int wantedPictureWidth = 0;
	private int wantedPictureHeight = 0;
	private CameraController.Size currentPicSize = null;
	private boolean muteSound = false;
	private boolean storeLocation = false;
	private Location location = null;
	private boolean faceDetect = false;
	private String grid = "preference_grid_none";
	private int deviceOrientation = 0;
	private int uiRotation = 0;

	// capture
	private boolean takingPhoto = false;
	private boolean bursting = false;
	private int burstCount = 1;
	private int remainingBurst = 0;
	private int timerSeconds = 0;
	private int timerRemaining = 0;
	private boolean onTimer = false;
	private boolean needOnTimer = true;
	private boolean showGui = true;
	private boolean allowTakeWithoutFocus = true;
	private int pictureStaticTime = 0;
	private Uri intentUri = null;

	// focus
	private int focusSeq = 0;
	private boolean focusing = false;
	/**
	 * A continuous focus move was reported as started and not yet as ended.
	 */
	private boolean focusMoving = false;
	private boolean focusForCapture = false;
	private boolean focusCallReturned = false;
	private boolean focusCallbackFired = false;
	private boolean focusResultSuccess = false;
	private int focusResultDistance = 0;
	private int focusResultLevel = 0;
	private boolean focusResultClose = false;
	/**
	 * True after an autoFocus succeeded; the next capture then does not focus again. Motion, a
	 * capture, a focus mode change or a new open make it stale.
	 */
	private boolean focusValid = false;
	private int focusState = FOCUS_NONE;
	private boolean drawFocus = true;
	private boolean keyUp = true;
	private float focusX = -1;
	private float focusY = -1;

	// touch
	private float touchDownX;
	private float touchDownY;
	private boolean touchMoved = false;
	private boolean multiTouch = false;
	private float zoomStartRatio = 0;
	private float zoomScale = 1.0f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Preview(Context context, Bundle savedInstanceState, CallBackForFlash cb) {
		super(context);
		this.callback = cb;
		if (savedInstanceState != null) {
			cameraId = savedInstanceState.getInt(Constants.CAMERA_ID, 0);
		}
		getHolder().addCallback(this);
		// the grid, the focus ring and the timer are drawn over the preview
		setWillNotDraw(false);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public void setHudFocusListener(HudFocusListener listener) {
		this.hudFocusListener = listener;
	}

	public void setHandler(Handler handler) {
		this.uiHandler = handler;
	}

	/**
	 * The window size in pixels: the view keeps the preview's ratio within it, and the
	 * "Bitmap" of message 7 is decoded to about this size.
	 */
	public void setDisplaySize(int width, int height) {
		this.displayWidth = width;
		this.displayHeight = height;
		requestLayout();
	}

	/**
	 * true keeps the camera open while the activity is paused or the surface is gone.
	 */
	public void setCameraInBackground(boolean inBackground) {
		this.cameraInBackground = inBackground;
	}

	/**
	 * Nothing here differs in a test run.
	 */
	public void setTest(boolean test) {
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * null while the camera is not open.
	 */
	public Camera getCamera() {
		return controller != null ? controller.getCamera() : null;
	}

	// ---------------------------------------------------------------- life cycle

	public void onResume() {
		paused = false;
		scheduleOpen();
	}

	public void onPause() {
		paused = true;
		if (!cameraInBackground) {
			closeCamera();
		}
	}

	public void releaseCamera() {
		closeCamera();
	}

	/**
	 * true closes the camera and keeps it closed until called with false.
	 */
	public void setScreenLocked(boolean locked) {
		screenLocked = locked;
		if (locked) {
			closeCamera();
		} else {
			scheduleOpen();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (controller != null) {
			startCameraPreview();
		} else {
			scheduleOpen();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (cameraInBackground) {
			if (controller != null) {
				controller.stopPreview();
			}
		} else {
			closeCamera();
		}
	}

	/**
	 * The open runs from the main looper, so the activity's onResume has handed over its handler
	 * and settings by then.
	 */
	private void scheduleOpen() {
		handler.removeCallbacks(openRunnable);
		handler.post(openRunnable);
	}

	private final Runnable openRunnable = new Runnable() {
		@Override
		public void run() {
			openCamera();
		}
	};

	private void openCamera() {
		if (controller != null || paused || screenLocked) {
			return;
		}
		Log.d(TAG, "open camera " + cameraId);
		try {
			controller = new CameraController(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "failed to open camera " + cameraId, e);
			controller = null;
			sendUiMessage(Constants.CAMERA_ERROR, 0);
			return;
		}
		controller.setOnErrorListener(new CameraController.OnErrorListener() {
			@Override
			public void onErrorListener(int error) {
				Log.e(TAG, "camera error " + error);
				closeCamera();
				sendUiMessage(Constants.CAMERA_ERROR, 0);
			}
		});
		features = controller.getCameraFeatures();
		focusValid = false;
		focusState = FOCUS_NONE;
		drawFocus = true;
		// CameraController's shutter callback plays the app's own shutter sound
		controller.enableShutterSound(false);
		applyPictureSize();
		applySettings();
		controller.setDisplayOrientation(Util.getDisplayRotation((Activity) getContext()));
		if (hasSurface) {
			startCameraPreview();
		}
		requestLayout();
		if (callback != null) {
			callback.onCameraParametersSet();
		}
		sendUiMessage(Constants.OPEN_CAMERA_DONE, 0);
		sendUiMessage(Constants.SWITCH_CAMERA_END, 0);
	}

	/**
	 * Stops a running timer, burst and focus, then releases the camera. A focus or focus move cut
	 * short is reported as cancelled, so the focus listener's start (the light-sensor capture) is
	 * ended.
	 */
	private void closeCamera() {
		handler.removeCallbacks(openRunnable);
		handler.removeCallbacks(timerTick);
		handler.removeCallbacks(focusTimeout);
		boolean wasCapturing = takingPhoto || onTimer;
		boolean wasFocusing = focusing || focusMoving;
		boolean wasMoving = !focusing && focusMoving;
		focusMoving = false;
		onTimer = false;
		takingPhoto = false;
		remainingBurst = 0;
		focusing = false;
		focusForCapture = false;
		focusSeq++;
		focusState = FOCUS_NONE;
		if (controller != null) {
			Log.d(TAG, "close camera");
			controller.cancelAutoFocus();
			controller.stopPreview();
			controller.release();
			controller = null;
			features = null;
		}
		if (wasCapturing) {
			sendUiMessage(Constants.CHANGE_SHUTTER_BUTTON, 1);
		}
		if (wasFocusing && hudFocusListener != null) {
			hudFocusListener.onFocusReturns(wasMoving, false, true, 0, 0, false);
		}
		invalidate();
	}

	private void startCameraPreview() {
		try {
			controller.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay failed", e);
			sendUiMessage(Constants.CAMERA_ERROR, 0);
			return;
		}
		try {
			controller.startPreview(null);
		} catch (RuntimeException e) {
			Log.e(TAG, "startPreview failed", e);
			sendUiMessage(Constants.CAMERA_ERROR, 0);
			return;
		}
		armContinuousFocus();
		applyFaceDetection();
	}

	// ---------------------------------------------------------------- settings

	private void applySettings() {
		applyFlash();
		if (sceneMode != null) {
			controller.setSceneMode(sceneMode);
		}
		if (colorEffect != null) {
			controller.setColorEffect(colorEffect);
		}
		if (whiteBalance != null) {
			controller.setWhiteBalance(whiteBalance);
		}
		if (iso != null) {
			controller.setISO(features.supported_iso_values, iso);
		}
		applyExposure();
		if (jpegQuality > 0) {
			controller.setJpegQuality(jpegQuality);
		}
		if (antibanding != null) {
			controller.setAntibandingMode(features.supported_antibanding_values, antibanding);
		}
		applyFocusValue();
		if (shutterSpeed != null) {
			controller.setShutterSpeed(shutterSpeed);
		}
		if (colorTemp != null) {
			controller.setASUSColorTemp(colorTemp);
		}
	}

	/**
	 * Writes the flash value if the camera lists it.
	 */
	private void applyFlash() {
		if (controller != null && flashValue != null && features.supported_flash_values != null
				&& features.supported_flash_values.contains(flashValue)) {
			controller.setFlashValue(flashValue);
		}
	}

	public void setFlashMode(String value) {
		flashValue = value;
		applyFlash();
	}

	public void setSceneMode(String value) {
		sceneMode = value;
		if (controller != null && value != null) {
			controller.setSceneMode(value);
		}
	}

	public void setColorEffect(String value) {
		colorEffect = value;
		if (controller != null && value != null) {
			controller.setColorEffect(value);
		}
	}

	/**
	 * The activity passes true for a change made by the user or after a shot and false when it
	 * resumes; both are applied the same way.
	 */
	public void setWhiteBalance(String value, boolean byUser) {
		whiteBalance = value;
		if (controller != null && value != null) {
			controller.setWhiteBalance(value);
		}
	}

	public void setISO(String value) {
		iso = value;
		if (controller != null && value != null) {
			controller.setISO(features.supported_iso_values, value);
		}
	}

	/**
	 * The ISO the camera has, null while it is closed.
	 */
	public String getISO() {
		return controller != null ? controller.getISO() : null;
	}

	public boolean supportsISOs() {
		return features != null && features.supported_iso_values != null
				&& features.supported_iso_values.size() > 0;
	}

	public List<String> getSupportedISOs() {
		return features != null ? features.supported_iso_values : null;
	}

	public void setExposureCompensation(String value) {
		exposure = value;
		applyExposure();
	}

	/**
	 * A value that is no number counts as 0; the camera's range clamps it.
	 */
	private void applyExposure() {
		if (controller == null || exposure == null) {
			return;
		}
		int value = 0;
		try {
			value = Integer.parseInt(exposure.trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "exposure " + exposure);
		}
		value = Math.max(features.min_exposure, Math.min(features.max_exposure, value));
		controller.setExposureCompensation(value);
	}

	public void setImageQuality(String value) {
		try {
			jpegQuality = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "image quality " + value);
			return;
		}
		if (controller != null) {
			controller.setJpegQuality(jpegQuality);
		}
	}

	public void setAntibanding(String value) {
		antibanding = value;
		if (controller != null && value != null) {
			controller.setAntibandingMode(features.supported_antibanding_values, value);
		}
	}

	public void setPreviewShowGrid(String value) {
		grid = value;
		invalidate();
	}

	/**
	 * Sets the focus mode, or the default mode when the camera does not list it. With reset the
	 * focus counts as stale, so the next capture focuses, and continuous modes report their
	 * moves to the HudFocusListener.
	 */
	public void setFocusValue(String value, boolean reset) {
		focusValue = value;
		if (controller != null) {
			applyFocusValue();
			if (reset) {
				focusValid = false;
				armContinuousFocus();
			}
		}
	}

	private void applyFocusValue() {
		List<String> supported = features.supported_focus_values;
		if (supported == null) {
			return;
		}
		String value = focusValue;
		if (value == null || !supported.contains(value)) {
			value = controller.getDefaultFocusMode();
			if (!supported.contains(value)) {
				return;
			}
		}
		controller.setFocusValue(value);
		controller.clearFocusAndMetering();
	}

	private void armContinuousFocus() {
		String mode = controller.getFocusMode();
		if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)
				|| Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(mode)) {
			try {
				controller.setAutoFocusMoveCallback(focusMoveCallback);
			} catch (RuntimeException e) {
				Log.e(TAG, "setAutoFocusMoveCallback failed", e);
			}
		}
	}

	private final Camera.AutoFocusMoveCallback focusMoveCallback = new Camera.AutoFocusMoveCallback() {
		@Override
		public void onAutoFocusMoving(boolean start, Camera camera) {
			if (hudFocusListener == null || focusing) {
				return;
			}
			focusMoving = start;
			if (start) {
				hudFocusListener.onFocusStart(true);
			} else {
				hudFocusListener.onFocusReturns(true, true, false, 0, 0, false);
			}
		}
	};

	/**
	 * 0 means automatic.
	 */
	public void setShutterSpeedForASUS(int speed) {
		shutterSpeed = speed;
		if (controller != null) {
			controller.setShutterSpeed(speed);
		}
	}

	/**
	 * The colour temperature that goes with the ISO last set.
	 */
	public void setASUSColorTemp() {
		setASUSColorTemp(Constants.getASUSColorTemp(iso));
	}

	public void setASUSColorTemp(int temp) {
		colorTemp = temp;
		if (controller != null) {
			controller.setASUSColorTemp(temp);
		}
	}

	public int getColorTemp() {
		return colorTemp != null ? colorTemp : 0;
	}

	public float getASUSISO() {
		return controller != null ? controller.getASUSISO() : 0;
	}

	public float getASUSLuma() {
		return controller != null ? controller.getASUSLuma() : 0;
	}

	public float getASUSExposureTime() {
		return controller != null ? controller.getASUSExposureTime() : 0;
	}

	public boolean isASUSNewImage() {
		return controller != null && controller.isASUSNewImage();
	}

	public boolean isEnvLightHight() {
		return controller != null && controller.isEnvLightHight();
	}

	public void setEnvLightHight(boolean light) {
		if (controller != null) {
			controller.setEnvLightHight(light);
		}
	}

	/**
	 * Takes the picture size stored for the camera (a label that starts with "WxH"); nothing
	 * stored keeps the size chosen before.
	 */
	public void setPhotoResolutionSize(int id) {
		String key = id == Camera.CameraInfo.CAMERA_FACING_FRONT
				? CameraPreference.getResolutionPreferenceFrontKey(id)
				: CameraPreference.getResolutionPreferenceBackKey(id);
		String label = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", key,
				CameraPreference.IMAGE_SCALE_DEFAULT);
		if (label == null) {
			return;
		}
		Matcher m = SIZE_PATTERN.matcher(label);
		if (m.find()) {
			setPhotoResolution(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		}
	}

	public void setPhotoResolution(int width, int height) {
		wantedPictureWidth = width;
		wantedPictureHeight = height;
		if (controller != null && !takingPhoto) {
			controller.stopPreview();
			applyPictureSize();
			if (hasSurface) {
				startCameraPreview();
			}
			requestLayout();
		}
	}

	/**
	 * The wanted picture size, else the listed one of its ratio nearest in area; then the
	 * largest preview size of the picture's ratio that fits the window.
	 */
	private void applyPictureSize() {
		List<CameraController.Size> sizes = features.picture_sizes;
		if (wantedPictureWidth > 0 && wantedPictureHeight > 0 && sizes != null) {
			CameraController.Size best = null;
			long wantedArea = (long) wantedPictureWidth * wantedPictureHeight;
			for (CameraController.Size size : sizes) {
				if (size.width == wantedPictureWidth && size.height == wantedPictureHeight) {
					best = size;
					break;
				}
				if ((long) size.width * wantedPictureHeight == (long) size.height * wantedPictureWidth
						&& (best == null || Math.abs((long) size.width * size.height - wantedArea)
						< Math.abs((long) best.width * best.height - wantedArea))) {
					best = size;
				}
			}
			if (best != null) {
				controller.setPictureSize(best.width, best.height);
			}
		}
		currentPicSize = controller.getPictureSize();
		List<CameraController.Size> previews = features.preview_sizes;
		if (previews == null || currentPicSize.height == 0) {
			return;
		}
		double ratio = (double) currentPicSize.width / currentPicSize.height;
		int maxSide = Math.max(displayWidth, displayHeight);
		CameraController.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (CameraController.Size size : previews) {
			double diff = Math.abs((double) size.width / size.height - ratio);
			boolean fits = maxSide <= 0 || Math.max(size.width, size.height) <= maxSide;
			boolean bestFits = best != null && (maxSide <= 0 || Math.max(best.width, best.height) <= maxSide);
			if (best == null || diff < bestDiff - 0.01
					|| (Math.abs(diff - bestDiff) <= 0.01 && (fits && !bestFits
					|| fits == bestFits && size.width * size.height > best.width * best.height))) {
				best = size;
				bestDiff = diff;
			}
		}
		if (best != null) {
			controller.setPreviewSize(best.width, best.height);
		}
	}

	public List<CameraController.Size> getSupportedPictureSizes() {
		return features != null ? features.picture_sizes : null;
	}

	/**
	 * The camera's picture size, null while it is closed.
	 */
	public CameraController.Size getPictureSize() {
		return controller != null ? controller.getPictureSize() : null;
	}

	/**
	 * The picture size chosen at the last open or size change; it stays after a close.
	 */
	public CameraController.Size getCurrentPicSize() {
		return currentPicSize;
	}

	/**
	 * Nothing here records video.
	 */
	public void setVideoQuality(String value, int id) {
	}

	public void setStoreLocation(boolean store) {
		storeLocation = store;
	}

	public void locationChanged(Location location) {
		this.location = location;
	}

	public void resetLocation() {
		location = null;
		if (controller != null) {
			controller.removeLocationInfo();
		}
	}

	public void setMuteSound(boolean mute) {
		muteSound = mute;
	}

	public void setFaceDetect(boolean detect) {
		faceDetect = detect;
		applyFaceDetection();
	}

	private void applyFaceDetection() {
		if (controller == null || !features.supports_face_detection) {
			return;
		}
		try {
			if (faceDetect) {
				controller.startFaceDetection();
			} else {
				controller.stopFaceDetection();
			}
		} catch (RuntimeException e) {
			// already running, or the preview is not running
			Log.e(TAG, "face detection " + faceDetect, e);
		}
	}

	// ---------------------------------------------------------------- capture

	/**
	 * The shutter: pressed during a countdown it cancels the timer. Otherwise the timer runs
	 * first, then the camera focuses unless a focus still holds, then callback.beforeTakePicture()
	 * leads to takePictureRun.
	 */
	public void takePicturePressed() {
		if (controller == null || paused || screenLocked) {
			return;
		}
		if (onTimer) {
			cancelTimer();
			return;
		}
		if (takingPhoto) {
			return;
		}
		if (callback != null) {
			callback.checkShutter();
		}
		remainingBurst = burstCount - 1;
		sendUiMessage(Constants.CHANGE_SHUTTER_BUTTON, 0);
		if (timerSeconds > 0 && needOnTimer) {
			onTimer = true;
			timerRemaining = timerSeconds;
			playSound(3);
			invalidate();
			handler.postDelayed(timerTick, 1000);
		} else {
			takingPhoto = true;
			focusThenTake();
		}
	}

	private final Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			if (!onTimer) {
				return;
			}
			timerRemaining--;
			invalidate();
			if (timerRemaining > 0) {
				playSound(3);
				handler.postDelayed(this, 1000);
			} else {
				onTimer = false;
				takingPhoto = true;
				focusThenTake();
			}
		}
	};

	private void focusThenTake() {
		if (controller == null) {
			endCapture();
			return;
		}
		if (!focusValid && controller.supportsAutoFocus()) {
			startFocus(true);
		} else {
			beforeTake();
		}
	}

	private void beforeTake() {
		if (callback != null) {
			callback.beforeTakePicture();
		} else {
			takePictureRun(true);
		}
	}

	/**
	 * Takes the picture now. noFlash: no external flash fires for it.
	 */
	public void takePictureRun(boolean noFlash) {
		if (controller == null) {
			endCapture();
			return;
		}
		takingPhoto = true;
		focusValid = false;
		controller.setRotation(getPictureRotation());
		if (storeLocation && location != null) {
			controller.setLocationInfo(location);
		} else {
			controller.removeLocationInfo();
		}
		// a rear autoFocus leaves the flash mode at on
		applyFlash();
		try {
			controller.takePicture(null, jpegCallback, !noFlash);
		} catch (RuntimeException e) {
			Log.e(TAG, "takePicture failed", e);
			endCapture();
			sendUiMessage(Constants.SWITCH_CAMERA_END, 0);
			sendUiMessage(Constants.CAMERA_ERROR, 0);
		}
	}

	private final CameraController.PictureCallback jpegCallback = new CameraController.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data) {
			pictureTaken(data);
		}
	};

	private void pictureTaken(byte[] data) {
		if (callback != null) {
			callback.afterTakePicture(data);
		}
		if (intentUri != null) {
			// a third-party capture: the picture goes to the caller's uri and the activity ends
			boolean written = writeToUri(data);
			finishCapture();
			if (written && callback != null) {
				callback.takePictureForThirdAPP();
			}
			return;
		}
		File file = savePicture(data);
		if (file != null) {
			sendPictureSaved(file, data);
		}
		if (file != null && remainingBurst > 0 && controller != null) {
			remainingBurst--;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (takingPhoto && controller != null) {
						beforeTake();
					}
				}
			});
		} else {
			finishCapture();
		}
	}

	private boolean writeToUri(byte[] data) {
		OutputStream out = null;
		try {
			out = getContext().getContentResolver().openOutputStream(intentUri);
			out.write(data);
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot write " + intentUri, e);
			sendUiMessage(Constants.CAMERA_ERROR, 0);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "close " + intentUri, e);
				}
			}
		}
	}

	/**
	 * Writes the JPEG with the app's EXIF labels as IMG_yyyyMMdd_HHmmss[_n].jpg directly in the
	 * image folder. null if nothing could be written.
	 */
	private File savePicture(byte[] data) {
		if (data == null || data.length == 0) {
			Log.e(TAG, "no picture data");
			sendUiMessage(Constants.CAMERA_ERROR, 0);
			return null;
		}
		File folder = ImageTools.getImageFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.e(TAG, "cannot create " + folder);
			sendUiMessage(Constants.NO_SPACE_TIP, 0);
			return null;
		}
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(folder, name + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, name + "_" + i + ".jpg");
		}
		ExifUtil.writeASUSTags(data, file.getPath());
		if (!file.isFile() || file.length() == 0) {
			Log.e(TAG, "cannot write " + file);
			sendUiMessage(Constants.NO_SPACE_TIP, 0);
			return null;
		}
		Log.d(TAG, "saved " + file);
		return file;
	}

	/**
	 * Message 7: "Bitmap" about the window's size, "ThumbnailBitmap" (already turned upright),
	 * "File"; arg1 the review time in ms, arg2 the picture's EXIF rotation.
	 */
	private void sendPictureSaved(File file, byte[] data) {
		if (uiHandler == null) {
			return;
		}
		int rotation = ExifUtil.getExifOrientation(file.getPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int maxSide = Math.max(displayWidth, displayHeight);
		if (maxSide <= 0) {
			maxSide = 1920;
		}
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		Bitmap thumbnail = null;
		if (bitmap != null) {
			float scale = (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
			Matrix m = new Matrix();
			m.postScale(scale, scale);
			m.postRotate(rotation);
			thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		Message msg = uiHandler.obtainMessage(Constants.UPDATE_GALLERY_ICON, pictureStaticTime, rotation);
		Bundle b = new Bundle();
		b.putParcelable("Bitmap", bitmap);
		b.putParcelable("ThumbnailBitmap", thumbnail);
		b.putSerializable("File", file);
		msg.setData(b);
		uiHandler.sendMessage(msg);
	}

	/**
	 * The capture is over: icon back, cover lifted, and the frame listener and focus-move
	 * callback set again, as the JPEG callback restarted the bare preview.
	 */
	private void finishCapture() {
		takingPhoto = false;
		remainingBurst = 0;
		sendUiMessage(Constants.CHANGE_SHUTTER_BUTTON, 1);
		sendUiMessage(Constants.SWITCH_CAMERA_END, 0);
		if (controller != null && hasSurface) {
			controller.stopPreview();
			startCameraPreview();
		}
	}

	private void endCapture() {
		takingPhoto = false;
		remainingBurst = 0;
		sendUiMessage(Constants.CHANGE_SHUTTER_BUTTON, 1);
	}

	/**
	 * The JPEG rotation for the device orientation: sensor orientation plus the device's turn
	 * for a back camera, minus it for a front camera.
	 */
	private int getPictureRotation() {
		int cameraOrientation = controller.getCameraOrientation();
		if (controller.isFrontFacing()) {
			return (cameraOrientation - deviceOrientation + 360) % 360;
		}
		return (cameraOrientation + deviceOrientation) % 360;
	}

	/**
	 * A single picture (not a burst) is being taken.
	 */
	public boolean isTakingPhotoNotBurst() {
		return takingPhoto && !bursting && burstCount <= 1;
	}

	/**
	 * The activity's flash burst is running.
	 */
	public void setBurstingState(boolean state) {
		bursting = state;
	}

	/**
	 * Pictures per press, "1" to "3".
	 */
	public void setBrustMode(String value) {
		try {
			burstCount = Math.max(1, Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			Log.e(TAG, "burst " + value);
		}
	}

	public void stopBurstPhotos() {
		remainingBurst = 0;
	}

	/**
	 * Self-timer seconds, "0" for none.
	 */
	public void setPhotoTimeDelay(String value) {
		try {
			timerSeconds = Math.max(0, Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			Log.e(TAG, "timer " + value);
		}
	}

	public boolean isOnTimer() {
		return onTimer;
	}

	public void cancelTimer() {
		if (onTimer) {
			onTimer = false;
			handler.removeCallbacks(timerTick);
			remainingBurst = 0;
			sendUiMessage(Constants.CHANGE_SHUTTER_BUTTON, 1);
			invalidate();
		}
	}

	/**
	 * false skips the self-timer.
	 */
	public void setNeedOntimer(boolean need) {
		needOnTimer = need;
	}

	/**
	 * false hides the grid, focus ring and countdown.
	 */
	public void showGUI(boolean show) {
		showGui = show;
		invalidate();
	}

	/**
	 * false: a capture whose focus fails is dropped (message 10).
	 */
	public void setAllowTakeWithoutFocus(boolean allow) {
		allowTakeWithoutFocus = allow;
	}

	/**
	 * Seconds the taken picture is shown; message 7 carries it in ms.
	 */
	public void setPictureStaticTime(int seconds) {
		pictureStaticTime = seconds * 1000;
	}

	/**
	 * Whether the external flash fired for the picture being taken; nothing here depends on it.
	 */
	public void setFlashFlag(boolean fired) {
	}

	/**
	 * A third-party capture's EXTRA_OUTPUT: the picture is written there instead of the image
	 * folder.
	 */
	public void setIntentUri(Uri uri) {
		intentUri = uri;
	}

	public Uri getImageCaptureIntentUri() {
		return intentUri;
	}

	private void playSound(int id) {
		if (!muteSound) {
			SoundManager.getSingleton().play(id);
		}
	}

	// ---------------------------------------------------------------- focus

	public void focusByPressKey() {
		if (controller != null && !takingPhoto && !onTimer && controller.supportsAutoFocus()) {
			startFocus(false);
		}
	}

	/**
	 * false while the focus key is held: the ring stays until it is released.
	 */
	public void setKeyUpFlag(boolean up) {
		keyUp = up;
		if (up && !focusing && focusState != FOCUS_NONE) {
			handler.removeCallbacks(hideFocusRing);
			handler.postDelayed(hideFocusRing, FOCUS_RING_TIME);
		}
	}

	/**
	 * The phone moved: the focus is stale. Called at sensor rate.
	 */
	public void clearFocusState() {
		focusValid = false;
	}

	public void setDrawFocusFlag(boolean draw) {
		drawFocus = draw;
		invalidate();
	}

	/**
	 * autoFocus runs on its own thread, as a rear autoFocus blocks for its LED measurement; the
	 * focus ends when both the call has returned and the camera has reported, or at the timeout.
	 */
	private void startFocus(boolean forCapture) {
		if (focusing) {
			focusForCapture |= forCapture;
			return;
		}
		final CameraController cc = controller;
		final int seq = ++focusSeq;
		focusing = true;
		focusForCapture = forCapture;
		focusCallReturned = false;
		focusCallbackFired = false;
		focusState = FOCUS_RUNNING;
		handler.removeCallbacks(hideFocusRing);
		invalidate();
		if (hudFocusListener != null) {
			hudFocusListener.onFocusStart(false);
		}
		final boolean rear = !cc.isFrontFacing();
		final CameraController.AutoFocusCallback cb = new CameraController.AutoFocusCallback() {
			@Override
			public void onAutoFocus(final boolean success, final int distance, final int level, final boolean isDistance) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (seq != focusSeq || !focusing) {
							return;
						}
						focusCallbackFired = true;
						focusResultSuccess = success;
						focusResultDistance = distance;
						focusResultLevel = level;
						focusResultClose = isDistance;
						if (focusCallReturned) {
							focusDone(focusResultSuccess, false);
						}
					}
				});
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					cc.autoFocus(cb, rear);
				} catch (RuntimeException e) {
					// the camera was released meanwhile
					Log.e(TAG, "autoFocus failed", e);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (seq != focusSeq || !focusing) {
							return;
						}
						focusCallReturned = true;
						if (focusCallbackFired) {
							focusDone(focusResultSuccess, false);
						}
					}
				});
			}
		}, "Preview-autofocus").start();
		handler.postDelayed(focusTimeout, FOCUS_TIMEOUT);
	}

	private final Runnable focusTimeout = new Runnable() {
		@Override
		public void run() {
			if (focusing) {
				Log.d(TAG, "focus timed out");
				if (controller != null) {
					controller.cancelAutoFocus();
				}
				focusResultDistance = 0;
				focusResultLevel = 0;
				focusResultClose = false;
				focusDone(false, true);
			}
		}
	};

	private void focusDone(boolean success, boolean cancelled) {
		handler.removeCallbacks(focusTimeout);
		focusing = false;
		focusValid = success && !cancelled;
		focusState = focusValid ? FOCUS_SUCCESS : FOCUS_FAILED;
		invalidate();
		if (keyUp) {
			handler.postDelayed(hideFocusRing, FOCUS_RING_TIME);
		}
		if (focusValid) {
			playSound(1);
		}
		if (hudFocusListener != null) {
			hudFocusListener.onFocusReturns(false, success, cancelled, focusResultDistance,
					focusResultLevel, focusResultClose);
		}
		if (focusForCapture) {
			focusForCapture = false;
			if (!takingPhoto) {
				return;
			}
			if (focusValid || allowTakeWithoutFocus) {
				beforeTake();
			} else {
				takingPhoto = false;
				remainingBurst = 0;
				sendUiMessage(Constants.TAKE_PICTURE_WITHOUT_FOCUS, 0);
			}
		}
	}

	private final Runnable hideFocusRing = new Runnable() {
		@Override
		public void run() {
			if (!focusing) {
				focusState = FOCUS_NONE;
				focusX = -1;
				focusY = -1;
				invalidate();
			}
		}
	};

	/**
	 * Focuses on the touched point: a 200 x 200 area of the camera's -1000..1000 space around
	 * it.
	 */
	private void touchFocus(float x, float y) {
		if (controller == null || takingPhoto || onTimer || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(controller.isFrontFacing() ? -1 : 1, 1);
		matrix.postRotate(controller.getDisplayOrientation());
		matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
		matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		Matrix inverse = new Matrix();
		if (!matrix.invert(inverse)) {
			return;
		}
		float[] point = {x, y};
		inverse.mapPoints(point);
		int cx = Math.max(-900, Math.min(900, (int) point[0]));
		int cy = Math.max(-900, Math.min(900, (int) point[1]));
		List<CameraController.Area> areas = new ArrayList<CameraController.Area>();
		areas.add(new CameraController.Area(new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000));
		controller.setFocusAndMeteringArea(areas);
		focusX = x;
		focusY = y;
		if (controller.supportsAutoFocus()) {
			startFocus(false);
		}
	}

	// ---------------------------------------------------------------- touch and sensors

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			sendUiMessage(Constants.HIDE_CONTROL, 0);
			touchDownX = event.getX();
			touchDownY = event.getY();
			touchMoved = false;
			multiTouch = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - touchDownX) > slop || Math.abs(event.getY() - touchDownY) > slop) {
				touchMoved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!multiTouch && !touchMoved) {
				touchFocus(event.getX(), event.getY());
			}
			break;
		default:
			break;
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (controller == null || !features.is_zoom_supported || features.zoom_ratios == null) {
				return false;
			}
			zoomStartRatio = features.zoom_ratios.get(controller.getZoom());
			zoomScale = 1.0f;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (controller == null || !features.is_zoom_supported || features.zoom_ratios == null) {
				return false;
			}
			zoomScale *= detector.getScaleFactor();
			float target = zoomStartRatio * zoomScale;
			List<Integer> ratios = features.zoom_ratios;
			int current = controller.getZoom();
			int best = current;
			for (int i = 0; i <= features.max_zoom && i < ratios.size(); i++) {
				if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target)) {
					best = i;
				}
			}
			if (best != current) {
				controller.setZoom(best);
				if (callback != null) {
					callback.onZoom(best, ratios.get(best) / 100f);
				}
			}
			return true;
		}
	}

	/**
	 * orientation: the device's turn in degrees (0..359), rounded to a quarter turn for the
	 * JPEG rotation.
	 */
	public void onOrientationChanged(int orientation) {
		if (orientation < 0) {
			return;
		}
		deviceOrientation = ((orientation + 45) / 90 * 90) % 360;
	}

	/**
	 * Rotation of the countdown text, in degrees.
	 */
	public void setUIRotation(int rotation) {
		uiRotation = rotation;
		invalidate();
	}

	/**
	 * Nothing here uses the accelerometer: the orientation comes through onOrientationChanged.
	 */
	public void onAccelerometerSensorChanged(SensorEvent event) {
	}

	/**
	 * Nothing here uses the compass.
	 */
	public void onMagneticSensorChanged(SensorEvent event) {
	}

	// ---------------------------------------------------------------- layout and drawing

	/**
	 * As large as allowed while keeping the preview's ratio, turned with the display.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			width = displayWidth;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || height == 0) {
			height = displayHeight;
		}
		CameraController.Size size = controller != null ? controller.getPreviewSize() : null;
		if (size != null && size.width > 0 && size.height > 0 && width > 0 && height > 0) {
			double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
			if (height >= width) {
				int h = (int) Math.round(width * ratio);
				if (h <= height) {
					height = h;
				} else {
					width = (int) Math.round(height / ratio);
				}
			} else {
				int w = (int) Math.round(height * ratio);
				if (w <= width) {
					width = w;
				} else {
					height = (int) Math.round(width / ratio);
				}
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!showGui) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.argb(160, 255, 255, 255));
		if ("preference_grid_3x3".equals(grid)) {
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
				canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
			}
		} else if ("preference_grid_gold".equals(grid)) {
			float[] lines = {0.382f, 0.618f};
			for (float f : lines) {
				canvas.drawLine(w * f, 0, w * f, h, paint);
				canvas.drawLine(0, h * f, w, h * f, paint);
			}
		}
		if (drawFocus && focusState != FOCUS_NONE) {
			float x = focusX >= 0 ? focusX : w / 2f;
			float y = focusY >= 0 ? focusY : h / 2f;
			float r = Math.min(w, h) / 10f;
			paint.setStrokeWidth(4);
			paint.setColor(focusState == FOCUS_SUCCESS ? Color.GREEN
					: focusState == FOCUS_FAILED ? Color.RED : Color.WHITE);
			canvas.drawOval(new RectF(x - r, y - r, x + r, y + r), paint);
		}
		if (onTimer) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(Math.min(w, h) / 4f);
			canvas.save();
			canvas.rotate(uiRotation, w / 2f, h / 2f);
			canvas.drawText(String.valueOf(timerRemaining), w / 2f, h / 2f - (paint.descent() + paint.ascent()) / 2, paint);
			canvas.restore();
		}
	}

	private void sendUiMessage(int what, int arg1) {
		if (uiHandler != null) {
			uiHandler.sendMessage(uiHandler.obtainMessage(what, arg1, 0));
		}
	}
}
