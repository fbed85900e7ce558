/*
 * Keeps one shared Toast so that a newer message can cancel the one on screen. getToast only
 * builds and positions a toast, while showToast also shows it.
 */
package com.allavan.sciflycam.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public class ToastFactory {
	private static Toast toast = null;
	private static String toastString = null;
	private static String oldString = null;

	@SuppressLint("ShowToast")
	public static Toast getToast(Context context, String string ,
			int position) {
		// A repeated string cancels the previous toast. A new string is remembered instead, and
		// the old toast is left alone.
		if( toastString != null && toastString.equals(string)) {
			if (toast != null) {
				toast.cancel();
			}
		}else {
			toastString = string;
		}
		
		toast = Toast.makeText(context, string, 2000);
		toast.setGravity(position, 0, 0);
		return toast;
	}

	public static void hideToast() {
		if (toast != null) {
			toast.cancel();
		}
	}
	
	public static void showToast(Context context,int ID, int position){
		if (context != null) {
			String string = context.getResources().getString(ID);
			// oldString is set only on the first call, so every later call cancels the current
			// toast before showing its own.
			if( oldString != null && toast != null){
				 toast.cancel();
			} else {
				oldString = string;
			}
							
			toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
			toast.setGravity(position, 0, 0);
			toast.show();
		}
	}
}
