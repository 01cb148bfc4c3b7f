/*
 * Drives the compose screen as a user would, then checks what ends up in the SMS provider, in
 * Robolectric's SmsManager shadow, in the editor's spans or in the shown dialogs. setUp enables
 * SMS sending, sets up providers, starts a server and stores the device's own number before any
 * activity opens; tearDown stops the server, so each test gets its own. Every compose screen is
 * opened through the mms ComposeMessageActivity intent, with thread 0 for a new message or a
 * stored thread id to reopen that thread.
 */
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
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import stubs.Host;
import stubs.ServerStandIn;
import stubs.Start;
import stubs.TelephonyProvider;

/**
 * Compose and send: the compose screen, its working message and sending.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	/**
	 * Taken from the application that Robolectric makes for the test, and shared by every query
	 * here.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private ServerStandIn mServer;

	@Before
	public void setUp() throws Exception {
		Phone.enableSms();
		Host.setupProviders();
		mServer = Host.startServer("1.0");
		// Stored with commit so the value is written before the activities that read it are built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_msidn_key", "+15550000001").commit();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * setup takes the activity through create, start and resume, so its views and loaders are live
	 * when the test types.
	 */
	private ActivityController<ComposeMessageActivity> open(long threadId) {
		return Robolectric.buildActivity(ComposeMessageActivity.class,
				com.fenmetix.mms.app.ComposeMessageActivity.createIntent(RuntimeEnvironment.getApplication(), threadId)).setup();
	}

	@Test
	public void iconMessageToTwoRecipientsIsSentAndADraftLeftByBackComesBack() throws Exception {
		// The list's rows listen for the contacts that the first ZMS to each number saves on the send thread.
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "See you at noon", 1000);
		ListView rows = Robolectric.buildActivity(ConversationList.class).setup().get().getListView();
		// The single inbox SMS gives the list one row; waiting for it makes sure the rows exist
		// before the send saves contacts.
		assertTrue(Start.waitFor(() -> rows.getChildCount() == 1));
		ComposeMessageActivity compose = open(0).get();
		// Two numbers typed into one field, separated by a comma, make two recipients.
		Phone.type((EditText) compose.findViewById(R.id.recipients_editor), "+15550000002, +15550000003");
		// The trailing space ends the word, so "pizza" is converted before send.
		Phone.type((EditText) compose.findViewById(R.id.embedded_text_editor), "I love pizza ");
		compose.findViewById(R.id.send_button).performClick();

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Every row that is not inbox, ordered by address, so +15550000002 comes first and
		// +15550000003 last.
		Cursor sent = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "_id", "address", "body", "thread_id" },
				"type != ?", new String[] { String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX) }, "address");
		// Each recipient's row is stored before its send: the second send is the last one.
		assertTrue(Start.waitFor(() -> sent.requery() && sent.getCount() == 2 && sms.getLastSentMultipartTextMessageParams() != null
				&& "+15550000003".equals(sms.getLastSentMultipartTextMessageParams().getDestinationAddress())));
		sent.moveToFirst();
		assertEquals("+15550000002", sent.getString(1));
		// The row keeps the icons' encoding, which brings "pizza" back as an icon.
		List<Object> items = new ZmsDecoder().encodedMessageToItems(sent.getString(2),
				FenmetixInboxManager.sharedInstance(null).getMessageEncodingForMessageID(sent.getLong(0)));
		assertEquals("pizza", ((IconData) items.get(2)).getName());
		sent.moveToLast();
		assertEquals("+15550000003", sent.getString(1));
		assertEquals("+15550000003", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// A multipart send splits the text; joining its parts gives the whole text, where the
		// shown love icon went out as the word heart.
		String text = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
		assertTrue(text, text.startsWith("I heart pizza"));
		// The thread of the last recipient, reopened below to leave a draft there.
		long threadId = sent.getLong(3);
		sent.close();

		ActivityController<ComposeMessageActivity> thread = open(threadId);
		Phone.type((EditText) thread.get().findViewById(R.id.embedded_text_editor), "see you soon");
		// Back with typed text and a recipient finishes at once, with no question asked.
		thread.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(thread.get().isFinishing());
		// Running the rest of the lifecycle lets the activity store its draft before the thread is
		// opened again.
		thread.pause().stop().destroy();

		EditText reopened = (EditText) open(threadId).get().findViewById(R.id.embedded_text_editor);
		assertEquals("see you soon", reopened.getText().toString());
	}

	@Test
	public void aMessageThatCannotBeStoredForSendingStaysAsTheThreadsDraft() throws Exception {
		// Puts FullOutbox in place for the "sms" authority in this test only.
		Robolectric.setupContentProvider(FullOutbox.class, "sms");
		// An icon message goes as ZMS, a plain one as SMS; each comes back as it was shown.
		for (String[] message : new String[][] { { "I love pizza ", "I heart pizza " }, { "On my way", "On my way" } }) {
			ComposeMessageActivity compose = open(0).get();
			Phone.type((EditText) compose.findViewById(R.id.recipients_editor), "+15550000006");
			Phone.type((EditText) compose.findViewById(R.id.embedded_text_editor), message[0]);
			compose.findViewById(R.id.send_button).performClick();

			Cursor draft = mResolver.query(Telephony.Sms.Draft.CONTENT_URI, new String[] { "thread_id" }, null, null, null);
			// The draft row is written off the main thread, so this polls with requery until one
			// exists.
			assertTrue(Start.waitFor(() -> draft.requery() && draft.moveToFirst()));
			// Opening the draft's thread is what loads the draft back into the editor.
			EditText reopened = (EditText) open(draft.getLong(0)).get().findViewById(R.id.embedded_text_editor);
			draft.close();
			assertEquals(message[1], reopened.getText().toString());
		}
	}

	/** The SMS provider when its storage is full: an outgoing message can't be stored. */
	public static class FullOutbox extends TelephonyProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only outbox inserts fail; the draft and other boxes still go through super, which is
			// how the unsent message survives as a draft.
			if (uri.equals(Telephony.Sms.Outbox.CONTENT_URI)) {
				throw new SQLiteFullException();
			}
			return super.insert(uri, values);
		}
	}

	@Test
	public void theInviteScreenAddsTheMostMessagedContacts() throws Exception {
		// Six people in the sent box, the first of them twice; the screen takes five.
		for (int i = 1; i <= 6; i++) {
			// For i from 1 to 6 the number is "+1555000001" plus i, so i = 1 gives +15550000011
			// and i = 6 gives +15550000016, dated 1 to 6.
			Phone.insertSms(Telephony.Sms.Sent.CONTENT_URI, "+1555000001" + i, "hi", i);
		}
		// A seventh message to +15550000011 makes it the number with the most sent messages.
		Phone.insertSms(Telephony.Sms.Sent.CONTENT_URI, "+15550000011", "again", 7);
		ConversationList list = Robolectric.buildActivity(ConversationList.class).setup().get();
		// The invite item starts a compose screen, built next from the started intent, with its
		// recipients filled in.
		list.onOptionsItemSelected(new RoboMenuItem(ConversationList.MENU_INVITE));
		ComposeMessageActivity invite = Robolectric.buildActivity(ComposeMessageActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		String recipients = ((EditText) invite.findViewById(R.id.recipients_editor)).getText().toString();
		// Only the most messaged number is checked, not which other four were taken.
		assertTrue(recipients, recipients.contains("+15550000011"));
	}

	@Test
	public void forwardSendsTheForwardedTextAndCloses() throws Exception {
		// The compose intent is redirected to ForwardMessageActivity by class name; sms_body
		// carries the text and exit_on_sent asks for the screen to close after sending.
		Intent forward = com.fenmetix.mms.app.ComposeMessageActivity.createIntent(RuntimeEnvironment.getApplication(), 0)
				.putExtra("exit_on_sent", true).putExtra("forwarded_message", true).putExtra("sms_body", "Fwd note")
				.setClassName(RuntimeEnvironment.getApplication(), "com.fenmetix.mms.app.ForwardMessageActivity");
		ForwardMessageActivity activity = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
		assertEquals("Fwd note", ((EditText) activity.findViewById(R.id.embedded_text_editor)).getText().toString());
		Phone.type((EditText) activity.findViewById(R.id.recipients_editor), "+15550000004");
		activity.findViewById(R.id.send_button).performClick();
		// The activity finishes on its own after the send, so this polls rather than checking
		// once.
		assertTrue(Start.waitFor(activity::isFinishing));
		Cursor sent = mResolver.query(Telephony.Sms.CONTENT_URI, new String[] { "address", "body" }, null, null, null);
		// The provider was empty before, so the first row is the forwarded message.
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
		// With no recipients, back does not finish; the screen asks first, and the positive button
		// discards the text and closes it.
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
		// The history loads off the main thread; both stored messages must be shown before the
		// rows are clicked.
		assertTrue(Start.waitFor(() -> list.getCount() == 2));

		shadowOf(compose).clickMenuItem(3);
		AlertDialog smileys = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking the first entry of the list dialog that menu item 3 shows adds exactly one
		// ImageSpan to the editor.
		smileys.getListView().performItemClick(null, 0, 0);
		EditText editor = (EditText) compose.findViewById(R.id.embedded_text_editor);
		assertEquals(1, editor.getText().getSpans(0, editor.length(), ImageSpan.class).length);

		// Long-pressing row 1 opens its item menu; its first entry, then the positive button,
		// removes one message, leaving one row.
		list.getChildAt(1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.waitFor(() -> list.getCount() == 1));

		// Menu item 6, once confirmed, removes the whole thread: the activity finishes and the
		// provider holds no SMS.
		shadowOf(compose).clickMenuItem(6);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.waitFor(compose::isFinishing));
		assertEquals(0, mResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void theEditorsLongPressOffersTheIconItemsAndShowHideCaptionsFlipsTheCaption() throws Exception {
		EditText editor = (EditText) open(0).get().findViewById(R.id.embedded_text_editor);
		Phone.type(editor, "pizza ");
		// A converted icon shows its caption before the preference is first changed.
		assertTrue(icon(editor).isShowCaption());

		// Chosen twice, Show/hide captions hides the caption and shows it again, and the preference with it.
		for (boolean shown : new boolean[] { false, true }) {
			editor.performLongClick();
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// The editor's long-press menu has four entries; index 3 is the one chosen.
			assertEquals(4, items.getCount());
			items.performItemClick(null, 3, 0);
			assertEquals(shown, icon(editor).isShowCaption());
			// Read with a default of true, so an unset preference would also read as shown.
			assertEquals(shown, SettingsManager.getSharedInstance().getPrefBoolean(ComposeMessageActivity.SHOW_HIDE_KEY, true));
		}
	}

	@Test
	public void theIconButtonsLongPressOffersTheCategories() throws Exception {
		// The title shows that a long press on the icon button opens the category dialog.
		open(0).get().findViewById(R.id.button_icon).performLongClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.category_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void convertingTextPutsEachIconOnItsWordAndTheAttachmentButtonSendsNothing() throws Exception {
		ComposeMessageActivity compose = open(0).get();
		EditText editor = (EditText) compose.findViewById(R.id.embedded_text_editor);
		editor.setText("I love pizza");
		// Selecting all makes the conversion below apply to the whole text.
		editor.selectAll();
		editor.performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
		// Entry 2 converts the selection: love becomes the heart icon, whose caption replaces the
		// word, and pizza becomes an icon.
		assertEquals("I heart pizza", editor.getText().toString());
		ImageSpan[] icons = editor.getText().getSpans(0, editor.length(), ImageSpan.class);
		assertEquals(2, icons.length);
		// icons[1] is the second icon, and its span covers exactly the word pizza.
		assertEquals("pizza", editor.getText().subSequence(editor.getText().getSpanStart(icons[1]),
				editor.getText().getSpanEnd(icons[1])).toString());

		// With the client disabled a send shows its dialog; the attachment button is no send.
		PreferenceManager.getDefaultSharedPreferences(compose).edit().putBoolean("pref_client_enabled", false).commit();
		int dialogs = ShadowDialog.getShownDialogs().size();
		compose.findViewById(R.id.show_insert).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theEditorTakesPartOfAStyledTextWithItsStyleAndKnowsItsOwnIcon() throws Exception {
		// The editor is handed "there" of "Hi there", bold on "there".
		EditText editor = (EditText) open(0).get().findViewById(R.id.embedded_text_editor);
		SpannableString styled = new SpannableString("Hi there");
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		// Bold covers "there", offsets 3 to 8 of "Hi there".
		styled.setSpan(bold, 3, 8, 0);
		// Appending the range 3 to 8 copies its span shifted by -3, so bold moves from 3..8 to
		// 0..5.
		editor.getText().append(styled, 3, 8);
		assertEquals("there", editor.getText().toString());
		assertEquals(0, editor.getText().getSpanStart(bold));
		assertEquals(5, editor.getText().getSpanEnd(bold));

		Phone.type(editor, " pizza ");
		Drawable drawable = editor.getText().getSpans(0, editor.length(), ImageSpan.class)[0].getDrawable();
		// List.contains compares with equals, so this checks that the icon drawable is equal to
		// itself.
		assertTrue(Collections.singletonList(drawable).contains(drawable));
	}

	@Test
	public void contactsAreOfferedWithTheirPhoneTypeFoundByTheirIdAndShowTheDefaultImageWithoutAPhoto() throws Exception {
		ContactManager contacts = ContactManager.getInstance();
		// The contact is saved through ContactManager, so the recipients adapter finds it by its
		// number.
		Contact saved = contacts.createContact("+15550000009");
		saved.setName("Ann");
		contacts.save(saved);
		RecipientsAdapter adapter = (RecipientsAdapter) ((AutoCompleteTextView) open(0).get().findViewById(R.id.recipients_editor)).getAdapter();
		adapter.changeCursor(adapter.runQueryOnBackgroundThread("+15550000009"));
		// The label comes from the phone type that the saved contact's number has.
		assertEquals("Mobile", ((TextView) adapter.getView(0, null, null).findViewById(R.id.label)).getText().toString());

		// A contact whose name row comes before its phone row, as another app may store it.
		ContentValues values = new ContentValues();
		// A raw contact with no data rows, which the two inserts below fill in.
		values.put("last_time_contacted", 0);
		long id = ContentUris.parseId(mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
		// The name row goes in first, then the phone row, as the comment above describes.
		insertData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Bob");
		insertData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+15550000008");
		// Looked up by the raw contact's id; the number comes from the phone row even though it
		// was stored after the name.
		Contact found = contacts.getContact(id);
		assertEquals("+15550000008", found.getNumber());
		assertTrue(contacts.hasDefaultImage(found));
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		// An 8 by 8 PNG in data15 of a photo row gives the contact a photo.
		insertData(id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "data15", photo.toByteArray());
		// The same Contact object now reports no default image, so the check reads the new photo
		// row rather than an earlier result.
		assertFalse(contacts.hasDefaultImage(found));
	}

	/**
	 * A String value is put as text; any other value is cast to byte[], so a value of another type
	 * throws ClassCastException.
	 */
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
		// Takes the first ImageSpan; it throws if the editor holds no icon or its drawable is not
		// an IconDrawable.
		return ((IconDrawable) editor.getText().getSpans(0, editor.length(), ImageSpan.class)[0].getDrawable()).getIcon();
	}
}
