/*
 * Follows the app from its launcher intent through the splash, intro and registration screens, and
 * checks the conversation list that a saved number leads to. Start.launch starts the launcher
 * activity and Start.next returns each activity started after it, so the launch chain is read one
 * screen at a time. Timed steps are passed by sleeping in real time and then idling the main
 * looper. The list tests first seed a saved number and two inbox messages through
 * openListOfTwoThreads, then act on its rows.
 */
package com.fenmetix.zms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetix.mms.data.Conversation;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.Start;

/**
 * The start: the launcher chain and the conversation list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Used after the delete to read what the threads provider still holds.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp() throws Exception {
		Host.setupProviders();
		FreshProcess.start();
	}

	/**
	 * The package manager's launch intent for this package, the same one the home screen sends, so
	 * the app is entered at its declared launcher activity.
	 */
	private Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void freshInstallReachesRegistration() throws Exception {
		// With no saved number the chain is splash, intro, registration, and each instanceof check
		// fails if a different screen comes next.
		assertTrue(Start.launch(launcher()) instanceof SplashScreen);
		assertTrue(Start.next() instanceof IntroScreen);
		assertTrue(Start.next() instanceof RegistrationScreen);
	}

	/** Waits past the splash delay and the intro's first tick, for what the app's threads do then. */
	private static void waitPastTheirDelays() throws Exception {
		// Two seconds of real time lets the delays timed by the app's threads run out; idling the
		// main looper then runs whatever they posted to it.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theSplashLeftByBackOpensNothingAndMadeAgainOpensTheIntroOnce() throws Exception {
		// Back is pressed on the splash before its delay has passed.
		Robolectric.buildActivity(SplashScreen.class, launcher()).setup().get().onBackPressed();
		waitPastTheirDelays();
		// The test expects no activity started even after the delay, so leaving the splash by back
		// must stop its pending start.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A fresh process before the second run, so the second splash does not start from the
		// first one's state.
		FreshProcess.start();
		// recreate destroys this splash and makes a new one, as a configuration change would,
		// while the delay is still running.
		Robolectric.buildActivity(SplashScreen.class, launcher()).setup().recreate();
		waitPastTheirDelays();
		assertEquals(IntroScreen.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Exactly one intro start is expected; a second one would mean both the destroyed and the
		// new splash fired.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void theIntroShowsTwoPagesAndItsTimerStopsWithIt() throws Exception {
		// Set up directly, without going through the splash.
		ActivityController<IntroScreen> intro = Robolectric.buildActivity(IntroScreen.class).setup();
		// The view whose background the intro's timer changes; it is read again after the intro is
		// destroyed.
		View text = intro.get().findViewById(R.id.messageImage);
		intro.get().findViewById(R.id.intro_screen_next_button).performClick();
		// Two next clicks pass the two pages, and the second one starts registration.
		intro.get().findViewById(R.id.intro_screen_next_button).performClick();
		assertEquals(RegistrationScreen.class.getName(),
				shadowOf(intro.get()).getNextStartedActivity().getComponent().getClassName());
		// Pause, stop and destroy run in the order the system would use.
		intro.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// The background is captured after destroy; it must still be the same object after the
		// wait, so the timer stopped with the screen.
		Drawable shown = text.getBackground();
		waitPastTheirDelays();
		assertSame(shown, text.getBackground());
	}

	/** With a number saved, launches the app and waits for the list of the provider's two threads. */
	private ConversationList openListOfTwoThreads() throws Exception {
		// The saved number makes the launch skip registration, and commit writes it synchronously,
		// before the launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_msidn_key", "+15550000001").commit();
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000002", "See you at noon", 1000);
		Phone.insertSms(Telephony.Sms.Inbox.CONTENT_URI, "+15550000003", "Call me back", 2000);
		Start.launch(launcher());
		// One screen is passed over between the launch and the list.
		Start.next();
		ConversationList list = (ConversationList) Start.next();
		// Two threads are expected, one per sender.
		assertTrue(Start.waitFor(() -> list.getListView().getAdapter().getCount() == 2));
		return list;
	}

	private static String from(View row) {
		return ((TextView) row.findViewById(R.id.from)).getText().toString();
	}

	@Test
	public void savedNumberReachesTheListOfTheProvidersThreadsWhereOneIsDeleted() throws Exception {
		// After low memory the managers are made again, so the list still shows.
		RuntimeEnvironment.getApplication().onLowMemory();
		ConversationList list = openListOfTwoThreads();
		ListView listView = list.getListView();
		View row = listView.getAdapter().getView(0, null, listView);
		// The thread with the newer message, Call me back at 2000, is first.
		assertEquals("+15550000003", from(row));
		assertEquals("Call me back", ((TextView) row.findViewById(R.id.subject)).getText().toString());

		// The delete key acts on the selected row, so the selection is set and awaited first.
		listView.setSelection(0);
		assertTrue(Start.waitFor(() -> listView.getSelectedItemPosition() == 0));
		// The delete key asks for confirmation, and the positive button deletes that thread.
		listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.waitFor(() -> listView.getAdapter().getCount() == 1));
		// The one thread left is the other sender's, and its snippet is its message.
		try (Cursor threads = mResolver.query(Conversation.CONTENT_QUERY_URI, new String[] { "snippet" }, null, null, null)) {
			assertTrue(threads.moveToFirst());
			assertEquals("See you at noon", threads.getString(0));
			assertEquals(1, threads.getCount());
		}
	}

	@Test
	public void rowsFollowTheirContactsAndTheStorageCheckTurnsOnAutoDelete() throws Exception {
		ConversationList list = openListOfTwoThreads();
		// Row 0 is the thread of +15550000003; saving the contact must relabel the row without
		// reopening the list.
		View row = list.getListView().getChildAt(0);
		Contact saved = ContactManager.getInstance().createContact("+15550000003");
		saved.setName("Ann");
		ContactManager.getInstance().save(saved);
		assertTrue(Start.waitFor(() -> from(row).equals("Ann")));

		// The badge opens the saved contact; bound again to the unsaved number, it opens nothing.
		row.findViewById(R.id.avatar).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContactManager.getInstance().get("+15550000003").getUri(), opened.getData());
		// Passing the row as convertView rebinds it to position 1, the unsaved number.
		list.getListView().getAdapter().getView(1, row, list.getListView());
		row.findViewById(R.id.avatar).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The one-time check is called directly; afterwards it has set the checked flag and turned
		// on auto delete.
		list.runOneTimeStorageLimitCheckForLegacyMessages();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
		assertTrue(prefs.getBoolean("pref_key_auto_delete", false));
		assertTrue(prefs.getBoolean("checked_message_limits", false));
	}
}
