/*
 * Runs ExposureCorrect.whitebalance_correct over every white-balance variant in Constants.u and
 * Constants.v on a small bluish bitmap. The variant at the original index must come back pixel for
 * pixel unchanged, and every other one must come out warmer, measured as red minus blue summed
 * over all 64 pixels. A last call on an immutable copy must leave its pixels untouched.
 */
package com.allavan.sciflycam.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.allavan.sciflycam.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourVariantsTest {

	/** Red minus blue, summed over the picture. */
	private static long warmth(Bitmap bmp) {
		// A long holds the sum, which goes up as red gains on blue and is negative for a bluish
		// picture.
		long sum = 0;
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				int c = bmp.getPixel(x, y);
				sum += Color.red(c) - Color.blue(c);
			}
		}
		return sum;
	}

	private static int[] pixels(Bitmap bmp) {
		int[] p = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(p, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return p;
	}

	@Test
	public void variantsLeaveThePictureAloneAtTheOriginalAndWarmItAtEveryOther() {
		// a bluish picture, as flash light gives
		Bitmap cool = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Blue minus red is 80 - 8x + 5y, at least 24 at (7,0), so every pixel starts with
				// more blue than red; (0,0) is rgb(40,60,120) and (7,7) is rgb(180,200,239).
				cool.setPixel(x, y, Color.rgb(40 + 20 * x, 60 + 10 * x + 10 * y, 120 + 12 * x + 5 * y));
			}
		}
		ExposureCorrect corrector = new ExposureCorrect();
		for (int i = 0; i < Constants.u.length; i++) {
			// the mode rule of the callers (ImageEditFragment, updateLocalFile, ExifUtil)
			int mode = (i < Constants.index && i != Constants.originalIndex) ? 2 : 0;
			// Each variant is corrected on its own fresh mutable copy, so corrections never pile
			// up from one index to the next.
			Bitmap variant = cool.copy(Bitmap.Config.ARGB_8888, true);
			corrector.whitebalance_correct(variant, 8, 8, Constants.u[i], Constants.v[i], mode);
			if (i == Constants.originalIndex) {
				assertArrayEquals(pixels(cool), pixels(variant));
			} else {
				assertTrue("variant " + i, warmth(variant) > warmth(cool));
			}
		}
		// ExifUtil hands it an immutable thumbnail: left as it is
		Bitmap thumbnail = cool.copy(Bitmap.Config.ARGB_8888, false);
		// Whole pixel arrays are compared afterwards, so any change to any pixel fails the test.
		corrector.whitebalance_correct(thumbnail, 8, 8, Constants.u[6], Constants.v[6], 0);
		assertArrayEquals(pixels(cool), pixels(thumbnail));
	}
}
