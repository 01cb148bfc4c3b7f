/*
 * Shows QA settings loaded from the qa_preference XML resource. It also defines two preference key
 * strings, one for the version name and one for the Flurry key.
 */
package com.fenmetix.zms.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenmetix.zms.R;

public class QaPreferenceActivity extends PreferenceActivity {

    public static final String PREF_KEY_VERSION_NAME = "pref_key_version_name";

    public static final String PREF_KEY_FLURRY_KEY = "pref_flurry_key";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.qa_preference);
    }
}
