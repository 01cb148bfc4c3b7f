package com.fenmetix.mms.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenmetix.zms.R;

/**
 * The settings screen, built from the preferences XML resource.
 */
public class MessagingPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.preferences);
    }
}
