package com.fenmetix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's own table of Fenmetix messages: the id of an SMS row and the URL64 encoding of its
 * icons.
 */
public class FenmetixInboxManipulator {
	private static final String TAG = "FenmetixInbox";
	private static final String DATABASE_NAME = "fenmetix.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "messages";
	private static final String KEY_ID = "_id";
	private static final String KEY_ENCODING = "encoding";
	private static final String WHERE_ID = KEY_ID + "=?";

	private final SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;

	public FenmetixInboxManipulator(Context context) {
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_ENCODING + " TEXT NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * Column 0 is the id and column 1 the encoding; there is no row for an unknown id.
	 */
	public Cursor fetchFenmetixMessasge(long id) {
		return mDb.query(TABLE, new String[] { KEY_ID, KEY_ENCODING }, WHERE_ID, new String[] { String.valueOf(id) }, null, null, null);
	}

	/**
	 * Replaces any encoding stored for the id. Returns the row id, or -1 on failure.
	 */
	public long createFenmetixMessasgeEntry(long id, String encoding) {
		ContentValues values = new ContentValues(2);
		values.put(KEY_ID, id);
		values.put(KEY_ENCODING, encoding);
		return mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean deleteEncodedMessageEntry(long id) {
		return mDb.delete(TABLE, WHERE_ID, new String[] { String.valueOf(id) }) > 0;
	}

	public Cursor fetchAllFenmetixMessagesIds() {
		return mDb.query(TABLE, new String[] { KEY_ID }, null, null, null, null, null);
	}

	public void dump() {
		Cursor c = mDb.query(TABLE, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				Log.d(TAG, c.getLong(0) + ": " + c.getString(1));
			}
		} finally {
			c.close();
		}
	}
}
