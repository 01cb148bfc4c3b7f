package com.fenmetix.zms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetix.mms.app.ForwardMessageActivity;
import com.fenmetix.mms.widget.RecipientsAdapter;
import com.fenmetix.zms.Phone;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.ContactManager;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.graphics.drawable.IconDrawable;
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

import java.io.ByteArrayOutputStream;
import java.util.List;

import stubs.Host;
import stubs.ServerStandIn;
import stubs.Start;

/**
 * Compose and send (issue 6): the compose screen, its working message and sending.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private ServerStandIn mServer;

	@Before
	public void setUp() throws Exception {
		Phone.enableSms();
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

	@Test
	public void iconMessageToTwoRecipientsIsSentAndADraftLeftByBackComesBack() throws Exception {
		ComposeMessageActivity compose = open(0).get();
		Phone.type((EditText) compose.findViewById(R.id.recipients_editor), "+15550000002, +15550000003");
		Phone.type((EditText) compose.findViewById(R.id.embedded_text_editor), "I love pizza ");
		compose.findViewById(R.id.send_button).performClick();

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		Cursor sent = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "_id", "address", "body", "thread_id" },
				null, null, "address");
		assertTrue(Start.waitFor(() -> sent.requery() && sent.getCount() == 2 && sms.getLastSentMultipartTextMessageParams() != null));
		sent.moveToFirst();
		assertEquals("+15550000002", sent.getString(1));
		// The row keeps the icons' encoding, which brings "pizza" back as an icon.
		List<Object> items = new ZmsDecoder().encodedMessageToItems(sent.getString(2),
				FenmetixInboxManager.sharedInstance(null).getMessageEncodingForMessageID(sent.getLong(0)));
		assertEquals("pizza", ((IconData) items.get(2)).getName());
		sent.moveToLast();
		assertEquals("+15550000003", sent.getString(1));
		assertEquals("+15550000003", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		String text = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
		assertTrue(text, text.startsWith("I heart pizza"));
		long threadId = sent.getLong(3);
		sent.close();

		ActivityController<ComposeMessageActivity> thread = open(threadId);
		Phone.type((EditText) thread.get().findViewById(R.id.embedded_text_editor), "see you soon");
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
		Phone.type((EditText) activity.findViewById(R.id.recipients_editor), "+15550000004");
		activity.findViewById(R.id.send_button).performClick();
		assertTrue(Start.waitFor(activity::isFinishing));
		Cursor sent = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "address", "body" }, null, null, null);
		assertTrue(sent.moveToFirst());
		assertEquals("+15550000004", sent.getString(0));
		assertEquals("Fwd note", sent.getString(1));
		sent.close();
	}

	@Test
	public void backOnATextWithoutRecipientsAsksBeforeDiscardingIt() throws Exception {
		ComposeMessageActivity compose = open(0).get();
		Phone.type((EditText) compose.findViewById(R.id.embedded_text_editor), "to nobody");
		compose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(compose.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.waitFor(compose::isFinishing));
	}

	@Test
	public void smileyDialogInsertsAnIconAndDeleteDialogsRemoveAMessageThenItsThread() throws Exception {
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000005", "first", 1000);
		Uri second = Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000005", "second", 2000);
		Cursor row = mResolver.query(second, new String[] { "thread_id" }, null, null, null);
		row.moveToFirst();
		ComposeMessageActivity compose = open(row.getLong(0)).get();
		row.close();
		ListView list = (ListView) compose.findViewById(R.id.history);
		assertTrue(Start.waitFor(() -> list.getCount() == 2));

		shadowOf(compose).clickMenuItem(3);
		AlertDialog smileys = (AlertDialog) ShadowDialog.getLatestDialog();
		smileys.getListView().performItemClick(null, 0, 0);
		EditText editor = (EditText) compose.findViewById(R.id.embedded_text_editor);
		assertEquals(1, editor.getText().getSpans(0, editor.length(), ImageSpan.class).length);

		list.getChildAt(1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.waitFor(() -> list.getCount() == 1));

		shadowOf(compose).clickMenuItem(6);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.waitFor(compose::isFinishing));
		assertEquals(0, mResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void theEditorsLongPressOffersTheIconItemsAndShowHideCaptionsFlipsTheCaption() throws Exception {
		EditText editor = (EditText) open(0).get().findViewById(R.id.embedded_text_editor);
		Phone.type(editor, "pizza ");
		assertTrue(icon(editor).isShowCaption());

		// Chosen twice, Show/hide captions hides the caption and shows it again, and the preference with it.
		for (boolean shown : new boolean[] { false, true }) {
			editor.performLongClick();
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			assertEquals(4, items.getCount());
			items.performItemClick(null, 3, 0);
			assertEquals(shown, icon(editor).isShowCaption());
			assertEquals(shown, SettingsManager.getSharedInstance().getPrefBoolean(ComposeMessageActivity.SHOW_HIDE_KEY, true));
		}
	}

	@Test
	public void contactsAreOfferedWithTheirPhoneTypeFoundByTheirIdAndShowTheDefaultImageWithoutAPhoto() throws Exception {
		ContactManager contacts = ContactManager.getInstance();
		Contact saved = contacts.createContact("+15550000009");
		saved.setName("Ann");
		contacts.save(saved);
		RecipientsAdapter adapter = (RecipientsAdapter) ((AutoCompleteTextView) open(0).get().findViewById(R.id.recipients_editor)).getAdapter();
		adapter.changeCursor(adapter.runQueryOnBackgroundThread("+15550000009"));
		assertEquals("Mobile", ((TextView) adapter.getView(0, null, null).findViewById(R.id.label)).getText().toString());

		// A contact whose name row comes before its phone row, as another app may store it.
		ContentValues values = new ContentValues();
		values.put("last_time_contacted", 0);
		long id = ContentUris.parseId(mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
		insertData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Bob");
		insertData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+15550000008");
		Contact found = contacts.getContact(id);
		assertEquals("+15550000008", found.getNumber());
		assertTrue(contacts.hasDefaultImage(found));
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		insertData(id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "data15", photo.toByteArray());
		assertFalse(contacts.hasDefaultImage(found));
	}

	private void insertData(long rawContactId, String mimeType, String column, Object value) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawContactId);
		values.put("mimetype", mimeType);
		if (value instanceof String) {
			values.put(column, (String) value);
		} else {
			values.put(column, (byte[]) value);
		}
		mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private static IconData icon(EditText editor) {
		return ((IconDrawable) editor.getText().getSpans(0, editor.length(), ImageSpan.class)[0].getDrawable()).getIcon();
	}
}
