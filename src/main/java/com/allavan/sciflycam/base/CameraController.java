/*
 * Wraps one legacy android.hardware.Camera and exposes its settings to the app as simple getters
 * and setters. Each setting change reads a fresh Camera.Parameters copy with getParameters,
 * changes it, and writes the whole set back through setCameraParameters, which logs and counts
 * driver rejections instead of throwing. getCameraFeatures probes capabilities and stores the
 * driver's ISO, shutter and metering key names in fields, so the setters that use those keys need
 * it to have run first. Auto-focus combines frame analysis by a PreviewCallbackListener with a
 * rear-camera torch off/on measurement that feeds isDistanceClose and the bright-environment flag.
 * After release() the camera field is null and every method does nothing or returns a default.
 */
package com.allavan.sciflycam.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)

public class CameraController{
    /**
     * Error code that the callback installed by setOnErrorListener swallows instead of forwarding
     * to the app listener.
     */
    public static final int CAMERA_ERROR_EVICTED = 2;
    /**
     * HAL version argument handed to the hidden openLegacy method through reflection in the
     * constructor.
     */
    public static final int CAMERA_HAL_API_VERSION_1_0 = 0x100;
    /**
     * Vendor parameter keys read as strings. KEY_TIMING and KEY_EXPOSURE also act as "key absent"
     * markers in the caches used by getTiming and the new-image check.
     */
    private static final String KEY_TIMING = "Xe_brightness";
    private static final String KEY_ISO = "Xe_Iso";
    private static final String KEY_EXPOSURE = "Xe_exposure_time";
    private static final String TAG = "CameraController";
    private float before_temperature;
    /**
     * Readings stored by checkEnvironmentLight during the rear-camera LED sequence in autoFocus:
     * the Off values with the torch dark, the On values with it lit. Front-camera auto-focus
     * resets all four to zero, and isDistanceClose compares the two ISO readings.
     */
    private float ledOffISO   = 0.0f;
    private float ledOnISO    = 0.0f;
    private float ledOffEv    = 0.0f;
    private float ledOnEv     = 0.0f;
    private short set_iso;
    private int set_temperature;
    private float set_tint;
    
    /**
     * Null after release(); every method checks it and then skips its work or returns a default.
     */
    private Camera camera = null;
    /**
     * Last value passed to Camera.setDisplayOrientation; updated only when the camera is open.
     */
    private int display_orientation = 0;
    /**
     * Filled once in the constructor and then only read, for orientation and facing queries.
     */
    private Camera.CameraInfo camera_info = new Camera.CameraInfo();
    /**
     * Driver key names chosen by getCameraFeatures; getISO, setISO, setMeteringMode and
     * setShutterSpeed(List, String) read or write through them, so they are null until that probe
     * has run.
     */
    private String iso_key = null;
    private String shutter_key = null;
    private String metering_key = null;
    /**
     * Frame analyser attached as the preview callback by startPreview(PreviewChangeCallback) and
     * rebuilt only when the preview size changes; the auto-focus callback reads brightness, focus
     * distance and luminance level from it.
     */
    PreviewCallbackListener mPreviewCallbackListener = null;
    /**
     * Preview size the current listener was built for; zero until the first
     * startPreview(PreviewChangeCallback) that can read parameters, which also gates the 50 ms
     * pause in autoFocus.
     */
    private int preview_width = 0;
    private int preview_height = 0;
    /**
     * Incremented each time setCameraParameters catches a driver rejection, the only trace left of
     * a setting the driver refused.
     */
    public int count_camera_parameters_exception = 0;

    /**
     * Refreshed by getBaseBrightness from the vendor ISO and exposure keys.
     */
    private int env_base_brightness = 0;
    private int env_iso = 0;
    private int env_shutter = 0;
    
    /**
     * Set true by checkEnvironmentLight when a scene is judged bright; in this class only
     * setEnvLightHight can clear it again.
     */
    private boolean bEnvLightHight = false;

    /**
     * Cache for getTiming: null means not read yet, KEY_TIMING means the key was absent, anything
     * else is the raw value.
     */
    private String asus_timing = null;
    
	/**
	 * Cache for the new-image check: null means not read yet, "new" means both vendor ISO and
	 * exposure keys exist, KEY_EXPOSURE means one was missing.
	 */
	private String asus_zenfone_image = null;
	/**
	 * Last successfully parsed vendor readings; their getters return these when a key is absent or
	 * malformed, so they start at 0.
	 */
	private float mASUSLuma = 0.0f;
    private float mASUSISO = 0.0f;
    private float mASUSExposureTime = 0.0f;
    /**
     * Frame brightness stored by the auto-focus callback from the preview listener.
     */
    private int mPreviewY;
    
    /**
     * After the camera is open, the vendor app-name flag is written, camera_info is filled for
     * later orientation and facing queries, and every parameter is logged. Both a failure inside
     * openLegacy and a reflective failure such as the method being absent end in Camera.open,
     * whose own exception propagates out of the constructor.
     */
    CameraController(int cameraId) {
    	try {
    		// open the camera through the hidden openLegacy() with HAL version 1.0, falling back to Camera.open()
			Class clazz = Class.forName("android.hardware.Camera");
			Method method = clazz.getMethod("openLegacy", int.class,  int.class);
			camera = (Camera) method.invoke(null, cameraId, CAMERA_HAL_API_VERSION_1_0);
		} catch (InvocationTargetException e) {
			// The wrapped target exception is printed, since the InvocationTargetException itself
			// only says the reflective call failed.
			e.getTargetException().printStackTrace();
			Log.e(TAG, "open camera fail: " + e.toString());
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			Log.e(TAG, "open camera fail: " +e.toString());
			camera = Camera.open(cameraId);
		}
    	// Must come after the camera is open, because it reads and writes parameters through the
    	// camera field.
    	setZenFlashFlag();
        Camera.getCameraInfo(cameraId, camera_info);
        // Read from the camera directly rather than through getParameters, so a driver exception
        // here propagates out of the constructor instead of yielding null.
        Camera.Parameters parameters = this.camera.getParameters();
        dumpParameter(parameters, cameraId);
    }
    
    /**
     * Writes the vendor app-name parameter; skipped when parameters cannot be read, and a rejected
     * write is only counted.
     */
    private void setZenFlashFlag(){
    	Camera.Parameters parameters = this.getParameters();
    	if(parameters != null){
    		parameters.set("asus_app_name", "zenflash");
    		Log.i(TAG, "setZenFlashFlag");
    		setCameraParameters(parameters);
    	}
    }
    /**
     * Detaches the preview callback before stopping so the listener receives no further frames,
     * then releases the camera and nulls the field; a second call finds null and does nothing.
     */
    void release() {
        if( camera != null ) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
			Log.i(TAG, "camera.release() start");
            camera.release();
			Log.i(TAG, "camera.release() end");
            camera = null;
        }
    }

    Camera getCamera() {
        return this.camera;
    }

    /**
     * Returns a fresh copy of the driver parameters, or null when the camera is released or the
     * driver throws. Every caller treats null as "skip", and edits to the copy reach the driver
     * only through setCameraParameters.
     */
    private Camera.Parameters getParameters() {
        Camera.Parameters parameters = null;
        if( this.camera != null ) {
            try {
                parameters = this.camera.getParameters();
            }
            catch(RuntimeException e) {
                e.printStackTrace();
            }
        }
        return parameters;
    }
    
    /**
     * Pushes a whole parameter set to the driver. A rejection is logged and counted in
     * count_camera_parameters_exception rather than thrown, so no caller can tell from the call
     * itself that the setting failed.
     */
    private void setCameraParameters(Camera.Parameters parameters) {
        if( this.camera != null ) {
            Log.d(TAG, "setCameraParameters");
            try {
                this.camera.setParameters(parameters);
                Log.d(TAG, "done");
            }
            catch(RuntimeException e) {
                Log.d(TAG, "failed to set parameters");
                e.printStackTrace();
                this.count_camera_parameters_exception++;
            }
        }
    }
    
    /**
     * Maps the platform flash mode names to this app's flash_* strings in a fixed order (off,
     * auto, on, torch, red-eye), dropping modes it does not know; a null input gives an empty
     * list. convertFlashValueToMode maps them back.
     */
    private List<String> convertFlashModesToValues(List<String> supported_flash_modes) {
        Log.d(TAG, "convertFlashModesToValues()");
        List<String> output_modes = new Vector<String>();
        if( supported_flash_modes != null ) {
            if( supported_flash_modes.contains(Camera.Parameters.FLASH_MODE_OFF)){
                output_modes.add("flash_off");
                Log.d(TAG, " supports flash_off");
            }
            if( supported_flash_modes.contains(Camera.Parameters.FLASH_MODE_AUTO) ) {
                output_modes.add("flash_auto");
                Log.d(TAG, " supports flash_auto");
            }
            if( supported_flash_modes.contains(Camera.Parameters.FLASH_MODE_ON) ) {
                output_modes.add("flash_on");
                Log.d(TAG, " supports flash_on");
            }
            if( supported_flash_modes.contains(Camera.Parameters.FLASH_MODE_TORCH) ) {
                output_modes.add("flash_torch");
                Log.d(TAG, " supports flash_torch");
            }
            if( supported_flash_modes.contains(Camera.Parameters.FLASH_MODE_RED_EYE) ) {
                output_modes.add("flash_red_eye");
                Log.d(TAG, " supports flash_red_eye");
            }
            
        }
        return output_modes;
    }

    /**
     * Same mapping for focus modes into focus_mode_* strings. The non-standard "manual" mode has
     * no platform constant and is matched by its literal name; setFocusValue maps the strings
     * back.
     */
    private List<String> convertFocusModesToValues(List<String> supported_focus_modes) {
        Log.d(TAG, "convertFocusModesToValues()");
        List<String> output_modes = new Vector<String>();
        if( supported_focus_modes != null ) {
            if( supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ) {
                output_modes.add("focus_mode_auto");
                Log.d(TAG, " supports focus_mode_auto");
            }
            if( supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY) ) {
                output_modes.add("focus_mode_infinity");
                Log.d(TAG, " supports focus_mode_infinity");
            }
            if( supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_MACRO) ) {
                output_modes.add("focus_mode_macro");
                Log.d(TAG, " supports focus_mode_macro");
            }
            if( supported_focus_modes.contains("manual") ) {
                output_modes.add("focus_mode_manual");
                Log.d(TAG, " supports focus_mode_manual");
            }
            if( supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_FIXED) ) {
                output_modes.add("focus_mode_fixed");
                Log.d(TAG, " supports focus_mode_fixed");
            }
            if( supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_EDOF) ) {
                output_modes.add("focus_mode_edof");
                Log.d(TAG, " supports focus_mode_edof");
            }
            if( supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
                output_modes.add("focus_mode_continuous_video");
                Log.d(TAG, " supports focus_mode_continuous_video");
            }
            if( supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ) {
                output_modes.add("focus_mode_continuous_picture");
                Log.d(TAG, " supports focus_mode_continuous_picture");
            }
        }
        return output_modes;
    }
    
    /**
     * Takes the shutter list from the first of three list keys present, and the value key from
     * "shutter-value" or else "shutter_speed", storing it in shutter_key for setShutterSpeed(List,
     * String). Support needs both a non-empty list and a found key: a device exposing
     * shutter_speed_values and shutter_speed ends with shutter_key "shutter_speed" and reports
     * supported.
     */
    private void getSupportedShutterSpeed(Camera.Parameters parameters, CameraFeatures camera_features) {
        String shutter_values = parameters.get("shutter-value-supported");
        if (shutter_values == null){
        	shutter_values = parameters.get("shutter_speed_values");
        	if (shutter_values == null){
        		shutter_values = parameters.get("shutter-speed-supported");
        	}
        }
        if (shutter_values != null && shutter_values.length() > 0) {
            Log.d(TAG, "shutter_values: " + shutter_values);
            // Values are kept as the raw comma-separated tokens, without trimming or parsing.
            String [] shutters_array = shutter_values.split(",");
            List<String> values = null;
            if( shutters_array != null && shutters_array.length > 0 ) {
            	values = camera_features.supported_shutter_speed_values = new ArrayList<String>();
                for(int i=0;i<shutters_array.length;i++) {
                    values.add(shutters_array[i]);
                }
            }
        }
        shutter_key = "shutter-value";
        String shutter_value = parameters.get(shutter_key);
        if (shutter_value == null){
        	shutter_key = "shutter_speed";
        	shutter_value = parameters.get(shutter_key);
        	if (shutter_value == null){
        		shutter_key = null;
        	}
        }
        if( camera_features.supported_shutter_speed_values == null || camera_features.supported_shutter_speed_values.size() <= 0 || (shutter_key == null) ) {
            camera_features.is_shutter_speed_supported = false;
        }
        else {
    		camera_features.is_shutter_speed_supported = true;
        }
    }
    
    /**
     * Takes the ISO list from the first of four list keys present, and when none exists assumes a
     * fixed list starting with auto. ISO_HJR tokens are dropped. The value key is probed as iso,
     * iso-speed, nv-picture-iso and defaults to iso, so iso_key is never null afterwards and
     * support depends only on the filtered list: a device listing only ISO_HJR ends up
     * unsupported.
     */
    private void getSupportedIso(Camera.Parameters parameters, CameraFeatures camera_features) {
        String iso_values = parameters.get("iso-values");
        if (iso_values == null){
        	iso_values = parameters.get("iso-mode-values");
        	if (iso_values == null){
        		iso_values = parameters.get("iso-speed-values");
        		if (iso_values == null){
        			iso_values = parameters.get("nv-picture-iso-values");
        		}
        	}
        }
        if(iso_values == null)
        {
       		// Fallback used when the driver names no ISO list key; with it the ISO feature is
       		// reported as supported.
       		iso_values = "auto,50,100,200,400,800";
        }
        
        if( iso_values != null && iso_values.length() > 0 ) {
            Log.d(TAG, "iso_values: " + iso_values);
            String [] isos_array = iso_values.split(",");
            List<String> values = null;
            if( isos_array != null && isos_array.length > 0 ) {
            	values = camera_features.supported_iso_values = new ArrayList<String>();
                for(int i = 0; i < isos_array.length; i++) {
                    if (isos_array[i].equals("ISO_HJR")){
						continue;
                    }
                    values.add(isos_array[i]);
                }
            }
        }
        iso_key = "iso";
        String iso_value = parameters.get(iso_key);
        if (iso_value == null){
        	iso_key = "iso-speed";
        	iso_value = parameters.get(iso_key);
        	if (iso_value == null){
        		iso_key = "nv-picture-iso";
        		iso_value = parameters.get(iso_key);
        		if (iso_value == null){
        			iso_key = null;
        		}
        	}
        }
       // Keeps iso_key usable by getISO and setISO even when the driver shows no ISO value key.
       if (iso_key == null){
        	iso_key = "iso";
        }
        if( camera_features.supported_iso_values == null || camera_features.supported_iso_values.size() <= 0 || (iso_key == null) ) {
            camera_features.is_iso_supported = false;
        }
        else {
    		camera_features.is_iso_supported = true;
        }	
    }

    /**
     * Copies the platform antibanding list. A null or empty list returns early and leaves
     * is_antibanding_supported at its false default; no key is stored because setAntibandingMode
     * uses the platform setter.
     */
    private void getSupportedAntibandingMode(Camera.Parameters parameters, CameraFeatures camera_features) {
    	List<String> antibanding_values = parameters.getSupportedAntibanding();
    	if (antibanding_values == null || antibanding_values.size() <= 0){
    		return;
    	}
        Log.d(TAG, "antibanding_values: " + antibanding_values);
        List<String> values = null;
    	values = camera_features.supported_antibanding_values = new ArrayList<String>();
        for(int i = 0;i < antibanding_values.size();i++){
        	values.add(antibanding_values.get(i));
        }
        if( camera_features.supported_antibanding_values == null || camera_features.supported_antibanding_values.size() <= 0 ) {
            camera_features.is_antibanding_supported = false;
        }
        else {
    		camera_features.is_antibanding_supported = true;
        }
    }
    
    /**
     * Reads the list from auto-exposure-values and probes the value key as metering,
     * auto-exposure, then ae-metering-mode, storing it in metering_key. When ae-metering-mode is
     * the key found, the list becomes a fixed three-entry one even if a list key existed; when
     * another key is found without a list, "matrix,center,spot" is assumed. With no key, metering
     * is unsupported even if a list exists.
     */
    private void getSupportedMeteringMode(Camera.Parameters parameters, CameraFeatures camera_features) {
    	String metering_values = parameters.get("auto-exposure-values");
        metering_key = "metering";
        String metering_value = parameters.get(metering_key);
        if (metering_value == null){
        	metering_key = "auto-exposure";
        	metering_value = parameters.get(metering_key);
        	if (metering_value == null){
        		metering_key = "ae-metering-mode";
        		metering_value = parameters.get(metering_key);
        		if (metering_value == null){
        			metering_key = null;
        		}else{
        			metering_values = "center-weighted,center,spot";
        		}
        	}
        }
        if (metering_key != null && metering_values == null)
        {
        	metering_values = "matrix,center,spot";
        }
        if( metering_values != null && metering_values.length() > 0 ) {
            Log.d(TAG, "metering_values: " + metering_values);
            String [] meterings_array = metering_values.split(",");
            List<String> values = null;
            if( meterings_array != null && meterings_array.length > 0 ) {
            	values = camera_features.supported_metering_values = new ArrayList<String>();
                for(int i=0;i<meterings_array.length;i++) {
                    values.add(meterings_array[i]);
                }
            }
        }
        if( camera_features.supported_metering_values == null || camera_features.supported_metering_values.size() <= 0 || (metering_key == null) ) {
            camera_features.is_metering_supported = false;
        }
        else {
    		camera_features.is_metering_supported = true;
        }
    }
    /**
     * Builds a capability snapshot from one parameter read; when parameters cannot be read every
     * field keeps its constructor default. The four probes at the end also set iso_key,
     * shutter_key and metering_key as a side effect, which is why this must run before the setters
     * that use those keys.
     */
    @SuppressLint("NewApi")
    CameraFeatures getCameraFeatures() {
        Camera.Parameters parameters = this.getParameters();
        CameraFeatures camera_features = new CameraFeatures();
        if( parameters != null ) {
            camera_features.is_zoom_supported = parameters.isZoomSupported();
            if( camera_features.is_zoom_supported ) {
                camera_features.max_zoom = parameters.getMaxZoom();
                try {
                    // A zoom ratio list that fails to parse disables zoom entirely:
                    // is_zoom_supported false, max_zoom 0 and zoom_ratios null.
                    camera_features.zoom_ratios = parameters.getZoomRatios();
                }
                catch(NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException in getZoomRatios()");
                    e.printStackTrace();
                    camera_features.is_zoom_supported = false;
                    camera_features.max_zoom = 0;
                    camera_features.zoom_ratios = null;
                }
            }
            // Face detection counts as supported when the driver can report at least one face.
            camera_features.supports_face_detection = parameters.getMaxNumDetectedFaces() > 0;
            List<Camera.Size> camera_picture_sizes = parameters.getSupportedPictureSizes();
            camera_features.picture_sizes = new ArrayList<Size>();
            for(Camera.Size camera_size : camera_picture_sizes) {
                camera_features.picture_sizes.add( new Size(camera_size) );
            }
            Log.d(TAG, "get preview fps range");
            camera_features.has_current_fps_range = false;
            try {
                // Fills the preallocated two-slot array in place; has_current_fps_range stays
                // false if the driver value fails to parse.
                parameters.getPreviewFpsRange(camera_features.current_fps_range);
                camera_features.has_current_fps_range = true;
                Log.d(TAG, "    current fps range: " + camera_features.current_fps_range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] + " to " + camera_features.current_fps_range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
            catch(NumberFormatException e) {
                Log.d(TAG, "parameters.getPreviewFpsRange failed!");
                e.printStackTrace();
            }

            List<String> supported_flash_modes = parameters.getSupportedFlashModes(); // Android format
            camera_features.supported_white_balance_values = parameters.getSupportedWhiteBalance();
            camera_features.supported_flash_values = convertFlashModesToValues(supported_flash_modes); // convert to our format
            List<String> supported_focus_modes = parameters.getSupportedFocusModes(); // Android format
            camera_features.supported_focus_values = convertFocusModesToValues(supported_focus_modes); // convert to our format

            camera_features.is_exposure_lock_supported = parameters.isAutoExposureLockSupported();
            camera_features.is_video_stabilization_supported = parameters.isVideoStabilizationSupported();
            camera_features.min_exposure = parameters.getMinExposureCompensation();
            camera_features.max_exposure = parameters.getMaxExposureCompensation();
            camera_features.step_exposure = parameters.getExposureCompensationStep();

            // A null video size list is replaced by the preview size list, so video_sizes is never
            // null once parameters were read.
            List<Camera.Size> camera_video_sizes = parameters.getSupportedVideoSizes();
            if( camera_video_sizes == null ) {
                Log.d(TAG, "take video_sizes from preview sizes");
                camera_video_sizes = parameters.getSupportedPreviewSizes();
            }
            camera_features.video_sizes = new ArrayList<Size>();
            for(Camera.Size camera_size : camera_video_sizes) {
                camera_features.video_sizes.add( new Size(camera_size) );
            }
            //get Preview Sizes
            List<Camera.Size> camera_preview_sizes = parameters.getSupportedPreviewSizes();
            camera_features.preview_sizes = new ArrayList<Size>();
            for (Camera.Size camera_size : camera_preview_sizes) {
                camera_features.preview_sizes.add(new Size(camera_size));
            }

            getSupportedIso(parameters,camera_features);
            getSupportedShutterSpeed(parameters,camera_features);
            getSupportedMeteringMode(parameters, camera_features);
            getSupportedAntibandingMode(parameters,camera_features);
            Log.d(TAG, "camera parameters: " + parameters.flatten());

        }
        return camera_features;
    }

    /**
     * Plain capability record filled by getCameraFeatures; lists stay null and flags false for
     * anything the driver did not report.
     */
    static class CameraFeatures {
        boolean is_zoom_supported;
        int max_zoom;
        List<Integer> zoom_ratios; // 100x zoom factor
        boolean supports_face_detection;
        List<Size> picture_sizes;
        List<Size> video_sizes;
        List<Size> preview_sizes;
        boolean has_current_fps_range; // whether current_fps_range is available
        int [] current_fps_range; // if has_current_fps_range==true, this holds the min and max fps values for the current range
        List<String> supported_flash_values; // our format
        /**
         * Raw ISO tokens as published by the driver, such as auto or 100, with ISO_HJR removed.
         */
        List<String> supported_iso_values;
        List<String> supported_white_balance_values;
        List<String> supported_focus_values; // our format
        List<String> supported_shutter_speed_values;
        List<String> supported_antibanding_values;
        List<String> supported_metering_values;
        boolean is_exposure_lock_supported;
        boolean is_video_stabilization_supported;
        int min_exposure;
        int max_exposure;
        float step_exposure; /* exposure_step * exposure - e.g., if 0.5, then exposure=-4 corresponds to -2 EV, or 2 would correspond to +1EV */
        boolean is_shutter_speed_supported;
        boolean is_iso_supported;
        boolean is_antibanding_supported;
        boolean is_metering_supported;

        CameraFeatures() {
            this.is_zoom_supported = false;
            this.max_zoom = 0;
            this.zoom_ratios = null;
            this.supports_face_detection = false;
            this.picture_sizes = null;
            this.video_sizes = null;
            this.preview_sizes = null;
	        this.has_current_fps_range = false;
            // Allocated here so getPreviewFpsRange can write into it in place; slots follow
            // PREVIEW_FPS_MIN_INDEX and PREVIEW_FPS_MAX_INDEX.
            this.current_fps_range = new int[2];
            this.supported_flash_values = null;
            this.supported_iso_values = null;
            this.supported_white_balance_values = null;
            this.supported_focus_values = null;
            this.is_exposure_lock_supported = false;
            this.is_video_stabilization_supported = false;
            this.min_exposure = 0;
            this.max_exposure = 0;
            this.step_exposure = 0.0f;
            this.supported_shutter_speed_values = null;
            this.is_shutter_speed_supported = false;
            this.is_iso_supported = false;
            this.supported_antibanding_values =null;
            this.supported_metering_values = null;
            this.is_metering_supported = false;
            this.is_antibanding_supported = false;
        }
    }
    
    /**
     * Width and height copied out of Camera.Size so callers hold plain values independent of the
     * platform type.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Size(Camera.Size camera_size) {
            this.width = camera_size.width;
            this.height = camera_size.height;
        }
    }
    
    /**
     * Result of checkModeIsSupported: the list that was searched and the value actually chosen
     * from it.
     */
    class SupportedValues {
        List<String> values = null;
        String selected_value = null;

        SupportedValues(List<String> values, String selected_value) {

            this.values = values;
            this.selected_value = selected_value;
        }
    }

    /**
     * Picks a value from values, or returns null for a null or empty list. A case-insensitive
     * exact match wins; otherwise the first entry containing value as a case-sensitive substring;
     * otherwise default_value if listed, else the first entry. For [auto, night, night-portrait]:
     * "NIGHT" gives night, "portrait" gives night-portrait, "xyz" gives auto.
     */
    SupportedValues checkModeIsSupported(List<String> values, String value, String default_value) {
        if( values != null && values.size() > 0 ) {
            // first check for exact match
            for(String this_value: values) {
                if( this_value.equalsIgnoreCase(value) ) {
                    return new SupportedValues(values, this_value);
                }
            }
            // now check for approx match
            for(String this_value: values) {
                if( this_value.contains(value) )
                {
                    value = this_value;
                    break;
                }
            }
            // After the substring pass value may already be a listed entry; this branch handles
            // the no-match case.
            if( !values.contains(value) ) {
                Log.d(TAG, "value not valid!");
                if( values.contains(default_value) ) {
                    value = default_value;
                }
                else {
                    value = values.get(0);
                }
                Log.d(TAG, "value is now: " + value);
            }
            return new SupportedValues(values, value);
        }
        return null;
    }

    /**
     * Defaults handed to checkModeIsSupported; the focus and flash defaults use this app's own
     * string format, the others the platform or driver format.
     */
    String getDefaultSceneMode() {
        return Camera.Parameters.SCENE_MODE_AUTO;
    }

    String getDefaultColorEffect() {
        return Camera.Parameters.EFFECT_NONE;
    }

    String getDefaultWhiteBalance() {
        return Camera.Parameters.WHITE_BALANCE_AUTO;
    }

    String getDefaultISO(){
    	return "auto";
    }

    String getDefaultFocusMode() {
        return "focus_mode_auto";
    }
    
	String getDefaultFlashMode(){
		return "flash_auto";
	}
	String getDefaultAntibandingMode(){
		return Camera.Parameters.ANTIBANDING_AUTO;
	}
	String getDefaultMeteringMode(){
		// "spot" appears in both fixed metering lists built by getSupportedMeteringMode.
		return "spot";
	}
    /**
     * Filters the driver scene modes: barcode is always dropped, and night on one device model.
     * Returns an empty list, never null, when parameters or the list are missing.
     */
    List<String> getSupportedSceneModes(Camera.Parameters parameters) {
        List<String> supported_values = new ArrayList<String>();
    	    if( parameters != null ) {
                List<String> values = parameters.getSupportedSceneModes();
                String model = Build.MODEL;
                if( values != null && values.size() > 0 ) {
                        for(String value : values) {
                                if( value.equals(Camera.Parameters.SCENE_MODE_BARCODE) ) {
                                        continue;		
                                }
                                else if( model.equals("ASUS_Z008DC") && value.equals(Camera.Parameters.SCENE_MODE_NIGHT) ) {
                                    // night mode is left out on this model
                                    continue;
                                }
                                supported_values.add(value);
                        }
                    return supported_values;
                }
            }
        return supported_values;
    }

    /**
     * Resolves value through checkModeIsSupported and writes it only when it differs from the
     * current scene mode, avoiding a needless driver write. Returns null, writing nothing, when no
     * scene modes are available.
     */
    SupportedValues setSceneMode(String value) {
        String default_value = getDefaultSceneMode();
        Camera.Parameters parameters = this.getParameters();
        SupportedValues supported_values = null;
        if( parameters != null ) {
            List<String> values = getSupportedSceneModes(parameters);
            supported_values = checkModeIsSupported(values,value,default_value);
            if( supported_values != null ) {
                if( !parameters.getSceneMode().equals(supported_values.selected_value) ) {
                    parameters.setSceneMode(supported_values.selected_value);
                    setCameraParameters(parameters);
                }
            }
        }
        return supported_values;
    }

    String getSceneMode() {
        Camera.Parameters parameters = this.getParameters();
        String value = null;
        if( parameters != null ) {
            value = parameters.getSceneMode();
        }
        return value;
    }

    /**
     * Filters color effects: posterize and solarize are removed on several models, and on two more
     * only when this camera is front-facing. Never returns null.
     */
    List<String> getSupportedColorEffects(Camera.Parameters parameters) {
        List<String> supported_values = new ArrayList<String>();
        if( parameters != null ) {
            List<String> values = parameters.getSupportedColorEffects();
            String model = Build.MODEL;
            if( values != null && values.size() > 0 ) {
            	for(String value : values) {
            		if( (model.equals("SM-G9006V") || model.equals("SM-G900I") || model.equals("SM-N9006")) && (value.equals(Camera.Parameters.EFFECT_POSTERIZE) || value.equals(Camera.Parameters.EFFECT_SOLARIZE)) ) {
					// posterize/solarize are left out on these models
                        continue;
                    }
            		else if( (model.equals("GT-N7100") || model.equals("GT-I9300")) && (isFrontFacing() && (value.equals(Camera.Parameters.EFFECT_POSTERIZE) || value.equals(Camera.Parameters.EFFECT_SOLARIZE))) ) {
					// and on the front camera of these models
                        continue;
                    }
            		supported_values.add(value);
                }
                return supported_values;
            }
        }
        return supported_values;
    }
    
    /**
     * Same resolve-then-write-if-changed pattern as setSceneMode, against the filtered effect list
     * with none as default.
     */
    SupportedValues setColorEffect(String value) {
        String default_value = getDefaultColorEffect();
        Camera.Parameters parameters = this.getParameters();
        SupportedValues supported_values = null;
        if( parameters != null ) {
            List<String> values = getSupportedColorEffects(parameters);
            supported_values = checkModeIsSupported(values,value,default_value);
            if( supported_values != null ) {
                if( !parameters.getColorEffect().equals(supported_values.selected_value) ) {
                    parameters.setColorEffect(supported_values.selected_value);
                    setCameraParameters(parameters);
                }
            }
        }
        return supported_values;
    }

    /**
     * Uses the driver white-balance list unfiltered; a null list makes checkModeIsSupported return
     * null and nothing is written.
     */
    SupportedValues setWhiteBalance(String value) {
        String default_value = getDefaultWhiteBalance();
        Camera.Parameters parameters = this.getParameters();
        SupportedValues supported_values = null;
        if( parameters != null ) {
            List<String> values = parameters.getSupportedWhiteBalance();
            supported_values = checkModeIsSupported(values,value,default_value);
            if( supported_values != null ) {
                if( !parameters.getWhiteBalance().equals(supported_values.selected_value) ) {
                    parameters.setWhiteBalance(supported_values.selected_value);
                    setCameraParameters(parameters);
                }
            }
        }
        return supported_values;
    }

    /**
     * Reads the current ISO through iso_key, which getCameraFeatures sets.
     */
    String getISO(){
    	Camera.Parameters parameters = this.getParameters();
    	String value = null;
    	if( parameters != null ) {
    		value = parameters.get(iso_key);
    	}
    	return value;
    }
    /**
     * Unlike the scene and effect setters, the value is checked against the caller's list,
     * normally supported_iso_values, and written on every call even when unchanged. Falls back to
     * auto, or to the first entry when auto is not listed.
     */
    SupportedValues setISO(List<String> values, String value){
    	String default_value = getDefaultISO();
    	Camera.Parameters parameters = this.getParameters();
    	SupportedValues supported_values = null;
    	if (values != null){
    		if (parameters != null){
    			supported_values = checkModeIsSupported(values, value, default_value);
    			if (supported_values != null){
					Log.d(TAG, "set: " +iso_key +" to: " +supported_values.selected_value);
					parameters.set(iso_key, supported_values.selected_value);
					setCameraParameters(parameters);
    			}
    		}
    	}
    	return supported_values;
    }

    /**
     * Same check-and-write pattern for antibanding, with auto as default; the write goes through
     * the platform setter rather than a stored key.
     */
    SupportedValues setAntibandingMode(List<String> values, String value){
    	Camera.Parameters parameters = this.getParameters();
    	SupportedValues supported_values = null;
    	if (values != null){
    		if (parameters != null){
    			supported_values = checkModeIsSupported(values, value, "auto");
    			if (supported_values != null){
    				Log.d(TAG, "set Antibanding to: " +supported_values.selected_value);
    				parameters.setAntibanding(supported_values.selected_value);
    				setCameraParameters(parameters);
    			}
    		}
    	}
    	return supported_values;
    }
	
    /**
     * Writes under metering_key, so getCameraFeatures must have found a key first; defaults to
     * spot.
     */
    SupportedValues setMeteringMode(List<String> values, String value){
    	Camera.Parameters parameters = this.getParameters();
    	SupportedValues supported_values = null;
    	if (values != null){
    		if (parameters != null){
    			supported_values = checkModeIsSupported(values, value, getDefaultMeteringMode());
    			if (supported_values != null){
    				Log.d(TAG, "set: " +metering_key +" to: " +supported_values.selected_value);
    				parameters.set(metering_key, supported_values.selected_value);
    				setCameraParameters(parameters);
    			}
    		}
    	}
    	return supported_values;
    }
    /**
     * Writes a string shutter value under shutter_key with auto as default; setShutterSpeed(int)
     * further down writes a different fixed key.
     */
    SupportedValues setShutterSpeed(List<String> values, String value){
    	Camera.Parameters parameters = this.getParameters();
    	SupportedValues supported_values = null;
    	if (values != null){
    		if (parameters != null){
    			supported_values = checkModeIsSupported(values, value, "auto");
    			if (supported_values != null){
    				Log.d(TAG, "set: " +shutter_key +" to: " +supported_values.selected_value);
    				parameters.set(shutter_key, supported_values.selected_value);
    				setCameraParameters(parameters);
    			}
    		}
    	}
    	return supported_values;
    }
    
    String getISOKey(){
    	Log.d(TAG, "getISOKey");
    	return iso_key;
    }
    
    /**
     * Returns a 0x0 size when parameters cannot be read, never null.
     */
    Size getPictureSize() {
        Camera.Parameters parameters = this.getParameters();
        Size current_size = null;
        if( parameters != null ) {
            Camera.Size camera_size = parameters.getPictureSize();
            current_size = new Size(camera_size);
        }
        else {
            current_size = new Size(0, 0);
        }
        return current_size;
    }

    /**
     * The log reads the size back from the local copy, so it shows what was requested, not what
     * the driver accepted.
     */
    void setPictureSize(int width, int height) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.setPictureSize(width, height);
            Log.d(TAG, "set picture size: " + parameters.getPictureSize().width + ", " + parameters.getPictureSize().height);
            this.setCameraParameters(parameters);
        }
    }
    
    Size getPreviewSize() {
        Camera.Parameters parameters = this.getParameters();
        Size current_size = null;
        if( parameters != null ) {
            Camera.Size camera_size = parameters.getPreviewSize();
            current_size = new Size(camera_size);

        }
        else {
            current_size = new Size(0, 0);
        }
        return current_size;
    }

    /**
     * A changed preview size is noticed by the next startPreview(PreviewChangeCallback), which
     * rebuilds the frame listener for it.
     */
    void setPreviewSize(int width, int height) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            Log.d(TAG, "current preview size: " + parameters.getPreviewSize().width + ", " + parameters.getPreviewSize().height);
            parameters.setPreviewSize(width, height);
            Log.d(TAG, "new preview size: " + parameters.getPreviewSize().width + ", " + parameters.getPreviewSize().height);
            this.setCameraParameters(parameters);
        }
    }
    
    void setVideoStabilization(boolean enabled) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.setVideoStabilization(enabled);
            this.setCameraParameters(parameters);
        }
    }
    
    boolean getVideoStabilization() {
        Camera.Parameters parameters = this.getParameters();
        boolean video_stabilization_enabled = false;
        if( parameters != null ) {
            video_stabilization_enabled = parameters.getVideoStabilization();
        }
        return video_stabilization_enabled;
    }

    /**
     * Range checking is left to the driver; a rejected quality is only counted.
     */
    void setJpegQuality(int quality) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.setJpegQuality(quality);
            this.setCameraParameters(parameters);
        }
    }
    
    /**
     * The value is a zoom index from 0 to max_zoom, not a ratio; zoom_ratios gives the ratio for
     * each index.
     */
    void setZoom(int value) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            Log.d(TAG, "zoom was: " + parameters.getZoom());
            parameters.setZoom(value);
            this.setCameraParameters(parameters);
        }
    }
    
    int getZoom() {
        Camera.Parameters parameters = this.getParameters();
        int current_zoom = 0;
        if( parameters != null ) {
            current_zoom = parameters.getZoom();
        }
        return current_zoom;
    }
    
    int getExposureCompensation() {
        Camera.Parameters parameters = this.getParameters();
        int current_exposure = 0;
        if( parameters != null ) {
            current_exposure = parameters.getExposureCompensation();
        }
        return current_exposure;
    }
    
    /**
     * Returns true only when the value differed and a write was attempted; a driver rejection
     * still returns true and only raises the failure counter. Units are steps of step_exposure.
     */
    boolean setExposureCompensation(int new_exposure) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            int current_exposure = parameters.getExposureCompensation();
            if( new_exposure != current_exposure ) {
                Log.d(TAG, "change exposure from " + current_exposure + " to " + new_exposure);
                parameters.setExposureCompensation(new_exposure);
                this.setCameraParameters(parameters);
                return true;
            }
        }
        return false;
    }

    /**
     * Values use the platform's frames-per-second times 1000 units, as returned by
     * getSupportedPreviewFpsRange.
     */
    void setPreviewFpsRange(int min, int max) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.setPreviewFpsRange(min, max);
            this.setCameraParameters(parameters);
        }
    }

    /**
     * Fills fps_range in place, which needs at least two slots. A parse failure sets both entries
     * to 0; unreadable parameters leave the array untouched.
     */
    void getPreviewFpsRange(int [] fps_range) {
        try {
            Camera.Parameters parameters = this.getParameters();
            if( parameters != null ) {
                parameters.getPreviewFpsRange(fps_range);
            }
        }
        catch(NumberFormatException e) {
            Log.d(TAG, "parameters.getPreviewFpsRange failed!");
            e.printStackTrace();
            fps_range[0] = 0;
            fps_range[1] = 0;
        }
    }

    /**
     * Returns an empty list instead of null when parameters cannot be read.
     */
    List<int[]> getSupportedPreviewFpsRange() {
        Camera.Parameters parameters = this.getParameters();
        return parameters != null ? parameters.getSupportedPreviewFpsRange() : new ArrayList<int[]>();
    }
    
    /**
     * Translates this app's focus string back to the platform mode. An unknown string is only
     * logged, but the unchanged parameters are still written.
     */
    void setFocusValue(String focus_value) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            if( focus_value.equals("focus_mode_auto") )
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            else if( focus_value.equals("focus_mode_manual") )
                parameters.setFocusMode("manual");
            else if( focus_value.equals("focus_mode_infinity") )
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            else if( focus_value.equals("focus_mode_macro") )
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            else if( focus_value.equals("focus_mode_fixed") )
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            else if( focus_value.equals("focus_mode_edof") )
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
            else if( focus_value.equals("focus_mode_continuous_video") )
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if( focus_value.equals("focus_mode_continuous_picture") ) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            else {
                Log.d(TAG, "setFocusValue() received unknown focus value " + focus_value);
            }
            this.setCameraParameters(parameters);
        }
    }
    
    public String getFocusMode() {
        Camera.Parameters parameters = this.getParameters();
        String focus_mode = null;
        if( parameters != null ) {
            focus_mode = parameters.getFocusMode();
        }
        return focus_mode;
    }
    
    /**
     * Returns an empty string for unknown values, which setFlashValue treats as "do nothing".
     */
    private String convertFlashValueToMode(String flash_value) {
        String flash_mode = "";
        if( flash_value.equals("flash_off") )
            flash_mode = Camera.Parameters.FLASH_MODE_OFF;
        else if( flash_value.equals("flash_auto") )
            flash_mode = Camera.Parameters.FLASH_MODE_AUTO;
        else if( flash_value.equals("flash_on") )
            flash_mode = Camera.Parameters.FLASH_MODE_ON;
        else if( flash_value.equals("flash_torch") )
            flash_mode = Camera.Parameters.FLASH_MODE_TORCH;
        else if( flash_value.equals("flash_red_eye") )
            flash_mode = Camera.Parameters.FLASH_MODE_RED_EYE;
        return flash_mode;
    }
    
    /**
     * Switches the flash to the mode for an app flash string. Nothing happens when parameters are
     * unreadable, when the device reports no current flash mode, for an unknown string, or when
     * the mode is already current.
     */
    void setFlashValue(String flash_value) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null && parameters.getFlashMode() != null) {
            String flash_mode = convertFlashValueToMode(flash_value);
            Log.d(TAG, "setFlashValue: " + flash_mode+" "+parameters.getFlashMode());
            if( flash_mode.length() > 0 ) {
                if( !flash_mode.equals(parameters.getFlashMode()) ) {
                    // Leaving torch for another lit mode takes two writes: torch off first, then
                    // the new mode. Torch to flash_on writes off, re-reads, then writes on; torch
                    // to flash_off needs only the final write.
                    if( parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) && !flash_mode.equals(Camera.Parameters.FLASH_MODE_OFF) ) {
                        Log.d(TAG, "first turn torch off");
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        this.setCameraParameters(parameters);
                        // Re-read so the second change starts from the driver's state after the
                        // first write; null here skips the second write.
                        parameters = this.getParameters();
                    }
                    if( parameters != null ) {
                        parameters.setFlashMode(flash_mode);
                        this.setCameraParameters(parameters);
                    }
                }
            }
        }
    }
    
    /**
     * Inverse of convertFlashValueToMode; a null or unknown mode gives an empty string.
     */
    private String convertFlashModeToValue(String flash_mode) {
        Log.d(TAG, "convertFlashModeToValue: " + flash_mode);
        String flash_value = "";
        if( flash_mode != null ) {
            if( flash_mode.equals(Camera.Parameters.FLASH_MODE_OFF) )
                flash_value = "flash_off";
            else if( flash_mode.equals(Camera.Parameters.FLASH_MODE_AUTO) )
                flash_value = "flash_auto";
            else if( flash_mode.equals(Camera.Parameters.FLASH_MODE_ON) )
                flash_value = "flash_on";
            else if( flash_mode.equals(Camera.Parameters.FLASH_MODE_TORCH) )
                flash_value = "flash_torch";
            else if( flash_mode.equals(Camera.Parameters.FLASH_MODE_RED_EYE) )
                flash_value = "flash_red_eye";
        }
        return flash_value;
    }
    
    /**
     * Empty string when parameters cannot be read or the device reports no flash mode.
     */
    public String getFlashValue() {
        Camera.Parameters parameters = this.getParameters();
        String flash_value = "";
        if( parameters != null ) {
            String flash_mode = parameters.getFlashMode();
            flash_value = convertFlashModeToValue(flash_mode);
        }
        return flash_value;
    }
    
    public String getWhiteBalanceValue() {
        Camera.Parameters parameters = this.getParameters();
        String white_balance = null;
        if( parameters != null ) {
            white_balance = parameters.getWhiteBalance();
        }
        return white_balance;
    }

    /**
     * Skipped when the focus mode is continuous-video or null; otherwise the hint is written
     * whether true or false.
     */
    void setRecordingHint(boolean hint) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            String focus_mode = parameters.getFocusMode();
            if( focus_mode != null && !focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
                parameters.setRecordingHint(hint);
                this.setCameraParameters(parameters);
            }
        }
    }
    
    void setAutoExposureLock(boolean enabled) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.setAutoExposureLock(enabled);
            this.setCameraParameters(parameters);
        }
    }
    
    void setRotation(int rotation) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.setRotation(rotation);
            this.setCameraParameters(parameters);
        }
    }
    
    /**
     * Replaces every GPS field attached to captured pictures with this fix; location must not be
     * null.
     */
    void setLocationInfo(Location location) {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.removeGpsData();
            // Seconds since the epoch from the system clock; replaced below by the fix time when
            // the location carries one.
            parameters.setGpsTimestamp(System.currentTimeMillis()/1000);
            parameters.setGpsLatitude(location.getLatitude());
            parameters.setGpsLongitude(location.getLongitude());
            parameters.setGpsProcessingMethod(location.getProvider());
            if( location.hasAltitude() ) {
                parameters.setGpsAltitude(location.getAltitude());
            }
            else {
                // Altitude 0 is written when the fix carries none.
                parameters.setGpsAltitude(0);
            }

            // getTime is in milliseconds, so dividing by 1000 keeps both timestamps in seconds; a
            // time of 0 keeps the system-clock value.
            if( location.getTime() != 0 ) {
                parameters.setGpsTimestamp( location.getTime() / 1000 );
            }
            this.setCameraParameters(parameters);
        }
    }
    
    void removeLocationInfo() {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            parameters.removeGpsData();
            this.setCameraParameters(parameters);
        }
    }

    /**
     * Shutter sound control exists only from API 17; on older releases this does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void enableShutterSound(boolean enabled) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            if( this.camera != null ) {
                this.camera.enableShutterSound(enabled);
            }
        }
    }
    
    /**
     * Rectangle and weight turned into a Camera.Area by setFocusAndMeteringArea; the rect uses the
     * platform's -1000 to 1000 coordinate space.
     */
    static class Area {
        public Rect rect;
        public int weight;

        public Area(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }
    }
    
    /**
     * Writes the areas as focus areas, only when the driver supports focus areas and the focus
     * mode is auto, macro or a continuous mode; returns whether they were written. Metering areas
     * are not set here, their absence is only logged. areas must not be null, and an empty list is
     * passed through unchanged.
     */
    boolean setFocusAndMeteringArea(List<Area> areas) {
        boolean has_set_areas = false;
        List<Camera.Area> camera_areas = new ArrayList<Camera.Area>();
        for(Area area : areas) {
            camera_areas.add(new Camera.Area(area.rect, area.weight));
        }
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            String focus_mode = parameters.getFocusMode();
            if( parameters.getMaxNumFocusAreas() != 0 && focus_mode != null && ( focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) ) {
                parameters.setFocusAreas(camera_areas);
                if( parameters.getMaxNumMeteringAreas() == 0 ) {
                    Log.d(TAG, "metering areas not supported");
                }
                this.setCameraParameters(parameters);
                has_set_areas = true;
            }
            else {
                parameters.getMaxNumMeteringAreas();
            }
        }
        return has_set_areas;
    }

    /**
     * True only for auto, macro, continuous-picture and continuous-video, the same four modes
     * setFocusAndMeteringArea accepts; infinity, fixed, edof and manual give false.
     */
    boolean supportsAutoFocus() {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            String focus_mode = parameters.getFocusMode();
            Log.d(TAG, "supportsAutoFocus: " + focus_mode);
            if( focus_mode != null && ( focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * False when parameters are unreadable or the focus mode is null.
     */
    boolean focusIsVideo() {
        Camera.Parameters parameters = this.getParameters();
        boolean focus_is_video = false;
        if( parameters != null ) {
            String current_focus_mode = parameters.getFocusMode();
            if( current_focus_mode != null && current_focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
                focus_is_video = true;
            }
            Log.d(TAG, "current_focus_mode: " + current_focus_mode);
            Log.d(TAG, "focus_is_video: " + focus_is_video);
        }
        return focus_is_video;
    }
    
    boolean focusIsAuto() {
        Camera.Parameters parameters = this.getParameters();
        boolean focus_is_auto = false;
        if( parameters != null ) {
            String current_focus_mode = parameters.getFocusMode();
            if( current_focus_mode != null && current_focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ) {
                focus_is_auto = true;
            }
        }
        return focus_is_auto;
    }
    
    /**
     * Takes the camera back after unlock(); the platform throws IOException if that fails.
     */
    void reconnect() throws IOException {
        if( this.camera != null ) {
            this.camera.reconnect();
        }
    }

    void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if( this.camera != null ) {
            this.camera.setPreviewDisplay(holder);
        }
    }

    interface PreviewChangeCallback{
    	void onPreviewChange();
    }
    /**
     * Starts preview with the frame listener attached. The listener is rebuilt only when the
     * preview size differs from preview_width and preview_height, so a size change through
     * setPreviewSize takes effect here. A listener must exist by this point, so the first call
     * needs readable parameters.
     */
    void startPreview(PreviewChangeCallback mCallback) {
    	Camera.Parameters mParameters = getParameters();
    	if (mParameters != null){
    		Camera.Size currentPreviewSize = mParameters.getPreviewSize();
    		if (preview_width != currentPreviewSize.width || preview_height != currentPreviewSize.height){
    			preview_width = currentPreviewSize.width;
    			preview_height = currentPreviewSize.height;
    			mPreviewCallbackListener = new PreviewCallbackListener(preview_width,preview_height);
    		}
    	}
    	// Detection starts off; autoFocus switches it on and the focus callback or cancelAutoFocus
    	// switches it off.
    	mPreviewCallbackListener.disableDetect();
        if( this.camera != null ) {
        	camera.setPreviewCallback(mPreviewCallbackListener);
            this.camera.startPreview();
        }
    }
    
    /**
     * Starts preview without attaching a listener; after stopPreview(), which clears the callback,
     * preview restarted here delivers no frames to the listener.
     */
    void startPreview(){
    	if( this.camera != null ) {
            this.camera.startPreview();
        }
    }

    /**
     * Clears the frame callback before stopping; startPreview(PreviewChangeCallback) reattaches
     * it.
     */
    void stopPreview() {
        if( this.camera != null ) {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
        }
    }

    void startFaceDetection() {
        if( this.camera != null ) {
            this.camera.startFaceDetection();
        }
    }
    
    /**
     * A RuntimeException from the driver is printed and swallowed.
     */
    void stopFaceDetection() {
        if( this.camera != null ) {
            try {
                this.camera.stopFaceDetection();
            }
            catch(RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Score and rect taken from a platform face; rect refers to the same Rect object as the
     * platform face.
     */
    static class Face {
        public int score;
        public Rect rect;

        Face(Camera.Face camera_face) {
            this.score = camera_face.score;
            this.rect = camera_face.rect;
        }
    }
    
    interface FaceDetectionListener {
        void onFaceDetection(Face [] faces);
    }
    
    /**
     * Wraps the listener in a platform callback that converts each Camera.Face into a Face; with a
     * null listener the faces are converted and then dropped.
     */
    void setFaceDetectionListener(final FaceDetectionListener listener) {
        if( this.camera != null ) {
            class CameraFaceDetectionListener implements Camera.FaceDetectionListener {
                @Override
                public void onFaceDetection(Camera.Face[] camera_faces, Camera camera) {
                    Face [] faces = new Face[camera_faces.length];
                    for(int i=0;i<camera_faces.length;i++) {
                        faces[i] = new Face(camera_faces[i]);
                    }
                    if( listener != null ) {
                        listener.onFaceDetection(faces);
                    }
                }
            }

            this.camera.setFaceDetectionListener( new CameraFaceDetectionListener() );
        }
    }

    interface OnErrorListener {
        public void onErrorListener(int error);
    }

    /**
     * Forwards every error except CAMERA_ERROR_EVICTED. The listener must not be null, since
     * unlike the face listener it is called without a check.
     */
    void setOnErrorListener(final OnErrorListener listener) {
        if( this.camera != null ) {
            class CameraOnErrorListener implements Camera.ErrorCallback {
                @Override
                public void onError(int error, Camera camera) {
                    if (error != CAMERA_ERROR_EVICTED){
                        listener.onErrorListener(error);
                    }
                }
            }

            this.camera.setErrorCallback(new CameraOnErrorListener());
        }
    }

    /**
     * distance and level come from the preview frame listener and are 0 when there is none; the
     * last flag is isDistanceClose at callback time.
     */
    interface AutoFocusCallback {
        void onAutoFocus(boolean success,int distance,int level,boolean isDistance);
    }
   
    /**
     * Starts an auto-focus run plus, on the rear camera, a blocking LED measurement. Order:
     * refresh vendor readings, enable frame detection, pause 50 ms, call camera.autoFocus, then
     * take an LED-off reading, light the torch, take an LED-on reading, switch the torch off and
     * leave flash in on mode. The rear path alone sleeps 700 ms on the calling thread. With no
     * camera the focus and LED steps are skipped. Always returns -1.
     */
    int autoFocus(final AutoFocusCallback cb,boolean isRear) {
        final Camera.AutoFocusCallback camera_cb = new Camera.AutoFocusCallback() {
            // Runs when the driver reports the focus result, or directly on a start failure. It
            // stops frame detection, stores the frame brightness in mPreviewY and reads distance
            // and level; isDistanceClose uses whichever LED readings are stored when it runs,
            // which for the rear camera depends on when the driver calls back relative to the LED
            // sequence.
            public void onAutoFocus(boolean success, Camera camera) {
            	int distance = 0;
            	int level = 0;
            	if (mPreviewCallbackListener != null){
                mPreviewCallbackListener.disableDetect();
                	setPreviewY(mPreviewCallbackListener.getBrightness());
                	distance = mPreviewCallbackListener.getFocusDistance();
                	level = mPreviewCallbackListener.getLuminanceLevel();
            	}
                if( cb != null ) {
                    cb.onAutoFocus(success, distance, level,isDistanceClose());
                }
            }
        };

        // Refresh the cached vendor ISO, exposure, environment and luma fields before focusing
        // starts.
        getASUSISO();
    	getASUSExposureTime();
    	getBaseBrightness();
    	getASUSLuma();	

        if (mPreviewCallbackListener != null){
        	// Frame analysis runs from here until the focus callback or cancelAutoFocus turns it
        	// off.
        	mPreviewCallbackListener.enableDetect();
        }
        // The 50 ms pause happens only once startPreview(PreviewChangeCallback) has recorded a
        // preview size, and it blocks the calling thread.
        if (preview_width > 0 && preview_height > 0){
	        try {
	            Thread.sleep(50);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
        }
        if( this.camera != null ) {
	    	try {
	            this.camera.autoFocus(camera_cb);
	        }
	        catch(RuntimeException e) {
                e.printStackTrace();
                // call the callback, so the application isn't left waiting
                if( camera_cb != null ) {
                    camera_cb.onAutoFocus(false,camera);
                }
            }
	        // The LED-off reading must come first, because the LED-on pass compares against the
	        // ledOffEv and ledOffISO it stores.
	        if (isRear){
        		try {
	   				checkEnvironmentLight(this.getExposureTime(),this.getASUSISO(), this.getASUSColorTemp(), false);
	    			Thread.sleep(200);
	    			openLed();
	          		Thread.sleep(300);
	    			checkEnvironmentLight(this.getExposureTime(),this.getASUSISO(), this.getASUSColorTemp(), true);
	          		Thread.sleep(200);
	          		closeLed();
	          		// Flash stays in on mode after the measurement, replacing whatever flash mode
	          		// was set before.
	          		setFlashOn();
	    		}catch (InterruptedException e) {
		            e.printStackTrace();
		     	}
	        }else{
	        	// With all four at zero, isDistanceClose returns false: 0 falls in the first band
	        	// and an ISO change of 0 is below 50.
	        	ledOffISO = 0.0f;
	        	ledOnISO = 0.0f;
	        	ledOffEv = 0.0f;
	        	ledOnEv = 0.0f;// reset to 0
	        }
        }
        return -1;
    }
    

    public float getLedOffISO() {
		return ledOffISO;
	}

	public float getLedOnISO() {
		return ledOnISO;
	}

	public float getLedOffEv() {
		return ledOffEv;
	}

	public float getLedOnEv() {
		return ledOnEv;
	}
	
	public void setEnvLightHight(boolean bEnvLightHight) {
        this.bEnvLightHight = bEnvLightHight;
    }
	
	public boolean isEnvLightHight() {
        return this.bEnvLightHight;
    }
    
	/**
	 * Judges near focus by how far the ISO moved when the torch was lit, with a threshold chosen
	 * by the LED-off ISO band: up to 800 needs a change of at least 50; up to 3500 at least 500
	 * with LED-on ISO at most 1000 or at least 2500; up to 6000 at least 3500; above that at least
	 * 7000 with LED-on ISO at most 3500.
	 */
	public boolean isDistanceClose(){
		boolean bNearFocus = true;
		if (ledOffISO <= 800.0f){
			if (!(Math.abs(ledOffISO - ledOnISO) >= 50.0f)){
				bNearFocus = false;
			}
		}else if(ledOffISO <= 3500.0f){
			// Off 2000, on 1200: the change of 800 passes, but 1200 lies between 1000 and 2500, so
			// the result is false. Off 400, on 300 in the first band: change 100, true.
			if (!((Math.abs(ledOffISO - ledOnISO) >= 500.0f) && ((ledOnISO <= 1000.0f) || (ledOnISO >= 2500.0f)))){
				bNearFocus = false;
			}
		}else if(ledOffISO <= 6000.0f){
			if (!(Math.abs(ledOffISO - ledOnISO) >= 3500.0f)){
				bNearFocus = false;
			}
		}else{
			if (!((Math.abs(ledOffISO - ledOnISO) >= 7000.0f) && (ledOnISO <= 3500.0f))){
				bNearFocus = false;
			}
		}
		return bNearFocus;
	}
	/**
	 * Stores one LED measurement and may set bEnvLightHight, never clearing it. ev is the integer
	 * exposure from getExposureTime, iso the vendor ISO, temperature the vendor color temperature.
	 * The returned flag reflects only the ev/ISO tests, not the temperature bands, which set
	 * bEnvLightHight alone.
	 */
	private boolean checkEnvironmentLight(float ev, float iso, float temperature, boolean isFlashOn) {
		boolean bLightHight = false;
		Log.d("jdoe", "log for find environment bug hight! EV: " + ev + " ISO: " + iso);
		// In either pass, an exposure value of 10000 or less with ISO 200 or less counts as
		// bright, e.g. ev 8000 with ISO 100.
		if ((ev <= 10000)&&(iso <= 200)){
			bLightHight = true;
			bEnvLightHight = true;
		}
		if (!isFlashOn){
			ledOffEv = ev;
			ledOffISO = iso;
			float iSP = ev;
			if (iSP > 1){
				// iSP is one million over ev, truncated to a whole number: ev 33333 gives 30, ev
				// 49000 gives 20. An ev of 1 or less uses the plain reciprocal.
				iSP = (int)((1.0f/iSP) * 1000000.0f);
			}else{
				iSP = 1.0f/iSP;
			}
			Log.d("CameraController", "temperature : " +temperature + " " +ev + " " + iso + " " +iSP);
				// Each color-temperature band has its own cut-off, and exactly at the cut-off ISO
				// decides. Temperature 4500, ev 33333 (iSP 30) and ISO 2000 is bright; the same
				// readings at temperature 6500 are not, because 2000 exceeds 1291.
				if (temperature <= 3000.0f){
					if ((iSP > 20.0f) || ((iSP == 20.0f) && (iso <= 2938.0f))){
						bEnvLightHight = true;
					}
				}else if (temperature >= 6000.0f){
					if ((iSP > 30.0f) || ((iSP == 30.0f) && (iso <= 1291.0f))){
						bEnvLightHight = true;
					}
				}else{
					if ((iSP > 30.0f) || ((iSP == 30.0f) && (iso <= 2205.0f))){
						bEnvLightHight = true;
					}
				}
		}else if(isFlashOn){
			ledOnEv = ev;
			if (iso <= 0.0f){
				// reading the ISO failed, fall back to the value without LED
				ledOnISO = ledOffISO;
			}else{
				ledOnISO = iso;
			}
			
			// Bright when lighting the torch changed neither exposure nor ISO and the LED-off
			// reading was already low, e.g. off and on both ev 9000 and ISO 400.
			float diffEv = Math.abs(ledOffEv - ledOnEv);
			float diffISO = Math.abs(ledOffISO - ledOnISO);
			Log.d("CameraController", "diffEv : " +diffEv + " " + diffISO + " " + ledOffEv + " " +ledOffISO);
			if ((diffEv == 0.0f && diffISO == 0.0f)&&((ledOffEv <= 10000.0f)&&(ledOffISO <= 800.0f))){
				bLightHight = true;
				bEnvLightHight = true;
			}
			
		}
		return bLightHight;
	}

	/**
	 * Refreshes env_iso and env_shutter from the vendor ISO and exposure keys, then returns -1
	 * whatever was read. An exposure string that is not an integer, such as one with a decimal
	 * point, leaves env_shutter unchanged.
	 */
	public int getBaseBrightness(){
		Camera.Parameters mASUSParameters = this.getParameters();
    	if (mASUSParameters != null){
    		String iso_string = mASUSParameters.get(KEY_ISO);
    		if (iso_string != null){
    			env_iso = Integer.valueOf(iso_string);
    		}
    		String exposure_time_string = mASUSParameters.get(KEY_EXPOSURE);
    		if (exposure_time_string != null){
    			try{
    				env_shutter = Integer.valueOf(exposure_time_string);
    			}catch (NumberFormatException e){
    				e.printStackTrace();
    			}
    		}
    	}
    	env_base_brightness = -1;
		return env_base_brightness;
	}
    /**
     * Also turns off the frame detection that autoFocus switched on, as the focus callback would.
     */
    void cancelAutoFocus() {
        if( this.camera != null ) {
            this.camera.cancelAutoFocus();
            if( mPreviewCallbackListener != null ) {
                mPreviewCallbackListener.disableDetect();
            }
        }
    }

    /**
     * Passing null resets areas to the driver default. Each kind is cleared only when the driver
     * supports at least one area, and parameters are written only when something changed.
     */
    void clearFocusAndMetering() {
        Camera.Parameters parameters = this.getParameters();
        if( parameters != null ) {
            boolean update_parameters = false;

            if( parameters.getMaxNumFocusAreas() > 0 ) {
                parameters.setFocusAreas(null);
                update_parameters = true;
            }
            if( parameters.getMaxNumMeteringAreas() > 0 ) {
                parameters.setMeteringAreas(null);
                update_parameters = true;
            }
            if( update_parameters ){
                this.setCameraParameters(parameters);
            }
        }
    }
    
    interface PictureCallback {
        void onPictureTaken(byte[] data);
    }
    
    /**
     * Wraps the app callbacks in platform ones and starts capture; a null raw callback requests no
     * raw data. The shutter callback plays sound 0 unless the mute preference is set.
     */
    void takePicture(final PictureCallback raw, final PictureCallback jpeg, boolean hasFlashWork) {
        Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
            public void onShutter() {
                Log.d(TAG, "shutterCallback.onShutter()");
                // The mute preference is checked again here because it is read when the shutter
                // fires, which can differ from its value when the callback was created.
                if( !CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getMuteSoundPreferenceKey(), false) )
                    SoundManager.getSingleton().play(0);
            }
        };
        Camera.PictureCallback camera_raw;
        if( raw == null )
            camera_raw = null;
        else {
            camera_raw = new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera cam) {
                    raw.onPictureTaken(data);
                }
            };
        }
        Camera.PictureCallback camera_jpeg = null;
        if( jpeg != null ) {
            camera_jpeg = new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera cam) {
                    // The platform stops preview after a capture, so the JPEG callback restarts it
                    // before handing on the data; with a null jpeg argument preview stays stopped.
                    if (cam != null)
                    {
                    	cam.stopPreview();
                    	cam.startPreview();
                    }
                    jpeg.onPictureTaken(data);
                }
            };
        }
        // When muted, no shutter callback is passed to the platform at all.
        if( CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getMuteSoundPreferenceKey(), false) )
            shutter = null;
        if( this.camera != null ) {
            this.camera.takePicture(shutter, camera_raw, camera_jpeg);
        }
    }

    /**
     * Derives the rotation for Camera.setDisplayOrientation from sensor orientation and screen
     * rotation in degrees. Front, orientation 270: degrees 0 gives 270, mirrored to 90; degrees 90
     * gives 360 % 360 = 0, which stays 0.
     */
    void setDisplayOrientation(int degrees) {
        int result = 0;
        if( camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            // compensate for mirror-image
            result = (camera_info.orientation + degrees) % 360;
            // The outer % 360 turns a 0 result into 0 rather than 360.
            result = (360 - result) % 360; // compensate the mirror
        }
        else {
            // Adding 360 keeps the operand non-negative before the modulo: back camera,
            // orientation 90, degrees 270 gives (90 - 270 + 360) % 360 = 180.
            result = (camera_info.orientation - degrees + 360) % 360;
        }
        Log.d(TAG, "    info orientation is " + camera_info.orientation);
        Log.d(TAG, "    setDisplayOrientation to " + result);
        if( this.camera != null ) {
            this.camera.setDisplayOrientation(result);
            this.display_orientation = result;
        }
    }
    
    int getDisplayOrientation() {
        return this.display_orientation;
    }
    
    int getCameraOrientation() {
        return this.camera_info.orientation;
    }

    boolean isFrontFacing() {
        return this.camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Queries a fresh CameraInfo, so it works for any id without an open controller.
     */
    static boolean isFrontFacing(int cameraId) {
        Camera.CameraInfo camera_info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camera_info);
        return camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
    
    /**
     * The platform requires unlock() before MediaRecorder takes the camera; reconnect() locks it
     * again.
     */
    void unlock() {
        if( this.camera != null ) {
            this.camera.unlock();
        }
    }
    
    /**
     * Hands this camera to the recorder; with a released camera nothing is set.
     */
    void initVideoRecorder(MediaRecorder video_recorder) {
        if( this.camera != null ) {
            video_recorder.setCamera(this.camera);
        }
    }
    
    /**
     * Only camera ids 0 and 1 get a facing line.
     */
    private static void dumpParameter(Camera.Parameters parameters, int cameraId){
    	if (parameters == null){
    		return;
    	}
        String SysVersion = android.os.Build.VERSION.RELEASE;
    	String parameter = parameters.flatten();
        // flatten() joins key=value pairs with semicolons, so each token logged below is one
        // parameter.
        StringTokenizer tokenizer = new StringTokenizer(parameter, ";");
        Log.d(TAG, "Dump all camera parameters start!");
        Log.d(TAG, "device name:"+android.os.Build.MODEL+"  system:"+SysVersion);
        if (cameraId == 0){
    		Log.d(TAG,"camer face is back");
    	}
    	if (cameraId == 1){
    		Log.d(TAG,"camer face is front");
    	}
    	while(tokenizer.hasMoreElements()){
    		Log.d(TAG, tokenizer.nextToken());
    	}
    	Log.d(TAG, "Dump all camera parameters end!");
    }
    
    /**
     * Writes the integer under its own fixed key, independent of shutter_key and of the list check
     * done by the String overload.
     */
    public void setShutterSpeed(int speed){
    	Camera.Parameters parameters = this.getParameters();
    	if( parameters != null ) {
        	Log.d(TAG, "set_shutter_speed  to: " + speed);
        	parameters.set("set_shutter_speed", speed);
        	setCameraParameters(parameters);
    	}
	}

	/**
	 * Reads the vendor timing key once and caches the string, so later driver changes are not
	 * seen. Returns it as a short, or -1 when the key is absent or parameters were unreadable; in
	 * the unreadable case nothing is cached and the next call reads again.
	 */
	public short getTiming(){
		if (asus_timing == null){
			Camera.Parameters mASUSParameters = this.getParameters();
	    	if (mASUSParameters != null){
	    		asus_timing = mASUSParameters.get(KEY_TIMING);
	    		if (asus_timing == null){
	    			asus_timing = KEY_TIMING;
	    		}
			}
        }
		if (asus_timing != null && !asus_timing.equals(KEY_TIMING)){
			return Short.valueOf(asus_timing);
		}else{
			return -1;
		}
	}
	
	/**
	 * True when the driver publishes both the vendor ISO and exposure keys. The answer is cached
	 * from the first readable parameters; unreadable parameters give false and leave the cache
	 * empty.
	 */
	public boolean isASUSNewImage(){
		if (asus_zenfone_image == null){
			Camera.Parameters mAsusParameters = this.getParameters();
	    	if (mAsusParameters != null){
	    		String iso_string = mAsusParameters.get(KEY_ISO);
	    		String exposure_time_string = mAsusParameters.get(KEY_EXPOSURE);
	    		if ((iso_string != null) && (exposure_time_string != null)){
	    			asus_zenfone_image = "new";
	    		}else{
	    			asus_zenfone_image = KEY_EXPOSURE;
	    		}
	    	}
        }
		if (asus_zenfone_image == null || asus_zenfone_image.equals(KEY_EXPOSURE)){
			return false;
        }else{
        	return true;
        }
	}
	
    /**
     * Writes the raw string under the "mode" key; a null value writes nothing.
     */
    public void setExposure(String value){
    	Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null){
			if (value != null){
				mAsusParameters.set("mode", value);
				setCameraParameters(mAsusParameters);
			}
    	}
	}
    
    /**
     * Writes the color temperature as an integer parameter; the getter below reads a different
     * key.
     */
    public void setASUSColorTemp(int temp) {
		Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null) {
			mAsusParameters.set("asus_color_temp",temp);
    	Log.d(TAG, "setASUSColorTemp : " + temp);
			setCameraParameters(mAsusParameters);
		}
	}
    
    /**
     * Reads the current color temperature from its own get key; 0 when absent. autoFocus passes
     * this to checkEnvironmentLight, where 0 falls in the at-or-below-3000 band.
     */
    public int getASUSColorTemp() {
    	Camera.Parameters mAsusParameters = this.getParameters();
    	if (mAsusParameters != null)
    	{
    		String string_temp = mAsusParameters.get("asus_get_color_temp");
    		Log.d(TAG, "temperature : " + string_temp);
			if(string_temp != null){
				return Integer.valueOf(string_temp);
    		}
		}
    	return 0;
    }
    
    public int getPreviewY(){
    	return mPreviewY;
    }
    
    public void setPreviewY(int y){
    	this.mPreviewY = y;
    }
    
	/**
	 * Sends the gain as its decimal string, e.g. 1.5f becomes "1.5"; setBGain does the same for
	 * blue.
	 */
	public void setRGain(float value) {
		Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null) {
			mAsusParameters.set("asus_set_r_gain", String.valueOf(value));
			setCameraParameters(mAsusParameters);
		}
	}

	public void setBGain(float value) {
		Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null) {
			mAsusParameters.set("asus_set_b_gain", String.valueOf(value));
			setCameraParameters(mAsusParameters);
		}
	}

	/**
	 * Reads the current red gain from a key separate from the one setRGain writes; -1 when absent
	 * or not a number. getBGain does the same for blue.
	 */
	public float getRGain() {
		Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null) {
			String r_gain = mAsusParameters.get("Xe_r_gain_str");
			if (r_gain != null) {
				try {
					return Float.valueOf(r_gain);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	public float getBGain() {
		Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null) {
			String b_gain = mAsusParameters.get("Xe_b_gain_str");
			if (b_gain != null) {
				try {
					return Float.valueOf(b_gain);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}
    
    /**
     * Updates the cached luma only on a successful parse, so an absent or malformed key returns
     * the previous reading, initially 0. The float ISO and exposure-time getters below follow the
     * same rule.
     */
    public float getASUSLuma(){
    	Camera.Parameters mAsusParameters = this.getParameters();
    	if (mAsusParameters != null){
    		String luma = mAsusParameters.get("Xe_luma");
    		if (luma != null){
    			try{
    				mASUSLuma = Float.valueOf(luma);
    			}catch (NumberFormatException e){
    				e.printStackTrace();
    			}
    		}
    	}
    	return mASUSLuma;
    }
    
    public float getASUSISO(){
    	Camera.Parameters mAsusParameters = this.getParameters();
    	if (mAsusParameters != null){
    		String iso = mAsusParameters.get("Xe_Iso");
    		if (iso != null){
    			try{
    				mASUSISO = Float.valueOf(iso);
    			}catch (NumberFormatException e){
    				e.printStackTrace();
    			}
    		}
    	}
    	return mASUSISO;
    }
    
    /**
     * Same key as the float ISO getter, returned unparsed; null when absent or unreadable.
     */
    public String getASUSISOStr(){
    	Camera.Parameters mAsusParameters = this.getParameters();
    	if (mAsusParameters != null){
    		String iso = mAsusParameters.get("Xe_Iso");
    		if (iso != null){
    			return iso;
    		}
    	}
    	return null;
    }
    
    public float getASUSExposureTime(){
    	Camera.Parameters mAsusParameters = this.getParameters();
    	if (mAsusParameters != null){
    		String exposureTime = mAsusParameters.get("Xe_exposure_time");
    		if (exposureTime != null){
    			try{
    				mASUSExposureTime = Float.valueOf(exposureTime);
    			}catch (NumberFormatException e){
    				e.printStackTrace();
    			}
    		}
    	}
    	return mASUSExposureTime;
    }    

    /**
     * Registers the focus-move callback and sets a single focus area covering the whole frame with
     * weight 1; a null callback or released camera does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback cb) {
    	if( cb != null && camera != null ) {
			camera.setAutoFocusMoveCallback(cb);
			Camera.Parameters parameters = getParameters();
			if( parameters != null ) {
				// focus area covering the whole frame
				List<Camera.Area> focus_areas = new ArrayList<Camera.Area>();
				focus_areas.add(new Camera.Area(new Rect(-1000, -1000, 1000, 1000), 1));
				parameters.setFocusAreas(focus_areas);
				// Written with camera.setParameters directly, so a driver rejection throws to the
				// caller instead of being counted in count_camera_parameters_exception.
				camera.setParameters(parameters);
			}
		}
    }
	/**
	 * Writes value under the image_optimize key with no check against a supported list.
	 */
	void setImageOptimize(String value){
		Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null){
			mAsusParameters.set("image_optimize",value);
	    	Log.i(TAG, "setImageOptimize : " + value);
			setCameraParameters(mAsusParameters);
    	}
	}
	/**
	 * Integer part of the same key the float getter above parses; returns 0 when the key is
	 * absent.
	 */
	public int getExposureTime(){
    	Camera.Parameters mAsusParameters = this.getParameters();
		if (mAsusParameters != null){
			String exposureTime = mAsusParameters.get("Xe_exposure_time");
        	Log.d(TAG, "Xe_exposure_time : " + exposureTime);
			if (exposureTime != null){
				// "33333.7" becomes 33333; this integer is the ev that autoFocus feeds to
				// checkEnvironmentLight.
				return Float.valueOf(exposureTime).intValue();
    		}
    	}
		return 0;
	}

	/**
	 * Torch mode keeps the LED lit continuously; autoFocus lights it between its two measurements.
	 */
	public void openLed(){
		Camera.Parameters mparaParameters = this.getParameters();
		if (mparaParameters != null){
			mparaParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			setCameraParameters(mparaParameters);
    	}
	}
	
	/**
	 * Used by autoFocus to end the lit measurement before switching flash to on mode.
	 */
	public void closeLed(){
		Camera.Parameters mparaParameters = this.getParameters();
		if (mparaParameters != null){
			mparaParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			setCameraParameters(mparaParameters);
    	}
	}

	/**
	 * autoFocus calls this last, so after a rear-camera focus run the flash mode is always on.
	 */
	public void setFlashOn(){
		Camera.Parameters mparaParameters = this.getParameters();
		if (mparaParameters != null){
			mparaParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			setCameraParameters(mparaParameters);
    	}
	}
}
