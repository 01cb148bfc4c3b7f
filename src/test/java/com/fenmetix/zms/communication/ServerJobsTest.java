/*
 * Runs the app's server-facing jobs against a local test server under Robolectric: registration,
 * the update check, usage reports and short links. setUp gets the application and its default
 * preferences, installs the providers, starts the server as version 2.0, starts a fresh process
 * and enables SMS. stopServer shuts the server down after each test. Outgoing SMS are read back
 * from Robolectric's shadow SmsManager. Each test writes the preferences its job reads before
 * starting it.
 */
package com.fenmetix.zms.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.fenmetix.util.BitlyUtils;
import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.Phone;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.ComposeMessageActivity;
import com.fenmetix.zms.app.ConversationList;
import com.fenmetix.zms.app.RegistrationScreen;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;
import com.fenmetix.zms.transaction.SmsReceiverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import stubs.Host;
import stubs.ServerStandIn;
import stubs.Start;

/**
 * The jobs that talk to the servers, run against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Registration expects this number back from the entry 972-54-1234567 with an il SIM, and
	 * other tests save it as the user's number.
	 */
	private static final String MSISDN = "+972541234567";
	private static final String FRIEND = "+15550000002";

	private Application mApplication;
	private SharedPreferences mPrefs;
	private ServerStandIn mServer;

	@Before
	public void setUp() throws Exception {
		mApplication = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
		Host.setupProviders();
		// 2.0 is the version the update dialog then announces.
		mServer = Host.startServer("2.0");
		FreshProcess.start();
		Phone.enableSms();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/**
	 * Shadow of the default SmsManager, which records the last plain and multipart messages sent.
	 */
	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Writes the message to the recipient on the compose screen and sends it; returns the text sent. */
	private String sendFromCompose(String to, String message) throws Exception {
		// The compose screen is built and set up directly, and Phone.type fills in the recipient
		// and the text.
		ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
				ComposeMessageActivity.createIntent(mApplication, 0)).setup().get();
		Phone.type((EditText) compose.findViewById(R.id.recipients_editor), to);
		Phone.type((EditText) compose.findViewById(R.id.embedded_text_editor), message);
		compose.findViewById(R.id.send_button).performClick();
		// The message goes out as a multipart SMS after the click, so the test waits until the
		// shadow records one.
		assertTrue(Start.waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null));
		// The parts are joined back into the whole text the app sent.
		return String.join("", sms().getLastSentMultipartTextMessageParams().getParts());
	}

	/** Makes the usage-report manager read the given send method, as a build configured so would. */
	private void useBiMethod(final String method) {
		Resources app = mApplication.getResources();
		// Resources over the app's own assets, metrics and configuration that answer
		// conf_send_bi_method with the given method and every other string as usual.
		final Resources resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.conf_send_bi_method ? method : super.getString(id);
			}
		};
		// The shared instance is cleared by reflection so that initWithContext builds a new
		// manager that reads the overriding resources instead of keeping the one already made.
		ReflectionHelpers.setStaticField(BusinessInfoManager.class, "mSharedInstance", null);
		// The wrapper hands out the overriding resources and passes everything else through to the
		// application.
		BusinessInfoManager.initWithContext(new ContextWrapper(mApplication) {
			@Override
			public Resources getResources() {
				return resources;
			}
		});
	}

	/** A registered user whose last usage report is older than the report interval. */
	private void reportDue() {
		// Date(0) is the epoch, so any report interval has passed since the stored date.
		mPrefs.edit().putString("pref_msidn_key", MSISDN).putBoolean("pref_registration_done", true)
				.putString("pref_last_bi_sent", new Date(0).toGMTString()).commit();
	}

	@Test
	public void registrationOverDataStoresTheReply() throws Exception {
		TelephonyManager telephony = (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone with an il SIM, under which the entered 972-54-1234567 is expected back as
		// +972541234567.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony).setSimCountryIso("il");
		RegistrationScreen screen = Robolectric.buildActivity(RegistrationScreen.class).setup().get();
		((EditText) screen.findViewById(R.id.registration_user_name_edittext)).setText("Dana");
		((EditText) screen.findViewById(R.id.registration_msisdn_edittext)).setText("972-54-1234567");
		screen.findViewById(R.id.registration_screen_submit_button).performClick();

		// The screen sets REGISTRATION_SUCC right away, while the server's reply is stored later,
		// hence the wait below.
		assertEquals(RegistrationScreen.REGISTRATION_SUCC, shadowOf(screen).getResultCode());
		assertTrue(Start.waitFor(() -> mPrefs.getBoolean("pref_registration_done", false)));
		// The stand-in's reply for a GSM phone with a SIM country: binary SMS, joined messages, no short links.
		assertEquals(MSISDN, mPrefs.getString("pref_msidn_key", null));
		// Each default is the opposite of the expected value, so each assertion fails unless the
		// reply wrote that key.
		assertTrue(mPrefs.getBoolean("pref_concat_outgoing_messages", false));
		assertFalse(mPrefs.getBoolean("pref_use_bitly", true));
		assertFalse(mPrefs.getBoolean("pref_nbs", true));
	}

	@Test
	public void registrationOverSmsSendsTheNumberToTheShortCode() {
		// registerAsSms sends the saved number as its text, so it is saved first.
		mPrefs.edit().putString("pref_msidn_key", MSISDN).commit();
		assertTrue(RegistrationScreen.registerAsSms(mApplication));
		assertEquals("12345", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(MSISDN, sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void listShowsTheUpdateDialog() throws Exception {
		mPrefs.edit().putString("pref_msidn_key", MSISDN).commit();
		Robolectric.buildActivity(ConversationList.class).setup();
		// The update check runs in the background, and the dialog appears once its reply arrives.
		assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The text comes in pieces around its escaped "&".
		assertEquals("Version 2.0 is available: new icons & skins", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The date of the check is stored with it.
		assertNotNull(mPrefs.getString("pref_last_check_for_updates_date", null));
	}

	@Test
	public void usageReportOverData() throws Exception {
		reportDue();
		String before = mPrefs.getString("pref_last_bi_sent", null);
		// The list is only built, not set up, before it is handed to sendBI.
		BusinessInfoManager.getSharedInstance().sendBI(Robolectric.buildActivity(ConversationList.class).get());
		// The stand-in answers 200 to a report with its value and number, and only then is the date kept.
		assertTrue(Start.waitFor(() -> !before.equals(mPrefs.getString("pref_last_bi_sent", null))));
	}

	@Test
	public void usageReportOverSmsAsksThenTexts() throws Exception {
		// The method is set before the list is made, so the manager the list uses reads sms.
		useBiMethod("sms");
		reportDue();
		Robolectric.buildActivity(ConversationList.class).setup();
		// The first dialog shown asks to send the report by SMS.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(mApplication.getString(R.string.send_bi_popup_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the send that confirming the dialog posted, before the
		// checks read it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12345", sms().getLastSentTextMessageParams().getDestinationAddress());
		// The text is a fixed prefix, a semicolon and the report value.
		assertEquals("biViaFenmetix;" + BusinessInfoManager.getSharedInstance().createBiParamValue(),
				sms().getLastSentTextMessageParams().getText());
		// The date of the report is kept, so the next start asks nothing.
		ConversationList next = Robolectric.buildActivity(ConversationList.class).setup().get();
		// A new list over the same preferences shows no report dialog, because the stored date is
		// now recent.
		assertNull(shadowOf(next).getDialogById(ConversationList.SHOW_DIALOG_SEND_BI_OVER_SMS_DIALOG));
	}

	@Test
	public void usageReportOverLinksRidesOnTheDownloadLink() throws Exception {
		useBiMethod("link");
		reportDue();
		// Short links off, so the download link appears in full in the sent text.
		mPrefs.edit().putBoolean("pref_use_bitly", false).commit();
		BusinessInfoManager.getSharedInstance().sendBI(Robolectric.buildActivity(ConversationList.class).get());
		// With the link method sendBI shows nothing; the report travels in the next message sent.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		String sent = sendFromCompose(FRIEND, "I love pizza ");
		assertTrue(sent, sent.contains("http://localhost:18765/d?"));
		// The report value rides on the download link as its s parameter, and the text still
		// decodes as a ZMS message below.
		assertTrue(sent, sent.contains("&s=" + BusinessInfoManager.getSharedInstance().createBiParamValue()));
		assertNotNull(new ZmsDecoder().decodeFenmetixSms(sent));
	}

	@Test
	public void zmsOverAShortLinkIsExpandedAndDecodedOnReceipt() throws Exception {
		// Short links on, so the sent text ends with the promotion string and a short link.
		mPrefs.edit().putString("pref_msidn_key", MSISDN).putBoolean("pref_use_bitly", true).commit();
		String sent = sendFromCompose(FRIEND, "I love pizza ");
		assertTrue(sent, sent.matches("(?s)I heart pizza ?\n" + mApplication.getString(R.string.bitly_promotion)
				+ " http://short\\.example/\\w+"));

		// The friend's phone, which does not know its own number yet, receives it.
		mPrefs.edit().remove("pref_msidn_key").commit();
		// The receiver service is created before the message arrives, so it can handle it.
		Robolectric.buildService(SmsReceiverService.class).create();
		Phone.receive(FRIEND, sent, null);
		FenmetixInboxManager encodings = FenmetixInboxManager.sharedInstance(null);
		Cursor inbox = mApplication.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
				new String[] { "_id", "body" }, null, null, null);
		// requery on each poll picks up newly inserted rows; the wait ends once the first inbox
		// row has a stored encoding.
		assertTrue(Start.waitFor(() -> inbox.requery() && inbox.moveToFirst() && encodings.getMessageEncodingForMessageID(inbox.getLong(0)) != null));
		Cursor outbox = mApplication.getContentResolver().query(Telephony.Sms.Outbox.CONTENT_URI,
				new String[] { "_id", "body" }, null, null, null);
		assertTrue(outbox.moveToFirst());
		assertEquals(outbox.getString(1), inbox.getString(1));
		// The outbox copy and the received copy have the same body and the same stored encoding.
		assertEquals(encodings.getMessageEncodingForMessageID(outbox.getLong(0)), encodings.getMessageEncodingForMessageID(inbox.getLong(0)));
		// Only the expanded link carries the number that the message went to.
		assertTrue(Start.waitFor(() -> FRIEND.equals(mPrefs.getString("pref_msidn_key", null))));
		inbox.close();
		outbox.close();
		// A body without a short link falls back to plain text.
		assertNotNull(BitlyUtils.BitlyMessageToZms("see you", FRIEND, new ZmsDecoder(), new ZmsEncoder()));
	}
}
