package com.fenmetix.mms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives the sent and delivery reports of the messages that SmsMessageSender sends. The
 * intent's data is the URI of the message's row.
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    private static final String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";
    private static final String MESSAGE_STATUS_RECEIVED_ACTION =
            "com.fenmetix.zms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    /**
     * A sent message moves to Sent, a failed one to Failed with a notification. A delivery
     * report writes its status to the row.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (MESSAGE_SENT_ACTION.equals(intent.getAction())) {
            if (getResultCode() == Activity.RESULT_OK) {
                Telephony.Sms.moveMessageToFolder(context, uri, Telephony.Sms.MESSAGE_TYPE_SENT, 0);
            } else {
                Telephony.Sms.moveMessageToFolder(context, uri, Telephony.Sms.MESSAGE_TYPE_FAILED, getResultCode());
                MessagingNotification.getInstance().updateSendFailedNotification();
            }
        } else if (MESSAGE_STATUS_RECEIVED_ACTION.equals(intent.getAction())) {
            SmsMessage report = SmsMessage.createFromPdu(intent.getByteArrayExtra("pdu"),
                    intent.getStringExtra("format"));
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Sms.STATUS, report.getStatus());
            context.getContentResolver().update(uri, values, null, null);
        }
    }
}
