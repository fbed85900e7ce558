package com.allavan.sciflycam.base;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Colour variants of a picture, changed in place. Each pixel's chroma (BT.601 Cb, Cr) is changed
 * and its luma and alpha kept: mode 2 turns the chroma by the angle whose cosine and sine are u
 * and v, mode 0 scales Cb by u and Cr by v, so (1, 1) in mode 0 changes nothing. Keeps no state:
 * the worker and the UI thread may use one instance at once.
 */
public class ExposureCorrect {
	private static final String TAG = "ExposureCorrect";
	private static final int STRIP_ROWS = 64;

	public void whitebalance_correct(Bitmap bmp, int width, int height, float u, float v, int mode) {
		if (bmp == null || bmp.isRecycled() || !bmp.isMutable()) {
			Log.w(TAG, "bitmap is not mutable, left as it is");
			return;
		}
		if (mode == 0 && u == 1.0f && v == 1.0f) {
			return;
		}
		// Rows are done in strips, so a full-size photo never needs one int per pixel at once.
		int[] pixels = new int[width * Math.min(STRIP_ROWS, height)];
		for (int top = 0; top < height; top += STRIP_ROWS) {
			int rows = Math.min(STRIP_ROWS, height - top);
			bmp.getPixels(pixels, 0, width, 0, top, width, rows);
			for (int i = 0; i < width * rows; i++) {
				int c = pixels[i];
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = c & 0xff;
				float cb = -0.168736f * r - 0.331264f * g + 0.5f * b;
				float cr = 0.5f * r - 0.418688f * g - 0.081312f * b;
				float dcb;
				float dcr;
				if (mode == 2) {
					dcb = u * cb - v * cr - cb;
					dcr = v * cb + u * cr - cr;
				} else {
					dcb = (u - 1.0f) * cb;
					dcr = (v - 1.0f) * cr;
				}
				// Adding only the chroma change keeps the luma as it is.
				r = clamp(r + 1.402f * dcr);
				g = clamp(g - 0.344136f * dcb - 0.714136f * dcr);
				b = clamp(b + 1.772f * dcb);
				pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
			}
			bmp.setPixels(pixels, 0, width, 0, top, width, rows);
		}
	}

	private static int clamp(float value) {
		int i = Math.round(value);
		return i < 0 ? 0 : (i > 255 ? 255 : i);
	}
}
