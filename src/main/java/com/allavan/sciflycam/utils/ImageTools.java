package com.allavan.sciflycam.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.allavan.sciflycam.base.CameraPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap scaling and cropping, picture-size labels and the folders pictures are saved in. Every
 * bitmap returned is new and mutable, since callers correct the colours of it in place.
 */
public class ImageTools {
	private static final String DEFAULT_FOLDER = "FlashCamera";
	// The round gallery icon and the edit strip's fallback thumbnail need no more than this.
	private static final int CIRCLE_MAX_SIZE = 512;
	// The edit strip shows its items 200 px square.
	private static final int SQUARE_SIZE = 200;

	private static Bitmap scale(Bitmap src, Rect from, int width, int height, boolean filter) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(src, from, new Rect(0, 0, width, height),
				new Paint(filter ? Paint.FILTER_BITMAP_FLAG : 0));
		return bitmap;
	}

	/**
	 * The source is kept: the application still holds it.
	 */
	public static Bitmap zoomImage(Bitmap src, int newWidth, int newHeight) {
		return scale(src, null, newWidth, newHeight, true);
	}

	/**
	 * Null gives null. The source is recycled, as the caller replaces it with the result.
	 */
	public static Bitmap resizeBitmap(Bitmap src, int width, int height) {
		if (src == null) {
			return null;
		}
		Bitmap bitmap = scale(src, null, width, height, true);
		src.recycle();
		return bitmap;
	}

	/**
	 * The centre circle of the picture on a transparent square, at most CIRCLE_MAX_SIZE across.
	 * Null for a null or recycled bitmap.
	 */
	public static Bitmap getCircleBitmap(Bitmap src) {
		if (src == null || src.isRecycled()) {
			return null;
		}
		Bitmap square = centerSquare(src, CIRCLE_MAX_SIZE, true);
		int size = square.getWidth();
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
		square.recycle();
		return circle;
	}

	private static Bitmap centerSquare(Bitmap src, int maxSize, boolean filter) {
		int side = Math.min(src.getWidth(), src.getHeight());
		int left = (src.getWidth() - side) / 2;
		int top = (src.getHeight() - side) / 2;
		int size = Math.min(side, maxSize);
		return scale(src, new Rect(left, top, left + side, top + side), size, size, filter);
	}

	/**
	 * The centre square, scaled down to the edit strip's item size (filtered when filter is true).
	 * The source is left as it is: the strip shows it again.
	 */
	public static Bitmap centerSquareScaleBitmap(Bitmap src, boolean filter) {
		if (src == null || src.isRecycled()) {
			return null;
		}
		return centerSquare(src, SQUARE_SIZE, filter);
	}

	/**
	 * The picture at path cut to width x height. A picture that cannot be read gives a blank
	 * bitmap of that size.
	 */
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}

	/**
	 * "WxH (a:b)" with a:b the size's reduced ratio, e.g. "1920x1080 (16:9)".
	 */
	public static String getPictureSize(int width, int height) {
		int g = gcd(width, height);
		if (g == 0) {
			g = 1;
		}
		return width + "x" + height + " (" + (width / g) + ":" + (height / g) + ")";
	}

	/**
	 * A label from getPictureSize shown as megapixels and ratio, e.g. "12M (4:3)". Anything else is
	 * returned unchanged.
	 */
	public static String getResolutionForSettingShow(String pictureSize) {
		int x = pictureSize.indexOf('x');
		int ratio = pictureSize.indexOf(" (");
		if (x < 0 || ratio < x) {
			return pictureSize;
		}
		try {
			int width = Integer.parseInt(pictureSize.substring(0, x));
			int height = Integer.parseInt(pictureSize.substring(x + 1, ratio));
			float mp = width * (float) height / 1000000;
			String mpText = mp >= 1 ? Integer.toString(Math.round(mp)) : String.format("%.1f", mp);
			return mpText + "M" + pictureSize.substring(ratio);
		} catch (NumberFormatException e) {
			return pictureSize;
		}
	}

	/**
	 * The root the folder picker starts from.
	 */
	public static File getBaseFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	public static String getDefaultFolder() {
		return new File(getBaseFolder(), DEFAULT_FOLDER).getAbsolutePath();
	}

	/**
	 * The save location: an absolute folder as stored, or a name under getBaseFolder().
	 */
	public static File getImageFolder() {
		String folder = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getSaveLocationPreferenceKey(), DEFAULT_FOLDER);
		if (folder.startsWith(File.separator)) {
			return new File(folder);
		}
		return new File(getBaseFolder(), folder);
	}

	/**
	 * The primary storage first, then each removable volume under /storage.
	 */
	public static List<String> getExtSDCardPaths() {
		List<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		File[] volumes = new File("/storage").listFiles();
		if (volumes != null) {
			for (File volume : volumes) {
				if (!"emulated".equals(volume.getName()) && !"self".equals(volume.getName())) {
					paths.add(volume.getAbsolutePath());
				}
			}
		}
		return paths;
	}
}
