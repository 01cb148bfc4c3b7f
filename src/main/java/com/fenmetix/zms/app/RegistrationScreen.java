/*
 * Collects a phone number and a user name, validates the number and saves both to the default
 * shared preferences. It then starts registration and either opens ConversationList or returns
 * REGISTRATION_SUCC to the caller. Integer resources decide which fields are visible, the number's
 * length limits and whether the number is mandatory. register works from the saved number. It
 * picks SMS or data by a configured string, and on success sets "pref_registration_done" and
 * reports an analytics event.
 */
package com.fenmetix.zms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.fenmetix.zms.R;
import com.fenmetix.zms.ZmsApp;
import com.fenmetix.zms.communication.RegistrationResponse;
import com.fenmetix.zms.communication.ServerRequests;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.transaction.ZmsMessageSender;

public class RegistrationScreen extends Activity implements View.OnClickListener{

	/**
	 * Result codes. onCreate sets the failure code up front, and gotoNextScreen replaces it with
	 * the success code when returning to a caller.
	 */
	public static final int REGISTRATION_FAILED = 10142;
	public static final int REGISTRATION_SUCC = 10143;
	public static final int DO_REGISTER = 10144;
	
	private static final int INVALID_INPUT_DIALOG = 0;
	
	private static final String REGISTRATION_METHOD_SMS = "sms";
	private static final String REGISTRATION_METHOD_DATA = "data";
	
	/**
	 * When true, success opens ConversationList instead of setting a result for the caller.
	 */
	private boolean mDidArriveFromIntroScreen = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		BusinessInfoManager.startGoogleAnalytics(this);
		
		setContentView(R.layout.registration);
		
		mDidArriveFromIntroScreen = getIntent().getBooleanExtra("on_arrival_from_intro_screen_key", false);

		// The default result, so leaving the screen without submitting reports failure.
		setResult(REGISTRATION_FAILED);
		
		hideNonVisibleViews();
		
		Button submitButton = (Button) findViewById(R.id.registration_screen_submit_button);
		submitButton.setOnClickListener(this);
		
		// A configured maximum of zero or less leaves the number field without a length limit.
		int max = this.getResources().getInteger(R.raw.conf_registraion_msisdn_max_length);
		if(max >0 ){
			EditText msisdn = (EditText) findViewById(R.id.registration_msisdn_edittext);
			msisdn.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FenmetixFlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FenmetixFlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		BusinessInfoManager.stopGoogleAnalytics();
	}
	
	private void hideNonVisibleViews(){
		int userNameMandatory = this.getResources().getInteger(R.raw.conf_registraion_name_field);
		int msisdnMandatory = this.getResources().getInteger(R.raw.conf_registraion_msisdn_field);
		
		// INVISIBLE hides a field but keeps its space in the layout, so the remaining views do not
		// shift.
		if(userNameMandatory==ZmsApp.NON_VISIBLE){
			findViewById(R.id.registration_user_name_textview).setVisibility(View.INVISIBLE);
			findViewById(R.id.registration_user_name_edittext).setVisibility(View.INVISIBLE);
		}
		
		if(msisdnMandatory==ZmsApp.NON_VISIBLE){
			findViewById(R.id.registration_msisdn_textview).setVisibility(View.INVISIBLE);
			findViewById(R.id.registration_msisdn_edittext).setVisibility(View.INVISIBLE);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Only the submit button uses this listener, so every click here is a submit.
		validateInputFields();
		
	}
	
	private void validateInputFields() {
		
		String msisdn = ((EditText)findViewById(R.id.registration_msisdn_edittext)).getText().toString();
		
		String userName = ((EditText)findViewById(R.id.registration_user_name_edittext)).getText().toString();
		
		// isValidUserName accepts any name, so only the phone number decides.
		if(!isValidateMsisdn(msisdn)||!isValidUserName(userName)) {
			showDialog(INVALID_INPUT_DIALOG);
			return;
		}
		
		//save the data in shared pref
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so register, called from gotoNextScreen, reads the number
		// saved here.
		pref.edit().putString("pref_user_name_key", userName)
		           .putString("pref_msidn_key", msisdn).commit();
		
		gotoNextScreen();
		
	}
	
	/**
	 * The invalid-input dialog always has OK to retry. It adds Continue only when the number field
	 * is not configured as MANDATORY. Continue still goes through gotoNextScreen, whose register
	 * call returns early if no number was ever saved.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		boolean isRegistrationMandatory = false;
		int mandDegree = this.getResources().getInteger(R.raw.conf_registraion_msisdn_field);

		if(mandDegree==ZmsApp.MANDATORY){
			isRegistrationMandatory = true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case INVALID_INPUT_DIALOG:
			builder.setTitle(R.string.registration_dialog_invalid_input_title)
			       .setMessage(R.string.registration_dialog_invalid_input_body);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			if(!isRegistrationMandatory){
				builder.setNeutralButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						gotoNextScreen();
					}
				});
			}
			
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Starts registration without waiting for it. The caller learns only that the form was
	 * accepted, not whether registration succeeded.
	 */
	private void gotoNextScreen() {
		RegistrationScreen.register(this);
		if(mDidArriveFromIntroScreen){
			Intent intent = new Intent();
			intent.setClass(this, ConversationList.class);
			startActivity(intent);
		}else{
			setResult(REGISTRATION_SUCC);
		}
		finish();
	}
	private boolean isValidUserName(String userName) {
		return true;
	}

	/**
	 * Needs a non-empty number at least the configured minimum long, which PhoneNumberUtils must
	 * also accept as a global number. With a minimum of 9, "12345" fails on length before the
	 * format check runs.
	 */
	private boolean isValidateMsisdn(String msisdn) {
		int minMsisdnLength = this.getResources().getInteger(R.raw.conf_registraion_msisdn_min_length);
		return !TextUtils.isEmpty(msisdn)
				&& msisdn.length() >= minMsisdnLength
				&& PhoneNumberUtils.isGlobalPhoneNumber(msisdn);
	}
	
	///
	/// Now static functions....
	///
	public static void register(final Context context){
		
		// Returns at once when no number is saved. Otherwise the work runs on a new thread, so the
		// caller returns immediately. Its only effects are preference updates and the analytics
		// event.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String msisdn = pref.getString("pref_msidn_key", null);
		if(TextUtils.isEmpty(msisdn)){ 
			return;
		}
		 
		Thread thread = new Thread(){
			@Override
			public void run() {
				boolean registraionWasSuccessfull = false;
				String registrationMethod = context.getResources()
						.getString(R.raw.conf_registration_send_method).toLowerCase();
				
				// The configured method is lowercased. "sms" must match exactly, while the data
				// method is matched by suffix. Any other value leaves success false and changes
				// nothing.
				if(registrationMethod.equals(REGISTRATION_METHOD_SMS)){
					registraionWasSuccessfull = RegistrationScreen.registerAsSms(context);
				}else if(registrationMethod.endsWith(REGISTRATION_METHOD_DATA)){
					RegistrationResponse response = ServerRequests.registerAsData(context);
					// Any non-null response counts as success. Its fields overwrite the saved
					// number and feature flags, and "pref_nbs" stores the inverse of response.bs.
					registraionWasSuccessfull = (response!=null)?true:false;
					if(registraionWasSuccessfull){
						SettingsManager.getSharedInstance().setPrefString("pref_msidn_key", response.msisdn);
						SettingsManager.getSharedInstance().setPrefBoolean("pref_concat_outgoing_messages", response.supportsConcatenation);
						SettingsManager.getSharedInstance().setPrefBoolean("pref_use_bitly", response.shouldUseBitly);
						SettingsManager.getSharedInstance().setPrefBoolean("pref_nbs", (!response.bs));
						
					}
				}
				if(registraionWasSuccessfull){
					RegistrationScreen.setRegistrationDone(context);
				}
			}
		};
		
		thread.start();
		
	}
	
	/**
	 * Opens its own analytics session around the event, so it does not depend on an activity's
	 * session.
	 */
	private static void setRegistrationDone(Context context) {
		// report the registration and mark it as done
		FenmetixFlurryAgent.onStartSession(context);

		FenmetixFlurryAgent.onEvent(SettingsManager.getSharedInstance()
				.getConfString(R.raw.conf_flurry_event_name_registration_over));
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putBoolean("pref_registration_done", true ).commit();
		FenmetixFlurryAgent.onEndSession(context);
	}
	/**
	 * Sends the saved number to the configured short code and reports success as soon as the send
	 * call returns.
	 */
	public static boolean registerAsSms(Context context){
		String shortCode = SettingsManager.getSharedInstance().getShortCode();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String msisdn = pref.getString("pref_msidn_key", null);
		ZmsMessageSender.sendSmsToServer(shortCode, msisdn);
		return true;
	}
	
	/**
	 * Returns the configured registration url after a round trip through Uri.Builder, with no
	 * parameters added.
	 */
	public static String getRegistrationUrl(Context context){
		String baseUrl = context.getResources().getString(R.raw.conf_registration_url);
		Uri urlString = Uri.parse(baseUrl);
		Uri.Builder builder = urlString.buildUpon();
		
		return builder.toString();
	}

}
