package com.allavan.sciflycam.base;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zalverex.asuszenflash3.R;

/**
 * The app's four sounds: 0 shutter, 1 focus, 2 focus failure, 3 timer. They play on the
 * notification stream, which the activity mutes when the mute preference is on.
 */
public class SoundManager {
	private static SoundManager gSoundManager = null;

	private static final int[] SOUNDS = {
			R.raw.snd_capture, R.raw.camera_focus, R.raw.focus_failure, R.raw.camera_timer
	};

	private SoundPool mSoundPool = null;
	private final int[] mSoundIds = new int[SOUNDS.length];

	public static synchronized SoundManager getSingleton() {
		if (gSoundManager == null) {
			gSoundManager = new SoundManager();
		}
		return gSoundManager;
	}

	/**
	 * Loads the sounds once; later calls keep what is loaded.
	 */
	public synchronized void preload(Context context) {
		if (mSoundPool != null) {
			return;
		}
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build();
		mSoundPool = new SoundPool.Builder().setMaxStreams(SOUNDS.length)
				.setAudioAttributes(attributes).build();
		Context appContext = context.getApplicationContext();
		for (int i = 0; i < SOUNDS.length; i++) {
			mSoundIds[i] = mSoundPool.load(appContext, SOUNDS[i], 1);
		}
	}

	/**
	 * Ids out of range, or sounds not loaded, play nothing.
	 */
	public synchronized void play(int id) {
		if (mSoundPool != null && id >= 0 && id < mSoundIds.length && mSoundIds[id] != 0) {
			mSoundPool.play(mSoundIds[id], 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}
}
