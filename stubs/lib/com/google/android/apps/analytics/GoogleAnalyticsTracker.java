/*
 * Stand-in for the legacy Google Analytics tracker, which no registry serves. It sends
 * nothing: it logs the session and the events that the app gives it.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void startNewSession(String accountId, Context context) {
		Log.d(TAG, "startNewSession " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "trackEvent " + category + "/" + action + "/" + label + "/" + value);
	}

	public void dispatch() {
		Log.d(TAG, "dispatch");
	}

	public void stopSession() {
		Log.d(TAG, "stopSession");
	}
}
