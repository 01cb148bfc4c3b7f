package com.fenmetix.zms.transaction;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsConfig;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.data.ContactManager;
import com.fenmetix.mms.data.Conversation;
import com.fenmetix.mms.transaction.MessageStatusReceiver;
import com.fenmetix.mms.transaction.SmsMessageSender;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsEncoder;

import java.util.Map;
import java.util.TreeMap;

import android.provider.Telephony;

// Send a ZMS meesage.
public class ZmsMessageSender extends SmsMessageSender {
    private static final String TAG = "ZmsMessageSender";
    // Encoder.
    protected final ZmsEncoder mEncoder = new ZmsEncoder();
    // ZMS message (parsed from messageText).
    protected final ZmsMessage mZms = new ZmsMessage();
    
    public ZmsMessageSender(Context context, Conversation conv, 
            CharSequence msgText, boolean isInviteMessage) throws MmsException {
        super(context, conv, msgText);
        // Parse the text into a ZMS message.
        mZms.setItems(mEncoder.parseItems(mMessageText));
        // Find the theme for the message.
        mZms.findTheme();
        // if this message is an invite message we need to set the 
        // message type to the invite message code.
        if (isInviteMessage) {
            mZms.setMessageType(ZmsMessage.MESSAGE_TYPE_INVITATION_MESSAGE);
        }
    }
    
    @Override
    protected void sendMessage(long token, Contact c, CharSequence text, 
            boolean requestDeliveryReport) throws MmsException {
        ContentResolver cr = mContext.getContentResolver(); // Content resolver.
        SmsManager smsManager = SmsManager.getDefault(); // Android SMS manager.
        final String emailGateway = MmsConfig.getEmailGateway();
        Contact contact = c;
        String dest = contact.getNumber();
        String messageText = mEncoder.encodeTextSms(mZms, false);
        String msgText = null;
        byte[] msgBytes = null;
        boolean isNonBsClient = SettingsManager.getSharedInstance().getPrefBoolean("pref_nbs", true);
        // Don't send ZMS over email.
        if (shouldSendZmsAsSms(emailGateway, contact)) {
            // Send as SMS.
            super.sendMessage(token, contact, text, requestDeliveryReport);
        } else {
            boolean confSendTwoMessages = 
                    mContext.getResources().getBoolean(R.raw.conf_send_two_messages_on_first_send);
        	// If we have not sent the current conact an invite before 
            // we send the text, preceded by the binary message if configured to.
            if (!contact.isSentInvite()) {
                if (confSendTwoMessages) {
                	// Encode the data into a binary payload rather than text.
                    byte[] payload = mEncoder.encodeMessage(mZms, dest);
                    msgBytes = mEncoder.encodeBinary(payload);
                }
                // Encode the text for the SmsManager.
                msgText = mEncoder.encodeZmsForSms(mZms, dest);
                // Since we have sent an invite to the contact we can 
                // Mark the contact as sent invite.
                contact.setSentInvite(true);
                // Update the contact in the database.
                ContactManager.getInstance().save(contact);
            } else if (contact.isPaired() && 
                    !contact.isNoBinaryMessageContact() && !isNonBsClient) { // Send binary.
            	// Encode the data into a binary payload rather than text.
                byte[] payload = mEncoder.encodeMessage(mZms, dest);
                msgBytes = mEncoder.encodeBinary(payload);
            } else {
        	    // Encode the text for the SmsManager.
                msgText = mEncoder.encodeZmsForSms(mZms, dest);
                messageText = null;
            }
            // If we have text to send, send it.
            if (msgText != null) {
                
                String messageType = "M";
                if (contact.isPaired())
                    messageType = "ZMS";
                else if (mZms.getMessageType() == ZmsMessage.MESSAGE_TYPE_INVITATION_MESSAGE)
                    messageType = "I";
                mFlurryParams.put("Message type", messageType);
                
                // Send the text part.
                super.sendMessage(token, contact, msgText, requestDeliveryReport);
            }
            // If we have binary, send it.
            if (msgBytes != null) {
                Uri uri;
                try {
                    uri = Telephony.Sms.Outbox.addMessage(cr, dest, messageText, null, mTimestamp,
                            requestDeliveryReport, mThreadId);
                    long messageId = Long.parseLong(uri.getLastPathSegment());
                    FenmetixInboxManager.sharedInstance(null).createFenmetixMessasgeEntry(messageId, mZms);
                } catch (SQLiteException e) {
                    throw new MmsException(e);
                }
                PendingIntent deliveryPI = null;
                if (requestDeliveryReport) {
                    Intent deliveryIntent = new Intent(
                            "com.fenmetix.zms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", uri,
                            mContext, MessageStatusReceiver.class);
                    deliveryPI = PendingIntent.getBroadcast(mContext, 0, deliveryIntent, 0);
                }
                Intent sentIntent = new Intent(ZmsSentReceiver.MESSAGE_SENT_ACTION, uri,
                        mContext, ZmsSentReceiver.class);
                PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, 0);

                if (Log.isLoggable("Zms:transaction", Log.DEBUG)) {
                    LogTag.d(TAG, "sendMessage: address=" + dest + ", threadId=" + mThreadId
                            + ", uri=" + uri);
                }
                try {
                    smsManager.sendDataMessage(dest, mServiceCenter, mZms.getPort(),
                            msgBytes, sentPI, deliveryPI);
                    mFlurryParams.put("Message type", "ZMS");
                    FenmetixFlurryAgent.onEvent("Message sent", mFlurryParams);
                } catch (Exception ex) {
                    throw new MmsException(ex);
                }
            }
        }
    }

    // If the gateway is set, and the contact is an email address or an alias,
    // we must send the message as a text.
    private boolean shouldSendZmsAsSms(final String emailGateway, Contact contact) {
       return emailGateway != null && (contact.isEmail() || contact.isAlias());
    }
    
    /**
     * Send a message (simple txt message) to the given recipient.
     * @param destination
     * @param content
     */
    public static void sendSmsToServer(String destination, String content) {
        SmsManager smsManager = SmsManager.getDefault(); // Android SMS manager.
        smsManager.sendTextMessage(destination, null, content, null, null);
    }
    
    @Override
    public void addFlurryParams(Map<String, String> flurryParams) {
        if (mFlurryParams == null) {
            mFlurryParams = new TreeMap<String, String>();
        }
        mFlurryParams.putAll(flurryParams);
        mFlurryParams.putAll(mZms.getFlurryParams());
    }
}
