/*
 * Receives incoming SMS broadcasts, decides whether to abort them so that later receivers don't
 * get them, and then processes the message on a new thread. onReceive joins the body parts and
 * aborts when hiding is on and no white-list entry matches, or when the text passes the decoder,
 * short-link or viral checks. It then starts a thread that runs handleSmsReceived, which tries to
 * decode the text into a ZmsMessage. Decoded messages go through handleResolvedZms, which logs
 * analytics, writes the system inbox and the app's own inbox entry, updates the sender's contact
 * and may open quick reply. Other messages are stored or looked up, may raise a notification and
 * may open quick reply. The static mHideIncomingIntents flag is set in onReceive and read on the
 * worker thread, so it carries the hiding choice from one to the other.
 */
package com.fenmetix.mms.transaction;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.fenmetix.database.IncomingSmsContentObserver;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.app.ClassZeroActivity;
import com.fenmetix.mms.util.SmsRecycler;
import com.fenmetix.util.BitlyUtils;
import com.fenmetix.util.ViralModeUtils;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.QuickReplyActivity;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.ContactManager;
import com.fenmetix.zms.data.MessageItem;
import com.fenmetix.zms.data.MessageItemManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import android.provider.Telephony;

public class SmsReceiver extends BroadcastReceiver
{
    private static final String TAG = "SmsReceiver";

    /**
     * Index of _id in REPLACE_PROJECTION, and also in UNIQUE_INBOX_PROJECTION, whose only column
     * is _id.
     */
    public static final int REPLACE_COLUMN_ID = 0;
    public static final String[] REPLACE_PROJECTION = new String[] {
        "_id",
        "address",
        "protocol"
    };
    /**
     * Matches rows with the same address and body dated no earlier than the third argument minus
     * 5000 ms, with no upper bound; with 1000000 passed, rows dated 995000 or later match.
     */
    private static final String UNIQUE_INBOX_SELECTION = "address=? AND body=? AND date>=(? - 5000)";
    private static final String[] UNIQUE_INBOX_PROJECTION = new String[] {
            "_id"
        };
    
    /**
     * Extra keys that startReplyActivity puts on the intent that starts QuickReplyActivity.
     */
    public static final String KEY_IS_ZMS = "key_is_zms";
    public static final String KEY_ENCODING = "key_encoding";
    
    /**
     * Broadcast instead of starting a new activity when quick reply is already on screen.
     */
    public static final String NEW_MESSAGE_INTENT = "com.fenmetix.zms.UPDATE_QUICK_REPLY_SCREEN";
    public static final String MESSAGE_RECEIVED_ACTION = "com.fenmetix.zms.transaction.MESSAGE_RECEIVED";
    protected final static String FLURRY_EVENT_ZMS_RECEIVED = "Zms received";
    /**
     * Static, so every receiver instance shares one value; onReceive reloads it from the
     * default-client preference on each broadcast, before starting the thread that reads it.
     */
    public static boolean mHideIncomingIntents = true; 
    
    /**
     * Holds the last worker thread started by onReceive; each broadcast replaces it, and nothing
     * here joins it.
     */
    protected Thread mThreadReceiver = null;

    /**
     * If request the receiver should hide the message,
     * it will not be delivered to other receivers.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
        ZmsDecoder decoder = new ZmsDecoder();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

        if (messages == null || messages.length == 0) 
        {
            return;

        }
        // All parts are joined so that a multipart message is checked as one text.
        String str="";
        SmsMessage sms = messages[0];
		for (int i = 0;i<messages.length;i++)
		{
			str+=messages[i].getMessageBody();
		}
        // The default is true, so messages are hidden unless the user turns the preference off.
        mHideIncomingIntents = SettingsManager.getSharedInstance().getPrefBoolean("pref_key_fenmetix_default_client", true);
        // A white-list hit lets the broadcast go on to other receivers even while hiding is on.
        if (mHideIncomingIntents && !filterWithWhiteList(str, context))
        {
        	abortBroadcast();
        }
        try
        {
	        // Fenmetix, bitly and viral messages are aborted even when hiding is off. A failure in
	        // any of these checks is swallowed, and the message is still handled below.
	        if(decoder.isFenmetixSms(str) || BitlyUtils.isBitly(str) || ViralModeUtils.isViralFenmetixMessage(str, context))
	        {	
	        	abortBroadcast();
	        }
        }
        catch(Exception e){}
        //The message itself is handled on a separate thread
        mThreadReceiver = new Thread(new Runnable(){
			@Override
			public void run() 
			{
				// Gives the worker thread a Looper of its own; loop() is never called, so no
				// messages are dispatched on it.
				Looper.prepare();
				String action = intent.getAction();

		        // Only SMS_RECEIVED is processed; for any other action the thread ends after the
		        // abort checks above have already run.
		        if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) 
		        {
		            handleSmsReceived(context, intent);
		        } 
			}
        });
        
        // onReceive returns without waiting for this thread.
        mThreadReceiver.start();
        
        return;
    }
    
    /**
     * Reads the PDUs from the intent again, joins the parts, and branches on whether the decoder
     * recognises the text; an exception from either branch is printed and dropped.
     */
    private void handleSmsReceived(Context context, Intent intent) 
    {
    	ZmsDecoder decoder = new ZmsDecoder();
        ZmsEncoder encoder = new ZmsEncoder();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        
        if (messages == null || messages.length == 0) 
        {
            return;
        }

        ZmsMessage zms = null;
        
        try
        {
        
        	String recievedSms = "";
            SmsMessage sms = messages[0];
            
            String senderAddress = sms.getOriginatingAddress();
            for (int i = 0;i<messages.length;i++)
    		{
            	recievedSms+=messages[i].getMessageBody();
    		}
            
            // A null result means the text is not a recognised coded message, and the plain SMS
            // branch is taken.
            zms = ZmsDecoder.incomingMessageToZms(context, decoder, encoder, recievedSms, senderAddress);
            if (zms != null)
            {
                // The decoded message is encoded back to text, and that text is what quick reply
                // shows.
                String messageBodyTransformed= encoder.encodeTextSms(zms, false);
            	
            	handleResolvedZms(context, sms, messages, messageBodyTransformed, zms);
            }
            else //no ZMS
            {
            	// Plain messages are logged with their character count and the type "text".
            	FenmetixFlurryAgent.onStartSession(context);
            	TreeMap<String, String> params = new TreeMap<String, String>();
            	params.put("Number of characters", String.valueOf(recievedSms.length()));
				params.put("Message type", "text");
            	FenmetixFlurryAgent.onEvent(FLURRY_EVENT_ZMS_RECEIVED, params);
            	FenmetixFlurryAgent.onEndSession(context);
            	
            	// This is the static value that onReceive set just before starting this thread.
            	if (mHideIncomingIntents)
            	{
            		handleNonFenmetixHiddenNotificationMessage(context, messages, recievedSms);
            	}
            	else
            	{
            		handleNonFenmetixNonHiddenNotificationMessage(context, messages, recievedSms);	
            	}
            	
            }
        } 
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
	/**
	 * Handles a decoded message in a set order: sender number, analytics, provider observer, inbox
	 * write, app inbox entry, contact update, then quick reply.
	 */
	private void handleResolvedZms(Context context, SmsMessage sms, SmsMessage[] messages, String messageBodyTransformed, ZmsMessage zms) throws MmsException 
	{
		zms.setOriginalPhoneNumber(sms);
		
		if (zms.isMessageContainNoIcon())//Message NOT contains Icons
        {
			// Appends the sender's number to a comma-separated list kept in settings.
			SettingsManager.getSharedInstance().setContactsThatSentUnknownIcons(SettingsManager.getSharedInstance().getContactsThatSentUnknownIcons()+ "," + zms.getPhoneNumber());
        }
		
		
		FenmetixFlurryAgent.onStartSession(context);
    	// The message's own analytics parameters are extended with the type "ZMS".
    	Map<String, String> params = zms.getFlurryParams();
    	params.put("Message type", "ZMS");
    	FenmetixFlurryAgent.onEvent(FLURRY_EVENT_ZMS_RECEIVED, params);
    	FenmetixFlurryAgent.onEndSession(context);
        
        // Watch the system SMS provider for the incoming message.
        ZmsEncoder encoder = new ZmsEncoder();
        String body = encoder.encodeTextSms(zms, false);
        
        // Registered before replaceMessage writes the row, so the observer is already listening
        // when the provider changes.
        IncomingSmsContentObserver observer = new IncomingSmsContentObserver(null, sms.getOriginatingAddress(), body, messages, context, true);
        context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
        

        
        //The message is kept in the system inbox; its URL64 encoding
        //is stored in the Fenmetix inbox DB under the message id.
        
        Uri messageUri = replaceMessage(context, messages, body);
        String messageEncoding = encoder.encodeZmsToURL64(zms);
        // replaceMessage can return null when the insert fails; then no app inbox entry is made,
        // but the contact update and reply activity still run.
        if (messageUri != null)
        {
	        long messageId = Long.valueOf(messageUri.getLastPathSegment());
            FenmetixInboxManager.sharedInstance(context).createFenmetixMessasgeEntry(messageId, messageEncoding);
        }

        addContact(context, sms, zms);
        SettingsManager.getSharedInstance().updatePhoneNumber(zms.getSendToAddress()); /*Update the phone number to send*/
        startReplyActivity(context, messageUri, messageBodyTransformed, messageEncoding, messages, true);
	}
    
    /**
     * Used when hiding is off: nothing is written to the provider here, and the message item
     * manager only looks up a row that matches the parts and the body.
     */
    private void handleNonFenmetixNonHiddenNotificationMessage(Context context,SmsMessage[] messages,final String concatenatedBody) 
    {
    	Uri messageUri = MessageItemManager.getInstance().getMessageUri(context, messages, concatenatedBody);
    	try {
			startReplyActivity(context, messageUri, concatenatedBody, null, messages, false);
    	 
	    	// With no row yet, an observer waits for the provider to change; with a row, the
	    	// notification is raised at once.
	    	if (messageUri == null)
	    	{
	    		// Watch the system SMS provider until the message is stored.
	            IncomingSmsContentObserver observer = new IncomingSmsContentObserver(null, messages[0].getOriginatingAddress(), concatenatedBody, messages, context, false);
	            context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
	    	}
	    	else
	    	{
	    		notifyForIncomingMessage();
	    	}
		} catch (MmsException e1) {} 
		
	}

	/**
	 * Used when hiding is on: replaceMessage writes the row, the notification is raised, and quick
	 * reply gets only the URI, so startReplyActivity loads the item from it.
	 */
	private void handleNonFenmetixHiddenNotificationMessage(Context context,SmsMessage[] messages,final String concatenatedBody) 
	{
    	Uri messageUri = replaceMessage(context, messages, concatenatedBody);
    	notifyForIncomingMessage();
    	try {
			startReplyActivity(context, messageUri, null, null, null, false);
		} catch (MmsException e) {}
	}

	/**
	 * The preference defaults to false, so the indicator is updated only when the user has turned
	 * notifications on.
	 */
	private void notifyForIncomingMessage() 
	{
		if (SettingsManager.getSharedInstance().getPrefBoolean("pref_key_enable_notifications", false))
    	{
    		MessagingNotification.getInstance().updateNewMessageIndicator(true);
    	}
	}

	/**
	 * Each message kind has its own quick reply preference, and both default to false.
	 */
	protected void startReplyActivity(Context context, Uri messageUri, String body, String messageEncoding, SmsMessage[] messages, boolean isZms) throws MmsException 
    {
        boolean enableQuickReply = isZms ? SettingsManager.getSharedInstance().getPrefBoolean("pref_enable_quick_reply_for_zms", false) :
        	SettingsManager.getSharedInstance().getPrefBoolean("pref_key_enable_quick_reply_for_sms", false);
        if (enableQuickReply)
        {
        	// The reply screen is used when the app is not in front, or when quick reply is
        	// already showing and must be refreshed.
        	if (!isApplicationRunning(context) || isQuickReplyShown(context))
        	{
        		MessageItem messageItem;
        		// Without a URI, the item is built from the raw parts and the given body.
        		if (messageUri != null)
        		{
        			messageItem = (MessageItem)MessageItemManager.getInstance().get(messageUri);
        		}
        		else
        		{
        			messageItem = (MessageItem)MessageItemManager.getInstance().createFromMessages(messages, body);
        		}
        		// The item's body is set again together with the URL64 encoding, which is null for
        		// plain SMS.
        		messageItem.setBody(messageItem.getBody(false), messageEncoding); /*Set the URL64 encoding on the message body*/
        		// The open screen reads the message from settings, which is why it is stored
        		// before the broadcast.
        		SettingsManager.getSharedInstance().setIncomingMessage(messageItem);
        		
        		Intent quickReplayActivityIntent = new Intent();
                
                if (isQuickReplyShown(context)) //Update screen if it is already shown  
                {
                	quickReplayActivityIntent.setAction(SmsReceiver.NEW_MESSAGE_INTENT);
                	context.sendBroadcast(quickReplayActivityIntent);
    			}else //else start a new activity
    			{
    				quickReplayActivityIntent.setClass(context, QuickReplyActivity.class);
    				quickReplayActivityIntent.setAction(Intent.ACTION_VIEW);
    				quickReplayActivityIntent.setData(messageUri);
    				
    				// Add the encoding and whether this is a ZMS
    				quickReplayActivityIntent.putExtra(KEY_ENCODING, messageEncoding);
    				quickReplayActivityIntent.putExtra(KEY_IS_ZMS, isZms);
    				
    				// The context here is not an activity, so Android needs FLAG_ACTIVITY_NEW_TASK
    				// to start one.
    				quickReplayActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				context.startActivity(quickReplayActivityIntent);
    			}
        	}
        }
    }
	
	/**
	 * Asks for just the top task and compares the package of its top activity with this app's
	 * package; true means the app is in front.
	 */
	public static boolean isApplicationRunning(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		return taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}
	
	/**
	 * Scans all running tasks and returns true as soon as any of them has QuickReplyActivity,
	 * compared by full class name, as its top activity.
	 */
	public static boolean isQuickReplyShown(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		
		boolean isShown = false;
		
		int size = taskInfo.size();
		for (int i = 0; i < size; i++)
		{
			if (taskInfo.get(i).topActivity.getClassName().equals("com.fenmetix.zms.app.QuickReplyActivity"))
			{
				isShown = true;
				break;
			}
		}
		
		return isShown;
	}
	
    /**
     * Stores the received message in the inbox, or shows it directly if it is a class 0 message.
     * @param context context of the activity or service
     * @param msgs the parts of the received SMS
     */
    private Uri insertMessage(Context context, SmsMessage[] msgs) 
    {
        SmsMessage sms = msgs[0];
        
        Uri messageUri = null;
        // Class 0 messages get no URI; they are shown in a dialog and not stored.
        if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) 
        {
            displayClassZeroMessage(context, sms);
        } 
        else if (sms.isReplace()) 
        {
            messageUri = replaceMessage(context, msgs, null);
        } 
        else 
        {
            messageUri = storeMessage(context, msgs, null);
        }
        return messageUri;
    }
    
    /**
     * Finds an inbox row with the same originating address, protocol identifier and full joined
     * body, and overwrites it; when there is no match, no cursor or a failed update, it stores a
     * new row.
     */
    protected Uri replaceMessage(Context context, SmsMessage[] msgs, String newBody) 
    {
        SmsMessage sms = msgs[0];
        
        String body="";
        for (int i = 0;i<msgs.length;i++)
		{
        	body+=msgs[i].getMessageBody();
		}
        
        ContentValues values = extractContentValues(sms);
        // A non-empty newBody wins; otherwise only the first part's body is written, so parts
        // "Hel" and "lo" store "Hel".
        if (!TextUtils.isEmpty(newBody))
        {
        	values.put("body", newBody);
        }
        else
        {
        	values.put("body", sms.getMessageBody());	
        }
        
        ContentResolver resolver = context.getContentResolver();
        String originatingAddress = sms.getOriginatingAddress();
        int protocolIdentifier = sms.getProtocolIdentifier();
        String selection = "address = ? AND protocol = ? AND body = ?";
                
        // The match uses the joined original body, not newBody.
        String[] selectionArgs = new String[] { 
                originatingAddress, Integer.toString(protocolIdentifier), body
        };
        Cursor cursor = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, REPLACE_PROJECTION, selection, selectionArgs, null);
        Uri messageUri = null;
        if (cursor != null) 
        {
            try 
            {
                if (cursor.moveToFirst()) 
                {
                    long messageId = cursor.getLong(REPLACE_COLUMN_ID);
                    messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                    // The update also resets date to now and read to 0, since those come from
                    // extractContentValues.
                    resolver.update(messageUri, values, null, null);
                    return messageUri;
                }
            } 
            catch (Exception e) 
            {
                // storeMessage runs before the finally block closes this cursor.
                return storeMessage(context, msgs, newBody);
            } 
            finally 
            {
                cursor.close();
            }
        } 
        return storeMessage(context, msgs, newBody);
    }
    
    /**
     * Joins the bodies of all parts and passes the result to the three-argument overload.
     */
    private Uri storeMessage(Context context, SmsMessage[] msgs) 
    {
    	String body="";
        for (int i = 0;i<msgs.length;i++)
		{
        	body+=msgs[i].getMessageBody();
		}
        
        return storeMessage(context, msgs, body);
    }
    
    /**
     * Builds the values from the first part, fills in a missing address and thread id, waits, then
     * reuses a recent matching inbox row or inserts a new one, and finally trims the thread.
     */
    private Uri storeMessage(Context context, SmsMessage[] msgs, String newBody) 
    {
        SmsMessage sms = msgs[0];
        
        // Store in inbox
        ContentValues values = extractContentValues(sms);
        int pduCount = msgs.length;

        values.put("body", newBody);

        // Make sure we've got a thread id so after the insert we'll be able to delete
        // excess messages.
        Long threadId = values.getAsLong("thread_id");
        
        String address = values.getAsString("address");
        
        // An empty sender is replaced by the unknown-sender string, which is also saved in the
        // row.
        if (TextUtils.isEmpty(address))
        {
        	address = context.getString(R.string.unknown_sender);
        	values.put("address", address);
        }
        else
        {
        	// For a cached contact, the contact's number is used for the thread lookup and the
        	// duplicate search, while the address column keeps the value from the message.
        	Contact cacheContact = ContactManager.getInstance().get(address);
            if (cacheContact != null)
            {
            	address = cacheContact.getNumber();
            }
        }
        
        // extractContentValues never sets thread_id, so the thread is resolved from the address on
        // each call where the address is non-null.
        if (threadId == null || threadId == 0) 
        {
        	if (address != null)
            {
            	values.put("thread_id", Long.valueOf(Telephony.Threads.getOrCreateThreadId(context, address)));
            }
        }

        // Insert the message to the inbox
        ContentResolver resolver = context.getContentResolver();
        
        Uri insertedUri = null;
        boolean existInDatabase = false;
        try
        {
        	// Blocks the worker thread for two seconds before the duplicate query, so a row that
        	// another writer inserts in that window is found and reused, not inserted again.
        	Thread.sleep(2000);
        }
        catch(InterruptedException e)
    	{
        	e.printStackTrace();
        }
        
        // Reuse an inbox row with the same address and body from the last five seconds
        String now = String.valueOf(System.currentTimeMillis());
        // The duplicate search uses the resolved address and newBody, not the raw values stored in
        // the row.
        String[] selectionArgs = new String[] {address, newBody, now};
        Cursor cursorDuplicates = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, UNIQUE_INBOX_PROJECTION, UNIQUE_INBOX_SELECTION, selectionArgs, null);
        if (cursorDuplicates != null)
        {
        	try
        	{
	            if (cursorDuplicates.moveToFirst()) 
	            {
	            	existInDatabase = true;
	                long messageId = cursorDuplicates.getLong(REPLACE_COLUMN_ID);
	                insertedUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
	            }
        	}
        	finally
            {
        		cursorDuplicates.close();
            }
        }
        
        // Only when no recent duplicate was found is a new row inserted; insert may return null.
        if (!existInDatabase)
        {
        	insertedUri = resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        }

        // Now make sure we're not over the limit in stored messages
        threadId = values.getAsLong("thread_id");
        // Runs for both reused and new rows; the thread id is null if no thread was resolved.
        SmsRecycler.getInstance().deleteOldMessagesByThreadId(context, threadId);

        return insertedUri;
    }
    
    /**
     * Fills the columns shared by insert and update; body and thread_id are left to the callers.
     */
    private ContentValues extractContentValues(SmsMessage sms) 
    {
        ContentValues values = new ContentValues();

        // The display address is stored here, while replaceMessage searches with the originating
        // address.
        values.put("address", sms.getDisplayOriginatingAddress());

        // Use now for the timestamp
        values.put("date", System.currentTimeMillis());
        values.put("protocol", sms.getProtocolIdentifier());
        // 0 marks the row as unread.
        values.put("read", 0);
        // subject is set only when the pseudo-subject is non-empty.
        if (sms.getPseudoSubject().length() > 0) 
        {
            values.put("subject", sms.getPseudoSubject());
        }
        values.put("reply_path_present", sms.isReplyPathPresent() ? 1 : 0);
        values.put("service_center", sms.getServiceCenterAddress());
        return values;
    }
    
    /**
     * Passes the raw PDU of the first part to ClassZeroActivity; NEW_TASK with MULTIPLE_TASK lets
     * each class 0 message open in a task of its own.
     */
    private void displayClassZeroMessage(Context context, SmsMessage sms) 
    {
        Intent smsDialogIntent = new Intent(context, ClassZeroActivity.class)
            .putExtra("pdu", sms.getPdu())
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(smsDialogIntent);
    }

    protected void refreshConversations(Context context)
    {
    	
    }
    
    /**
     * Uses the number carried inside the message as the contact address when the SMS came from the
     * configured short code, and the sender's address otherwise; it syncs name, pairing and
     * binary-support state, saves only on change, and returns the contact URI.
     */
    protected Uri addContact(Context context, SmsMessage sms, ZmsMessage zms) 
    {
    	String shortCode = SettingsManager.getSharedInstance().getShortCode();
    	String number = zms.getPhoneNumber();
    	String address;
    	if (shortCode.equals(sms.getOriginatingAddress()))
    	{	    
    		address = number;
    	}
    	else
    	{
    		address = sms.getOriginatingAddress();
    	}
    	
        ContactManager contacts = ContactManager.getInstance();

        Contact contact = contacts.get(address);
        
        boolean changed = false;
        // A stored contact's name is copied to the message; a new contact takes its name from the
        // message and must be saved.
        if (contact.existsInDatabase()) 
        {
            zms.setSenderName(contact.getName());
        }
        else
        {
            contact.setName(zms.getSenderName());
            changed = true;
        }
        
        byte protocolOld = contact.getPairing();
        byte protocolNew = zms.getProtocolVersion(); 
        
        // The pairing byte follows the message's protocol version whenever the two differ.
        if (protocolOld != protocolNew)
        {
        	contact.setPairing(protocolNew);
        	changed = true;
        }
        
        // Once a message marks the sender as a non-binary client, the contact is saved even if
        // nothing else changed.
        if (zms.isNonBinaryClient())
        {
        	contact.setNoBinarySupportClient();
        	changed = true;
        }

        Uri uri = contact.getUri();
        
        if (changed)
        {
        	uri = contacts.save(contact);
        }

        return uri;
    }
    
    /**
     * Returns true when the lower-cased text contains any lower-cased white-list entry from
     * resources; for example, the entry "Code" matches "your code is 12"; an empty list matches
     * nothing, so hiding goes ahead.
     */
    private boolean filterWithWhiteList(String text, Context context)
    {
        String[] smsAppNames = context.getResources()
                .getStringArray(R.array.white_list);

        if (smsAppNames == null || smsAppNames.length == 0)
        {
            return false;
        }

        // Convert the message text to lower case.
        text = text.toLowerCase();

        for (int i = 0; i < smsAppNames.length; i++)
        {
            String smsApp = smsAppNames[i].toLowerCase();

            if (text.contains(smsApp))
            {
                return true;
            }
        }

        return false;
    }
}
