/*
 * Plain holder for a photo's original and resized width and height.
 */
package com.allavan.sciflycam.ui.imageview.util;

public class PhotoInfo{
	public int mWidth = 0;
	public int mHeight = 0;
	public int mResizedWidth = 0;
	public int mResizedHeight = 0;
}
