/*
 * Stand-in for the host's contacts provider (authority "com.android.contacts"), which Robolectric
 * lacks. Compiled with the tests and the start only. One contact per raw contact (contact_id is the
 * raw contact's id), its display name taken from its name row; data rows hold phones (data15 = the
 * app's flags), names and photos (data15 = the picture). It serves the data, data/phones,
 * data/phones/<id>, data/phones/filter/<text>, contacts/<id>/data and contacts/<id>/photo queries,
 * and inserts and updates of raw_contacts and data. Where the code's caller-id selection asks for
 * PHONE_NUMBERS_EQUAL, a function this SQLite lacks, the numbers are matched here in Java.
 * Every change notifies content://com.android.contacts/data.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TelephonyProvider.Rows;

public class ContactsProvider extends ContentProvider {
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";

	private static final String[] SCHEMA = {
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, last_time_contacted INTEGER,"
				+ " times_contacted INTEGER DEFAULT 0)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13,"
				+ " data14, data15)",
		"CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, (SELECT n.data1 FROM data n"
				+ " WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name')"
				+ " AS display_name, NULL AS contact_presence, NULL AS contact_status, times_contacted"
				+ " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id",
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private SQLiteDatabase db() {
		return Host.database(getContext(), SCHEMA);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Rows rows = rows(uri, selection, selectionArgs);
		Cursor cursor = db().query(rows.table, projection, rows.where, rows.args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.Data.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db().insertOrThrow(uri.getPathSegments().get(0), null, values);
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Rows rows = rows(uri, selection, selectionArgs);
		String table = rows.table.equals("data_view") ? "data" : rows.table;
		String rowsWhere = rows.where == null ? "" : " WHERE " + rows.where;
		int count = db().update(table, values, "_id IN (SELECT _id FROM " + rows.table + rowsWhere + ")", rows.args);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
	}

	/**
	 * The rows that a URI names, and the caller's selection.
	 */
	private Rows rows(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		Rows rows = new Rows(path.get(0).equals("raw_contacts") ? "raw_contacts" : "data_view");
		if (path.get(0).equals("contacts")) {
			// contacts/<id>/data and contacts/<id>/photo
			rows.and("contact_id = ?", path.get(1));
			if (path.get(2).equals("photo")) {
				rows.and("mimetype = ?", "vnd.android.cursor.item/photo");
			}
		} else if (path.size() > 1 && path.get(1).equals("phones")) {
			rows.and("mimetype = ?", PHONE);
			if (path.size() > 2 && path.get(2).equals("filter")) {
				String text = "%" + (path.size() > 3 ? path.get(3) : "") + "%";
				rows.and("display_name LIKE ? OR data1 LIKE ?", text, text);
			} else if (path.size() > 2) {
				rows.and("_id = ?", path.get(2));
			}
		} else if (path.size() > 1) {
			rows.and("_id = ?", path.get(1));
		}
		if (selection != null && selection.contains("PHONE_NUMBERS_EQUAL(")) {
			// the caller-id query: the phone rows whose number equals the given one
			List<String> ids = new ArrayList<String>();
			Cursor cursor = db().query("data", new String[] { "_id", "data1" }, "mimetype = ?", new String[] { PHONE }, null, null, null);
			try {
				while (cursor.moveToNext()) {
					if (PhoneNumberUtils.compare(selectionArgs[0], cursor.getString(1))) {
						ids.add(cursor.getString(0));
					}
				}
			} finally {
				cursor.close();
			}
			return rows.and("mimetype = ?", PHONE).and("_id IN (" + TextUtils.join(", ", Collections.nCopies(ids.size(), "?")) + ")",
					ids.toArray(new String[0]));
		}
		return rows.and(selection, selectionArgs);
	}
}
