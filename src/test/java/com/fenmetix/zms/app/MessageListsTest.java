/*
 * Drives the dashboard's message boxes under Robolectric. Each test seeds the SMS provider with
 * Phone.insertSms, opens a box by clicking a dashboard button, and then acts on the
 * CheckableMessagesList or MessagePreviewScreen that comes up. It then checks both the rows on
 * screen and what the provider still stores. setUp installs the providers before
 * FreshProcess.start, and each test inserts its own messages only after both. Start.next hands
 * over each activity the app starts, in turn, and the helpers open, body, title and click read and
 * drive every list the same way.
 */
package com.fenmetix.zms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.Phone;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.ContactManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.Start;

/**
 * The dashboard's boxes: inbox, sent and drafts lists, and the message preview.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListsTest {
	/**
	 * Resolver of the Robolectric application, used to query the SMS provider directly so a test
	 * can check what was stored or deleted apart from what a list shows.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Runs before every test: the providers are installed first and the process is started after
	 * them.
	 */
	@Before
	public void setUp() throws Exception {
		Host.setupProviders();
		FreshProcess.start();
	}

	/** Opens a box from the dashboard and waits for its rows. */
	private static CheckableMessagesList open(int button, int rows) throws Exception {
		// A new dashboard is built and set up on each call, so a second open in the same test
		// starts from a fresh dashboard rather than from the previous box.
		Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(button).performClick();
		// The cast fails the test if the button started anything other than a message list.
		CheckableMessagesList list = (CheckableMessagesList) Start.next();
		// Rows load asynchronously, so the count is polled; assertTrue fails unless waitFor
		// reports that exactly the expected number of rows appeared.
		assertTrue(Start.waitFor(() -> list.getListView().getCount() == rows));
		return list;
	}

	/**
	 * Builds the row at the position afresh through the adapter, with no view to reuse, and
	 * returns the text of its subject field, which in these lists holds the message body.
	 */
	private static String body(CheckableMessagesList list, int position) {
		ListView listView = list.getListView();
		return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.subject)).getText().toString();
	}

	/**
	 * Caption of the list screen, which holds the box name and its message count, such as Inbox
	 * (2).
	 */
	private static String title(CheckableMessagesList list) {
		return ((TextView) list.findViewById(R.id.text_caption)).getText().toString();
	}

	/**
	 * Passes the row's child view, its position and the adapter's id for it, as a real tap would;
	 * getChildAt counts visible rows, so it equals the position only while the list starts at its
	 * first row.
	 */
	private static void click(ListView listView, int position) {
		listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
	}

	@Test
	public void eachBoxListsItsOwnMessagesByDateOrByName() throws Exception {
		// Dates 1000 to 4000 put two messages in the inbox and one in each other box; newest
		// first, Call me back at 2000 is inbox row 0.
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "See you at noon", 1000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "Call me back", 2000);
		Phone.insertSms(Telephony.Sms.Sent.CONTENT_URI, "+15550000004", "On my way", 3000);
		Phone.insertSms(Telephony.Sms.Draft.CONTENT_URI, "+15550000005", "Half written", 4000);

		CheckableMessagesList inbox = open(R.id.button_inbox, 2);
		assertEquals("Inbox (2)", title(inbox));
		assertEquals("Call me back", body(inbox, 0));
		inbox.findViewById(R.id.button_sort).performClick();
		// The sort button opens a popup window whose content is the list of sort options.
		ListView sortOptions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Picking option 1 re-sorts the inbox, and the test then expects See you at noon from
		// +15550000002 first, ahead of the newer message.
		sortOptions.performItemClick(null, 1, 1);
		assertTrue(Start.waitFor(() -> body(inbox, 0).equals("See you at noon")));

		CheckableMessagesList sent = open(R.id.button_sent, 1);
		// The single sent row shows the recipient number in its from field.
		View row = sent.getListView().getAdapter().getView(0, null, sent.getListView());
		assertEquals("On my way", body(sent, 0));
		assertEquals("+15550000004", ((TextView) row.findViewById(R.id.from)).getText().toString());
		// The drafts box gets its own open, with its one row.
		assertEquals("Half written", body(open(R.id.button_drafts, 1), 0));
	}

	@Test
	public void batchDeleteRemovesTheCheckedRows() throws Exception {
		// Dates 3000, 2000 and 1000 give newest-first rows first, second, third, so rows 0 and 2
		// below are first and third.
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "first", 3000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "second", 2000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000004", "third", 1000);
		CheckableMessagesList inbox = open(R.id.button_inbox, 3);

		// The batch delete menu item puts a check box in each row.
		shadowOf(inbox).clickMenuItem(CheckableMessagesList.MENU_BATCH_DELETE);
		View check = inbox.getListView().getChildAt(0).findViewById(R.id.check);
		// Rows are clicked only once the first row's check box is both visible and laid out with a
		// height.
		assertTrue(Start.waitFor(() -> check.getVisibility() == View.VISIBLE && check.getHeight() > 0));
		// In batch mode a row click checks the row instead of opening it.
		click(inbox.getListView(), 0);
		click(inbox.getListView(), 2);
		inbox.findViewById(R.id.button_delete).performClick();

		// Three rows minus two checked leaves one, and the list and its caption both have to
		// update, so they are polled together.
		assertTrue(Start.waitFor(() -> inbox.getListView().getCount() == 1 && title(inbox).equals("Inbox (1)")));
		assertEquals("second", body(inbox, 0));
		// A query with no selection confirms that the two rows are gone from storage, not only
		// from the list.
		Cursor left = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null, null, null);
		assertEquals(1, left.getCount());
		left.close();
	}

	@Test
	public void aRecycledRowsBadgeOpensOnlyItsOwnSavedContact() throws Exception {
		// Only +15550000003 is saved as a contact, named Ann; +15550000002 stays unknown.
		Contact saved = ContactManager.getInstance().createContact("+15550000003");
		saved.setName("Ann");
		ContactManager.getInstance().save(saved);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "See you at noon", 1000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "Call me back", 2000);
		// Newest first, row 0 is Call me back from the saved number.
		ListView listView = open(R.id.button_inbox, 2).getListView();

		// The row is built fresh for position 0 and kept, so the same view can be reused below.
		View row = listView.getAdapter().getView(0, null, listView);
		row.findViewById(R.id.avatar).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The badge started an activity whose data is the saved contact's URI.
		assertEquals(ContactManager.getInstance().get("+15550000003").getUri(), opened.getData());
		// Passing the old row as convertView rebinds it to position 1, the unsaved number, as a
		// scrolling list reuses rows.
		listView.getAdapter().getView(1, row, listView);
		row.findViewById(R.id.avatar).performClick();
		// After the rebind the badge starts nothing, so it keeps no link to the contact it showed
		// before.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void deleteAllEmptiesTheBoxButForItsLockedMessages() throws Exception {
		// By date the rows are kept at 500, second at 1000, first at 2000 and sent at 3000; the
		// inbox holds all but sent.
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "first", 2000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "second", 1000);
		Phone.insertSms(Telephony.Sms.Sent.CONTENT_URI, "+15550000004", "sent", 3000);
		ContentValues locked = new ContentValues();
		locked.put("locked", 1);
		// insertSms returns the new row's URI, which this update marks as locked.
		mResolver.update(Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000005", "kept", 500), locked, null, null);
		CheckableMessagesList inbox = open(R.id.button_inbox, 3);

		// Delete all asks for confirmation, and the positive button of the latest dialog confirms
		// it.
		shadowOf(inbox).clickMenuItem(CheckableMessagesList.MENU_DELETE_ALL);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Only the locked row stays in the inbox, so both the count and the caption become 1.
		assertTrue(Start.waitFor(() -> inbox.getListView().getCount() == 1 && title(inbox).equals("Inbox (1)")));
		// Sorted by date, the two rows left are kept and then sent: the locked message survived,
		// and the sent box was not touched.
		Cursor left = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null, null, "date");
		assertEquals(2, left.getCount());
		left.moveToFirst();
		assertEquals("kept", left.getString(0));
		left.moveToNext();
		assertEquals("sent", left.getString(0));
		left.close();
	}

	@Test
	public void previewRepliesInTheThreadAndForwardsTheText() throws Exception {
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "Call me back", 1000);
		CheckableMessagesList inbox = open(R.id.button_inbox, 1);

		// Outside batch mode a row click opens the message preview.
		click(inbox.getListView(), 0);
		MessagePreviewScreen preview = (MessagePreviewScreen) Start.next();
		preview.findViewById(R.id.button_reply).performClick();
		Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ComposeMessageActivity.class.getName(), reply.getComponent().getClassName());
		// getOrCreateThreadId returns the existing thread for the sender, so this matches only if
		// the reply goes to that same conversation.
		assertEquals(Telephony.Threads.getOrCreateThreadId(preview, "+15550000002"), reply.getLongExtra("thread_id", 0));
		assertTrue(preview.isFinishing());

		// The inbox is still there after the preview finishes, so the same row opens a second
		// preview.
		click(inbox.getListView(), 0);
		Start.next().findViewById(R.id.button_forward).performClick();
		Activity forward = Start.next();
		assertEquals("com.fenmetix.mms.app.ForwardMessageActivity", forward.getClass().getName());
		// The forward screen's editor comes filled with the original body.
		assertEquals("Call me back", ((TextView) forward.findViewById(R.id.embedded_text_editor)).getText().toString());
	}

	@Test
	public void deleteOnThePreviewRemovesTheMessageAndClosesTheScreen() throws Exception {
		// first at 2000 is the newer message, so row 0 opens it.
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "first", 2000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "second", 1000);
		CheckableMessagesList inbox = open(R.id.button_inbox, 2);

		click(inbox.getListView(), 0);
		MessagePreviewScreen preview = (MessagePreviewScreen) Start.next();
		preview.findViewById(R.id.button_delete).performClick();

		// Delete finishes the preview at once, and the provider keeps only the other message.
		assertTrue(preview.isFinishing());
		Cursor left = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null, null, null);
		assertTrue(left.moveToFirst());
		assertEquals("second", left.getString(0));
		assertEquals(1, left.getCount());
		left.close();
	}
}
