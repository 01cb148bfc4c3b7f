/*
 * Static wrapper over FlurryAgent analytics that defines the event names, parameter keys and
 * parameter values used elsewhere, and adds a user id to each event. The id is held in a static
 * field loaded from SettingsManager. setAndGenerateUserId falls back to the device ANDROID_ID and
 * saves it in preferences, and onEvent loads the id lazily while the field is still null. Sessions
 * start with a key read from preferences, defaulting to a bundled resource, and end by calling
 * FlurryAgent directly.
 */
package com.fenmetix.zms.data;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.fenmetix.zms.R;

import java.util.Map;
import java.util.TreeMap;

public class FenmetixFlurryAgent {
	
	// Event names
	public static final String FLURRY_EVENT_CONVERT_TEXT_TO_ICONS = "Convert text to icons";
	public static final String FLURRY_EVENT_INVERT_CAPTIONS_STATE = "Captions state changed";
	public static final String FLURRY_EVENT_SKIN_SELECTED = "Skin selected";
	public static final String FLURRY_EVENT_MESSAGE_PREVIEW_SCREEN_BUTTON_CLICK = "Button clicked at message preview screen";
	public static final String FLURRY_EVENT_DASHBOARD_BUTTON_CLICKED = "Dashboard button click";
	
	// Property names
	public static final String FLURRY_PARAM_CATIONS_STATE = "Captions state";
	public static final String FLURRY_PARAM_TAB_WAS_SELECTED = "More fun tab chosen";
	public static final String FLURRY_PARAM_BUTTON_TYPE = "Button type";
	public static final String FLURRY_PARAM_SCREEN_TYPE = "Screen type";
	
	// Property values
	public static final String FLURRY_PARAM_VALUE_VISIBLE = "Visible";
	public static final String FLURRY_PARAM_VALUE_NOT_VISIBLE = "Not visible";
	public static final String FLURRY_PARAM_BUTTON_TYPE_REPLY = "reply";
	public static final String FLURRY_PARAM_BUTTON_TYPE_FORWARD = "forward";
	public static final String FLURRY_PARAM_BUTTON_TYPE_DELETE = "delete";
	public static final String FLURRY_PARAM_BUTTON_TYPE_INBOX = "inbox";
	public static final String FLURRY_PARAM_BUTTON_TYPE_SENT = "sent";
	public static final String FLURRY_PARAM_BUTTON_TYPE_SHARE = "share";
	public static final String FLURRY_PARAM_BUTTON_TYPE_DRAFT = "draft";
	public static final String FLURRY_PARAM_BUTTON_TYPE_MORE_FUN = "more fun";
	public static final String FLURRY_PARAM_BUTTON_TYPE_SKINS = "skins";
	public static final String FLURRY_PARAM_SCREEN_TYPE_INBOX = "inbox";
	public static final String FLURRY_PARAM_SCREEN_TYPE_SENT = "sent";
	public static final String FLURRY_PARAM_SCREEN_TYPE_DRAFT = "draft";
	
	/**
	 * Parameter key under which onEvent adds the current user id to each event.
	 */
	private static final String FLURRY_PRAM_UNIQUE_ID = "user_id";
	public static final String PREF_FLURRY_KEY = "pref_flurry_key";
	private static String userID = null;
	
	/**
	 * Returns true only when no stored id existed and one was taken from ANDROID_ID and saved
	 * under pref_user_id_key; false means the stored id was reused. In both cases FlurryAgent
	 * receives the id.
	 */
	public static boolean setAndGenerateUserId(Context context) {
		boolean ret = false;
		
		userID = SettingsManager.getSharedInstance().getUserID();
		if (!TextUtils.isEmpty(userID)) {
			FlurryAgent.setUserId(userID);
		} else {
			userID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			ret = true;
			
			FlurryAgent.setUserId(userID);
			SettingsManager.getSharedInstance().setPrefString("pref_user_id_key", userID);
		}
		
		return ret;
	}
	
	/**
	 * Reloads the id from settings with no fallback, so userID stays null or empty if nothing is
	 * stored.
	 */
	public static void setUserId() {
		userID = SettingsManager.getSharedInstance().getUserID();
		FlurryAgent.setUserId(userID);
	}
	
	public static void onEvent(String event) {
		onEvent(event, new TreeMap<String, String>());
	}
	
	/**
	 * The caller's map is changed in place: a user_id entry is added or overwritten before
	 * sending, so the map passed in must be mutable.
	 */
	public static void onEvent(String event, Map<String, String> params) {
		if (userID == null) {
			setUserId();
		}
		params.put(FLURRY_PRAM_UNIQUE_ID, userID);
		FlurryAgent.onEvent(event, params);
	}
	
	public static void onStartSession(Context context) {
		// Preference pref_flurry_key overrides the key; when it is absent, the bundled resource
		// string is used.
		String flurryKeString = SettingsManager.getSharedInstance().getPrefString(PREF_FLURRY_KEY, context.getResources().getString(R.raw.conf_flurry_id));
		FlurryAgent.onStartSession(context, flurryKeString);
	}
	
	public static void onEndSession(Context context) {
		FlurryAgent.onEndSession(context);
	}

}
