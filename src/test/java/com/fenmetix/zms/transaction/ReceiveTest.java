package com.fenmetix.zms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.TextView;

import com.fenmetix.mms.transaction.MessageStatusReceiver;
import com.fenmetix.mms.transaction.SmsReceiver;
import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.R;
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

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import stubs.Host;
import stubs.Start;

/**
 * Receiving (issue 7): text and ZMS messages from the host, quick reply, server commands and the
 * sent status.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	private static final String SENDER = "+15550000002";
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
		deliver(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, pdu("Lunch at one?", null));
		assertTrue(Start.waitFor(() -> inboxId("Lunch at one?") > 0));
		assertTrue(Start.waitFor(() -> shadowOf(mApp.getSystemService(NotificationManager.class)).size() == 1));
	}

	@Test
	public void zmsByLinkAndByDataLandDecodedWithTheirEncoding() throws Exception {
		ZmsEncoder encoder = new ZmsEncoder();
		ZmsMessage link = encoder.textToZms(OWN_NUMBER, "I love pizza");
		deliver(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, pdu(encoder.encodeZmsForSms(link, OWN_NUMBER), null));
		ZmsMessage data = encoder.textToZms(OWN_NUMBER, "good night");
		deliver(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, pdu(null, encoder.encodeMessage(data, OWN_NUMBER)));

		for (ZmsMessage zms : new ZmsMessage[] { link, data }) {
			String body = encoder.encodeTextSms(zms, false);
			String encoding = encoder.encodeZmsToURL64(zms);
			assertTrue(body, Start.waitFor(() -> encoding.equals(
					FenmetixInboxManager.sharedInstance(mApp).getMessageEncodingForMessageID(inboxId(body)))));
		}
	}

	@Test
	public void commandsTurnTheClientOffAndOn() throws Exception {
		deliver(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, pdu(null, ZmsDecoder.AI_DISABLE_CLIENT.getBytes()));
		assertTrue(Start.waitFor(() -> !clientEnabled()));
		deliver(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, pdu(null, ZmsDecoder.AI_ENABLE_CLIENT.getBytes()));
		assertTrue(Start.waitFor(() -> clientEnabled()));
	}

	@Test
	public void quickReplyOpensOnTheMessage() throws Exception {
		Activity quickReply = quickReplyTo("Are you there?");
		assertEquals(inboxId("Are you there?"), ContentUris.parseId(quickReply.getIntent().getData()));
		assertShows(quickReply, "Are you there?");
	}

	@Test
	public void withOtherAppsTakingMessagesQuickReplyShowsTheTextThenTheRowTheyStore() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_key_fenmetix_default_client", false).commit();
		Activity quickReply = quickReplyTo("Back in five");
		assertEquals(-1, inboxId("Back in five"));

		ContentValues values = new ContentValues();
		values.put("address", SENDER);
		values.put("body", "Back in five");
		Uri row = mApp.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
		assertTrue(Start.waitFor(() -> row.equals(quickReply.getIntent().getData())));
		assertShows(quickReply, "Back in five");
		assertTrue(Start.waitFor(() -> shadowOf(mApp.getSystemService(NotificationManager.class)).size() == 1));
	}

	/**
	 * Delivers a text with quick reply on while another app is in front, and returns the quick reply
	 * screen, which a plain text reaches with no encoding.
	 */
	private Activity quickReplyTo(String text) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_key_enable_quick_reply_for_sms", true).commit();
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "Home");
		shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));

		deliver(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, pdu(text, null));
		Activity quickReply = Start.next();
		assertTrue(quickReply instanceof QuickReplyActivity);
		assertNull(quickReply.getIntent().getStringExtra(SmsReceiver.KEY_ENCODING));
		return quickReply;
	}

	private static void assertShows(Activity quickReply, String text) {
		String shown = ((TextView) quickReply.findViewById(R.id.text_mess_body)).getText().toString();
		assertTrue(shown, shown.endsWith(text));
	}

	@Test
	public void sentStatusMovesTheOutboxRowToSentOrFailed() throws Exception {
		for (int result : new int[] { Activity.RESULT_OK, 1 }) {
			ContentValues values = new ContentValues();
			values.put("address", SENDER);
			values.put("body", "On my way");
			Uri row = mApp.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, values);
			Intent sent = new Intent("com.android.mms.transaction.MESSAGE_SENT", row, mApp, MessageStatusReceiver.class);
			mApp.sendOrderedBroadcast(sent, null, null, null, result, null, null);
			int type = result == Activity.RESULT_OK ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_FAILED;
			assertTrue(Start.waitFor(() -> type(row) == type));
		}
	}

	private boolean clientEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("pref_client_enabled", true);
	}

	private long inboxId(String body) {
		try (Cursor c = mApp.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { "_id" }, "body = ?", new String[] { body }, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	private int type(Uri row) {
		try (Cursor c = mApp.getContentResolver().query(row, new String[] { "type" }, null, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/**
	 * The system's SMS broadcast. A data SMS goes without its sms://localhost:16766 URI, since
	 * Robolectric keeps only the actions of a manifest receiver's filter.
	 */
	private void deliver(String action, byte[] pdu) {
		Intent intent = new Intent(action);
		intent.putExtra("pdus", new Object[] { pdu });
		intent.putExtra("format", "3gpp");
		mApp.sendOrderedBroadcast(intent, null);
	}

	/**
	 * An SMS-DELIVER PDU from SENDER: the text in the GSM 7-bit alphabet, or the data with a header
	 * addressing ZMS port 16766 (0x417E).
	 */
	private static byte[] pdu(String text, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = SENDER.substring(1);
		out.write(0);
		out.write(data == null ? 0x04 : 0x44);
		out.write(digits.length());
		out.write(0x91);
		for (int i = 0; i < digits.length(); i += 2) {
			int next = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(next << 4 | (digits.charAt(i) - '0'));
		}
		out.write(0);
		out.write(data == null ? 0x00 : 0x04);
		out.write(new byte[] { 0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0 }, 0, 7);
		if (data == null) {
			out.write(text.length());
			int bits = 0;
			int septets = 0;
			for (char c : text.toCharArray()) {
				septets |= (c & 0x7F) << bits;
				for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) {
					out.write(septets & 0xFF);
				}
			}
			if (bits > 0) {
				out.write(septets);
			}
		} else {
			out.write(7 + data.length);
			out.write(new byte[] { 6, 5, 4, 0x41, 0x7E, 0x41, 0x7E }, 0, 7);
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}
}
