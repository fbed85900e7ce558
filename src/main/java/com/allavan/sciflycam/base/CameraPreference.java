/*
 * Keeps the app's settings in named SharedPreferences files, using static getters and setters and
 * a fixed key string for each setting. initPreferences must run before anything else so a Context
 * is held. Until then every read returns the caller's default, every write is dropped, and a
 * warning is logged. Each write commits at once. Keys built from a camera id give each camera its
 * own entry under the same prefix.
 */
package com.allavan.sciflycam.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app's settings, kept in SharedPreferences files named by the callers
 * ("CAMERA_PREFRENCES_MAIN" for this run's values, "CAMERA_PREFRENCES_ADV" for lasting ones).
 * Before initPreferences every getter returns its default and every setter stores nothing.
 */
public class CameraPreference {
	private static final String TAG = "CameraPreference";

	/** Default of the resolution keys: null means no size has been chosen yet. */
	public static final String IMAGE_SCALE_DEFAULT = null;

	/**
	 * Shared by every static method; it stays null until initPreferences runs, and getPreferences
	 * checks it to decide whether the store is usable.
	 */
	private static Context mContext = null;

	/**
	 * Can be called again; the latest context replaces the one held before.
	 */
	public static void initPreferences(Context context) {
		// Keeps the application context when the given context has one and falls back to the
		// context itself otherwise.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Every getter, setter and clearPreferences goes through here, so a null result is the single
	 * "not initialised" case they all handle by returning the default or doing nothing.
	 */
	private static SharedPreferences getPreferences(String file) {
		if (mContext == null) {
			Log.w(TAG, "preferences not initialised: " + file);
			return null;
		}
		// MODE_PRIVATE keeps the file readable only by this app. The same name always yields the
		// same file, so callers must agree on the exact spelling of the file name.
		return mContext.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/**
	 * Removes every key in the named file only; the other file is left as it is.
	 */
	public static void clearPreferences(String file) {
		SharedPreferences prefs = getPreferences(file);
		if (prefs != null) {
			// commit writes to storage before returning, on the caller's thread.
			prefs.edit().clear().commit();
		}
	}

	public static String getStringValue(String file, String key, String def) {
		SharedPreferences prefs = getPreferences(file);
		// SharedPreferences returns def when the key is absent. If the key was stored with another
		// type, SharedPreferences throws ClassCastException instead.
		return prefs == null ? def : prefs.getString(key, def);
	}

	public static void setStringValue(String file, String key, String value) {
		SharedPreferences prefs = getPreferences(file);
		if (prefs != null) {
			// Storing null through putString removes the key, so a later read gives the caller's
			// default, such as IMAGE_SCALE_DEFAULT.
			prefs.edit().putString(key, value).commit();
		}
	}

	public static boolean getBooleanValue(String file, String key, boolean def) {
		SharedPreferences prefs = getPreferences(file);
		// The same default rule as getStringValue holds for booleans, both before initialisation
		// and for a missing key.
		return prefs == null ? def : prefs.getBoolean(key, def);
	}

	public static void setBooleanValue(String file, String key, boolean value) {
		SharedPreferences prefs = getPreferences(file);
		if (prefs != null) {
			prefs.edit().putBoolean(key, value).commit();
		}
	}

	public static int getIntValue(String file, String key, int def) {
		SharedPreferences prefs = getPreferences(file);
		// A missing key or a store that is not yet initialised both give def, so the caller cannot
		// tell the two cases apart.
		return prefs == null ? def : prefs.getInt(key, def);
	}

	public static void setIntValue(String file, String key, int value) {
		SharedPreferences prefs = getPreferences(file);
		if (prefs != null) {
			prefs.edit().putInt(key, value).commit();
		}
	}

	// keys of CAMERA_PREFRENCES_MAIN
	public static String getISOPreferenceKey() {
		return "preference_iso";
	}

	public static String getExposurePreferenceKey() {
		return "preference_exposure";
	}

	public static String getWhiteBalancePreferenceKey() {
		return "preference_white_balance";
	}

	public static String getSceneModePreferenceKey() {
		return "preference_scene_mode";
	}

	public static String getColorEffectPreferenceKey() {
		return "preference_color_effect";
	}

	public static String getFlashPreferenceKey(int cameraId) {
		// The camera id is appended as decimal text, for example camera 1 gives
		// "preference_flash_value_1", so each camera keeps its own flash value.
		return "preference_flash_value_" + cameraId;
	}

	public static String getEnvironmentModelPreferenceKey() {
		return "preference_environment";
	}

	public static String getFlashStrengthPreferenceKey() {
		return "preference_flash_strength";
	}

	public static String getLocationPreferenceKey() {
		return "preference_location";
	}

	public static String getShowWhenLockedPreferenceKey() {
		return "preference_show_when_locked";
	}

	public static String getFlashLightStatePreferenceKey() {
		return "preference_flash_light_state";
	}

	public static String getOpticalCommunicationKey() {
		return "preference_optical_communication";
	}

	public static String getScreenModePreferenceKey() {
		return "preference_screen_mode";
	}

	public static String getScreenBrightnessPreferenceKey() {
		return "preference_screen_brightness";
	}

	// keys of CAMERA_PREFRENCES_ADV
	public static String getQualityPreferenceKey() {
		return "preference_quality";
	}

	public static String getSaveLocationPreferenceKey() {
		return "preference_save_location";
	}

	public static String getShowGridPreferenceKey() {
		return "preference_grid";
	}

	public static String getPictureStaticTimePreferenceKey() {
		return "preference_picture_static_time";
	}

	public static String getAntibandingPreferenceKey() {
		return "preference_antibanding";
	}

	public static String getResolutionPreferenceFrontKey(int cameraId) {
		// The front and back keys differ only in their prefix; for example id 1 gives
		// "preference_resolution_front_1".
		return "preference_resolution_front_" + cameraId;
	}

	public static String getResolutionPreferenceBackKey(int cameraId) {
		return "preference_resolution_back_" + cameraId;
	}

	public static String getVideoQualityPreferenceKey(int cameraId) {
		// Per-camera like the resolution keys; for example id 0 gives
		// "preference_video_quality_0".
		return "preference_video_quality_" + cameraId;
	}

	public static String getTimerPreferenceKey() {
		return "preference_timer";
	}

	public static String getBurstModePreferenceKey() {
		return "preference_burst_mode";
	}

	public static String getMuteSoundPreferenceKey() {
		return "preference_mute_sound";
	}

	public static String getFaceDetectionPreferenceKey() {
		return "preference_face_detection";
	}

	public static String getTakeWithNoFocusPreferenceKey() {
		return "preference_take_with_no_focus";
	}

	public static String getImageEditPreferenceKey() {
		return "preference_image_edit";
	}

	public static String getBrightFlashingPreferenceKey() {
		return "preference_bright_flashing";
	}

	public static String getImageEnhancementPreferenceKey() {
		return "preference_image_enhancement";
	}

	public static String getExpertModePreferenceKey() {
		return "preference_expert_mode";
	}

	public static String getFirstExpertPreferenceKey() {
		return "preference_first_expert";
	}

	public static String getSuccessfulPairingPreferenceKey() {
		return "preference_successful_pairing";
	}

	public static String getFlashModePreferenceKey() {
		return "preference_flash_mode";
	}

	public static String getExternalFlashModePreferenceKey() {
		return "preference_external_flash_mode";
	}

	public static String getExternalFlashPowerKey() {
		return "preference_external_flash_power";
	}

	public static String getNightBackLightPowerKey() {
		return "preference_night_backlight_power";
	}

	public static String getLowLightPowerKey() {
		return "preference_low_light_power";
	}

	public static String getExternalFlashWidgeKey() {
		return "preference_external_flash_widge";
	}

	public static String getRunTimePreferenceKey() {
		return "preference_run_time";
	}

	public static String getAppVersionPreferenceKey() {
		return "preference_app_version";
	}

	public static String getColorPreviewTipPreferenceKey() {
		return "preference_color_preview_tip";
	}

	public static String getImageUpdateTipPreferenceKey() {
		return "preference_image_update_tip";
	}

	public static String getModelNotSupportTipPreferenceKey() {
		return "preference_model_not_support_tip";
	}

	public static String getLongTimeNoUseTipPreferenceKey() {
		return "preference_long_time_no_use_tip";
	}

	public static String getDistanceTooCloseTipPreferenceKey() {
		return "preference_distance_too_close_tip";
	}

	public static String getChargeTipPreferenceKey() {
		return "preference_charge_tip";
	}

	public static String getTooBrightnessTipPreferenceKey() {
		return "preference_too_brightness_tip";
	}
}
