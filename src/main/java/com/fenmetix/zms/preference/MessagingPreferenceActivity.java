/*
 * Settings screen built on the base messaging preference activity, plus the preference key strings
 * this class and others share. onCreate finds the notification boxes, the default-client box, the
 * upper buttons, the skin entry and the beta entry after the base class has set up the screen,
 * then attaches this object as their listener. Check-box changes go to onPreferenceChange, which
 * either starts or stops SmsReceiverService or updates which notification settings are enabled.
 * Clicks on the skin and beta entries go to onPreferenceClick, and the two upper buttons call
 * onRateUsClick and onSendReviewClick.
 */
package com.fenmetix.zms.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.fenmetix.mms.widget.UpperButtonsPreferece;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.ConversationList;
import com.fenmetix.zms.app.SkinSelection;
import com.fenmetix.zms.transaction.SmsReceiverService;

/**
 * With this activity, users can set preferences for FenmeTix
 */
public class MessagingPreferenceActivity extends com.fenmetix.mms.preference.MessagingPreferenceActivity implements
        Preference.OnPreferenceChangeListener, UpperButtonsPreferece.TopButtonClickListener, Preference.OnPreferenceClickListener {

    /**
     * The keys for the notification boxes, the default-client box, vibrate, ringtone, skin and
     * beta are passed to findPreference, so they must match the keys declared for this screen's
     * preferences.
     */
    public static final String SETTINGS_PREF_DEFAULT_MESSAGING_CLIENT = "pref_key_fenmetix_default_client";
    public static final String SETTINGS_PREF_ALERT = "pref_key_ringtone";
    public static final String SETTINGS_PREF_VIBRATE = "pref_key_vibrate";
    public static final String SETTINGS_PREF_FENMETIX_NOTIFICATIONS = "pref_key_enable_notifications_zms";
    public static final String SETTINGS_PREF_ALL_NOTIFICATIONS = "pref_key_enable_notifications";
    public static final String PREF_ZMS_QUICK_REPLY = "pref_enable_quick_reply_for_zms";
    public static final String PREF_SMS_QUICK_REPLY = "pref_key_enable_quick_reply_for_sms";
    public static final String PREF_REGISTRATION_DONE = "pref_registration_done";
    public static final String PREF_NBS = "pref_nbs";
    public static final String PREF_APP_ID = "pref_app_id";
    public static final String PREF_USER_NAME = "pref_user_name_key";
    public static final String PREF_USER_ID_KEY = "pref_user_id_key";
    public static final String PREF_DID_CREATE_DESKTOP_SHORTCUT = "pref_create_desktop_shortcut";
    public static final String PREF_MSISDN_KEY = "pref_msidn_key";
    public static final String PREF_CONVERT_TO_ZMS = "pref_key_auto_show_as_fenmetix_messages";
    public static final String PREF_INVITATION_WAS_SENT = "pref_invitation_was_sent";
    public static final String PREF_FENMETIX_ENABLED = "pref_fenmetix_enabled";
    public static final String PREF_CLIENT_ENABLED = "pref_client_enabled";
    public static final String COMPOSER_STATE_KEY = "composerActive";
    public static final String PREF_DID_SHOW_ZLANGOUT_POPUP = "pref_did_show_zlangout_popup";
    public static final String PREF_CONTACTS_THAT_SENT_NO_ICON_KEY = "pref_contacts_that_sent_no_icon_key";
    public static final String PREF_CONVERT_ZMS_TO_SMS_POPUP_WAS_DISPLAYED = "pref_convert_zms_to_sms_popup_was_displayed";
    public static final String PREF_USE_BITLY = "pref_use_bitly";
    public static final String PREF_APP_LOCKED_FOR_INVITE = "pref_is_app_locked_for_invite";
    public static final String PREF_SHORT_CODE = "pref_short_code";
    public static final String PREF_INSTALLATION_DATE = "pref_installation_date";
    public static final String PREF_DID_SHOW_INTRO_SCREEN = "pref_did_show_intro_screen";
    public static final String PREF_NUM_OF_PAIRED_USERS = "pref_num_of_paired_users";
    public static final String PREF_PAIRED_USERS = "pref_paired_users";
    /**
     * Same key string as SETTINGS_PREF_FENMETIX_NOTIFICATIONS, so both names read and write one
     * stored value.
     */
    public static final String PREF_ENABLE_NOTIFICATIONS = "pref_key_enable_notifications_zms";
    public static final String PREF_DID_SHOW_FENMETIX_DEFAULT_MESSAGING_CLIENT = "pref_did_show_fenmetix_default_messaging_client";
    public static final String PREF_NUM_OF_REBOOT_SINCE_LAST_REMINDER = "pref_num_reboot_since_last_reminder";
    public static final String PREF_NUM_OF_REBOOT_REMINDERS_SHOWN = "pref_num_of_reboot_reminders_shown";
    public static final String PREF_LAST_BI_SENT = "pref_last_bi_sent";
    public static final String PREF_DID_DECODE_INBOX = "pref_did_decode_inbox";
    public static final String PREF_CONCACT_OUTGOING_MESSAGES = "pref_concat_outgoing_messages";
    public static final String PREF_ICONS_SENT = "pref_icons_sent";
    public static final String PREF_EDITING_STYLE = "pref_editing_style";
    public static final String PREF_EDITING_STYLE_AUTOMATIC = "pref_editing_style_automatic";
    public static final String PREF_NUM_OF_ZMS_SENT = "pref_num_of_zms_sent";
    public static final String PREF_APP_START_COUNTER = "pref_app_start_counter";
    public static final String PREF_RATING_POPUP_WAS_SHOWN = "pref_rating_popup_was_shown";
    public static final String PREF_INVITATIONS_USING_MESSAGE = "pref_invitation_using_message";
    public static final String PREF_INVITATIONS_USING_INVITE = "pref_invitations_using_invite";
    public static final String PREF_BETA_TESTING = "pref_key_join_beta_testing";
    public static final String PREF_SELECTED_SKIN = "pref_skin_selection";
    public static final String PREF_LAST_CHECK_FOR_UPDATES_DATE = "pref_last_check_for_updates_date";

    @Override
    protected void onCreate(Bundle icicle) {
        // This must run first, because the findPreference calls below depend on the base class
        // having set up the screen. If a key is not found, findPreference returns null, and the
        // cast or setter call that follows throws.
        super.onCreate(icicle);

        CheckBoxPreference fenmetixNotifications = (CheckBoxPreference) findPreference(SETTINGS_PREF_FENMETIX_NOTIFICATIONS);
        CheckBoxPreference allNotifications = (CheckBoxPreference) findPreference(SETTINGS_PREF_ALL_NOTIFICATIONS);

        CheckBoxPreference makeFenmetixDefaultClient = (CheckBoxPreference) findPreference(SETTINGS_PREF_DEFAULT_MESSAGING_CLIENT);

        // One listener serves all three boxes, and onPreferenceChange tells them apart by instance
        // or key.
        fenmetixNotifications.setOnPreferenceChangeListener(this);
        allNotifications.setOnPreferenceChangeListener(this);
        makeFenmetixDefaultClient.setOnPreferenceChangeListener(this);

        UpperButtonsPreferece upperButtonsPref = (UpperButtonsPreferece) findPreference("upper_buttons_pref");
        // Registering this activity makes the upper-buttons preference call onRateUsClick and
        // onSendReviewClick here.
        upperButtonsPref.setListener(MessagingPreferenceActivity.this);

        PreferenceScreen buttonSkin = (PreferenceScreen) findPreference(PREF_SELECTED_SKIN);
        // The skin entry and the beta entry share onPreferenceClick, which routes them by key.
        buttonSkin.setOnPreferenceClickListener(this);

        Preference joinBetaBPref = findPreference(PREF_BETA_TESTING);
        joinBetaBPref.setOnPreferenceClickListener(this);

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Android calls this before it stores the new value. The isChecked checks below therefore
        // see each box's state from before the user's change.
        if (!(newValue instanceof Boolean)) // Only check box changes are handled here
            return true;

        CheckBoxPreference makeFenmetixDefaultClient = (CheckBoxPreference) findPreference(SETTINGS_PREF_DEFAULT_MESSAGING_CLIENT);
        // This compares object identity with the instance that findPreference returns for the
        // default-client key.
        if (makeFenmetixDefaultClient == preference) {
            // This branch returns before any notification-related enabling, so the default-client
            // box never changes the notification settings.
            return onDefaultMessegingPrefChange((Boolean) newValue);
        }

        // vibrate and alert are taken as plain Preferences because only their enabled state is
        // changed.
        Preference vibrate = findPreference(SETTINGS_PREF_VIBRATE);
        Preference alert = findPreference(SETTINGS_PREF_ALERT);
        CheckBoxPreference fenmetixNotifications = (CheckBoxPreference) findPreference(SETTINGS_PREF_FENMETIX_NOTIFICATIONS);
        CheckBoxPreference allNotifications = (CheckBoxPreference) findPreference(SETTINGS_PREF_ALL_NOTIFICATIONS);

        // Fenmetix notifications on and all notifications off: turning all on forces Fenmetix on and
        // locks it. A change to the Fenmetix box greys out all, vibrate and ringtone instead.
        if (fenmetixNotifications.isChecked() && !allNotifications.isChecked()) {
            // Example: Fenmetix is on and all is off, and the user ticks all. The Fenmetix box is
            // then forced on and greyed out. If the user instead unticks Fenmetix, the else branch
            // greys out all, vibrate and ringtone.
            if (preference.getKey().equals(SETTINGS_PREF_ALL_NOTIFICATIONS)) {
                fenmetixNotifications.setChecked(true);
                fenmetixNotifications.setEnabled(false);
            } else {
                allNotifications.setEnabled(false);
                vibrate.setEnabled(false);
                alert.setEnabled(false);
            }
        } else if (!fenmetixNotifications.isChecked() && !allNotifications.isChecked()) {
            allNotifications.setEnabled(true);
            vibrate.setEnabled(true);
            alert.setEnabled(true);
        } else if (fenmetixNotifications.isChecked() && allNotifications.isChecked()) {
            fenmetixNotifications.setEnabled(true);
            vibrate.setEnabled(true);
            alert.setEnabled(true);
        }

        // Returning true lets Android store the new check-box value in every case.
        return true;
    }

    /**
     * Ticking the box sets SmsReceiverService's static keepAlive flag to true and starts the
     * service. Unticking sets the flag to false and stops the service. The flag is updated before
     * the start or stop call. It returns true, so the box change is always accepted.
     */
    private boolean onDefaultMessegingPrefChange(Boolean newValue) {

        // The start and stop calls both use an explicit intent to SmsReceiverService, built on the
        // application context.
        Intent keepAlive = new Intent(getApplicationContext(), SmsReceiverService.class);

        if (newValue) {
            SmsReceiverService.keepAlive = true;
            startService(keepAlive);
        } else {
            SmsReceiverService.keepAlive = false;
            stopService(keepAlive);
        }

        return true;
    }

    @Override
    public void onRateUsClick() {
        // The rate-us button hands this activity to ConversationList.startActivityForUrl.
        ConversationList.startActivityForUrl(this);
    }

    @Override
    public void onSendReviewClick() {
        // The mail intent takes its recipient and subject from string resources and goes through a
        // chooser. Any app that accepts ACTION_SEND can handle it.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.send_review_mail_address) });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_review_mail_subject));
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        boolean result = false;

        if (pref.getKey().equals(PREF_BETA_TESTING)) {
            // Unlike the review mail, this one also fills in a body text from resources.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.beta_testing_mail_address) });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.beta_testing_mail_subject));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.beta_testing_mail_body));
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            result = true;
        } else if (pref.getKey().equals(PREF_SELECTED_SKIN)) {
            Intent intent = new Intent();
            // Opens SkinSelection with an explicit intent on the application context.
            intent.setClass(getApplicationContext(), SkinSelection.class);
            startActivity(intent);
            result = true;
        }

        return result;
    }
}
