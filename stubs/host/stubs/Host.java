/*
 * Sets up the host stand-ins for the start and the tests: registers the SMS/MMS and contacts
 * provider stand-ins with Robolectric and starts the server stand-in, pointing BitlyUtils' API
 * URLs at it. Compiled with the tests and the start only.
 */
package stubs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class Host {
	private static final Map<String[], SQLiteDatabase> sDatabases = new HashMap<String[], SQLiteDatabase>();
	private static Context sApplication;

	private Host() {
	}

	public static void setupProviders() {
		for (String authority : new String[] { "sms", "mms", "mms-sms" }) {
			Robolectric.setupContentProvider(TelephonyProvider.class, authority);
		}
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	/**
	 * Starts the server stand-in on its default port; the caller stops it.
	 */
	public static ServerStandIn startServer(String version) throws IOException {
		ServerStandIn server = new ServerStandIn(version);
		server.start();
		String base = "http://localhost:" + ServerStandIn.PORT + "/bitly/";
		System.setProperty("zms.bitly.shorten.url", base + "shorten?longUrl=");
		System.setProperty("zms.bitly.expand.url", base + "expand?shortUrl=$$TARGET_URL$$&format=txt");
		return server;
	}

	/**
	 * The in-memory database of a schema, shared by every provider instance of one application and
	 * made anew for the next one (Robolectric makes one per test). A provider of an earlier
	 * application, called from a thread that outlived its test, is refused.
	 */
	static synchronized SQLiteDatabase database(Context context, String[] schema) {
		Context application = RuntimeEnvironment.getApplication();
		if (context.getApplicationContext() != application) {
			throw new IllegalStateException("provider of an earlier application");
		}
		if (sApplication != application) {
			for (SQLiteDatabase db : sDatabases.values()) {
				db.close();
			}
			sDatabases.clear();
			sApplication = application;
		}
		SQLiteDatabase db = sDatabases.get(schema);
		if (db == null) {
			db = SQLiteDatabase.create(null);
			for (String sql : schema) {
				db.execSQL(sql);
			}
			sDatabases.put(schema, db);
		}
		return db;
	}
}
