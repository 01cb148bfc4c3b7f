/*
 * Handles incoming data SMS that carry ZMS payloads. onReceive runs the base SmsReceiver handling
 * and aborts the broadcast. It then waits for the previous worker thread and starts a new one,
 * which calls handleZmsReceived for DATA_SMS_RECEIVED_ACTION. That method joins the parts' user
 * data and decodes it. Enable and disable client messages only set a preference. Other messages
 * are stored in the inbox with their URL64 encoding, logged to analytics, and cleaned of matching
 * undecoded copies when an error text is configured; the sender is then added as a contact and the
 * reply activity is started. mThreadReceiver is shared across calls, so workers run one after
 * another.
 */
package com.fenmetix.zms.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.fenmetix.database.IncomingSmsContentObserver;
import com.fenmetix.mms.transaction.SmsReceiver;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsDataMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;
import com.fenmetix.zms.pdu.ZmsEncoding;

import java.util.Map;

import android.provider.Telephony;

/**
 * Receiver to listen for and store incoming ZMS.
 */
public class ZmsReceiver extends SmsReceiver {
	
    /**
     * Only the row id is needed to build the delete URI.
     */
    private static final String[] DELETION_PROJECTION = new String[] { "_id" };
	@Override
	public void onReceive(Context context, Intent intent) {
		//call SmsReceiver to start the sms reception.
	    super.onReceive(context, intent);
	    
	    // Stop the broadcast immediately. We'll add our own handling of the message
        abortBroadcast();
        
        // Joining blocks onReceive until the earlier worker ends, so workers never overlap; an
        // interrupt is ignored and the new worker starts anyway.
        if (mThreadReceiver != null) {
            try {
                mThreadReceiver.join();
            } catch (InterruptedException ex) {    
            }
        }
        // Final copies let the anonymous Runnable capture the context and intent.
        final Context myContext = context;
        final Intent myIntent   = intent;
        mThreadReceiver = new Thread(new Runnable() {
            public void run() {
                // Gives the worker thread its own Looper, so code that needs one on the current
                // thread can run there.
                Looper.prepare();
                String action = myIntent.getAction();

                // Intents with any other action make the worker exit without doing anything.
                if (Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION.equals(action)) {
                    handleZmsReceived(myContext, myIntent);
                }
            }
        });
        mThreadReceiver.start();
	    
	}
	
	private void handleZmsReceived(Context context, Intent intent) {
        try {
            // A null or empty parts array skips all handling.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages != null && messages.length != 0) {
                ZmsDecoder decoder = new ZmsDecoder();
                byte[] payload = null;
                // Concatenate the user data of all the message parts.
                for (int i = 0; i < messages.length; i++) {
                    SmsMessage sms = messages[i];
                    byte[] userData = sms.getUserData();
                    // this is a workaround for when the userData is null, 
                    // we use the message body instead.
                    if (userData == null) {
                        // Falls back to the message body, encoded with the platform default
                        // charset, when a part has no user data.
                        userData = sms.getMessageBody().getBytes();
                    }
                    if (payload == null) { // This is the first message.
                        payload = userData;
                    } else { // This not the first messge, append payload.
                        // Parts are appended in array order; for example, parts of 10 and 6 bytes
                        // give a 16-byte payload with the first part's bytes first.
                        byte[] payloadBigger = new byte[payload.length + userData.length];
                        System.arraycopy(payload, 0, payloadBigger, 0, payload.length);
                        System.arraycopy(userData, 0, payloadBigger, payload.length, userData.length);
                        payload = payloadBigger;
                    }
                }
                // Get the phone number.
                SmsMessage sms = messages[0];
                // Decode the data.
                ZmsDataMessage zmsData = decoder.decodeMessage(payload);
                // Check if the data that we decoded is valid.
                if (zmsData != null) {
                    // The broadcast is aborted only for payloads that decode; a null result means
                    // the data is not ZMS, and the method ends quietly.
                    abortBroadcast();
                    if (zmsData != null) {
                        // Client enable and disable messages only update the preference and are
                        // not stored as messages.
                        if (zmsData.ai == ZmsEncoding.TYPE_AI_DISABLE_CLIENT || zmsData.ai == ZmsEncoding.TYPE_AI_ENABLE_CLIENT) {
                            handleAI(zmsData, context);
                            return;
                        }
                        // If the message has an AI don't try handle it as a zms message.
                        if (zmsData.hasHandledAI()) {
                            // Messages whose AI was already handled stop here.
                            return;
                        }
                    }
                    // Get additional information about the message.
                    zmsData.mail = sms.getEmailFrom();
                    // The sender and timestamp come from the first part.
                    zmsData.phoneNumber = sms.getOriginatingAddress();
                    zmsData.timestamp = sms.getTimestampMillis();
                    // Get the source number, if unknown add it
                    if (TextUtils.isEmpty(zmsData.senderName)) {
                        // A blank sender name falls back to the originating phone number.
                        zmsData.senderName = zmsData.phoneNumber;
                    }
                    // Create a ZMS message.
                    ZmsMessage zms = ZmsMessage.fromData(zmsData);
                    // If fromData returns null, nothing is stored or shown.
                    if (zms != null) {
                        if (zms.isMessageContainNoIcon()) {
                            // Appends "," plus the sender's number to the stored list on every
                            // such message; for example, "a,b" becomes "a,b,c", even when the
                            // number is already listed.
                            SettingsManager.getSharedInstance().setContactsThatSentUnknownIcons(
                                    SettingsManager.getSharedInstance().getContactsThatSentUnknownIcons() + "," + zms.getPhoneNumber());
                        }
                        // An analytics session is opened and closed around this single event.
                        FenmetixFlurryAgent.onStartSession(context);
                        Map<String, String> params = zms.getFlurryParams();
                        params.put("Message type", "ZMS");
                        FenmetixFlurryAgent.onEvent("Zms received", params);
                        FenmetixFlurryAgent.onEndSession(context);
                        
                        // convert here from ZMS back to a string and use the incoming observer 
                        
                        String body = new ZmsEncoder().encodeTextSms(zms, false);
                        // The observer gets the plain-text rendering of the message together with
                        // the original parts. It is registered on the whole SMS provider URI,
                        // including descendants.
                        IncomingSmsContentObserver observer = new IncomingSmsContentObserver(null, 
                                sms.getOriginatingAddress(), body, messages, context, true);
                        
                        context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, 
                                observer);
                        
                        // Add the message to the inbox.
                        Uri messageUri = addSms(context, sms, zms);
                        // The URL64 encoding is computed again so it can be handed to the reply
                        // activity.
                        String messageEncoding = new ZmsEncoder().encodeZmsToURL64(zms);
                        
                        // Duplicate cleanup runs only when the device attribute holds a non-empty
                        // error text.
                        String errMsg = SettingsManager.getSharedInstance().getStringDeviceAttributeByKey("errorMessageForBinarySms");
                        if (!TextUtils.isEmpty(errMsg)) {
                            deleteErrorMessage(zms, sms, context, errMsg);
                        }
                        // If the contact is not in our contact list we have 
                        // to add it. It may be in already if it was added due
                        // to an incoming ZMS invite.
                        addContact(context, sms, zms);
                        // Stores the message's send-to address as the phone number in settings.
                        SettingsManager.getSharedInstance().updatePhoneNumber(zms.getSendToAddress());
                        // start reply activity here
                        if (messageUri != null) {
                            // The reply activity starts only when the inbox insert returned a URI.
                            startReplyActivity(context, messageUri, messageEncoding, messageEncoding, messages, true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so a failure part way leaves the earlier
            // steps done.
            e.printStackTrace();
        }
	}
	
	/**
	 * Runs two deletions in order. The first removes the newest inbox row from this sender whose
	 * protocol matches and whose body is like the error text. The second removes the newest row
	 * whose body equals this message's raw body.
	 */
	private void deleteErrorMessage(final ZmsMessage zms, final SmsMessage sms, final Context context, final String errMsg) {
	    // errMsg is used as the LIKE pattern, so any % or _ in it match as SQL wildcards.
	    deleteErrorMessage(zms, sms, errMsg, context, errMsg);
        deleteDuplicateUndecodedMessage(sms, context);
	}
	
	private void deleteDuplicateUndecodedMessage(SmsMessage sms, Context context) {
	    // The body falls back to the user data decoded with the default charset; if both are
	    // empty, nothing is deleted.
	    String body = sms.getMessageBody();
        if (TextUtils.isEmpty(body)) {
            body = new String(sms.getUserData());
        }
        
        if (TextUtils.isEmpty(body))
            return;
        
        final ContentResolver cr = context.getContentResolver();
        String from = sms.getOriginatingAddress();
        int protocol = sms.getProtocolIdentifier();
        
        // Find Message(s) to delete
        String deleteWhere = Telephony.Sms.ADDRESS + " = ? AND " + 
        Telephony.Sms.BODY + " = ?";
        // Address and body must match exactly.
        String[] deleteWhereParams = {from, body};
        // Newest first, so moveToFirst selects only the most recent match; older matches stay.
        String sortOrder = Telephony.Sms.DATE + " DESC";
        Cursor deleteCursor = cr.query(Telephony.Sms.Inbox.CONTENT_URI, DELETION_PROJECTION,
                deleteWhere, deleteWhereParams, sortOrder);
        if (deleteCursor == null)
            return;
        try {
            if (deleteCursor.moveToFirst()) {
                long id = deleteCursor.getLong(0);
                Uri deleteUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
                // The row is deleted through the general SMS URI, using the id found in the inbox.
                int delete = cr.delete(deleteUri, null, null);
            }
        } catch (Exception e) {
            // Errors are ignored, and the finally block still closes the cursor.
            return;
        } finally {
            deleteCursor.close();
        }
	}
	
	/**
	 * Returns true only when a matching row was found and the delete removed at least one row.
	 */
	private boolean deleteErrorMessage(final ZmsMessage zms, final SmsMessage sms, String msg, final Context context, final String ERROR_TEXT) {
	    final ContentResolver cr = context.getContentResolver();
        String from = sms.getOriginatingAddress();
        int protocol = sms.getProtocolIdentifier();
        
        // Find Message(s) to delete
        String deleteWhere = Telephony.Sms.ADDRESS + " = ? AND " + 
        Telephony.Sms.PROTOCOL + " = ? AND " + Telephony.Sms.BODY + " like ?";
        // The protocol identifier is bound as a string; msg is bound as the LIKE pattern.
        String[] deleteWhereParams = {from, Integer.toString(protocol), msg};
        String sortOrder = Telephony.Sms.DATE + " DESC";
        Cursor deleteCursor = cr.query(Telephony.Sms.Inbox.CONTENT_URI, DELETION_PROJECTION,
                deleteWhere, deleteWhereParams, sortOrder);
        if (deleteCursor == null)
            return false;
        try {
            if (deleteCursor.moveToFirst()) {
                long id = deleteCursor.getLong(0);
                Uri deleteUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
                
                int delete = cr.delete(deleteUri, null, null);
                
                return delete > 0;
            }
        } catch (Exception e) {
            return false;
        } finally {
            deleteCursor.close();
        }
        return false;
	}
	
	private void handleAI(ZmsDataMessage zmsData, Context context) {
        // Any ai value other than ENABLE_CLIENT stores false.
        boolean enableClient = zmsData.ai == ZmsEncoding.TYPE_AI_ENABLE_CLIENT;
        PreferenceManager.getDefaultSharedPreferences(context).
            edit().putBoolean("pref_client_enabled", enableClient).commit();
    }
	
	/**
	 * Inserts the message into the SMS inbox with its plain-text rendering as the body and the
	 * current time as the date, not the SMS timestamp. It then links the new row id to the URL64
	 * encoding through FenmetixInboxManager. It returns null if the insert throws SQLiteException.
	 */
	private Uri addSms(Context context, SmsMessage sms, ZmsMessage zms) {
        
        ZmsEncoder encoder = new ZmsEncoder();
        ContentResolver cr = context.getContentResolver();
        String address = sms.getOriginatingAddress();
        String body = encoder.encodeTextSms(zms, false);
        String encoding = encoder.encodeZmsToURL64(zms);
        Long date = new Long(System.currentTimeMillis());
        
        Uri uri = null;
        try {
            uri = Telephony.Sms.Inbox.addMessage(cr, address, body, null, date, false);
            // The new row id is the last path segment of the URI returned by the insert.
            long messageId = Long.parseLong(uri.getLastPathSegment());
            
            FenmetixInboxManager.sharedInstance(context).createFenmetixMessasgeEntry(messageId, encoding);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return uri;
    }
}
