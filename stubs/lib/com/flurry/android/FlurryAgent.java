/*
 * Stand-in for the Flurry analytics SDK, which no registry serves. It sends nothing: it logs
 * the calls that the app makes, with what they carry.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "setUserId " + userId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "onEvent " + eventId + " " + parameters);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession");
	}
}
