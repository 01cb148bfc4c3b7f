/*
 * Types the QA code into a compose screen and sends it. The send writes the version name into
 * default shared preferences and opens QaPreferenceActivity. The QA screen's rows then show those
 * preferences and the configured Flurry id.
 */
package com.fenmetix.zms.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.fenmetix.mms.app.ComposeMessageActivity;
import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.Host;
import stubs.Start;

/**
 * The hidden QA settings, reached by sending the code from the compose screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QaPreferenceActivityTest {

	@Test
	public void codeSentFromComposeOpensTheQaSettingsOnTheVersionAndClient() throws Exception {
		Host.setupProviders();
		FreshProcess.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The zms ComposeMessageActivity is the one built; the mms class only supplies
		// createIntent, called with 0 as its second argument.
		com.fenmetix.zms.app.ComposeMessageActivity compose = Robolectric.buildActivity(com.fenmetix.zms.app.ComposeMessageActivity.class,
				ComposeMessageActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
		((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("PeTeRgRiFfIn");
		compose.findViewById(R.id.send_button).performClick();
		// The version is already saved right after the send click, before the QA screen is read.
		assertEquals("1.0", prefs.getString(QaPreferenceActivity.PREF_KEY_VERSION_NAME, null));

		// The next started activity is taken as the one the send opened and cast to the QA screen.
		QaPreferenceActivity qa = (QaPreferenceActivity) Start.next();
		assertEquals("1.0", ((EditTextPreference) qa.findPreference(QaPreferenceActivity.PREF_KEY_VERSION_NAME)).getText());
		ListPreference keys = (ListPreference) qa.findPreference(QaPreferenceActivity.PREF_KEY_FLURRY_KEY);
		// The key list must offer, among its values, the id read from R.raw.conf_flurry_id.
		assertTrue(Arrays.asList(keys.getEntryValues()).contains(RuntimeEnvironment.getApplication().getString(R.raw.conf_flurry_id)));
		CheckBoxPreference bitly = (CheckBoxPreference) qa.findPreference("pref_use_bitly");
		// The box mirrors the stored preference, which counts as false when absent.
		assertEquals(prefs.getBoolean("pref_use_bitly", false), bitly.isChecked());
	}
}
