package com.fenmetix.zms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenmetix.mms.app.ForwardMessageActivity;
import com.fenmetix.util.BitlyUtils;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.ServerStandIn;

/**
 * Compose and send (issue 6): the compose screen, its working message and sending.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private ServerStandIn mServer;

	@Before
	public void setUp() throws Exception {
		// Robolectric's SmsManager sends once the device has SMS on a subscription.
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		Host.setupProviders();
		mServer = Host.startServer("1.0");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_msidn_key", "+15550000001").commit();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private ActivityController<ComposeMessageActivity> open(long threadId) {
		return Robolectric.buildActivity(ComposeMessageActivity.class,
				com.fenmetix.mms.app.ComposeMessageActivity.createIntent(RuntimeEnvironment.getApplication(), threadId)).setup();
	}

	/** Types as a keyboard does, a character at a time at the end. */
	private static void type(EditText editor, String text) {
		editor.requestFocus();
		for (char c : text.toCharArray()) {
			editor.getText().append(c);
		}
	}

	/** Runs the main thread's work until the condition holds, while the sending thread runs on. */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int wait = 0; wait < 50 && !condition.getAsBoolean(); wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	@Test
	public void iconMessageToTwoRecipientsIsSentAndADraftLeftByBackComesBack() throws Exception {
		ComposeMessageActivity compose = open(0).get();
		type((EditText) compose.findViewById(R.id.recipients_editor), "+15550000002, +15550000003");
		type((EditText) compose.findViewById(R.id.embedded_text_editor), "I love pizza ");
		compose.findViewById(R.id.send_button).performClick();

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		Cursor sent = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "_id", "address", "body", "thread_id" },
				null, null, "address");
		assertTrue(waitFor(() -> sent.requery() && sent.getCount() == 2 && sms.getLastSentMultipartTextMessageParams() != null));
		sent.moveToFirst();
		assertEquals("+15550000002", sent.getString(1));
		assertNotNull(FenmetixInboxManager.sharedInstance(null).getMessageEncodingForMessageID(sent.getLong(0)));
		sent.moveToLast();
		assertEquals("+15550000003", sent.getString(1));
		assertEquals("+15550000003", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// With short links on, the text carries the message and a link to its icons.
		String text = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
		assertTrue(text.startsWith("I heart pizza"));
		ZmsMessage zms = ZmsMessage.fromData(new ZmsDecoder().decodeFenmetixSms(BitlyUtils.expandBitlyUrl(text)));
		assertEquals("pizza", ((IconData) zms.getItem(zms.getLength() - 1)).getName());
		long threadId = sent.getLong(3);
		sent.close();

		ActivityController<ComposeMessageActivity> thread = open(threadId);
		type((EditText) thread.get().findViewById(R.id.embedded_text_editor), "see you soon");
		thread.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(thread.get().isFinishing());
		thread.pause().stop().destroy();

		EditText reopened = (EditText) open(threadId).get().findViewById(R.id.embedded_text_editor);
		assertEquals("see you soon", reopened.getText().toString());
	}

	@Test
	public void forwardSendsTheForwardedTextAndCloses() throws Exception {
		Intent forward = com.fenmetix.mms.app.ComposeMessageActivity.createIntent(RuntimeEnvironment.getApplication(), 0)
				.putExtra("exit_on_sent", true).putExtra("forwarded_message", true).putExtra("sms_body", "Fwd note")
				.setClassName(RuntimeEnvironment.getApplication(), "com.fenmetix.mms.app.ForwardMessageActivity");
		ForwardMessageActivity activity = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
		assertEquals("Fwd note", ((EditText) activity.findViewById(R.id.embedded_text_editor)).getText().toString());
		type((EditText) activity.findViewById(R.id.recipients_editor), "+15550000004");
		activity.findViewById(R.id.send_button).performClick();
		assertTrue(waitFor(activity::isFinishing));
		Cursor sent = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "address", "body" }, null, null, null);
		assertTrue(sent.moveToFirst());
		assertEquals("+15550000004", sent.getString(0));
		assertEquals("Fwd note", sent.getString(1));
		sent.close();
	}

	@Test
	public void backOnATextWithoutRecipientsAsksBeforeDiscardingIt() throws Exception {
		ComposeMessageActivity compose = open(0).get();
		type((EditText) compose.findViewById(R.id.embedded_text_editor), "to nobody");
		compose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(compose.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(compose::isFinishing));
	}

	@Test
	public void smileyDialogInsertsAnIconAndDeleteDialogsRemoveAMessageThenItsThread() throws Exception {
		ContentValues values = new ContentValues();
		values.put("address", "+15550000005");
		values.put("body", "first");
		mResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
		values.put("body", "second");
		Uri second = mResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
		Cursor row = mResolver.query(second, new String[] { "thread_id" }, null, null, null);
		row.moveToFirst();
		ComposeMessageActivity compose = open(row.getLong(0)).get();
		row.close();
		ListView list = (ListView) compose.findViewById(R.id.history);
		assertTrue(waitFor(() -> list.getCount() == 2));

		shadowOf(compose).clickMenuItem(3);
		AlertDialog smileys = (AlertDialog) ShadowDialog.getLatestDialog();
		smileys.getListView().performItemClick(null, 0, 0);
		EditText editor = (EditText) compose.findViewById(R.id.embedded_text_editor);
		assertEquals(1, editor.getText().getSpans(0, editor.length(), ImageSpan.class).length);

		list.getChildAt(1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> list.getCount() == 1));

		shadowOf(compose).clickMenuItem(6);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(compose::isFinishing));
		assertEquals(0, mResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null).getCount());
	}
}
