/*
 * Feeds texts and data payloads to the app through Phone.receive, then polls with Start.waitFor
 * until the app's worker threads catch up. The polled state is the SMS inbox, the
 * NotificationManager shadow, shared preferences and started activities. setUp installs the
 * providers, starts a fresh process and creates SmsReceiverService before each test. ZMS messages
 * are built with ZmsEncoder and matched against the encoding FenmetixInboxManager stored. The
 * status tests send ordered broadcasts carrying a chosen result code, then read back the row's
 * type or the MessageItem's delivery status. Helpers find inbox rows by body, read a row's type
 * and put the home screen in front so quick reply can open.
 */
package com.fenmetix.zms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetix.mms.data.DeliveryStatus;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.data.MessageItemManager;
import com.fenmetix.mms.transaction.MessageStatusReceiver;
import com.fenmetix.mms.transaction.SmsReceiver;
import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.Phone;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.ConversationList;
import com.fenmetix.zms.app.QuickReplyActivity;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.Host;
import stubs.Start;

/**
 * Receiving: text and ZMS messages from the host, quick reply, server commands and the
 * sent status.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	private static final String SENDER = "+15550000002";
	/**
	 * Used as the recipient when encoding ZMS and as the pref_msidn_key value; it stays distinct
	 * from SENDER.
	 */
	private static final String OWN_NUMBER = "+15550000001";

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setupProviders();
		FreshProcess.start();
		// The system's part of the service that ZmsApp starts: it registers the SMS receiver.
		Robolectric.buildService(SmsReceiverService.class).create();
	}

	@Test
	public void textLandsInTheInboxAndIsNotified() throws Exception {
		Phone.receive(SENDER, "Lunch at one?", null);
		assertTrue(Start.waitFor(() -> inboxId("Lunch at one?") > 0));
		// Exactly one notification is expected after one received text.
		assertTrue(Start.waitFor(() -> shadowOf(mApp.getSystemService(NotificationManager.class)).size() == 1));

		// A question, then "m=" and a word with a comma: no ZMS link, so it lands as it is.
		Phone.receive(SENDER, "Ready? Traffic jam=late, sorry", null);
		assertTrue(Start.waitFor(() -> inboxId("Ready? Traffic jam=late, sorry") > 0));
	}

	@Test
	public void zmsByLinkAndByDataLandDecodedWithTheirEncodingAndOpenQuickReplyBesideTheListsRows() throws Exception {
		// The list's rows listen for contact updates; each ZMS saves its sender's contact on a worker thread.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_msidn_key", OWN_NUMBER)
				.putBoolean("pref_enable_quick_reply_for_zms", true).commit();
		// One stored text gives the conversation list one row, so the wait below shows the list
		// has loaded before any ZMS arrives.
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, SENDER, "See you at noon", 1000);
		ListView rows = Robolectric.buildActivity(ConversationList.class).setup().get().getListView();
		assertTrue(Start.waitFor(() -> rows.getChildCount() == 1));
		// The home screen is put in front, as quickReplyTo does, so each ZMS can open quick reply.
		atHome();

		ZmsEncoder encoder = new ZmsEncoder();
		ZmsMessage link = encoder.textToZms(OWN_NUMBER, "I love pizza");
		// The first ZMS arrives as a text body carrying its encoded form.
		Phone.receive(SENDER, encoder.encodeZmsForSms(link, OWN_NUMBER), null);
		ZmsMessage data = encoder.textToZms(OWN_NUMBER, "good night");
		// The second arrives as a data payload, with no text body.
		Phone.receive(SENDER, null, encoder.encodeMessage(data, OWN_NUMBER));

		for (ZmsMessage zms : new ZmsMessage[] { link, data }) {
			// Each ZMS is found in the inbox by the body encodeTextSms gives it, and must have
			// stored its URL64 encoding.
			String body = encoder.encodeTextSms(zms, false);
			String encoding = encoder.encodeZmsToURL64(zms);
			assertTrue(body, Start.waitFor(() -> encoding.equals(
					FenmetixInboxManager.sharedInstance(mApp).getMessageEncodingForMessageID(inboxId(body)))));
			// Quick replies are taken in arrival order, the link one first, and each must carry
			// its message's encoding.
			Activity quickReply = Start.next();
			assertTrue(quickReply instanceof QuickReplyActivity);
			assertEquals(encoding, quickReply.getIntent().getStringExtra(SmsReceiver.KEY_ENCODING));
		}
	}

	@Test
	public void commandsTurnTheClientOffAndOn() throws Exception {
		// A command is sent as a data payload holding one of ZmsDecoder's constants.
		Phone.receive(SENDER, null, ZmsDecoder.AI_DISABLE_CLIENT.getBytes());
		// pref_client_enabled counts as true when absent, so only the disable command can make
		// this wait succeed.
		assertTrue(Start.waitFor(() -> !clientEnabled()));
		Phone.receive(SENDER, null, ZmsDecoder.AI_ENABLE_CLIENT.getBytes());
		assertTrue(Start.waitFor(() -> clientEnabled()));
	}

	@Test
	public void quickReplyOpensOnTheMessageAndSendsOnlyATypedReply() throws Exception {
		Activity quickReply = quickReplyTo("Are you there?");
		// The quick reply's intent data is the stored inbox row's URI, so its id must equal the
		// row's.
		assertEquals(inboxId("Are you there?"), ContentUris.parseId(quickReply.getIntent().getData()));
		assertShows(quickReply, "Are you there?");
		View send = quickReply.findViewById(R.id.send_button);
		// Send starts disabled and is enabled only once text is typed.
		assertFalse(send.isEnabled());
		Phone.type((EditText) quickReply.findViewById(R.id.embedded_text_editor), "Yes");
		assertTrue(send.isEnabled());
	}

	@Test
	public void withOtherAppsTakingMessagesQuickReplyShowsTheTextThenTheRowTheyStore() throws Exception {
		// With the app not the default client, it stores no row, so inboxId gives -1 below.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_key_fenmetix_default_client", false).commit();
		Activity quickReply = quickReplyTo("Back in five");
		assertEquals(-1, inboxId("Back in five"));

		// The test stores the row as another app would, and quick reply must switch its intent
		// data to that URI.
		Uri row = Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, SENDER, "Back in five", 1000);
		assertTrue(Start.waitFor(() -> row.equals(quickReply.getIntent().getData())));
		assertShows(quickReply, "Back in five");
		assertTrue(Start.waitFor(() -> shadowOf(mApp.getSystemService(NotificationManager.class)).size() == 1));
	}

	/**
	 * Delivers a text with quick reply on while another app is in front, and returns the quick reply
	 * screen, which a plain text reaches with no encoding.
	 */
	private Activity quickReplyTo(String text) throws Exception {
		// Quick reply for plain texts is switched on before the text arrives.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_key_enable_quick_reply_for_sms", true).commit();
		atHome();
		Phone.receive(SENDER, text, null);
		Activity quickReply = Start.next();
		assertTrue(quickReply instanceof QuickReplyActivity);
		// A plain text carries no encoding extra, unlike the ZMS case.
		assertNull(quickReply.getIntent().getStringExtra(SmsReceiver.KEY_ENCODING));
		return quickReply;
	}

	/** Puts another app, the home screen, in front. */
	private void atHome() {
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		// Only the task list is set, with a launcher component on top instead of one of the app's
		// activities.
		home.topActivity = new ComponentName("com.android.launcher", "Home");
		shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));
	}

	private static void assertShows(Activity quickReply, String text) {
		String shown = ((TextView) quickReply.findViewById(R.id.text_mess_body)).getText().toString();
		// The quick reply shows the sender, a colon, a space and the body, for example
		// "+15550000002: Are you there?".
		assertEquals(SENDER + ": " + text, shown);
	}

	@Test
	public void sentStatusMovesTheOutboxRowToSentOrFailedAndTheReportsStatusShows() throws Exception {
		// Two passes: RESULT_OK must move the outbox row to sent, and a generic failure must move
		// it to failed.
		for (int result : new int[] { Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE }) {
			Uri row = Phone.insertSms(Telephony.Sms.Outbox.CONTENT_URI, SENDER, "On my way", 1000);
			Intent sent = new Intent("com.android.mms.transaction.MESSAGE_SENT", row, mApp, MessageStatusReceiver.class);
			// The result argument becomes the broadcast's initial result code, which the receiver
			// reads as the send outcome.
			mApp.sendOrderedBroadcast(sent, null, null, null, result, null, null);
			int type = result == Activity.RESULT_OK ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_FAILED;
			assertTrue(Start.waitFor(() -> type(row) == type));
		}
		// A row waiting for its delivery report, and one whose report failed, as the provider writes them.
		for (int status : new int[] { Telephony.Sms.STATUS_PENDING, Telephony.Sms.STATUS_FAILED }) {
			Uri row = Phone.insertSms(Telephony.Sms.Sent.CONTENT_URI, SENDER, "Sent " + status, 1000);
			ContentValues values = new ContentValues();
			values.put(Telephony.Sms.STATUS, status);
			mApp.getContentResolver().update(row, values, null, null);
			DeliveryStatus shown = status == Telephony.Sms.STATUS_PENDING ? DeliveryStatus.PENDING : DeliveryStatus.FAILED;
			// MessageItemManager reads the row by URI; a pending status must show as PENDING and a
			// failed one as FAILED.
			assertEquals(shown, MessageItemManager.getInstance().get(row).getDeliveryStatus());
		}
	}

	@Test
	public void messagesLoadByTypeAndIdReceivedMmsKeepTheirSenderAndASentReportOfAGoneRowIsIgnored() throws Exception {
		// Message 2 is the second of thread 1; thread 2 holds message 3.
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, SENDER, "first", 1000);
		Uri second = Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, SENDER, "second", 2000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "other", 3000);
		// Looking up "sms" with the second row's id must return that row's body, not the first
		// one's.
		assertEquals("second", MessageItemManager.getInstance().get("sms", ContentUris.parseId(second)).getBody(false).toString());

		// An MMS notification and a retrieved MMS from the sender, read as the thread's list reads them.
		long thread = Telephony.Threads.getOrCreateThreadId(mApp, SENDER);
		for (int type : new int[] { 130, 132 }) {
			ContentValues values = new ContentValues();
			values.put("thread_id", thread);
			values.put("date", 4);
			values.put("m_type", type);
			Uri mms = mApp.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
			values.clear();
			values.put("address", SENDER);
			values.put("type", 137);
			// Each MMS also gets an address row under its addr path, carrying the sender's number.
			mApp.getContentResolver().insert(Uri.withAppendedPath(mms, "addr"), values);
		}
		try (Cursor messages = mApp.getContentResolver().query(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, thread),
				MessageItemManager.PROJECTION, null, null, null)) {
			while (messages.moveToNext()) {
				MessageItem item = MessageItemManager.getInstance().get(messages);
				// Every row, SMS or MMS, must resolve to the sender; the failure message names the
				// transport type and id.
				assertEquals(item.getTransportType() + " " + item.getId(), SENDER, item.getAddress());
			}
		}

		Uri gone = Phone.insertSms(Telephony.Sms.Outbox.CONTENT_URI, SENDER, "gone", 1000);
		// The row is deleted before its sent report arrives.
		mApp.getContentResolver().delete(gone, null, null);
		Intent sent = new Intent(ZmsSentReceiver.MESSAGE_SENT_ACTION, gone, mApp, ZmsSentReceiver.class);
		mApp.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		// Idling delivers the broadcast; the test passes only if handling the missing row throws
		// nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean clientEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("pref_client_enabled", true);
	}

	private long inboxId(String body) {
		try (Cursor c = mApp.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { "_id" }, "body = ?", new String[] { body }, null)) {
			// Matches the body exactly and returns the first row found, or -1 when no inbox row
			// has that body.
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	private int type(Uri row) {
		try (Cursor c = mApp.getContentResolver().query(row, new String[] { "type" }, null, null, null)) {
			// The row is expected to exist; only its type column is read.
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
