// Stands in for the phone's camera: a back camera whose pictures are the JPEG of a scene image.
package com.zalverex.asuszenflash3.standin;

import android.hardware.Camera;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BiConsumer;

/**
 * Use with @Config(shadows = ShadowStandInCamera.class). The scene is the JPEG file named by the
 * system property "standin.scene", else standin/scene.jpg beside this class on the class path.
 */
@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {
	public static final String SCENE_PROPERTY = "standin.scene";
	/**
	 * Told each flash mode the camera is switched to through setParameters, with the
	 * SystemClock.uptimeMillis() of the switch.
	 */
	public static BiConsumer<String, Long> flashModeListener;
	/**
	 * The "iso" parameter the camera had when it took the last picture.
	 */
	public static String isoOfLastPicture;
	/**
	 * The "rotation" parameter the camera had when it took the last picture.
	 */
	public static String rotationOfLastPicture;
	/**
	 * The ISO values the camera offers ("iso-values"), when set; else it names none.
	 */
	public static String isoValues;

	@RealObject
	private Camera camera;
	/**
	 * Last flash mode written to this camera.
	 */
	private String flashMode;

	/**
	 * Registers camera 0 as a back camera with the sensor at 90 degrees, as on a phone.
	 */
	public static void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	/**
	 * The bytes of the scene JPEG.
	 */
	public static byte[] sceneJpeg() throws IOException {
		String path = System.getProperty(SCENE_PROPERTY);
		if (path != null && path.length() > 0) {
			return Files.readAllBytes(Paths.get(path));
		}
		try (InputStream in = ShadowStandInCamera.class.getResourceAsStream("/standin/scene.jpg")) {
			if (in == null) {
				throw new IOException("standin/scene.jpg not on the class path");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters params = super.getParameters();
		if (isoValues != null) {
			params.set("iso-values", isoValues);
		}
		return params;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		super.setParameters(params);
		String mode = params.getFlashMode();
		if (mode != null && !mode.equals(flashMode)) {
			flashMode = mode;
			BiConsumer<String, Long> listener = flashModeListener;
			if (listener != null) {
				listener.accept(mode, SystemClock.uptimeMillis());
			}
		}
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		byte[] data;
		try {
			data = sceneJpeg();
		} catch (IOException e) {
			throw new RuntimeException("takePicture failed", e);
		}
		isoOfLastPicture = camera.getParameters().get("iso");
		rotationOfLastPicture = camera.getParameters().get("rotation");
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(data, camera);
		}
	}
}
