package com.fenmetix.database;

import android.database.ContentObserver;
import android.os.Handler;

import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.SettingsManager;

/**
 * Watches the SMS provider. When messages are deleted, their encodings go too, and the count of
 * messages is saved for the next comparison.
 */
public class SmsContentObserver extends ContentObserver {

	public SmsContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		FenmetixInboxManager.sharedInstance(null).removeRedundantMessages();
		SettingsManager.getSharedInstance().updateNumberOfMessages();
	}
}
