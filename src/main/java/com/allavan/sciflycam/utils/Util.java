package com.allavan.sciflycam.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Screen, orientation and brightness helpers.
 */
public class Util {
	private static final String TAG = "Util";

	// A new orientation is taken only this many degrees past the half-way point, so a phone held
	// near 45 degrees does not flip back and forth.
	private static final int ORIENTATION_HYSTERESIS = 5;

	/**
	 * Runs before the preferences are set up, so it touches nothing but the heap.
	 */
	public static void cleanMemory(Context context) {
		System.gc();
	}

	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean changeOrientation;
		if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
			changeOrientation = true;
		} else {
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
		}
		if (changeOrientation) {
			return ((orientation + 45) / 90 * 90) % 360;
		}
		return orientationHistory;
	}

	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Pixels in one dp.
	 */
	public static int getDpSize(Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * The whole screen, system bars included, as the full-screen camera UI covers it.
	 */
	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		wm.getDefaultDisplay().getRealSize(point);
		return point;
	}

	public static int getSreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * True for Chinese (China or Taiwan) settings.
	 */
	public static boolean isLunarSetting() {
		Locale locale = Locale.getDefault();
		return "zh".equals(locale.getLanguage())
				&& ("CN".equals(locale.getCountry()) || "TW".equals(locale.getCountry()));
	}

	public static int getScreenMode(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static int getScreenBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/**
	 * Needs the WRITE_SETTINGS permission; without it the mode stays as it is.
	 */
	public static void setScreenMode(Context context, int mode) {
		try {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (SecurityException e) {
			Log.w(TAG, "cannot write the brightness mode: " + e);
		}
	}

	/**
	 * An activity's own window takes the brightness at once, with or without the WRITE_SETTINGS
	 * permission that the system setting needs.
	 */
	public static void setScreenBrightness(Context context, int brightness) {
		if (context instanceof Activity) {
			Window window = ((Activity) context).getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = brightness / 255.0f;
			window.setAttributes(lp);
		}
		try {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, brightness);
		} catch (SecurityException e) {
			Log.w(TAG, "cannot write the brightness: " + e);
		}
	}
}
