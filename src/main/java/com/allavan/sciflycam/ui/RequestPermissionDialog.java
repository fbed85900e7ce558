/*
 * Full-screen dialog with one button that asks the hosting Activity to request whichever of the
 * camera and external-storage write permissions are still missing. The constructor builds the
 * content and wires the button right away rather than in onCreate.
 */
package com.allavan.sciflycam.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalverex.asuszenflash3.R;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.M)
public class RequestPermissionDialog extends Dialog {

	private Button requestBtn;
	private Activity mContext;

	public RequestPermissionDialog(Context context) {
		super(context);
		// The context must be an Activity, since the permission calls are made on it; any other
		// Context fails this cast.
		mContext = (Activity) context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request_permission);
		Window w = getWindow();
		Display display = w.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		w.setLayout(point.x, point.y);
		findViews();
		registerListeners();
	}

	private void registerListeners() {
		requestBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestNeedPermissions();
			}
		});
	}

	private void findViews() {
		requestBtn = (Button) findViewById(R.id.request);
	}
	
	/**
	 * Only permissions not yet granted are requested, with request code 0, so results arrive in
	 * the Activity's onRequestPermissionsResult while the dialog stays open. If both are already
	 * granted, the dialog is cancelled instead.
	 */
	private void requestNeedPermissions() {
		ArrayList<String> list = new ArrayList<String>();
		if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			list.add(Manifest.permission.CAMERA);
		}

		if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (list.size() > 0) {
			String[] permissions = new String[list.size()];
			list.toArray(permissions);        
			mContext.requestPermissions(permissions,0);
		} else {
			cancel();
		}
	}
}
