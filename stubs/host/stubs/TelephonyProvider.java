/*
 * Stand-in for the host's SMS/MMS provider (authorities "sms", "mms" and "mms-sms"), which
 * Robolectric lacks. Compiled with the tests and the start only. The three authorities share one
 * SQLite database (Host.database), made anew for each application, so each test starts empty.
 * Threads are found or made from their canonical addresses; the conversation list is a view over
 * the messages, listing the threads that hold any. Every change notifies content://sms and
 * content://mms-sms/, the URI that every cursor from here watches.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Each call turns its URI into a Rows, a table plus a WHERE clause built clause by clause with
 * bound arguments, with rows() handling the sms and mms authorities and query() the mms-sms paths;
 * the caller's selection is then added and the result runs against the shared database. An SMS
 * inserted without a positive thread_id gets one from threadId, which maps each recipient to a
 * canonical address id through addressId and looks up or creates the thread keyed by those ids,
 * sorted and joined by spaces. Deletes also drop addr and part rows left without their pdu, and
 * every write ends with changed().
 */
public class TelephonyProvider extends ContentProvider {
	private static final Uri SMS = Uri.parse("content://sms");
	private static final Uri MMS_SMS = Uri.parse("content://mms-sms/");
	// The index of a folder is the type (sms) or msg_box (mms) of its messages.
	private static final List<String> SMS_FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox");
	private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

	private static final String[] SCHEMA = {
		"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
				+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
				+ " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
				+ " seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT)",
		"CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
				+ " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
				+ " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
				+ " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
				+ " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
				+ " read_status INTEGER, ct_cls INTEGER, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
				+ " sub_id INTEGER DEFAULT -1)",
		"CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT,"
				+ " type INTEGER, charset INTEGER)",
		"CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
				+ " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
		"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
		"CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER, recipient_ids TEXT)",
		// Both kinds of message with the columns of the message list, MMS dates (kept in seconds) in ms.
		"CREATE VIEW msgs AS SELECT 'sms' AS transport_type, _id, thread_id, address, body, date, read, type,"
				+ " status, locked, NULL AS sub, 0 AS sub_cs, NULL AS m_type, NULL AS msg_box, NULL AS d_rpt,"
				+ " NULL AS rr, error_code AS err_type, 0 AS attachment FROM sms"
				+ " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date * 1000, read, NULL, NULL, locked, sub,"
				+ " sub_cs, m_type, msg_box, d_rpt, rr, 0, EXISTS (SELECT 1 FROM part WHERE mid = pdu._id"
				+ " AND ct NOT IN ('text/plain', 'application/smil')) FROM pdu",
		"CREATE VIEW conversations AS SELECT * FROM (SELECT _id,"
				+ " COALESCE((SELECT MAX(date) FROM msgs WHERE thread_id = t._id), date) AS date,"
				+ " (SELECT COUNT(*) FROM msgs WHERE thread_id = t._id) AS message_count, recipient_ids,"
				+ " (SELECT COALESCE(body, sub) FROM msgs WHERE thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet,"
				+ " (SELECT sub_cs FROM msgs WHERE thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet_cs,"
				+ " NOT EXISTS (SELECT 1 FROM msgs WHERE thread_id = t._id AND read = 0 AND (type = 1 OR msg_box = 1)) AS read,"
				+ " EXISTS (SELECT 1 FROM sms WHERE thread_id = t._id AND type = 5) AS error,"
				+ " EXISTS (SELECT 1 FROM msgs WHERE thread_id = t._id AND attachment) AS has_attachment"
				+ " FROM threads t) WHERE message_count > 0",
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// In this stub getType gives null for every URI, whereas the platform's SMS and MMS
		// providers return a MIME type for the URIs they serve.
		return null;
	}

	private SQLiteDatabase db() {
		return Host.database(getContext(), SCHEMA);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		Rows rows;
		if (!"mms-sms".equals(uri.getAuthority())) {
			rows = rows(uri);
		} else if (first.equals("threadID")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			cursor.addRow(new Object[] { threadId(db(), uri.getQueryParameters("recipient")) });
			return cursor;
		} else if (first.equals("canonical-addresses")) {
			rows = new Rows("canonical_addresses");
		} else if (first.equals("search")) {
			rows = new Rows("sms").and("body LIKE ?", "%" + uri.getQueryParameter("pattern") + "%");
			sortOrder = sortOrder != null ? sortOrder : "date DESC";
		} else if (!first.equals("conversations")) {
			// Only threadID, canonical-addresses, search and conversations are answered under
			// mms-sms here; the platform provider also serves other paths there, such as
			// complete-conversations, which this stub rejects with an IllegalArgumentException.
			throw new IllegalArgumentException("Unknown URI " + uri);
		} else if (path.size() == 1) {
			rows = new Rows("conversations");
			sortOrder = sortOrder != null ? sortOrder : "date DESC";
		} else {
			// conversations/<thread>: the thread's messages, oldest first
			rows = new Rows("msgs").and("thread_id = ?", path.get(1));
			sortOrder = sortOrder != null ? sortOrder : "date";
		}
		rows.and(selection, selectionArgs);
		Cursor cursor = db().query(rows.table, projection, rows.where, rows.args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), MMS_SMS);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Rows rows = rows(uri);
		ContentValues row = new ContentValues(values);
		String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (rows.table.equals("sms")) {
			if (SMS_FOLDERS.indexOf(first) > 0) {
				row.put("type", SMS_FOLDERS.indexOf(first));
			}
			Long thread = row.getAsLong("thread_id");
			if (thread == null || thread <= 0) {
				row.put("thread_id", threadId(db(), Collections.singletonList(row.getAsString("address"))));
			}
		} else if (rows.table.equals("pdu") && MMS_BOXES.indexOf(first) > 0) {
			row.put("msg_box", MMS_BOXES.indexOf(first));
		} else if (!rows.table.equals("pdu")) {
			// mms/<id>/addr and mms/<id>/part belong to message <id>
			row.put(rows.table.equals("addr") ? "msg_id" : "mid", first);
		}
		long id = db().insertOrThrow(rows.table, null, row);
		changed();
		if (rows.table.equals("part")) {
			return Uri.parse("content://mms/part/" + id);
		}
		return ContentUris.withAppendedId(rows.table.equals("addr") ? uri : Uri.parse("content://" + uri.getAuthority()), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Rows rows = rows(uri).and(selection, selectionArgs);
		int count = db().update(rows.table, values, rows.where, rows.args);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		int count;
		if ("mms-sms".equals(uri.getAuthority())) {
			// conversations/<thread> deletes that thread's messages, conversations all of them
			if (!uri.getPathSegments().get(0).equals("conversations")) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			Rows rows = new Rows(null);
			if (uri.getPathSegments().size() > 1) {
				rows.and("thread_id = ?", uri.getPathSegments().get(1));
			}
			rows.and(selection, selectionArgs);
			count = db.delete("sms", rows.where, rows.args) + db.delete("pdu", rows.where, rows.args);
		} else {
			Rows rows = rows(uri).and(selection, selectionArgs);
			count = db.delete(rows.table, rows.where, rows.args);
		}
		db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
		db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
		changed();
		return count;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(SMS, null);
		getContext().getContentResolver().notifyChange(MMS_SMS, null);
	}

	/**
	 * The rows that an sms or mms URI names: sms[/folder][/id], mms[/box][/id], mms/id/addr,
	 * mms/id/part and mms/part/id.
	 */
	private static Rows rows(Uri uri) {
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		String last = path.isEmpty() ? "" : path.get(path.size() - 1);
		if ("sms".equals(uri.getAuthority())) {
			Rows rows = new Rows("sms");
			if (SMS_FOLDERS.indexOf(first) > 0) {
				rows.and("type = ?", String.valueOf(SMS_FOLDERS.indexOf(first)));
			}
			return TextUtils.isDigitsOnly(last) && !last.isEmpty() ? rows.and("_id = ?", last) : rows;
		}
		if (!"mms".equals(uri.getAuthority())) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (path.size() == 2 && (last.equals("addr") || last.equals("part"))) {
			return new Rows(last).and(last.equals("addr") ? "msg_id = ?" : "mid = ?", first);
		}
		Rows rows = new Rows(first.equals("part") ? "part" : "pdu");
		if (MMS_BOXES.indexOf(first) > 0) {
			rows.and("msg_box = ?", String.valueOf(MMS_BOXES.indexOf(first)));
		}
		return TextUtils.isDigitsOnly(last) && !last.isEmpty() ? rows.and("_id = ?", last) : rows;
	}

	/**
	 * The thread whose recipients are these addresses, made when there is none.
	 */
	private static synchronized long threadId(SQLiteDatabase db, List<String> recipients) {
		TreeSet<Long> ids = new TreeSet<Long>();
		for (String recipient : recipients) {
			ids.add(addressId(db, recipient));
		}
		String recipientIds = TextUtils.join(" ", ids);
		Cursor cursor = db.query("threads", new String[] { "_id" }, "recipient_ids = ?", new String[] { recipientIds }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("recipient_ids", recipientIds);
		values.put("date", System.currentTimeMillis());
		return db.insertOrThrow("threads", null, values);
	}

	/**
	 * The canonical address id of an address; phone numbers match as the phone compares them.
	 */
	private static long addressId(SQLiteDatabase db, String address) {
		Cursor cursor = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String known = cursor.getString(1);
				if (known != null && (known.equalsIgnoreCase(address) || (isPhone(known) && isPhone(address)
						&& PhoneNumberUtils.compare(known, address)))) {
					return cursor.getLong(0);
				}
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insertOrThrow("canonical_addresses", null, values);
	}

	private static boolean isPhone(String address) {
		return address != null && Patterns.PHONE.matcher(address).matches();
	}

	/**
	 * A table with a filter built up clause by clause, the values bound as arguments.
	 */
	static final class Rows {
		final String table;
		String where;
		String[] args = new String[0];

		Rows(String table) {
			this.table = table;
		}

		Rows and(String clause, String... values) {
			where = DatabaseUtils.concatenateWhere(where, clause);
			args = values == null ? args : DatabaseUtils.appendSelectionArgs(args, values);
			return this;
		}
	}
}
