// Stands in for the phone's media store as an app targeting API 23 sees it: rows keep their file path (_data).
package com.zalverex.asuszenflash3.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Images and videos of external storage in an in-memory database, one table each
 * (content://media/external/images/media and .../video/media, with /id for one row). Robolectric's
 * own media provider refuses _data, which apps before scoped storage write.
 */
public class StandInMediaStore extends ContentProvider {
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, "
			+ "_display_name TEXT, mime_type TEXT, orientation INTEGER DEFAULT 0, date_modified INTEGER, "
			+ "datetaken INTEGER, width INTEGER, height INTEGER";

	private SQLiteDatabase db;

	/**
	 * Registers a new one for MediaStore.AUTHORITY, in place of Robolectric's.
	 */
	public static StandInMediaStore install() {
		return Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
		db.execSQL("CREATE TABLE video (" + COLUMNS + ")");
		return true;
	}

	/**
	 * "images" or "video" for .../images/media[/id] and .../video/media[/id], else null.
	 */
	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() >= 3 && "media".equals(segments.get(2))
				&& ("images".equals(segments.get(1)) || "video".equals(segments.get(1)))) {
			return segments.get(1);
		}
		return null;
	}

	private static String id(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() >= 4 ? segments.get(3) : null;
	}

	private static String where(Uri uri, String selection) {
		String id = id(uri);
		if (id == null) {
			return selection;
		}
		String byId = "_id=" + Long.parseLong(id);
		return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table == null) {
			return null;
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		return builder.query(db, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return id(uri) != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table == null || id(uri) != null) {
			throw new IllegalArgumentException("cannot insert into " + uri);
		}
		if (!values.containsKey("datetaken")) {
			values = new ContentValues(values);
			values.put("datetaken", System.currentTimeMillis());
		}
		long id = db.insert(table, null, values);
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		return table == null ? 0 : db.delete(table, where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		return table == null ? 0 : db.update(table, values, where(uri, selection), selectionArgs);
	}

	/**
	 * A row's file, read-only; it also serves the thumbnails the platform makes from it.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = id(uri) != null ? query(uri, new String[] { "_data" }, null, null, null) : null;
		if (c == null) {
			throw new FileNotFoundException(uri.toString());
		}
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}
}
