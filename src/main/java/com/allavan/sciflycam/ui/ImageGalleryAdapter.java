/*
 * Feeds an array of bitmaps to an adapter-backed widget as 200x200 px centre-cropped thumbnails
 * and marks one position as selected with a focus background. setSelection only records the index;
 * views show it the next time getView runs for them.
 */
package com.allavan.sciflycam.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.allavan.sciflycam.utils.ImageTools;
import com.zalverex.asuszenflash3.R;

public class ImageGalleryAdapter extends BaseAdapter {
    private Bitmap[] images;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Defaults to the first item; nothing checks it against the array length.
     */
    private int selectedPosition = 0;

    public ImageGalleryAdapter(Context context, Bitmap[] bitmaps) {
        this.context = context;
        this.images = bitmaps;
        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    public void setSelection(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is never reused, so each thumbnail
        // is cropped again each time; with a null context the method returns null.
        ImageView iv = null;
        if (inflater != null) {
            iv = (ImageView) inflater.inflate(R.layout.image_edit_item, null);
            iv.setBackgroundColor(Color.WHITE);
            iv.setImageBitmap(ImageTools.centerSquareScaleBitmap(images[position], true));
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
            // The selection background replaces the white set above, and every other item ends up
            // transparent.
            if (selectedPosition == position) {
                iv.setBackgroundResource(R.drawable.image_select_focus);
            } else {
                iv.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return iv;
    }

}
