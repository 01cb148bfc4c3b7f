/*
 * Drives the settings screen through clicks on its list rows and checks three effects. Toggling
 * the default-client box stops and restarts SmsReceiverService. The notification boxes enable and
 * disable each other and the rows that depend on them. The rate button fires a store view intent.
 * Each test starts from the activity built in openSettings.
 */
package com.fenmetix.zms.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.fenmetix.zms.R;
import com.fenmetix.zms.transaction.SmsReceiverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.Host;

/**
 * The settings screen that the list's settings item opens; its rows are clicked in its list.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingPreferenceActivityTest {
	private MessagingPreferenceActivity mActivity;
	/**
	 * Records the services that the app starts and stops, and is read by the default-client test.
	 */
	private ShadowApplication mApplication;

	@Before
	public void openSettings() {
		Host.setupProviders();
		mApplication = shadowOf(RuntimeEnvironment.getApplication());
		// Emptied before the activity is built, so it holds only the services that the activity
		// and the clicks start.
		mApplication.clearStartedServices();
		mActivity = Robolectric.buildActivity(MessagingPreferenceActivity.class).setup().get();
		// Runs queued main-looper work so that posted preference updates and the list's rows are
		// in place before any test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the row of the preference, as a finger on the screen's list does. */
	private void click(String key) {
		ListView list = mActivity.getListView();
		// Walks adapter positions rather than child views, so a row is found even when it is
		// scrolled off screen.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// The same position is passed to performItemClick, and its id comes from
				// getItemIdAtPosition, so the click lands on the row that matched.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Failing here stops a wrong key from making a test pass while clicking nothing.
		throw new AssertionError("no row " + key);
	}

	private CheckBoxPreference checkBox(String key) {
		return (CheckBoxPreference) mActivity.findPreference(key);
	}

	@Test
	public void defaultClientStopsAndStartsTheReceiverService() {
		click(MessagingPreferenceActivity.SETTINGS_PREF_DEFAULT_MESSAGING_CLIENT);
		// The box starts checked, so the first click turns it off: the service is stopped and none
		// is started.
		assertFalse(checkBox(MessagingPreferenceActivity.SETTINGS_PREF_DEFAULT_MESSAGING_CLIENT).isChecked());
		assertEquals(SmsReceiverService.class.getName(), mApplication.getNextStoppedService().getComponent().getClassName());
		assertNull(mApplication.getNextStartedService());

		click(MessagingPreferenceActivity.SETTINGS_PREF_DEFAULT_MESSAGING_CLIENT);
		// A second click turns the box back on, which starts the service again.
		assertEquals(SmsReceiverService.class.getName(), mApplication.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void notificationBoxesDependOnEachOther() {
		CheckBoxPreference fenmetix = checkBox(MessagingPreferenceActivity.SETTINGS_PREF_FENMETIX_NOTIFICATIONS);
		CheckBoxPreference all = checkBox(MessagingPreferenceActivity.SETTINGS_PREF_ALL_NOTIFICATIONS);
		assertTrue(fenmetix.isChecked() && all.isChecked());

		// Turning all notifications off and on again, with the ZMS ones on, locks the ZMS box on.
		click(MessagingPreferenceActivity.SETTINGS_PREF_ALL_NOTIFICATIONS);
		click(MessagingPreferenceActivity.SETTINGS_PREF_ALL_NOTIFICATIONS);
		assertTrue(all.isChecked() && fenmetix.isChecked());
		assertFalse(fenmetix.isEnabled());

		// With both on, a change frees it again.
		click(MessagingPreferenceActivity.SETTINGS_PREF_ALL_NOTIFICATIONS);
		assertTrue(fenmetix.isEnabled());

		// Turning the ZMS box off while all are off greys out all, vibrate and ringtone.
		click(MessagingPreferenceActivity.SETTINGS_PREF_FENMETIX_NOTIFICATIONS);
		assertFalse(fenmetix.isChecked());
		assertFalse(all.isEnabled());
		assertFalse(mActivity.findPreference(MessagingPreferenceActivity.SETTINGS_PREF_VIBRATE).isEnabled());
		assertFalse(mActivity.findPreference(MessagingPreferenceActivity.SETTINGS_PREF_ALERT).isEnabled());
	}

	@Test
	public void rateUsOpensTheStore() {
		// The buttons are the list's first child view, not a preference row, so they are reached
		// by view id instead of through click().
		View buttons = mActivity.getListView().getChildAt(0);
		buttons.findViewById(R.id.rate_us_button).performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.fenmetix.zms"), intent.getData());
	}
}
