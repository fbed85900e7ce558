package com.zalverex.asuszenflash3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allavan.sciflycam.utils.Constants;

/**
 * Entry for another app's IMAGE_CAPTURE. It keeps the caller's extras (EXTRA_OUTPUT among them),
 * starts CameraActivity with Constants.TAKE_PHOTO_ACTION and those extras, and hands the caller
 * RESULT_OK or RESULT_CANCELED once CameraActivity is done. It shows nothing itself.
 */
public class TakePhotoActivity extends Activity {

	private static final int REQUEST_TAKE_PHOTO = 1;

	private static Bundle sExtras = null;

	private static int sResultCode = RESULT_CANCELED;

	/**
	 * The extras of the capture request now being served; CameraActivity reads EXTRA_OUTPUT
	 * from them.
	 */
	public static Bundle getExtras() {
		return sExtras;
	}

	/**
	 * CameraActivity's final code for the capture (RESULT_OK or RESULT_CANCELED).
	 */
	public static void setResultCode(int resultCode) {
		sResultCode = resultCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sExtras = getIntent().getExtras();
		sResultCode = RESULT_CANCELED;

		Intent intent = new Intent(this, CameraActivity.class);
		intent.setAction(Constants.TAKE_PHOTO_ACTION);
		// CameraActivity reads EXTRA_OUTPUT again from its own intent before each shot.
		if (sExtras != null) {
			intent.putExtras(sExtras);
		}
		startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_TAKE_PHOTO) {
			return;
		}
		// CameraActivity always answers THIRD_APP_RESULT_CODE and puts the real code in the
		// extras; the static code is read now, before its onStop sets it back to canceled.
		int code = sResultCode;
		if (resultCode == Constants.THIRD_APP_RESULT_CODE && data != null) {
			code = data.getIntExtra(Constants.RESULT_CODE_FOR_THIRD_APP, sResultCode);
		}
		setResult(code == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
