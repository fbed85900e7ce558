/*
 * Estimates how many photos the remaining battery allows and warns when the battery runs low. The
 * constructor registers a battery-changed receiver and reads the total capacity by reflection.
 * Each change in percent re-reads the capacity and pushes a new count to the activity. Each
 * reading may also post LOW_FLASH_POWER to the handler given through setHandler. unregister drops
 * the receiver registered here.
 */
package com.zalverex.asuszenflash3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.allavan.sciflycam.utils.Constants;

public class GetPictureNum {
	private final double EC = 3.6;
	private final double IC = 6.7584;
	private Handler mHandler;

	private double batteryTotal;
	private int number;
	
	/**
	 * setBatteryPower clears this flag to stop the low-power message.
	 */
	public boolean mBFalshLowPower = true;
	private int latestBatteryPercent = 0;

	CameraActivity mActivity;
	public GetPictureNum(CameraActivity activity) {
		batteryTotal = 0;
		number = 0;
		mActivity = activity;
		register();
		getBatteryCapacity();
	}

	private void register() {
		if (null != mActivity) {
			mActivity.registerReceiver(batteryChangedReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		}
	}

	public void unregister(){
		if (null != mActivity) {
			mActivity.unregisterReceiver(batteryChangedReceiver);
		}
		
	}
	
	public void setHandler(Handler handler){
		this.mHandler = handler;
		
	}
	
	public void setPictureNum() {

		// Nothing is shown until a nonzero percent has been read.
		if (batteryPercent > 0) {
			// Calculate the number of pictures can be taken
			double batterySurplus = (batteryTotal * batteryPercent) / 100;
			// Example: a batteryTotal of 3000 at 50% gives a surplus of 1500, so num is 3.6 × 1500
			// / 1000 × 3600 / 6.7584 ≈ 2876.4, which the cast below truncates to 2876.
			double num = EC * batterySurplus / 1000.0 * 60.0 * 60.0 / IC;
			Log.d("xiangy", "batterySurplus:" + batterySurplus);
			Log.d("xiangy", "num:" + num);
			number = (int) num;
			mActivity.showPictureNum(number);
		}
	}

	/**
	 * get the battery capacity
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getBatteryCapacity() {
		Object mPowerProfile_ = null;
		try {
			mPowerProfile_ = Class.forName(
					"com.android.internal.os.PowerProfile")
					.getConstructor(Context.class).newInstance(mActivity);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the constructor above failed, the invoke runs with a null instance. Any exception is
		// caught, and batteryTotal keeps its previous value, which is 0 at first, so the computed
		// count is 0.
		try {
			batteryTotal = (Double) Class
					.forName("com.android.internal.os.PowerProfile")
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, "battery.capacity");
			Log.d("xiangy", "batteryTotal = " + batteryTotal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int batteryPercent = 0;
	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// 0-100
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);

				// Example: a level of 45 with a scale of 100 gives 45, and a level of 3 with a
				// scale of 4 gives 75.
				int percent = level * 100 / scale;
				Log.d("xiangy", "batteryPercent:" + percent);
				// batteryPercent follows each reading that changes it, so the picture count and
				// the low-power warning below see the battery as it drains. A reading of 0 shows
				// no count.
				if(batteryPercent != percent){
					batteryPercent = percent;
					getBatteryCapacity();
					setPictureNum();
				}
				// Always tracks the latest reading. getBatteryPercent() returns this.
				latestBatteryPercent = percent;
			
				// The warning needs all of these: a handler, a flash manager that reports itself
				// available, the flag still set, and a percent below Constants.LowBatteryPower. It
				// is sent again on every broadcast while they hold.
				if(mHandler != null)
				if(null != mActivity.getFlashManager())
				if(batteryPercent < Constants.LowBatteryPower && mActivity.getFlashManager().isAvailable()&&GetPictureNum.this.mBFalshLowPower){
					mHandler.sendEmptyMessage(Constants.LOW_FLASH_POWER);
			  }
				
			}
		}
	};

	public int getBatteryPercent(){
		return latestBatteryPercent;
		
	}
	
	public void setBatteryPower(boolean lowPower){
		mBFalshLowPower = lowPower;
		
	}
	
	
	
}
