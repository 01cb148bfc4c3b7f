package com.fenmetix.database;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.mms.transaction.SmsReceiver;
import com.fenmetix.zms.data.MessageItemManager;
import com.fenmetix.zms.data.SettingsManager;

/**
 * Registered on content://sms before an incoming message is stored. Once the message's row is
 * there (same sender and body) it stops watching, posts the new-message notification and, when
 * other apps get incoming messages too, hands the stored message with its encoding attached to a
 * shown quick reply screen.
 */
public class IncomingSmsContentObserver extends ContentObserver {
    private final String mBody;
    private final SmsMessage[] mMessages;
    private final Context mContext;
    private final boolean mIsZms;

    public IncomingSmsContentObserver(Handler handler, String address, String body, SmsMessage[] msgs,
            Context context, boolean isZms) {
        super(handler);
        mBody = body;
        mMessages = msgs;
        mContext = context;
        mIsZms = isZms;
    }

    @Override
    public void onChange(boolean selfChange) {
        MessageItemManager manager = MessageItemManager.getInstance();
        Uri messageUri = manager.getMessageUri(mContext, mMessages, mBody);
        if (messageUri == null) {
            return;
        }
        mContext.getContentResolver().unregisterContentObserver(this);

        String notifications = mIsZms ? "pref_key_enable_notifications_zms" : "pref_key_enable_notifications";
        if (SettingsManager.getSharedInstance().getPrefBoolean(notifications, false)) {
            MessagingNotification.getInstance().updateNewMessageIndicator(true);
        }
        // Quick reply waits for the stored message only when other apps also get incoming ones.
        if (SmsReceiver.mHideIncomingIntents) {
            return;
        }
        try {
            MessageItem item = manager.get(messageUri);
            item.setBody(item.getBody(false), manager.getMessageEncoding(messageUri));
            SettingsManager.getSharedInstance().setIncomingMessage(item);
            mContext.sendBroadcast(new Intent(SmsReceiver.NEW_MESSAGE_INTENT));
        } catch (MmsException e) {
            e.printStackTrace();
        }
    }
}
