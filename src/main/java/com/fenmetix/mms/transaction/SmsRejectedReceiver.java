/*
 * Receives rejected-SMS broadcasts and takes no action on them, returning at once from onReceive.
 */
package com.fenmetix.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores rejected SMS broadcasts.
 */
public class SmsRejectedReceiver extends BroadcastReceiver {
	public static final int SMS_REJECTED_NOTIFICATION_ID = 239;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
