/*
 * Static helpers for a camera app: they turn second or millisecond counts, byte counts and epoch
 * seconds into display text, compare dotted version strings, and check the active network and the
 * free space on external storage. They also clear the app's private files when the installed
 * version code rises, and write numbers into driver files under /proc/driver/ to set flash
 * brightness and trigger time. The methods keep no state of their own; deleteDatabase alone reads
 * and writes a stored preference. The three storage methods share the same StatFs block
 * arithmetic.
 */
package com.allavan.sciflycam.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.allavan.sciflycam.base.CameraPreference;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint ({"DefaultLocale", "SimpleDateFormat"})
public class Tools {

	@SuppressLint ("DefaultLocale")
	public static String formatDurationHMS(int totalsecondes) {
		String str = "";
		if (totalsecondes <= 0) {
			str = "--:--:--";
			return str;
		}
		int sec = totalsecondes % 60;
		int minute = (totalsecondes / 60) % 60;
		int hour = ((totalsecondes / 60) / 60);
		str = String.format("%02d:%02d:%02d", hour, minute, sec);
		return str;
	}

	// Takes milliseconds: the value is divided by 1000 first, truncating, so 3723500 gives
	// "01:02:03" and anything under 1000 gives "--:--:--".
	public static String formatDurationHMS(int totalsecondes, boolean islist) {

		String str = "";
		totalsecondes = totalsecondes / 1000;
		if (totalsecondes <= 0) {
			str = "--:--:--";
			return str;
		}

		int sec = totalsecondes % 60;
		int minute = (totalsecondes / 60) % 60;
		int hour = ((totalsecondes / 60) / 60);
		str = String.format("%02d:%02d:%02d", hour, minute, sec);
		return str;

	}

	private static final String FILE_SIZE_NA = "N/A";
	private static final String FILE_SIZE_B = "B";
	private static final String FILE_SIZE_KB = "KB";
	private static final String FILE_SIZE_MB = "MB";
	private static final String FILE_SIZE_GB = "GB";
	private static final String FILE_SIZE_TB = "TB";

	// Picks the largest unit that still fits below the value and divides with BigInteger
	// truncation, so 1536 gives "1KB" and 1023 gives "1023B"; a count of 1024 TB or more falls
	// through every test and gives "N/A".
	public static String formatSize(BigInteger byteNum) {
		if (byteNum.compareTo(BigInteger.valueOf(1024)) == -1)
			return byteNum.toString() + FILE_SIZE_B;
		if (byteNum.compareTo(BigInteger.valueOf(1024 * 1024)) == -1)
			return byteNum.divide(BigInteger.valueOf(1024)).toString() + FILE_SIZE_KB;
		if (byteNum.compareTo(BigInteger.valueOf(1024 * 1024 * 1024)) == -1)
			return byteNum.divide(BigInteger.valueOf(1024 * 1024)).toString() + FILE_SIZE_MB;
		if (byteNum.compareTo(BigInteger.valueOf(1024 * 1024 * 1024 * 1024l)) == -1)
			return byteNum.divide(BigInteger.valueOf(1024 * 1024 * 1024)).toString() + FILE_SIZE_GB;
		if (byteNum.compareTo(BigInteger.valueOf(1024 * 1024 * 1024 * 1024l).multiply(BigInteger.valueOf(1024))) == -1) {
			return byteNum.divide(BigInteger.valueOf(1024 * 1024 * 1024 * 1024l)).toString() + FILE_SIZE_TB;
		}
		return FILE_SIZE_NA;
	}

	// Has no guard for zero, so 0 gives "00:00:00"; 3723 first splits into 62 whole minutes and 3
	// seconds, then the minutes into 1 hour and 2 minutes, giving "01:02:03".
	public static String formatTime(int totalSec) {
		int sec = totalSec % 60;
		int min = totalSec / 60;
		int hour = min / 60;
		min = min % 60;

		return String.format("%02d:%02d:%02d", hour, min, sec);
	}

	public static String formatDurationMS(int totalsecondes) {
		if (totalsecondes == 0 && totalsecondes > 0)
			totalsecondes = 1;
		// Minutes are not folded into hours, so 3725 gives "62:05".
		int sec = totalsecondes % 60;
		int minute = totalsecondes / 60;
		return String.format("%02d:%02d", minute, sec);
	}

	 @SuppressLint ("SimpleDateFormat")
		public static String formatDateTime(long time) {
	    	String format = "yyyy-MM-dd HH:mm:ss";
			Date currentdate = new Date(time*1000);
			SimpleDateFormat sdf = new SimpleDateFormat(format);

	    	return sdf.format(currentdate);
	    }
	 // Same as formatDateTime but without the seconds field, so one epoch value gives "yyyy-MM-dd
	 // HH:mm" text.
	 public static String formatDateTime2(long time) {
	    	String format = "yyyy-MM-dd HH:mm";
			Date currentdate = new Date(time*1000);
			SimpleDateFormat sdf = new SimpleDateFormat(format);

	    	return sdf.format(currentdate);
	    }
    // A null manager or no active network gives false; only the CONNECTED state counts, so a
    // network that is still connecting gives false.
    public static boolean isNetworkConnected(ConnectivityManager connectivityManager) {
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
	 // Null input, a non-numeric part, a newer installed part, or running out of parts before a
	 // decision all give false. For example, "1.2.3" against "1.2.4" gives true, and "1.2"
	 // against "1.2.1" or "2.0.0" against "1.5.0" gives false.
	 public static boolean isNeedUpdate(String tvVer,String ver){
		 if(tvVer == null || ver == null){
			 return false;
		 }
		  String[] tvNum = tvVer.split("\\.");
		  String[] num = ver.split("\\.");
		  try {
			  if(tvNum.length > 0 && num.length > 0){
				  int major = Integer.valueOf(tvNum[0]);
				  int majorNum = Integer.valueOf(num[0]);
				  if(major < majorNum){
					  return true;
				  }
				  if(major > majorNum){
					  return false;
				  }
			  }else{
				  return false;
			  }
			  if(tvNum.length > 1 && num.length > 1){
				  int minor = Integer.valueOf(tvNum[1]);
				  int minorNum = Integer.valueOf(num[1]);
				  if(minor < minorNum){
					  return true;
				  }
				  if(minor > minorNum){
					  return false;
				  }
			  }else{
				  return false;
			  }
			  if(tvNum.length > 2 && num.length > 2){
				  int revision = Integer.valueOf(tvNum[2]);
				  int revisionNum = Integer.valueOf(num[2]);
				  if(revision < revisionNum){
					  return true;
				  }
			  }else{
				  return false;
			  }
		  } catch (NumberFormatException e) {
			  return false;
		  }

		 return false;
	 }

    // Free space is available blocks times block size, cut to whole mebibytes; the test is strict,
    // so 500 MB free with sizeMb 500 gives false. Storage that is not mounted gives false.
    public static boolean isAvaiableSpace(int sizeMb) {
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

        	String sdcard = Environment.getExternalStorageDirectory().getPath();
        	StatFs statFs = new StatFs(sdcard);
        	long blockSize = statFs.getBlockSize();
        	long blocks = statFs.getAvailableBlocks();
        	long availableSpare = (blocks*blockSize)/(1024*1024);
            Log.d("neddy", "availableSpare = " + availableSpare );
            if(availableSpare > sizeMb) {
            	return true;
            }
    	}
    	return false;
	}
// Returns free external storage in whole mebibytes by the same block arithmetic as
// isAvaiableSpace, or 0 when storage is not mounted.
public static long residueSpace(){
	long availableSpare = 0;
	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

		String sdcard = Environment.getExternalStorageDirectory().getPath();
		StatFs statFs = new StatFs(sdcard);
		long blockSize = statFs.getBlockSize();
		long blocks = statFs.getAvailableBlocks();
		availableSpare = (blocks*blockSize)/(1024*1024);
		Log.d("xiangy", "availableSpare = " + availableSpare );
	}
	return availableSpare;

}
	// Divides free external bytes by bitRate with no unit conversion, so 1000000000 free bytes
	// with bitRate 500000 gives 2000. Storage that is not mounted, or a bitRate of zero or less,
	// gives 0.
	public static long getRecordTimeUsable(int bitRate){
		long recordTime = 0;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && bitRate > 0) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
            StatFs statFs = new StatFs(sdcard);
            long blockSize = statFs.getBlockSize();
            long blocks = statFs.getAvailableBlocks();
            long availableSpare = (blocks*blockSize);
            BigInteger big = BigInteger.valueOf(availableSpare);
            recordTime = availableSpare/bitRate;
            Log.d("neddy", "availableSpare = " + availableSpare + " " + formatSize(big) + " " +
            		formatDurationHMS((int)recordTime) +" "+ formatSize(BigInteger.valueOf(bitRate))+" "
            + formatSize(BigInteger.valueOf(bitRate/8)) + " " + recordTime);
            return recordTime;

		}
		return recordTime;

	}




	  // Reads the version code stored in the CAMERA_PREFRENCES_ADV preferences, stores the
	  // installed package's code in its place, and when the installed code is higher or nothing
	  // was stored, deletes each direct entry of the app's files directory. The old value is read
	  // before the new one is written, so the comparison sees the previous run's code. If the
	  // package lookup fails, -1 is stored, and the next run treats that as nothing stored and
	  // clears again.
	  public static void deleteDatabase(Context context) {
		  int currentCode = -1;
		  try {
			  PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			  currentCode = pi.versionCode;

		  } catch (PackageManager.NameNotFoundException e) {
			  e.printStackTrace();
		  }
		   int versinCode =CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",CameraPreference.getAppVersionPreferenceKey(), -1);
		   CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAppVersionPreferenceKey(),currentCode);
		   if(currentCode > versinCode || versinCode == -1){
			File filePath = context.getFilesDir();
			if (filePath.isDirectory()) {
				File[] childFiles = filePath.listFiles();
				if ((childFiles == null || childFiles.length == 0)) {
				} else {
					for (int i = 0; i < childFiles.length; i++) {
						// File.delete removes only files and empty directories, so a subdirectory
						// that still holds files stays in place.
						childFiles[i].delete();
					}
				}
			}
		   }

	 }
	 // Null gives false instead of throwing.
	 public static boolean isFileExist(File file){
		 if(file == null){
			 return false;
		 }
		 return file.exists();
	 }
	 private static final String led_path = "/proc/driver/";

		// Appends the decimal value to the brightness driver file and closes the writer so the
		// text is flushed; true means the write and close succeeded, while a missing file or an
		// I/O error gives false after the stack trace is printed.
		public static boolean openLed(int value) {
			File file = new File(led_path, "asus_flash_brightness");
			try {
				FileOutputStream writerStream = new FileOutputStream(file, true);
				BufferedWriter oWriter = new BufferedWriter(new OutputStreamWriter(writerStream, "UTF-8"));
				oWriter.write(String.valueOf(value));
				oWriter.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		// Writes to the trigger-time driver file with the same append mode, encoding and return
		// rules as openLed.
		public static boolean openLedByTime(int value) {
			File file = new File(led_path,"asus_flash_trigger_time");
			try {
				FileOutputStream writerStream = new FileOutputStream(file,true);
				BufferedWriter oWriter = new BufferedWriter(new OutputStreamWriter(writerStream,"UTF-8"));
				// Writes at most the first two characters of the decimal value, so 150 becomes "15".
				oWriter.write(String.valueOf(value),0,Math.min(2, String.valueOf(value).length()));
				oWriter.close();
				
				return  true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		// Writes "0" to the same brightness file that openLed uses, with the same return rules.
		public static boolean closeLed() {
			File file = new File(led_path, "asus_flash_brightness");
			try {
				FileOutputStream writerStream = new FileOutputStream(file, true);
				BufferedWriter oWriter = new BufferedWriter(new OutputStreamWriter(writerStream, "UTF-8"));
				oWriter.write("0");
				oWriter.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

}
