/*
 * Keeps usage counters in the default shared preferences and periodically reports them, with the
 * phone number, to a configured destination. initWithContext builds one shared instance, which
 * stores the app-store id and, on first run, the installation and last-report times;
 * getSharedInstance returns null until then. The update methods add to the stored counters, and
 * createBiParamValue encodes them with ZmsEncoder. sendBI checks the configured method and
 * interval, then either reports over HTTP on a background thread or asks the list screen to send
 * the report as SMS. Each recorded report time sets when the next one is allowed.
 */
package com.fenmetix.zms.data;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.ConversationList;
import com.fenmetix.zms.pdu.ZmsEncoder;
import com.fenmetix.zms.transaction.ZmsMessageSender;

import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BusinessInfoManager {

	public static final int DIALOG_MENU_SEND_BI_AS_SMS = 21;
	/**
	 * Shared by all callers and cleared by BIRequestThread when its run ends, so sendBI does not
	 * start another thread while one is running.
	 */
	static public boolean isSendingBIOverDataInProgress = false;
	private Context mContext;
	private static BusinessInfoManager mSharedInstance;
	private final String sendOverData = "data";
	private final String sendOverSms = "sms";
	private final String sendOverLink = "link";
	private final String TAG = "BI_MANAGER";
	/**
	 * Parsed in place of the installation date when none is stored, so days in service are then
	 * counted from this date.
	 */
	private final static String DEFAULT_DATE = "01/01/2011";
	private final String biAsSmsBodyPrefix = "biViaFenmetix;";
	/**
	 * 86,400,000 ms; integer division by it truncates, so 36 hours counts as 1 day.
	 */
	private int numOfMilliSecondsInAday = 24 * 60 * 60 * 1000;

	private BusinessInfoManager(Context context) {
		mContext = context;
		updateAppStoreID();
		setInstallationDate();
	}

	/**
	 * Only the first call builds the instance, and later calls keep the first context.
	 */
	public synchronized static void initWithContext(Context context) {
		if (mSharedInstance == null)
			mSharedInstance = new BusinessInfoManager(context);
	}

	/**
	 * Runs only when no installation date is stored, and then also sets the last report time to
	 * now, so the first report waits a full interval.
	 */
	private void setInstallationDate() {
		String installationDate = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				"pref_installation_date", null);
		if (installationDate == null) {
			Date now = new Date();
			PreferenceManager.getDefaultSharedPreferences(mContext).edit()
					.putString("pref_installation_date", now.toGMTString())
					.putString("pref_last_bi_sent", now.toGMTString()).commit();
		}
	}

	public static synchronized BusinessInfoManager getSharedInstance() {
		return mSharedInstance;
	}

	public void setNumberOfPairedUsers(int pairedUsers) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putInt("pref_paired_users", pairedUsers).commit();
	}

	public void updateInvitationsAsInvite(int newInvitationsSent) {
		addValueToKey("pref_invitations_using_invite", newInvitationsSent);
	}

	public void updateInvitationsAsMessages(int newInvitationsSent) {
		addValueToKey("pref_invitation_using_message", newInvitationsSent);
	}

	public void updateTotalFenmetixMessagesSent(int newZmsSent) {
		addValueToKey("pref_num_of_zms_sent", newZmsSent);
	}

	public void updateSentIcons(int sentIcons) {
		addValueToKey("pref_icons_sent", sentIcons);
	}

	private int getNumOfDaysInService() {
		Date currentDate = new Date();
		String installationDateAsString = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("pref_installation_date", DEFAULT_DATE);
		// Relies on the deprecated Date(String) parser reading back the toGMTString text written
		// by setInstallationDate.
		Date installationDate = new Date(installationDateAsString);
		return (int) ((currentDate.getTime() - installationDate.getTime()) / numOfMilliSecondsInAday);
	}

	public void updateAppStoreID() {

		int appstoreID = mContext.getResources().getInteger(R.raw.conf_appstore_id);
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putInt("pref_app_id", appstoreID).commit();
	}

	/**
	 * Read-modify-write of a stored count, with a missing key taken as 0; for example a stored 5
	 * plus 3 commits 8.
	 */
	private void addValueToKey(String key, int value) {
		int previousValue = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, 0);
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(key, previousValue + value).commit();
	}

	private void addValueToKey(String key, String value) {
		String previousValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString(key, previousValue + ";" + value).commit();
	}

	/**
	 *  Format:
	 *  	0. num of paired contacts 
	 *  	1. num of invitations sent using app 
	 *  	2. num of invitations sent using messages
	 *  	3. num of fenmetix messages sent 
	 *  	4. number of icons sent
	 *  	5. number of days in service 
	 *   	6. app acquisition store - market / appline / etc.
	 *   SEE ZmsEncoder
	 *   */

	public String createBiParam() {
		
		return "s=" + createBiParamValue();
	}	

	/**
	 * Builds seven encoded fields in the order of the format comment above: paired users, the four
	 * counters in keys order, days in service, then the app-store id. Missing counters encode as
	 * 0.
	 */
	public String createBiParamValue() {
		String param = "";		
		int value = 0;
		String[] keys = { "pref_invitations_using_invite",
				"pref_invitation_using_message",
				"pref_num_of_zms_sent", "pref_icons_sent" };

		ZmsEncoder encoder = new ZmsEncoder();
		// the paired users count comes from SettingsManager, not from the default shared preferences
		param += encoder.encodeToURL64(SettingsManager.getSharedInstance().getNumberOfPairedUsers());
		for (int i = 0; i < keys.length; i++) {
			value = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(keys[i], 0);
			param += encoder.encodeToURL64(value);
		}
		param += encoder.encodeToURL64(getNumOfDaysInService());
		// Add to string new field - app store id -
		int appstoreID = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
				"pref_app_id", 0);
		param += encoder.encodeToURL64(appstoreID);
		
		return param;
	}


	public String createMsisdnParam() {
		return "msisdn=" + createMsisdnParamValue();
	}
	
	public String createMsisdnParamValue() {
		String msisdn = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				"pref_msidn_key", null);
		// Drops a leading '+': '+123' becomes '123' and '+' alone becomes ''. A missing key makes
		// charAt throw NullPointerException and an empty value throws
		// StringIndexOutOfBoundsException; sendBI starts the report thread only after shouldSendBI
		// has required a non-empty value.
		if (msisdn.charAt(0) == '+') {
			if(msisdn.length() > 1)
				msisdn = msisdn.substring(1);
			else
				msisdn = "";
		}
		return msisdn;
	}
	

	/**
	 * No separator is added between the base url and 's=', only '&' before 'msisdn=', so any '?'
	 * must already end the configured base url.
	 */
	public String createBIurl() {
		String url = getBiDestinationUrl();
		url += createBiParam();
		url += "&";
		url += createMsisdnParam();
		return url;
	}

	/**
	 * Runs the HTTP report off the calling thread; run clears the shared flag whether or not
	 * anything was sent.
	 */
	class BIRequestThread extends Thread {
		public void run() {
			if (shouldSendBiOverData())
				sendBIasData();
			isSendingBIOverDataInProgress = false;
		}

		private void sendBIasData() {

			String url;
			try {
				HttpClient client = new DefaultHttpClient();
				url = createBIurl();
				URI uri = new URI(url);
				HttpGet get = new HttpGet(uri);
				HttpResponse response = client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 reply records the send time; other statuses and any exception, from
				// url parsing or the request, leave it unchanged, so a later sendBI tries again.
				if (statusCode == 200) {
					updateLastSentBI();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendBI(Activity act) {
		// Nothing happens when the interval has not passed, the method is 'link', or a report
		// thread is still running.
		if (shouldSendBI() && !shouldSendBIasLink() && !isSendingBIOverDataInProgress) {
			// In 'sms' mode the activity must be a ConversationList, otherwise the cast throws
			// ClassCastException.
			if (shouldSendBiOverSms()) {
				// The list shows dialog 9, which sends the report on OK. The thread below still
				// starts, but outside data mode it sends nothing and only clears the flag.
				((ConversationList) act).showSendBiAsSmsDialog();
			} else {
				if (isSendingBIOverDataInProgress)
					return;
			}

			// Set before the thread starts so a second call during the request is stopped by the
			// check above.
			isSendingBIOverDataInProgress = true;
			BIRequestThread thread = new BIRequestThread();
			thread.start();
		}
	}

	/**
	 * The body has the 'biViaFenmetix;' prefix and no msisdn field; the send time is recorded
	 * right after handing it to ZmsMessageSender.
	 */
	public void sendBIasSms() {
		String destination = SettingsManager.getSharedInstance().getShortCode();
		String messageBody = biAsSmsBodyPrefix + createBiParamValue();

		ZmsMessageSender.sendSmsToServer(destination, messageBody);
		updateLastSentBI();
	}

	private boolean shouldSendBIasLink() {
		return sendOverLink.equals(mContext.getResources().getString(R.string.conf_send_bi_method).toLowerCase());
	}

	/**
	 * The configured method is lowercased before comparing, so 'Data' also selects data; a value
	 * matching none of the three methods makes sendBI start a thread that sends nothing.
	 */
	private boolean shouldSendBiOverData() {
		return sendOverData.equals(mContext.getResources().getString(R.string.conf_send_bi_method).toLowerCase());
	}

	public boolean shouldSendBiOverSms() {
		return sendOverSms.equals(mContext.getResources().getString(R.string.conf_send_bi_method).toLowerCase());
	}

	public boolean shouldSendBiOverLink() {
		return sendOverLink.equals(mContext.getResources().getString(R.string.conf_send_bi_method).toLowerCase());
	}

	/**
	 * Requires a stored msisdn. An interval of 0 always allows a report; otherwise whole days
	 * since the last report are compared with it, for example interval 7 with 8.5 days gives 8,
	 * true, while 6.9 days gives 6, false.
	 */
	public boolean shouldSendBI() {
		boolean result = false;
		String msisdn = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				"pref_msidn_key", null);
		if (TextUtils.isEmpty(msisdn)) {
			result = false;
		} else {
			Date now = new Date();
			String lastSubmitString = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
					"pref_last_bi_sent", null);
			int submissionTimeSlot = mContext.getResources().getInteger(R.raw.conf_submit_bi_days_interval);

			// if we didn't send any BI, but we're already beyond service days,
			// let's send immediately.
			if (lastSubmitString == null && getNumOfDaysInService() >= submissionTimeSlot) {
				result = true;
			} else if (submissionTimeSlot == 0) {
				result = true;
			} else {
				Date lastSubmitDate = new Date(lastSubmitString);
				int numOfDaysSinceLastSubmit = (int) ((now.getTime() - lastSubmitDate.getTime()) / numOfMilliSecondsInAday);
				result = numOfDaysSinceLastSubmit >= submissionTimeSlot;
			}
		}
		return result;
	}

	/**
	 * Uses the same toGMTString format that shouldSendBI and getNumOfDaysInService parse back.
	 */
	private void updateLastSentBI() {
		Date now = new Date();
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("pref_last_bi_sent", now.toGMTString()).commit();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	private String getBiDestinationUrl() {
		return mContext.getResources().getString(R.raw.conf_submit_bi_base_url);
	}

	public static void startGoogleAnalytics(Context mContext) {

		// Logs a 'Screen' page-view event labeled with the runtime class name of the given
		// context.
		String contextName = mContext.getClass().getName();
		trackGoogleAnalyticsEvent(mContext.getApplicationContext(), "Screen", "Page view", contextName, 0);
	}

	/**
	 * Each call starts a new tracker session with the configured id, records one event and
	 * dispatches it at once.
	 */
	public static void trackGoogleAnalyticsEvent(Context mContext, String category, String action, String label, int value) {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(mContext.getResources().getString(R.raw.conf_google_statistics_id), mContext);
		tracker.trackEvent(category, // Category
				action, // Action
				label, // Label
				value); // Value
		tracker.dispatch();

	}

	public static void stopGoogleAnalytics() {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.stopSession();
	}
}
