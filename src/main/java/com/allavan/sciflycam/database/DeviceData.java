package com.allavan.sciflycam.database;

import android.util.Log;

/**
 * The phone a row of the device table is for: model, manufacturer (lower case) and the lowest
 * image version the row's timings hold for.
 */
public class DeviceData {
	private static final String TAG = "DeviceData";

	private String Model = null;
	private String Manufacturer = null;
	private long ImageVersion = -1;

	public DeviceData(String model, String manufacturer, long imageVersion) {
		Model = model;
		Manufacturer = manufacturer;
		ImageVersion = imageVersion;
	}

	public String getModel() {
		return Model;
	}

	public String getManufacturer() {
		return Manufacturer;
	}

	public long getImageVersion() {
		return ImageVersion;
	}

	public void Println() {
		Log.d(TAG, "DeviceData:" + getModel() + "  " + getManufacturer() + "  " + getImageVersion());
	}
}
