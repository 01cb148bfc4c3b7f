/*
 * Posts and cancels two status-bar notifications, each rebuilt from a count query against the SMS
 * provider rather than from counts kept in memory: one for unread inbox messages, one for failed
 * sends. init creates the shared instance, and getInstance returns null until init has run.
 * blockingUpdateAllNotifications instead works from a fresh instance on the given context. The
 * static clear-all flag suppresses the unread notification until updateNewMessageIndicator(true)
 * resets it.
 */
package com.fenmetix.mms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;

import com.fenmetix.zms.R;
import com.fenmetix.zms.transaction.ClearNotificationsReceiver;

/**
 * Status bar notifications: the count of unread incoming messages, and the count of messages
 * that failed to send.
 */
public class MessagingNotification {
    /**
     * The id that the list screens cancel when they start.
     */
    private static final int NEW_MESSAGES_NOTIFICATION_ID = 239;
    /**
     * Kept apart from the unread id so the two notifications are shown and cancelled
     * independently.
     */
    private static final int SEND_FAILED_NOTIFICATION_ID = 240;

    /**
     * Set when the user clears all notifications. The unread messages then stay unnotified until
     * a new one arrives.
     */
    public static boolean clearAllNotificationSelected = false;

    /**
     * Null until init runs.
     */
    private static MessagingNotification sInstance;

    private final Context mContext;

    private MessagingNotification(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new MessagingNotification(context);
    }

    public static MessagingNotification getInstance() {
        return sInstance;
    }

    /**
     * Refreshes both notifications as for no new message, so no sound or vibration is set.
     */
    public static void blockingUpdateAllNotifications(Context context) {
        MessagingNotification notification = new MessagingNotification(context);
        notification.updateNewMessageIndicator(false);
        notification.updateSendFailedNotification();
    }

    public void updateNewMessageIndicator() {
        // Refreshes with isNew false: the count updates but nothing rings.
        updateNewMessageIndicator(false);
    }

    /**
     * Shows the unread count while either notification setting is on, and removes the
     * notification when nothing is unread. A new message also rings and vibrates as set.
     */
    public void updateNewMessageIndicator(boolean isNew) {
        // The reset comes before the check below, so a new message is shown even after the user
        // cleared all.
        if (isNew) {
            clearAllNotificationSelected = false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Either of the two preference keys turns it on; both default to off.
        boolean enabled = prefs.getBoolean("pref_key_enable_notifications", false)
                || prefs.getBoolean("pref_key_enable_notifications_zms", false);
        // Counts inbox rows whose read column is 0, e.g. three unread messages give a notification
        // numbered 3.
        int unread = count(Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.READ, 0);
        if (!enabled || unread == 0 || clearAllNotificationSelected) {
            cancelNotification(NEW_MESSAGES_NOTIFICATION_ID);
            return;
        }
        // Set as the delete intent, so dismissing the notification broadcasts to
        // ClearNotificationsReceiver.
        Intent cleared = new Intent(ClearNotificationsReceiver.NOTIFICATIONS_CLEARED_ACTION,
                Uri.parse(ClearNotificationsReceiver.NOTIFICATIONS_CLEARED_URI), mContext, ClearNotificationsReceiver.class);
        Notification.Builder builder = build(R.drawable.stat_notify_sms, R.string.notification_multiple_title,
                R.string.notification_multiple, unread)
                .setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, cleared, 0));
        if (isNew) {
            // A missing or empty ringtone setting leaves the notification without a sound.
            String ringtone = prefs.getString("pref_key_ringtone", null);
            if (!TextUtils.isEmpty(ringtone)) {
                builder.setSound(Uri.parse(ringtone));
            }
            if (prefs.getBoolean("pref_key_vibrate", false)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        }
        notify(NEW_MESSAGES_NOTIFICATION_ID, builder);
    }

    /**
     * Shows the count of failed messages, or removes the notification when there is none.
     */
    public void updateSendFailedNotification() {
        // Counts failed rows across the whole SMS table, not only the inbox.
        int failed = count(Telephony.Sms.CONTENT_URI, Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
        if (failed == 0) {
            cancelNotification(SEND_FAILED_NOTIFICATION_ID);
            return;
        }
        notify(SEND_FAILED_NOTIFICATION_ID, build(R.drawable.stat_notify_sms_failed,
                R.string.notification_failed_multiple_title, R.string.notification_failed_multiple, failed));
    }

    public void cancelNotification(int id) {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    private int count(Uri uri, String column, int value) {
        // Only the row count is used, so only the id column is fetched.
        Cursor c = mContext.getContentResolver().query(uri, new String[] { Telephony.Sms._ID }, column + "=?",
                new String[] { String.valueOf(value) }, null);
        if (c == null) {
            // A provider that cannot be queried counts as zero, which cancels the notification.
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * A tap opens the conversation list.
     */
    private Notification.Builder build(int icon, int title, int text, int count) {
        // Names the list activity by class, and the new-task flag lets it start from the
        // notification, outside any activity.
        Intent list = new Intent(Intent.ACTION_MAIN).setClassName(mContext, "com.fenmetix.zms.app.ConversationList")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The count fills both the text's format argument and the badge number; auto cancel
        // removes the notification on tap.
        return new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setContentTitle(mContext.getString(title))
                .setContentText(mContext.getString(text, count))
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, list, 0));
    }

    private void notify(int id, Notification.Builder builder) {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
