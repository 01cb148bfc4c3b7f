/*
 * Extends the shared conversation list screen with startup checks, extra menu entries and prompts
 * stored across launches. onCreate starts the receiver service and fires an update check whose
 * answer comes back through mHandler to onUpdateRequestResponse. It then sends the user to
 * RegistrationScreen when no valid phone number is stored, and runs the rating check only when the
 * invitation alert was not shown. Invitation counters live in default shared preferences and
 * rating state lives in SettingsManager, so both persist between launches. The keyboard listener
 * hides the footer while the soft keyboard is up.
 */
package com.fenmetix.zms.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmetix.mms.widget.ConversationListAdapter;
import com.fenmetix.mms.widget.LinearLayoutThatDetectsSoftKeyboard;
import com.fenmetix.util.MemoryHelper;
import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.zms.R;
import com.fenmetix.zms.ZmsApp;
import com.fenmetix.zms.communication.ServerRequests;
import com.fenmetix.zms.communication.UpdateResponse;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.preference.MessagingPreferenceActivity;

import java.util.Date;
import java.util.Locale;

public class ConversationList extends
		com.fenmetix.mms.app.ConversationList implements
		LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardChangeListener {
	/**
	 * Set when the invitation alert or the send-BI dialog has been shown; onCreate reads it right
	 * after showInvitationScreenIfNeeded to decide whether the rating check may run.
	 */
	private boolean mDidShowPopup = false;
	/**
	 * Dialog id passed to showDialog in showSendBiAsSmsDialog and matched in onCreateDialog; other
	 * ids go to the superclass.
	 */
	public static final int SHOW_DIALOG_SEND_BI_OVER_SMS_DIALOG = 9;
	public static final int SHOW_DIALOG_GOTO_INVITE_SCREEN = 10;
	/**
	 * Menu item ids added in onPrepareOptionsMenu and dispatched in onOptionsItemSelected.
	 */
	public static final int CHECK_FOR_UPDATES = 6;
	public static final int ABOUT_FENMETIX = 7;
	public static final int HELP_SCREEN = 8;
	/**
	 * Token inside the about_fenmetix_body string that showAboutDialog replaces with the version
	 * name.
	 */
	private static final String VERSION_PLACEHOLDER = "$$VERSION$$";
	private static final String DEFAULT_VERSION_NUMBER = "2.10.00";
	/**
	 * The rating prompt is offered only when the configured rate URL starts with this prefix.
	 */
	private static final String ANDROID_MARKET_PATTERN = "market://";

	/**
	 * Created with the activity, so onUpdateRequestResponse runs on the thread that can show
	 * dialogs. Messages with a null obj, or coming once the list is finishing or destroyed, are
	 * ignored and msg.what is never acted on.
	 */
	private Handler mHandler = new Handler() {
		/**
		 * handles the response of the check for updates request
		 */
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null && !isFinishing() && !isDestroyed()) {
				ConversationList.this
						.onUpdateRequestResponse((UpdateResponse) msg.obj);
			}
		}
	};
	/**
	 * Values stored through setRatingWasSent. DONT_RATE stops every later rating prompt.
	 * RATING_DELAYED means the first prompt was dismissed, so only the repeat prompt can still
	 * appear.
	 */
	private final int DONT_RATE = 2;
	private final int RATING_DELAYED = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		((ZmsApp) getApplication()).startRecieverService();

		// Required call through to Activity.onCreate()
		super.onCreate(savedInstanceState);

		// The update check answers asynchronously through mHandler, so its dialog can appear after
		// the registration or invitation screens below have been started.
		BusinessInfoManager.startGoogleAnalytics(this);
		String version_name = SettingsManager.getSharedInstance()
				.getVersionName();
		ServerRequests.checkForUpdates(this, version_name, mHandler);
		// Show the registration screen if there is no valid phone number.
		if (!SettingsManager.getSharedInstance().hasValidPhoneNumber()) {
			// Started for a result so onActivityResult can close this list if registration fails
			// while the phone number field is mandatory.
			Intent intent = new Intent();

			intent.setClass(this, RegistrationScreen.class);
			startActivityForResult(intent, RegistrationScreen.DO_REGISTER);
		}
		// Invitation first: when its alert is shown, the rating prompt is skipped for this launch,
		// so the two prompts never appear together.
		mDidShowPopup = showInvitationScreenIfNeeded();
		
		if (!mDidShowPopup) {
			showRateFenmetixPopupIfNeeded();
		}
		BusinessInfoManager.getSharedInstance().sendBI(this);
		
		// Registers this activity so onSoftKeyboardShown receives keyboard show and hide events
		// from the screen layout.
		LinearLayoutThatDetectsSoftKeyboard main_layout = ((LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.conversations_screen_layout));
		main_layout.setListener(this);
	}
	
	
	  /**
	   * Plain notice with a single OK button that only dismisses it; nothing is stored.
	   */
	  private void showFenmetixIsDefaultMessagingClientPopup() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
			String dialog_message = getResources().getString(R.string.fenmetix_default_messaging_notice);
			builder.setMessage(dialog_message);
			builder.setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	dialog.dismiss();
			    }
			});
			// Get the AlertDialog from create()
			AlertDialog fenmetix_is_default_messaging_dialog = builder.create();
			
			// Display the dialog
			fenmetix_is_default_messaging_dialog.show();
		}
	  
	   /**
	    * Only the registration request is handled. For example, a user who backs out of
	    * registration while the msisdn field is configured as optional keeps the list open; if the
	    * field is mandatory, the list closes.
	    */
	   protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode) {
	        case RegistrationScreen.DO_REGISTER://registration msisdn activity
	        	boolean is_phone_number_field_is_required = SettingsManager.getSharedInstance().getConfInt(R.raw.conf_registraion_msisdn_field) == ZmsApp.MANDATORY;
	        	//Close only if registration did not succeed and the phone number field is required
	        	if(resultCode != RegistrationScreen.REGISTRATION_SUCC && is_phone_number_field_is_required)
	        	{
	        		finish();
	        	}
	        	break;
	        }
	   }
	
	@Override
	protected void onStart() {
		super.onStart();
		FenmetixFlurryAgent.onStartSession(this);
		
		// Reads the preference on every start, so a value changed on another screen while this one
		// was stopped is applied to the existing adapter.
		mListAdapter.setConvertToIcons(SettingsManager
				.getSharedInstance().getPrefBoolean(
						"pref_key_auto_show_as_fenmetix_messages",
						false));
		MemoryHelper.releaseMemoryIfNeeded();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FenmetixFlurryAgent.onEndSession(this);
		MemoryHelper.releaseMemoryIfNeeded();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BusinessInfoManager.stopGoogleAnalytics();
	}

	/**
	 * Ids not matched here, including those the superclass adds, fall through to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		Intent intent = null;
		switch (item.getItemId()) {
		// MENU_PREFERENCES and MENU_INVITE (4 and 5) must stay distinct from 6, 7 and 8 below.
		case MENU_PREFERENCES:
			intent = new Intent(this, MessagingPreferenceActivity.class);
			startActivity(intent);
			res = true;
			break;
		case MENU_INVITE:
			gotoInviteScreen();
			res = true;
			break;
		case CHECK_FOR_UPDATES:
			startActivityForUrl(this);
			res = true;
			break;
		case ABOUT_FENMETIX:
			showAboutDialog();
			res = true;
			break;
		case HELP_SCREEN:
			showHelpDialog();
			res = true;
			break;				
		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	/**
	 * Opens the configured help URL in WebViewActivity through the "view_url" extra rather than
	 * showing a dialog.
	 */
	private void showHelpDialog() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("view_url",getResources().getString(R.raw.fenmetix_help_url));
		startActivity(intent);
	}

	/**
	 * The version shown gets " (US)" when pref_nbs is true, which is also the default if it is
	 * unset; version "1.5" with no stored pref displays "1.5 (US)". Linkify turns web URLs in the
	 * text into spans, and the movement method set below makes those spans clickable.
	 */
	private void showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String version_number = SettingsManager.getSharedInstance()
				.getVersionName();
		boolean is_nbs_client = SettingsManager.getSharedInstance()
				.getPrefBoolean("pref_nbs", true);

		String us_suffix = is_nbs_client ? " (US)" : "";

		String about_dialog_message = getResources().getString(
				R.string.about_fenmetix_body);

		about_dialog_message = about_dialog_message.replace(VERSION_PLACEHOLDER,
				version_number + us_suffix);

		final SpannableString s = new SpannableString(about_dialog_message);
		Linkify.addLinks(s, Linkify.WEB_URLS);

		builder.setTitle(R.string.about_fenmetix_title).setMessage(s);
		builder.setPositiveButton(R.string.button_title_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog about_dialog = builder.create();

		// Display the dialog
		about_dialog.show();

		// Make the textview clickable. Must be called after show()
		((TextView) about_dialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
		about_dialog.findViewById(android.R.id.message).setFocusable(false);

		return;
	}

	/**
	 * Reached only through mHandler. A dialog appears only when the status is not UPDATED and the
	 * server sent a non-empty message; "download now" opens the store page through
	 * startActivityForUrl.
	 */
	protected void onUpdateRequestResponse(UpdateResponse update_response) {
		if (update_response.getUpdateStatus() != UpdateResponse.UPDATE_STATUS.UPDATED
				&& !TextUtils.isEmpty(update_response.getResponseMessage())) {
																								
			ConversationList list = this;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.new_fenmetix_version_available)
					.setMessage(update_response.getResponseMessage());
			builder.setPositiveButton(R.string.download_now,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ConversationList.startActivityForUrl(list);
							dialog.dismiss();
						}
					});
			builder.setNeutralButton(R.string.dont_download_now,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Get the AlertDialog from create()
			AlertDialog update_dialog = builder.create();

			// Display the dialog
			update_dialog.show();
		}
	}

	/**
	 * OK stores DONT_RATE before opening the store page. Cancel stores RATING_DELAYED unless
	 * DONT_RATE is already stored, which is the case when the repeat prompt set it before showing
	 * this dialog; otherwise a cancel there would reopen the cycle.
	 */
	private void showRateFenmetixDialog() {
		final ConversationList list = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.rate_fenmetix_popup_title).setMessage(
				R.string.rate_fenmetix_popup_body);
		builder.setPositiveButton(R.string.rate_popup_button_confirm_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SettingsManager.getSharedInstance().setRatingWasSent(
								DONT_RATE);
						startActivityForUrl(list);
					}
				});
		builder.setNeutralButton(R.string.rate_popup_button_cancel_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int user_choice = SettingsManager.getSharedInstance()
								.getRatingWasSent();
						if (user_choice != DONT_RATE) // if user didn't click
														// on ok
						{
							SettingsManager.getSharedInstance()
									.setRatingWasSent(RATING_DELAYED);
						}
						dialog.dismiss();
					}
				});
		// Get the AlertDialog from create()
		AlertDialog fenmetix_rate_dialog = builder.create();

		// Display the dialog
		fenmetix_rate_dialog.show();
	}

	/**
	 * Goes through the managed dialog id, so onCreateDialog builds the dialog; it also marks a
	 * popup as shown.
	 */
	public void showSendBiAsSmsDialog() {
		showDialog(SHOW_DIALOG_SEND_BI_OVER_SMS_DIALOG);
		mDidShowPopup = true;
	}

	/**
	 * Only the send-BI id is built here. OK sends the business info over SMS; Cancel has no
	 * listener and just dismisses.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != SHOW_DIALOG_SEND_BI_OVER_SMS_DIALOG) {
			return super.onCreateDialog(id);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.send_bi_popup_title).setMessage(R.string.send_bi_popup_body);
		builder.setPositiveButton(R.string.button_title_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BusinessInfoManager.getSharedInstance().sendBIasSms();
					}
				});
		builder.setNegativeButton(R.string.button_title_cancel, null);
		return builder.create();
	}

	/**
	 * Closes this screen and, if requested, opens the conversation list again.
	 */
	protected void goBack(boolean goto_conversations) {
		finish();
		if (goto_conversations) {
			startActivity(new Intent(this, ConversationList.class));
		}
	}

	/**
	 * Builds the app's own adapter subclass and seeds the icon setting; onStart applies the same
	 * preference again on every start.
	 */
	@Override
	protected ConversationListAdapter createConversationListAdapter(Cursor cursor) {
		com.fenmetix.zms.widget.ConversationListAdapter listAdapter = new com.fenmetix.zms.widget.ConversationListAdapter(this, cursor);
		listAdapter.setConvertToIcons(SettingsManager
				.getSharedInstance().getPrefBoolean(
						"pref_key_auto_show_as_fenmetix_messages",
						false));
		
		return listAdapter;
	}

	/**
	 * Show rate Fenmetix popup if needed. If user already rate Fenmetix or if user
	 * downloaded the app not from the official market, don't show it
	 */
	private void showRateFenmetixPopupIfNeeded() {
		// Worked case with a first threshold of 7 days and a repeat gap of 14: on day 8, if no
		// state is stored, the first dialog shows. A cancel stores RATING_DELAYED, which blocks
		// the first branch from then on. From day 21 the second branch stores DONT_RATE and shows
		// the dialog one final time.
		boolean came_from_market = SettingsManager.getSharedInstance()
				.getRateUrl().startsWith(ANDROID_MARKET_PATTERN);
		int did_send_rating = SettingsManager.getSharedInstance()
				.getRatingWasSent();

		if (did_send_rating != DONT_RATE && came_from_market) {
			Date now = new Date();
			String installation_date_as_string = PreferenceManager
					.getDefaultSharedPreferences(this).getString(
							"pref_installation_date", null);
			Date installation_date = null;

			// With no stored installation date, "now" is used, so the day difference is 0 and
			// neither threshold is reached on this launch.
			if (!TextUtils.isEmpty(installation_date_as_string)) {
				installation_date = new Date(installation_date_as_string);
			} 
			else {
				installation_date = new Date();
			}

			int num_of_days_from_installation_to_show = getResources()
					.getInteger(
							R.raw.conf_num_of_days_to_show_request_rating_popup);
			int num_of_day_from_installation = FenmetixTextUtils.differenceInDays(
					now, installation_date);

			if (num_of_day_from_installation >= num_of_days_from_installation_to_show && did_send_rating != RATING_DELAYED) {
				showRateFenmetixDialog();
			}
			else {
				// repeat the question after conf_num_of_days_to_show_repeating_rating_popup
				// from the first time the popup was displayed
				int num_of_days_for_second_notification = getResources()
						.getInteger(
								R.raw.conf_num_of_days_to_show_repeating_rating_popup);

				if (num_of_day_from_installation >= (num_of_days_from_installation_to_show + num_of_days_for_second_notification) && did_send_rating != DONT_RATE) {
					// show just once
					SettingsManager.getSharedInstance().setRatingWasSent(
							DONT_RATE);
					showRateFenmetixDialog();
				}
			}
		}
	}
	
	/**
	 * Returns true only when the invitation alert was shown. A stored invitation count above zero
	 * disables all of this. Otherwise the reboot counter advances on each call, whether or not the
	 * alert appears.
	 */
	private boolean showInvitationScreenIfNeeded() {
		//is already sent invitations
		boolean did_send_invitation = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_invitations_using_invite", 0) > 0;
		boolean show_invite_screen;
		if (did_send_invitation) {
			show_invite_screen = false;
		}
		else {		
			//check if the app is locked for invite
			boolean is_app_already_locked_for_invite = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_is_app_locked_for_invite", false);
			// A locked app opens the invite screen right away; the counter checks below still run
			// afterwards.
			if (is_app_already_locked_for_invite) {
				gotoInviteScreenAutomatic();
			}
			
			//normal logic checks
			int conf_show_invitation_screen = getResources().getInteger(R.raw.conf_show_invitation_screen);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int pref_num_of_zms_sent = prefs.getInt("pref_num_of_zms_sent", 0);
			int conf_remind_invite_after_num_zms_sent = getResources().getInteger(R.raw.conf_remind_invite_after_num_zms_sent);
			int pref_num_reboot_since_last_reminder = prefs.getInt("pref_num_reboot_since_last_reminder", 0);
			int conf_remind_invite_after_num_app_reloads = getResources().getInteger(R.raw.conf_remind_invite_after_num_app_reloads);
			int conf_remind_invite_num_times = getResources().getInteger(R.raw.conf_remind_invite_num_times);
			int pref_num_of_reboot_reminders_shown = prefs.getInt("pref_num_of_reboot_reminders_shown", 0);
	
			// The alert needs the sent-message threshold reached, fewer reminders shown than the
			// configured maximum, and the reboot counter divisible by the reload setting; the
			// nonzero test guards the modulo. With a reload setting of 3, counters 0, 3 and 6
			// qualify.
			show_invite_screen = (pref_num_of_zms_sent >= conf_remind_invite_after_num_zms_sent && 
					pref_num_of_reboot_reminders_shown < conf_remind_invite_num_times &&
					conf_remind_invite_after_num_app_reloads != 0 && 
					(pref_num_reboot_since_last_reminder % conf_remind_invite_after_num_app_reloads == 0));
			
			
			// A NON_VISIBLE configuration suppresses the alert whatever the counters say; the
			// reboot counter still advances in the else branch.
			if (conf_show_invitation_screen== ZmsApp.NON_VISIBLE) {
				show_invite_screen= false;
			}
						
			if (show_invite_screen) {
				showGotoInviteScreenAlet();
				
				pref_num_of_reboot_reminders_shown++;
				prefs.edit().putInt("pref_num_of_reboot_reminders_shown", pref_num_of_reboot_reminders_shown);
				
				pref_num_reboot_since_last_reminder++;
				prefs.edit().putInt("pref_num_reboot_since_last_reminder", pref_num_reboot_since_last_reminder).commit();
			}
			else {
				pref_num_reboot_since_last_reminder++;
				prefs.edit().putInt("pref_num_reboot_since_last_reminder", pref_num_reboot_since_last_reminder).commit();
			}
		}
		return show_invite_screen;
	}
	
	/**
	 * Stores the user's choice, applies it to the adapter and redraws the list. The "was
	 * displayed" flag is set when the dialog is built, so it is recorded even if the user
	 * dismisses without answering.
	 */
	private void showAutoConvertToIconsPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.convert_to_icons_popup_title)
				.setMessage(R.string.convert_to_icons_popup_body);
		builder.setPositiveButton(R.string.convert_to_icons_popup_confirm_button_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// set to convert to icons
						SettingsManager.getSharedInstance().setPrefBoolean(
								"pref_key_auto_show_as_fenmetix_messages",
								true);
						
						mListAdapter.setConvertToIcons(true);
						// update ui
						refreshConversationsList();
					}
				});
		builder.setNeutralButton(R.string.convert_to_icons_popup_cancel_button_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// set not to convert to icons
						SettingsManager.getSharedInstance().setPrefBoolean(
								"pref_key_auto_show_as_fenmetix_messages",
								false);
						mListAdapter.setConvertToIcons(false);
						// update ui
						refreshConversationsList();
					}
				});
		
		// don't show this popup anymore
		SettingsManager.getSharedInstance().setPrefBoolean(
				"pref_convert_zms_to_sms_popup_was_displayed", true);
		
		builder.show();
	}
	
	
	/**
	 * Redraws existing rows so a changed icon setting shows without requerying the cursor.
	 */
	private void refreshConversationsList() {
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Besides showing the alert, this increments and commits the reminder count that
	 * showInvitationScreenIfNeeded compares against its configured maximum. Confirming opens the
	 * automatic invite screen.
	 */
	private void showGotoInviteScreenAlet() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.goto_invite_screen_dialog_title)
				.setMessage(R.string.goto_invite_screen_dialog_body);
		builder.setPositiveButton(R.string.goto_invite_button_confirm_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
						gotoInviteScreenAutomatic();
					}
				});
		builder.setNeutralButton(R.string.goto_invite_button_cancel_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		builder.show();
		 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int pref_num_of_reboot_reminders_shown = prefs.getInt("pref_num_of_reboot_reminders_shown", 0);
		
		pref_num_of_reboot_reminders_shown++;
		prefs.edit().putInt("pref_num_of_reboot_reminders_shown", pref_num_of_reboot_reminders_shown).commit();		
	}
	
	/**
	 * The base menu comes from the superclass. Help is added only when the default locale's
	 * language is "en", so both en-US and en-GB get it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);
		
		// add informative menus
		menu.add(0, CHECK_FOR_UPDATES, 0, R.string.check_for_updates).setIcon(
				android.R.drawable.ic_menu_upload);
		menu.add(0, ABOUT_FENMETIX, 0, R.string.menu_title_show_about).setIcon(
				android.R.drawable.ic_menu_agenda);			
		
		if (Locale.getDefault().getLanguage().equals("en")) {
			menu.add(0, HELP_SCREEN, 0, R.string.menu_title_show_help).setIcon(
					android.R.drawable.ic_menu_help);
		}
		
		return res;
	}
		
	private void gotoInviteScreen() {
		Intent intent = new Intent();
		intent.putExtra("show_invite_message", true);
		intent.setClass(this, ComposeMessageActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Same as gotoInviteScreen plus the "show_invite_message_automatic" extra, used when the
	 * invite screen is opened by a prompt or lock rather than by the menu.
	 */
	private void gotoInviteScreenAutomatic() {
		Intent intent = new Intent();
		intent.putExtra("show_invite_message", true);
		intent.putExtra("show_invite_message_automatic", true);
		intent.setClass(this, ComposeMessageActivity.class);
		startActivity(intent);		
	}	

	/**
	 * Static so dialog listeners can call it with a captured activity. The configured URL prefix
	 * gets the package name appended, and the result is opened with ACTION_VIEW.
	 */
	public static void startActivityForUrl(Context context) {
		String url_field = context.getResources().getString(R.raw.conf_check_for_updates_url);
		url_field += context.getPackageName();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(url_field)));
	}

    @Override
	public void onSoftKeyboardShown(boolean isShowing) {
    	// The footer is hidden while the keyboard is showing and restored when it closes.
    	RelativeLayout footer = ((RelativeLayout)findViewById(R.id.conversations_footer));
		if (isShowing) {
			footer.setVisibility(View.GONE);
		} else {
			footer.setVisibility(View.VISIBLE);
		}		
	}
    
    public void updateScreenTitle(int count) {
    	// A count of 3 sets the title to "Messages (3)".
    	mTitleTextView.setText("Messages (" + String.valueOf(count)+")");   	
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
         super.onConfigurationChanged(newConfig);
         // Reapplies the current skin after a configuration change handled by this activity.
         updateUIskin(this);
     }
}
