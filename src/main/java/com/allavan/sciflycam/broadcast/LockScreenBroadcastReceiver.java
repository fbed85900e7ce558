/*
 * Maps the screen-on, screen-off and user-present broadcasts to onScreenOn, onScreenOff and
 * onUserPresent of the listener given at construction. It only hears them between
 * registerScreenActionReceiver and unRegisterScreenActionReceiver.
 */
package com.allavan.sciflycam.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes the screen broadcasts (on, off, unlocked) to one listener. They reach only receivers
 * registered at run time, so the owner registers it with registerScreenActionReceiver.
 */
public class LockScreenBroadcastReceiver extends BroadcastReceiver {

	public interface LockScreenListener {
		public void onUserPresent();

		public void onScreenOn();

		public void onScreenOff();
	}

	private LockScreenListener mListener;

	public LockScreenBroadcastReceiver(LockScreenListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The constant is on the left of equals, so an intent without an action matches no branch
		// and is ignored.
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			mListener.onScreenOn();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			mListener.onScreenOff();
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			mListener.onUserPresent();
		}
	}

	public void registerScreenActionReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registers this same instance, so unregistering must use this object and the same
		// context.
		context.registerReceiver(this, filter);
	}

	public void unRegisterScreenActionReceiver(Context context) {
		// The platform throws IllegalArgumentException if this receiver is not registered on this
		// context.
		context.unregisterReceiver(this);
	}
}
