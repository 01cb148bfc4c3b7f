/*
 * Stores three SMS with two numbers, two of them containing "pizza" in differing case, then runs
 * SearchActivity with a padded query. It checks the result count, the title and the newest-first
 * order. It then clicks the older match and checks that the started thread screen lists that
 * number's two messages, oldest first. rows waits for each list's cursor before counting.
 */
package com.fenmetix.mms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.Phone;
import com.fenmetix.zms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Start;

/**
 * Search: the results of a search, and the thread that one of them opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private static int rows(ListView list) throws InterruptedException {
		CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		// Results load off the main thread; counting before the adapter has a cursor would give 0,
		// so this polls until one is set.
		assertTrue(Start.waitFor(() -> adapter.getCursor() != null));
		return adapter.getCount();
	}

	@Test
	public void searchListsTheMatchesAndOneOpensItsThread() throws Exception {
		Host.setupProviders();
		FreshProcess.start();
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "Pizza tonight?", 1000);
		Phone.insertSms(Telephony.Sms.Sent.CONTENT_URI, "+15550000002", "Sure", 2000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "No pizza for me", 3000);

		// The spaces around the query are trimmed, since the title shows "pizza"; "Pizza tonight?"
		// still matches, so case is ignored.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " pizza ");
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		ListView results = activity.getListView();
		assertEquals(2, rows(results));
		assertEquals("2 results for \"pizza\"", activity.getTitle().toString());
		// Row 0 is the newest match, date 3000; the older one, date 1000, is row 1.
		assertEquals("No pizza for me", ((TextView) results.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());

		// The older match opens its thread, of two messages.
		results.performItemClick(results.getChildAt(1), 1, results.getItemIdAtPosition(1));
		// Start.launch runs the activity that the click started, so the thread's list can be read.
		ListView thread = (ListView) Start.launch(shadowOf(activity).getNextStartedActivity()).findViewById(R.id.history);
		// The thread of +15550000002 holds the inbox message at 1000 and the sent one at 2000.
		assertEquals(2, rows(thread));
		Cursor messages = ((CursorAdapter) thread.getAdapter()).getCursor();
		messages.moveToFirst();
		// The thread cursor is oldest first: the 1000 message comes before the 2000 one.
		assertEquals("Pizza tonight?", messages.getString(messages.getColumnIndex("body")));
	}
}
