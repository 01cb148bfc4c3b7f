/*
 * Handles the sent callback for binary ZMS messages. On RESULT_OK with MESSAGE_SENT_ACTION, it
 * looks up the message item by the intent's URI. If that item uses sms transport and is not yet in
 * the sent box, it moves it to the sent folder.
 */
package com.fenmetix.zms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenmetix.mms.MmsException;
import com.fenmetix.zms.data.MessageItem;
import com.fenmetix.zms.data.MessageItemManager;

import android.provider.Telephony;

/**
 * Listens for ZMS sent binary messages.
 */
public class ZmsSentReceiver extends BroadcastReceiver {
    public static final String MESSAGE_SENT_ACTION =
        "com.fenmetix.zms.transaction.MESSAGE_SENT";

    public ZmsSentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other result code leaves the message in its current folder.
        if (getResultCode() == Activity.RESULT_OK && MESSAGE_SENT_ACTION.equals(intent.getAction())) {
           
            Uri uri = intent.getData();

            try {
                MessageItem msg = (MessageItem) MessageItemManager.getInstance().get(uri);
                if (msg.getBoxId() != Telephony.Sms.MESSAGE_TYPE_SENT) {
                    if ("sms".equals(msg.getTransportType())) {
                        boolean moved = Telephony.Sms.moveMessageToFolder(context, uri,
                                Telephony.Sms.MESSAGE_TYPE_SENT, 0);
                        // The cached box id changes only if the provider move succeeded.
                        if (moved) {
                            msg.setBoxId(Telephony.Sms.MESSAGE_TYPE_SENT);
                        }
                    } else if ("mms".equals(msg.getTransportType())) {
                    }
                }
            } catch (MmsException me) {
                // A failed lookup is printed and the callback ends.
                me.printStackTrace();
            }
        }
    }
}
