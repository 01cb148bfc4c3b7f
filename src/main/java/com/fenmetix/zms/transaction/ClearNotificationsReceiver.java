package com.fenmetix.zms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmetix.mms.transaction.MessagingNotification;

public class ClearNotificationsReceiver extends BroadcastReceiver {
    // The Uri and Intent action used for notifying that notifications
    // have just been cleared.
    public static final String NOTIFICATIONS_CLEARED_URI =
        "com.fenmetix.zms.uri.notifications_cleared";

    public static final String NOTIFICATIONS_CLEARED_ACTION =
        "com.fenmetix.zms.action.notifications_cleared";

    public ClearNotificationsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is triggered when we've swiped the "clear all" button in the
        // notification panel.

        // Remember that the user cleared all notifications.
        MessagingNotification.clearAllNotificationSelected = true;
    }
}
