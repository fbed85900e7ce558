/*
 * Plain holder for an image path plus its original and resized dimensions.
 */
package com.allavan.sciflycam.ui.imageview.util;

public class ImageItem{
	public String mImageFliePath = null;
	public int mImageWidth = 0;
	public int mImageHeight = 0;
	public int mResizedImageWidth = 0;
	public int mResizedImageHeight = 0;
}
