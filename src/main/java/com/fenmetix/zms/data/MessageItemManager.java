/*
 * Rewrites the device's SMS store in the background so that messages carrying the app's own
 * payloads show readable text, and keeps each payload as a separate inbox entry keyed by the SMS
 * id. decodeInbox runs two passes on one low-priority thread: the inbox is scanned for bodies
 * whose first character the decoder recognises, then every SMS is scanned for a "via Fenmetix:"
 * marker. Decoded rows go through updateSms, which rewrites the body, stores the encoding and may
 * create a named contact for an unknown sender. The class also replaces the parent's singleton,
 * ranks the most-messaged sent-to numbers, and offers lookup and cursor-dump helpers.
 */
package com.fenmetix.zms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.fenmetix.mms.data.Conversation;
import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.zms.pdu.ZmsDataMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;

import java.util.TreeMap;
import java.util.Vector;

import android.provider.Telephony;

public class MessageItemManager extends com.fenmetix.mms.data.MessageItemManager {

	@SuppressWarnings("unused")
	private static final String logTag = "MessageItemManager"; 
	private static final String[] PROJECTION_CONVERT_INBOX = {"_id", "body", "address", "type"};
	private static final String[] PROJECTION_POPULAR_CONTACTS = {"_id", "address"};
	
	protected MessageItemManager(Context context) {
		super(context);
	}
	
	/**
	 * Must run before getInstance, which casts the parent's shared sInstance back to this class;
	 * the cast fails with a ClassCastException if sInstance holds a parent-only instance.
	 */
	public static void init(Context context) {
		sInstance = new MessageItemManager(context);
	}
	
	public static MessageItemManager getInstance() {
		return (MessageItemManager) sInstance; 
	}
	
	/**
	 * Makes inherited code that builds items per row produce this package's MessageItem instead of
	 * the parent's.
	 */
	@Override
	protected MessageItem createMessageItem(String type, long msgId, long threadId) {
		return new MessageItem(mContext, type, msgId, threadId);	
	}
	
	/**
	 * Both passes run in order on one thread at minimum priority, so the inbox pass finishes
	 * before the marker pass starts; the call returns at once and callers get no signal when the
	 * work ends.
	 */
	public void decodeInbox() {
		Thread decodeInboxThread = new Thread() {
			public void run() {
				decodeZmsInbox();
				decodeViaFenmetixMessages();
			}
		};		
		decodeInboxThread.setPriority(Thread.MIN_PRIORITY);
		decodeInboxThread.start();
	}
	
	public void decodeZmsInbox() {
		// Newest first, and only the inbox; the marker pass below covers every SMS.
		Cursor cursor = query(mContext, Telephony.Sms.Inbox.CONTENT_URI, PROJECTION_CONVERT_INBOX, null, null, "date DESC");
		
		if (cursor == null || cursor.isClosed() ) {
			return;
		}
		
		ZmsDecoder decoder = new ZmsDecoder();
		ZmsEncoder encoder = new ZmsEncoder();
		
		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(0);
				String body = cursor.getString(1);
				String senderAddress = cursor.getString(2);
                
                if (!TextUtils.isEmpty(body)) {
                	
                	// The first character, narrowed to a byte, picks the path: a result of 0 sends
                	// the body through the text decoder, any other value treats the body as a
                	// binary payload.
                	byte protocolVersionId = decoder.validateZmsProtocol((byte) body.charAt(0));
	                if (protocolVersionId == 0) {
	                	 ZmsMessage zmsMessage = ZmsDecoder.incomingMessageToZms(mContext, decoder, encoder, body, senderAddress);
						 // A null result means the text did not decode, and the row is left as it
						 // is.
						 if (zmsMessage != null) {
							 handleDecodedZms(id, zmsMessage, senderAddress);
							 
						 }	            
		            }		        
		            else {
		            	handleBinaryMessage(id, body, decoder, encoder);
		            }
                }
	            
	        } while (cursor.moveToNext());
		}
		
		cursor.close();
	}

	private void handleBinaryMessage(long id, String body, ZmsDecoder decoder, ZmsEncoder encoder) 
	{
		ZmsDataMessage dataMessage = null;
		// getBytes uses the platform default charset, so the bytes the decoder sees depend on it;
		// a decode exception is printed and leaves dataMessage null, so the row stays unchanged.
		byte[] data = body.getBytes();
		try {
			dataMessage = decoder.decodeMessage(data);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		if (dataMessage != null) {
			ZmsMessage zmsMessage = ZmsMessage.fromData(dataMessage);
			if (zmsMessage != null) {
				String newBody = encoder.encodeTextSms(zmsMessage, false);
				String encoding = encoder.encodeZmsToURL64(zmsMessage);
				// No sender number or name is passed, so updateSms only rewrites the body and
				// stores the encoding; the protocol version is passed as the pairing version but
				// is used only when a name is given.
				updateSms(id, newBody, encoding, null, null, dataMessage.protocolVersion);
			}
		}
	}

	public void decodeViaFenmetixMessages() {
		String[] projection = new String[] {
				"_id",
				"body" 
		};
		
		// Reads every SMS in the provider's default order, looking columns up by name.
		Cursor smsCursor = this.query(Telephony.Sms.CONTENT_URI, projection, null, null, null);
		if (smsCursor.moveToFirst()) {
			do {
				int columnIndex = smsCursor.getColumnIndex("_id");
				int smsBodyColumnIndex = smsCursor.getColumnIndex("body");
				
				long smsID = smsCursor.getLong(columnIndex);
				String smsBody = smsCursor.getString(smsBodyColumnIndex);
				
				decodeViaFenmetixMessage(smsID, smsBody);
			} 
			while (smsCursor.moveToNext());
		}
		smsCursor.close();
	}
	
	private void decodeViaFenmetixMessage(long id, String body) {
		String template = "via Fenmetix:";
		// Only the first marker counts. For "Hi there via Fenmetix: abc" the index is 9, the new
		// body is "Hi there" and the stored encoding is "abc".
		int endOfBodyIndex = body.indexOf(template);
		
		if (endOfBodyIndex >= 0) {
			
			String newBody = body.substring(0, endOfBodyIndex).trim();
			String encoding = body.substring(endOfBodyIndex + template.length()).trim();
			
			ContentValues values = new ContentValues();
			values.put("body", newBody);
			
			Uri messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
			// The marker is stripped from the stored body, so a later run of this pass no longer
			// matches the row and does not add a second entry.
			mContext.getContentResolver().update(messageUri, values, null, null);
			
			FenmetixInboxManager.sharedInstance(null).createFenmetixMessasgeEntry(id, encoding);
		}
	}
	
	/**
	 * The address is overwritten only when a sender number is supplied. A contact is created only
	 * when a sender name is given and no contact for that number exists yet; it gets the name, the
	 * pairing version and, when the new body is detected as coming from a non-binary client, that
	 * flag, then its photo is refreshed before it is saved.
	 */
	private void updateSms(long smsID, String newBody, String encoding, String senderPhoneNumber, String senderName, byte pairingVersion) {
		
		ContentValues values = new ContentValues();
		values.put("body", newBody);
		
		if (!TextUtils.isEmpty(senderPhoneNumber)) {
			values.put("address", senderPhoneNumber);
		}
		
		Uri messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, smsID);
		mContext.getContentResolver().update(messageUri, values, null, null);
		
		FenmetixInboxManager.sharedInstance(null).createFenmetixMessasgeEntry(smsID, encoding);
		
		if(!TextUtils.isEmpty(senderName)) {
			Contact contact = ContactManager.getInstance().get(senderPhoneNumber);
			if (!contact.existsInDatabase()) {
				
				contact.setName(senderName);
				contact.setPairing(pairingVersion);
				
				if (ZmsDecoder.isNonBinaryClient(newBody)) {
					contact.setNoBinarySupportClient();
				}
				
				ContactManager.getInstance().updateContactPhoto(contact);
				
				ContactManager.getInstance().save(contact);
			}
		}
	}

	private void handleDecodedZms(long id, ZmsMessage zmsMessage, String senderAddress) {
		ZmsEncoder encoder = new ZmsEncoder();
		String newBody = encoder.encodeTextSms(zmsMessage, false);
		String encoding = encoder.encodeZmsToURL64(zmsMessage);
		if (zmsMessage != null) {
			// Marks the sender's number as paired and offers the message's send-to address as the
			// user's own number; SettingsManager keeps it only if no number is stored yet.
			ContactManager.getInstance().setContactPaired(zmsMessage.getPhoneNumber());
			SettingsManager.getSharedInstance().updatePhoneNumber(zmsMessage.getSendToAddress());
			updateSms(id, newBody, encoding, zmsMessage.getPhoneNumber(), zmsMessage.getSenderName(), zmsMessage.getProtocolVersion());
		}
	}

	
    /**
     * Counts sent messages per number and returns up to numOfContancs numbers, most-sent first.
     * Returns null when the query gives no usable cursor, and an empty vector when 0 is requested.
     */
    public Vector<String> findMostPopularContacts(int numOfContancs) {
    	
    	Cursor cursor = query(mContext, Telephony.Sms.Sent.CONTENT_URI, PROJECTION_POPULAR_CONTACTS, null, null, null);
		
		if (cursor == null || cursor.isClosed() ) {
			return null;
		}
		
		Vector<String> popularContacts = new Vector<String>();
		TreeMap<String, Integer> phonenNumberHashCounters = new TreeMap<String, Integer>();
		
		
		if (numOfContancs == 0) {
			cursor.close();
			return popularContacts;
		}
		
		// significant digits -> first full address seen for them
		TreeMap<String, String> phoneNumberDeassociation = new TreeMap<String, String>();
		
		if (cursor.moveToFirst()) {
			do {
				String phoneNumber = cursor.getString(1);
				phoneNumber = phoneNumber.replaceAll("-", "");
				// Dashes are removed first and the key is the significant digits, so different
				// spellings of one number share a counter; the number returned is the first
				// spelling seen for that key.
				String keyString = FenmetixTextUtils.getSignificatMsisdnDigits(phoneNumber);
				
				if (!TextUtils.isEmpty(phoneNumber)) {
					Integer previousHasCounter = phonenNumberHashCounters.get(keyString);
					if (previousHasCounter == null) {
						phonenNumberHashCounters.put(keyString, 1);
					}
					else {
						phonenNumberHashCounters.put(keyString, previousHasCounter + 1);	
					}
					
					if (phoneNumberDeassociation.get(keyString) == null) {
						phoneNumberDeassociation.put(keyString, phoneNumber);	
					}
					
				}
            } 
			while (cursor.moveToNext());   
		}
		
		cursor.close();
		

		// Each round scans all remaining keys. With counts {a:3, b:5, c:5} and a request of 2, the
		// first round starts at c and takes it, the second starts at b and takes it, giving [c,
		// b]; the loop stops early once every key is used.
		for (int i = numOfContancs; i > 0 && !phonenNumberHashCounters.isEmpty(); --i) {
			
			// The most messaged first; of equal counts, the last key.
			String lastMsisdnKey = phonenNumberHashCounters.lastKey();
			for (String key : phonenNumberHashCounters.keySet()) {
				if (phonenNumberHashCounters.get(key) > phonenNumberHashCounters.get(lastMsisdnKey)) {
					lastMsisdnKey = key;
				}
			}
			phonenNumberHashCounters.remove(lastMsisdnKey);
			String msisdn = phoneNumberDeassociation.get(lastMsisdnKey);
			popularContacts.add(msisdn);
		}
		
		return popularContacts;
	}
	
	
   /**
    * DatabaseUtils.dumpCursor prints every column of every row to standard output.
    */
   public void dump() {
    	Cursor dumpCursor = query(mContext, Telephony.Sms.CONTENT_URI, null, null, null, null);
    	DatabaseUtils.dumpCursor(dumpCursor);
    	dumpCursor.close();
    }
    
    
    public void dumpThreads() {
    	Cursor dumpCursor = query(mContext, Telephony.Threads.CONTENT_URI, null, null, null, null);
    	DatabaseUtils.dumpCursor(dumpCursor);
    	dumpCursor.close();
    }
    
    
    /**
     * Returns 0 when the query yields no cursor.
     */
    public int getNumOfMessages() {
    	int numOfMessages = 0;
		
		String[] projection = new String[] {
			"_id" 
		};
		
		Cursor cursor = this.query(Telephony.Sms.CONTENT_URI, projection, null, null, null);
		
		if (cursor != null)	{
			numOfMessages = cursor.getCount();
		
			cursor.close();
		}
			
		return numOfMessages;
    }
    
    
    /**
     * False both when no row has that id and when the query yields no cursor.
     */
    public boolean hasMessageWithId(long smsID) {
    	boolean hasMessage = false;
    	
    	Uri messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, smsID);
        
		String[] projection = new String[] { "_id" };
			
		Cursor cursor = this.query(messageUri, projection, null, null, null);
		
		if (cursor != null)	{
			hasMessage = cursor.moveToFirst();	
			cursor.close();
		}
			
		return hasMessage;
    }
    
    
    /**
     * Matches the newest inbox row whose address equals the first PDU's originating address and
     * whose body equals message exactly, and returns its URI under the general SMS table, or null
     * when none matches; an empty msgs array throws.
     */
    public Uri getMessageUri(Context context, SmsMessage[] msgs, String message)
	{
		final SmsMessage sms = msgs[0];
		String address = sms.getOriginatingAddress();
		
		Uri messageUri = null;
		String[] projection = {"_id", "address", "protocol" };
		String selection = "address = ? AND body = ?";
		String[] selectionArgs = {address, message};	
				
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Telephony.Sms.Inbox.CONTENT_URI, projection, selection, selectionArgs, "date DESC");			
		if (c != null && c.moveToFirst()) 
		{
			long id = c.getLong(0);
			messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
		}
		if (c != null) {
			c.close();
		}
	    
		return messageUri;
	}
    
    
    public void dumpConversations() {
    	Cursor dumpCursor = query(mContext, Conversation.CONTENT_URI, null, null, null, null);
    	DatabaseUtils.dumpCursor(dumpCursor);
    	dumpCursor.close();    	
    }
    

    public void dumpConversationsSnippet() {
		Cursor dumpCursor = query(mContext, Conversation.CONTENT_QUERY_URI, null, null, null, null);
		DatabaseUtils.dumpCursor(dumpCursor);
		dumpCursor.close(); 
    }
    
    
    public String getMessageEncoding(Uri uri) {
    	// The URI's last path segment is the SMS id, the same key the decode passes give
    	// createFenmetixMessasgeEntry.
    	long messageId = ContentUris.parseId(uri);
		return FenmetixInboxManager.sharedInstance(mContext).getMessageEncodingForMessageID(messageId);
    }

}
