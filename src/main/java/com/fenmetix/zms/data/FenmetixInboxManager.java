/*
 * Stores and looks up a per-message encoding string, keyed by message id, through a
 * FenmetixInboxManipulator opened at construction. Callers get the instance from sharedInstance;
 * destroy and clearCache release the table and the SMS observer. Writing an empty string deletes
 * the row instead of storing it. removeRedundantMessages prunes rows whose ids MessageItemManager
 * no longer has, but only once the message count has fallen below the count saved in
 * SettingsManager.
 */
package com.fenmetix.zms.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.fenmetix.database.SmsContentObserver;
import com.fenmetix.database.FenmetixInboxManipulator;
import com.fenmetix.util.SetCache;
import com.fenmetix.zms.pdu.ZmsEncoder;

import android.provider.Telephony;

/**
 * Process-wide cache over the Fenmetix message table. It opens the table and registers an SMS
 * observer when created.
 */
public class FenmetixInboxManager extends SetCache {

	/**
	 * Opened in the constructor and closed in clearCache; every read and write goes through it, so
	 * the other methods should not be called after clearCache.
	 */
	private FenmetixInboxManipulator mFenmetixManipulator;

	protected FenmetixInboxManager(Context context) {
		super(context);
		
		mFenmetixManipulator = new FenmetixInboxManipulator(context);
		mFenmetixManipulator.open();
		
		mObserver = new SmsContentObserver(null);
		// Watches the whole SMS provider tree, descendants included; unregistered in clearCache.
		context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, mObserver);
	}
	
	
	private static FenmetixInboxManager sInstance;
	private static Object mCreateInstanceMutex = new Object();
	
	private SmsContentObserver mObserver;
	
	/**
	 * Double-checked lock: only the first caller's context is used, and later contexts are ignored
	 * while the instance exists.
	 */
	public static FenmetixInboxManager sharedInstance(Context context) {

		if(sInstance == null) {

			synchronized (mCreateInstanceMutex) {
				if(sInstance == null) {
					sInstance = new FenmetixInboxManager(context);
				}
			}
			
		}
		
		return sInstance;
	}
	
	/**
	 * Closes the table and drops the observer through clearCache; the next sharedInstance opens
	 * and registers them again.
	 */
	public static void destroy() {
		sInstance.clearCache();
		sInstance = null;
	}
	
	@Override
	public void clearCache() {
		super.clearCache();
		
		mFenmetixManipulator.close();
		mContext.getContentResolver().unregisterContentObserver(mObserver);
	}
	
	/**
	 * Returns column 1 of the first matching row, or null when the cursor is null, empty, or
	 * reading it throws.
	 */
	public String getMessageEncodingForMessageID(long msgID) {
		String str = null;
		Cursor c = mFenmetixManipulator.fetchFenmetixMessasge(msgID);
		if(c != null && c.moveToFirst()) {
			try {
				str = c.getString(1);
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		} else if(c != null) {
			c.close();
		}
		return str;
	}
	
	/**
	 * A null or empty str deletes any existing row for id and returns -1; otherwise returns the
	 * manipulator's result.
	 */
	public long createFenmetixMessasgeEntry(long id, String str) {
		
		long returnId = -1;
		
		if(!TextUtils.isEmpty(str)) {
			returnId = mFenmetixManipulator.createFenmetixMessasgeEntry(id, str);
		} else {
			mFenmetixManipulator.deleteEncodedMessageEntry(id);
		}
		
		return returnId;
		
	}
	
	/**
	 * Encodes the message to its URL64 string first, so an encoding that comes out empty removes
	 * the row.
	 */
	public long createFenmetixMessasgeEntry(long id, ZmsMessage message) {
		ZmsEncoder encoder = new ZmsEncoder();
		String str = encoder.encodeZmsToURL64(message);
		return createFenmetixMessasgeEntry(id, str);
	}
	
	public boolean deleteEncodedMessage(long id) {
		return mFenmetixManipulator.deleteEncodedMessageEntry(id);
	}

	/**
	 * Any exception ends the scan early; the cursor is closed in every case.
	 */
	public void removeRedundantMessages() {

		if(didNumberOfMessasgesDecreased()) {

			Runnable removeRedundantMessagesThread = new Runnable() {

				Cursor allIDsCursor = null;
				
				@Override
				public void run() {
					try {
						allIDsCursor = mFenmetixManipulator.fetchAllFenmetixMessagesIds();						
						if(allIDsCursor.moveToFirst()) {
							
							do {
								int index = allIDsCursor.getColumnIndex("_id");
								long id =  allIDsCursor.getLong(index);
								if(!MessageItemManager.getInstance().hasMessageWithId(id)) {
									deleteEncodedMessage(id);
								}
								
							} while(allIDsCursor.moveToNext());

						}

					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if(allIDsCursor != null) {
							allIDsCursor.close();
						}
					}
				}
			};

			// Called with run(), not on a new Thread, so the whole scan blocks the caller.
			removeRedundantMessagesThread.run();
		}

	}

	/**
	 * Example: 40 current messages against a saved count of 45 gives true; equal counts give
	 * false.
	 */
	private boolean didNumberOfMessasgesDecreased() {

		int numOfMessages = MessageItemManager.getInstance().getNumOfMessages();
		int previousNumberOfMessages = SettingsManager.getSharedInstance().getOldNumOfMessages();

		return numOfMessages < previousNumberOfMessages;
	}
	
	public void dump() {
		mFenmetixManipulator.dump();
	}
}
