/*
 * The database is opened lazily by DeviceDatabaseHelper. On the first open it builds the table and
 * fills it from the CSV through the shared row builder. queryDatabase turns the rows of one phone
 * into ConfigData objects per generation, and insertDatabase writes one back through the same row
 * builder. Each database method closes the helper when done, so the next call reopens the
 * database. The XML methods hand their work to XMLAdapter. The listener must be set before a call
 * for its answer to be delivered.
 */
package com.allavan.sciflycam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalverex.asuszenflash3.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Looks up the flash configs of a phone in a local SQLite database. The database is made from
 * the device table res/raw/device_table.csv (a header line, then one row per phone and flash
 * generation, columns separated by ';'), and made again when TABLE_VERSION grows. Answers go to
 * the OnDatabaseListener, synchronously, on the caller's thread.
 */
public class DeviceDataManager {
	private static final String		TAG					= "DeviceDataManager";
	private static final String		DATABASE_NAME		= "device_data.db";
	/**
	 * Raise with every change of res/raw/device_table.csv.
	 */
	private static final int		TABLE_VERSION		= 1;
	private static final String		TABLE				= "device";
	/**
	 * ConfigData.DevTypeld of each generation.
	 */
	private static final int		GENERATION_U03		= 0;
	private static final int		GENERATION_U04		= 1;
	/**
	 * The columns after model, manufacturer, generation and min_image_version, in table order.
	 */
	private static final String[]	CONFIG_COLUMNS		= { "als", "iso", "shutter", "led", "charger", "threshold", "delta", "resol", "distance",
			"brightness", "exposure_time" };

	private Context					mContext			= null;
	/**
	 * Stays null until setOnDatabaseListener. queryDatabase and writeXML then still run but report
	 * nothing, and readXML does nothing.
	 */
	private OnDatabaseListener		mOnDatabaseListener	= null;
	private DeviceDatabaseHelper	mDatabaseHelper		= null;

	public interface OnDatabaseListener {
		boolean onUploadFinish(int state);

		boolean onWriteXMLFinish();

		void onQueryDatabaseFinish(DeviceData deviceData, ConfigData configData);

		void onRequestServerFinish(DeviceData deviceData, ConfigData configData);

		boolean onReadXMLFinish(ConfigData configDataU03, ConfigData configDataU04);

		void onQueryALLDatabaseFinish(ConfigData configDataU03, ConfigData configDataU04);
	}

	public DeviceDataManager(Context context) {
		mContext = context;
		mDatabaseHelper = new DeviceDatabaseHelper(context);
	}

	public void setOnDatabaseListener(OnDatabaseListener listener) {
		mOnDatabaseListener = listener;
	}

	/**
	 * Answers with onQueryALLDatabaseFinish(U03, U04); a generation the table has no row for comes
	 * as null. A config is marked unsupported when imageVersion is below its row's
	 * min_image_version.
	 */
	public void queryDatabase(String model, String manufacturer, long imageVersion) {
		// Both start null, so a generation without a row reaches the listener as null.
		ConfigData configDataU03 = null;
		ConfigData configDataU04 = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			// Matching is exact and case-sensitive under SQLite's default collation, so the
			// manufacturer must be passed in the case the table stores.
			cursor = db.query(TABLE, null, "model = ? AND manufacturer = ?", new String[] { model, manufacturer }, null, null, null);
			// The primary key (model, manufacturer, generation) allows at most one row per
			// generation, so each config is set at most once.
			while (cursor.moveToNext()) {
				ConfigData configData = new ConfigData();
				configData.setALS(cursor.getString(cursor.getColumnIndexOrThrow("als")));
				configData.setISO(cursor.getString(cursor.getColumnIndexOrThrow("iso")));
				configData.setShutter(cursor.getString(cursor.getColumnIndexOrThrow("shutter")));
				configData.setLED(cursor.getString(cursor.getColumnIndexOrThrow("led")));
				configData.setCharger(cursor.getString(cursor.getColumnIndexOrThrow("charger")));
				configData.setThreshold(cursor.getString(cursor.getColumnIndexOrThrow("threshold")));
				configData.setDelta(cursor.getString(cursor.getColumnIndexOrThrow("delta")));
				configData.setResol(cursor.getString(cursor.getColumnIndexOrThrow("resol")));
				configData.setDistance(cursor.getString(cursor.getColumnIndexOrThrow("distance")));
				configData.setBrightness(cursor.getString(cursor.getColumnIndexOrThrow("brightness")));
				configData.setExposureTime(cursor.getString(cursor.getColumnIndexOrThrow("exposure_time")));
				int generation = cursor.getInt(cursor.getColumnIndexOrThrow("generation"));
				configData.setDevTypeld(generation);
				// Worked example: imageVersion 5 against min_image_version 7 gives false, and 7
				// against 7 gives true.
				configData.setSupportDevice(imageVersion >= cursor.getLong(cursor.getColumnIndexOrThrow("min_image_version")));
				// A row whose generation is neither 0 nor 1 is read but dropped.
				if (generation == GENERATION_U03) {
					configDataU03 = configData;
				} else if (generation == GENERATION_U04) {
					configDataU04 = configData;
				}
			}
		} catch (SQLiteException e) {
			// The listener is still called afterwards, with whatever configs were filled before
			// the error.
			Log.e(TAG, "query failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Closes the database; the next getReadableDatabase or getWritableDatabase opens it
			// again.
			mDatabaseHelper.close();
		}

		if (null != mOnDatabaseListener) {
			mOnDatabaseListener.onQueryALLDatabaseFinish(configDataU03, configDataU04);
		}
	}

	/**
	 * Stores configData as the row of deviceData's phone for the generation configData.getDevTypeld(),
	 * replacing the row there was.
	 */
	public boolean insertDatabase(Context context, DeviceData deviceData, ConfigData configData) {
		// The order must match CONFIG_COLUMNS, because row pairs values with columns by index.
		String[] config = { configData.getALS(), configData.getISO(), configData.getShutter(), configData.getLED(), configData.getCharger(),
				configData.getThreshold(), configData.getDelta(), configData.getResol(), configData.getDistance(), configData.getBrightness(),
				configData.getExposureTime() };
		// The image version becomes the row's min_image_version, so later queries treat the config
		// as supported from that version on.
		ContentValues values = row(deviceData.getModel(), deviceData.getManufacturer(), configData.getDevTypeld(), deviceData.getImageVersion(), config);
		try {
			// CONFLICT_REPLACE deletes the row with the same primary key before inserting. A
			// return of -1 means the insert failed.
			return mDatabaseHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
		} catch (SQLiteException e) {
			Log.e(TAG, "insert failed: " + e);
			return false;
		} finally {
			mDatabaseHelper.close();
		}
	}

	/**
	 * A table row; config holds the values of CONFIG_COLUMNS in their order.
	 */
	private static ContentValues row(String model, String manufacturer, int generation, long minImageVersion, String[] config) {
		ContentValues values = new ContentValues();
		values.put("model", model);
		values.put("manufacturer", manufacturer);
		values.put("generation", generation);
		values.put("min_image_version", minImageVersion);
		// config needs at least CONFIG_COLUMNS.length entries, or this loop throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < CONFIG_COLUMNS.length; i++) {
			values.put(CONFIG_COLUMNS[i], config[i]);
		}
		return values;
	}

	public boolean writeXML(ConfigData configDataU03, ConfigData configDataU04) {
		// The listener is told after every write, and its boolean answer is dropped. The caller
		// gets the write's own result.
		boolean result = new XMLAdapter(mContext).Write(configDataU03, configDataU04);
		if (null != mOnDatabaseListener) {
			mOnDatabaseListener.onWriteXMLFinish();
		}

		return result;
	}

	/**
	 * Answers with onReadXMLFinish.
	 */
	public void readXML() {
		if (null != mOnDatabaseListener) {
			new XMLAdapter(mContext).ReadXML(mOnDatabaseListener);
		}
	}

	private static class DeviceDatabaseHelper extends SQLiteOpenHelper {
		private Context mContext;

		DeviceDatabaseHelper(Context context) {
			// SQLiteOpenHelper calls onCreate when the file has no table version yet, and
			// onUpgrade when the stored version is lower than TABLE_VERSION.
			super(context, DATABASE_NAME, null, TABLE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Yields "CREATE TABLE device (model TEXT, manufacturer TEXT, generation INTEGER,
			// min_image_version INTEGER, als TEXT, …, exposure_time TEXT, PRIMARY KEY (model,
			// manufacturer, generation))".
			StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (model TEXT, manufacturer TEXT, generation INTEGER, min_image_version INTEGER");
			for (String column : CONFIG_COLUMNS) {
				sql.append(", ").append(column).append(" TEXT");
			}
			sql.append(", PRIMARY KEY (model, manufacturer, generation))");
			db.execSQL(sql.toString());

			BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getResources().openRawResource(R.raw.device_table)));
			try {
				// On an empty resource this returns null and the loop below reads nothing.
				reader.readLine(); // the header
				String line;
				while ((line = reader.readLine()) != null) {
					// String.split drops trailing empty fields, so a line ending in empty values
					// falls short of the 15 fields and is skipped.
					String[] fields = line.trim().split(";");
					if (fields.length != CONFIG_COLUMNS.length + 4) {
						continue;
					}
					// Any generation text other than "U04", including "u04", is stored as U03.
					int generation = "U04".equals(fields[2]) ? GENERATION_U04 : GENERATION_U03;
					// fields[3] must be a decimal integer, or parseLong throws out of onCreate. A
					// duplicate key makes db.insert return -1 without throwing, so the first line
					// for that key is kept.
					db.insert(TABLE, null, row(fields[0], fields[1], generation, Long.parseLong(fields[3]), Arrays.copyOfRange(fields, 4, fields.length)));
				}
			} catch (IOException e) {
				// The table keeps the rows inserted before the read error.
				Log.e(TAG, "device table not readable: " + e);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping the table also discards rows written by insertDatabase; only the CSV
			// contents come back.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
