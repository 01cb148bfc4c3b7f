/*
 * Application base that first runs a subclass hook, then compares the stored version code with the
 * installed one to tell first launch, upgrade and an ordinary start apart. On first launch or
 * upgrade it saves the new code, calls onUpgrade and resets three messaging preferences from the
 * SIM or network country. First launch also sends a one-off analytics event. An ordinary start
 * calls checkIfHaveUserId instead.
 */
package com.fenmetix.zms.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenmetix.zms.R;
import com.fenmetix.zms.communication.ServerRequests;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;

import java.util.TreeMap;

public abstract class FenmetixApplication extends Application {

	/**
	 * Key under which the version code of the last started build is stored.
	 */
	private static final String PREFERENCE_FIRST_RUN = "FIRST_RUN";
	protected static final long VERSION_CODE_FIRST = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the version check, so subclass setup is done before onUpgrade or
		// checkIfHaveUserId is called.
		init();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		long verOld = prefs.getLong(PREFERENCE_FIRST_RUN, VERSION_CODE_FIRST);
		long verNow = getVersionCode();
		// E.g. stored 5 and installed 6 is an upgrade, stored 6 and installed 6 takes the else
		// branch, and nothing stored reads as 0, which counts as first launch.
		if (verOld < verNow || verOld == VERSION_CODE_FIRST) {
			// commit writes synchronously, so the new code is saved before onUpgrade runs.
			prefs.edit().putLong(PREFERENCE_FIRST_RUN, verNow).commit();
			onUpgrade(verOld, verNow);
			if (verOld == VERSION_CODE_FIRST) {
				BusinessInfoManager.startGoogleAnalytics(this);
				BusinessInfoManager.trackGoogleAnalyticsEvent(this,
						"Application",
						"Work flow",
						"First launch", 0);
				BusinessInfoManager.stopGoogleAnalytics();
				TreeMap<String, String> flurryParams = new TreeMap<String, String>();
				flurryParams.put(ServerRequests.APP_STORE_ID_KEY, getResources()
						.getString(R.raw.conf_appstore_id));
				FenmetixFlurryAgent.onEvent(
						"First launch", flurryParams);
			}
			// Runs on every upgrade too, overwriting whatever values these three preferences held.
			setLocalationBasedPreferences();
		} else {
			checkIfHaveUserId();
		}
	}

	private void setLocalationBasedPreferences() {

		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String countryCode = tMgr.getSimCountryIso();
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = tMgr.getNetworkCountryIso();

		}

		if (isUSA(countryCode)) {
			SettingsManager.getSharedInstance().setPrefBoolean(
					"pref_concat_outgoing_messages", false);
			SettingsManager.getSharedInstance().setPrefBoolean(
					"pref_use_bitly", true);
			SettingsManager.getSharedInstance().setPrefBoolean(
					"pref_nbs", true);

		} else {
			SettingsManager.getSharedInstance().setPrefBoolean(
					"pref_concat_outgoing_messages", true);
			SettingsManager.getSharedInstance().setPrefBoolean(
					"pref_use_bitly", false);
			SettingsManager.getSharedInstance().setPrefBoolean(
					"pref_nbs", false);

		}

	}

	private boolean isUSA(String countryCode) {

		// Lower-cased and matched by substring: "US" or "IL" give true and "fr" gives false. An
		// empty code from both SIM and network also counts as true.
		return TextUtils.isEmpty(countryCode)
				|| countryCode.toLowerCase().contains("us")
				|| countryCode.toLowerCase().contains("il");
	}

	protected void checkIfHaveUserId() {

	}

	protected void init() {

	}

	protected void onUpgrade(long verOld, long verNow) {

	}

	protected final long getVersionCode() {
		final String packageName = getPackageName();
		final PackageManager packageManager = getPackageManager();
		final PackageInfo info;
		try {
			info = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
			// 0 is the same value as VERSION_CODE_FIRST.
			return 0;
		}
		return info.versionCode;
	}
}
