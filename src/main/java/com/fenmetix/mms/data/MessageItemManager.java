/*
 * Builds and caches MessageItem objects for SMS and MMS rows of the telephony provider, and
 * handles message deletion, draft lookup and read marking. Lookups by type and id, by URI or by
 * cursor first scan the inherited cache for a match on id plus transport type; on a miss they
 * query or read the row, build a new item and add it to the cache. get(Cursor) and getSms store
 * column indexes in fields that populateSms and populateMms then read, so a populate call depends
 * on one of them running first on the same cursor. MMS population also passes address and body
 * between steps through instance fields. One shared instance is created by init and dropped by
 * destroy.
 */
package com.fenmetix.mms.data;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MessageUtils;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.app.DeleteDialog;
import com.fenmetix.mms.content.MessageListQueryHandler;
import com.fenmetix.mms.model.SlideModel;
import com.fenmetix.mms.model.SlideshowModel;
import com.fenmetix.mms.model.TextModel;
import com.fenmetix.mms.pdu.EncodedStringValue;
import com.fenmetix.mms.pdu.GenericPdu;
import com.fenmetix.mms.pdu.MultimediaMessagePdu;
import com.fenmetix.mms.pdu.NotificationInd;
import com.fenmetix.mms.pdu.PduPersister;
import com.fenmetix.mms.pdu.RetrieveConf;
import com.fenmetix.mms.util.AddressUtils;
import com.fenmetix.util.SetCache;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsDataMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;

import java.util.Iterator;

import android.provider.Telephony;

public class MessageItemManager extends SetCache<MessageItem> implements DeleteDialog.DeletionListener
{
	/**
	 * Shared instance; getInstance returns null before init runs and again after destroy.
	 */
	protected static MessageItemManager sInstance;

	public static void init(final Context context)
	{
		// Replaces any earlier instance without clearing that instance's cache.
		sInstance = new MessageItemManager(context);
	}

	public static MessageItemManager getInstance()
	{
		return sInstance;
	}

	public static void destroy()
	{
		// Calling destroy twice, or before init, does nothing.
		if (sInstance != null)
		{
			sInstance.clearCache();
			sInstance = null;
		}
	}

	private static final String TAG = "Mms/MessageItemManager";
	/**
	 * Scratch values written while an MMS row is populated and overwritten by the next one; mBody,
	 * for one, is set in populateMms and read by decodeMessage.
	 */
	private int mMessageSize;
	private String mContact;
	private int mMessageType;
	private String mBody;
	private String mAddress;
	private int mAttachmentType;
	/**
	 * Column indexes into the current cursor. get(Cursor) and getSms set them and the populate
	 * methods read them, so they match only the cursor most recently passed to one of those two.
	 */
	private int mColumnDeliveryReport;
	private int mColumnReadReport;
	protected int mColumnId;
	protected int mColumnThreadId;
	protected int mColumnAddress;
	protected int mColumnBody;
	protected int mColumnDate;
	protected int mColumnType;
	protected int mColumnStatus;
	protected int mColumnLocked;
	private int mColumnSubject;
	private int mColumntSubjectCs;
	private int mColumnErrorType;
	protected int mColumnRead;
	private int mColumnBox;
	private int mColumnTransportType;

	/**
	 * URI and slideshow of the MMS item populated last.
	 */
	private Uri mMessageUri;
	private SlideshowModel mSlideshow;

	/**
	 * Result code set on the activity passed to confirmDelete.
	 */
	public static final int RESULT_MESSAGE_DELETED = 2001;

	protected MessageItemManager(final Context context)
	{
		super(context);
	}

	/**
	 * Looks in the cache first. On a miss, it loads the row through the SMS or MMS URI, as the
	 * type says, with the id appended.
	 */
	public MessageItem get(final String type, final long id) throws MmsException
	{
		LogTag.v(TAG, "get [" + type + "] " + id);

		// check cache
		for (final MessageItem item : mValues)
		{
			// A match needs both id and transport type, because an SMS and an MMS can carry the
			// same id; SMS 5 and MMS 5 are different items.
			if (item.getId() == id && item.getTransportType().equals(type))
			{
				return item;
			}
		}

		// get from DB
		final Uri uri = ContentUris.withAppendedId("sms".equals(type) ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, id);
		// Any type other than "sms" goes to the MMS URI; get(Uri) then picks the loader from the
		// URI's authority.
		return get(uri);
	}

	/**
	 * Column names that get(Cursor) and the populate methods look up by name.
	 */
	public static final String[] PROJECTION = { "transport_type", "_id", "thread_id", "address", "body", "date", "read", "type", "status", "locked", "sub", "sub_cs", "date", "read",
			"m_type", "msg_box", "d_rpt", "rr", "err_type", "locked" };

	public MessageItem get(final Cursor cursor) throws MmsException
	{
		// A null cursor gives null rather than an exception.
		if (cursor == null)
		{
			return null;
		}

		MessageItem item;

		// These three indexes are needed for the cache check, so they are looked up on every call;
		// the rest only on a miss. getColumnIndexOrThrow throws IllegalArgumentException if a
		// column is absent, so the cursor must carry both the SMS and the MMS columns.
		mColumnTransportType = cursor.getColumnIndexOrThrow("transport_type");
		mColumnId = cursor.getColumnIndexOrThrow("_id");
		mColumnThreadId = cursor.getColumnIndexOrThrow("thread_id");

		final String type = cursor.getString(mColumnTransportType);
		final long id = cursor.getLong(mColumnId);
		final long threadId = cursor.getLong(mColumnThreadId);

		// check cache
		for (final MessageItem p : mValues)
		{
			if (p.getId() == id && p.getTransportType().equals(type))
			{
				return p;
			}
		}

		// create new item
		mColumnAddress = cursor.getColumnIndexOrThrow("address");
		mColumnBody = cursor.getColumnIndexOrThrow("body");
		mColumnDate = cursor.getColumnIndexOrThrow("date");
		mColumnType = cursor.getColumnIndexOrThrow("type");
		mColumnStatus = cursor.getColumnIndexOrThrow("status");
		mColumnLocked = cursor.getColumnIndexOrThrow("locked");

		mColumnSubject = cursor.getColumnIndexOrThrow("sub");
		mColumntSubjectCs = cursor.getColumnIndexOrThrow("sub_cs");
		mColumnBox = cursor.getColumnIndexOrThrow("msg_box");
		mColumnDeliveryReport = cursor.getColumnIndexOrThrow("d_rpt");
		mColumnReadReport = cursor.getColumnIndexOrThrow("rr");
		mColumnErrorType = cursor.getColumnIndexOrThrow("err_type");

		// create and fill message item
		item = createMessageItem(type, id, threadId);
		// If populateItem throws MmsException, the item is never added to the cache.
		populateItem(item, cursor);

		// add to cache
		mValues.add(item);
		return item;
	}

	protected void populateItem(final MessageItem item, final Cursor cursor) throws MmsException
	{
		final String type = item.getTransportType();

		// The transport type read from the cursor picks the loader; any value other than sms or
		// mms throws.
		if ("sms".equals(type))
		{
			populateSms(item, cursor);
		}
		else if ("mms".equals(type))
		{
			populateMms(item, cursor);
		}
		else
		{
			throw new MmsException("Unknown type of the message: " + type);
		}
	}

	protected void populateSms(final MessageItem item, final Cursor cursor) throws MmsException
	{
		// Looked up by message id only; the result is stored on the item both with the body and
		// through setEncoding.
		final String encoding = FenmetixInboxManager.sharedInstance(null).getMessageEncodingForMessageID(item.getId());

		int status = cursor.getInt(mColumnStatus);
		// Status mapping, as the provider and the delivery reports write it: -1 is NONE, 64
		// (STATUS_FAILED) and above is FAILED, 32 (STATUS_PENDING) to 63 is PENDING, and anything
		// else is RECEIVED. For example, 64 gives FAILED, 32 gives PENDING and 0 gives RECEIVED.
		if (status == -1)
		{
			item.setDeliveryStatus(DeliveryStatus.NONE);
		}
		else if (status >= Telephony.Sms.STATUS_FAILED)
		{
			item.setDeliveryStatus(DeliveryStatus.FAILED);
		}
		else if (status >= Telephony.Sms.STATUS_PENDING)
		{
			item.setDeliveryStatus(DeliveryStatus.PENDING);
		}
		else
		{
			item.setDeliveryStatus(DeliveryStatus.RECEIVED);
		}

		item.setAddress(cursor.getString(mColumnAddress));

		// For SMS the provider's type column (inbox, sent, draft and so on) serves as the box id.
		item.setBoxId(cursor.getInt(mColumnType));
		item.setBody(cursor.getString(mColumnBody), encoding);
		item.setDate(cursor.getLong(mColumnDate));
		item.setLocked(cursor.getInt(mColumnLocked) != 0);
		item.setReadReport(false); // No read report for sms
		item.setUri(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, item.getId()));
		item.setRead(cursor.getInt(mColumnRead) == 1);
		item.setEncoding(encoding);
	}

	/**
	 * Prefers the PDU's from header and falls back to an address lookup by URI. The result goes
	 * into mAddress, which the callers then set on the item.
	 */
	private void interpretFrom(final EncodedStringValue from, final Uri messageUri)
	{
		if (from != null)
		{
			mAddress = from.getString();
		}
		else
		{
			mAddress = AddressUtils.getFrom(mContext, messageUri);
		}
	}

	protected void populateMms(final MessageItem item, final Cursor cursor) throws MmsException
	{
		// Localized label used as the sender of outgoing messages, and as the address that enables
		// report parsing below.
		final String self = mContext.getString(R.string.messagelist_sender_self);

		// The subject is decoded with its charset column; an empty result becomes the localized
		// no-subject text.
		String subject = MessageUtils.extractEncStrFromCursor(cursor, mColumnSubject, mColumntSubjectCs);

		if (TextUtils.isEmpty(subject))
		{
			subject = mContext.getString(R.string.no_subject_view);
		}

		// Row date, replaced below by the notification expiry or by the PDU date.
		long timestamp = cursor.getLong(mColumnDate);

		item.setBoxId(cursor.getInt(mColumnBox));
		item.setErrorType(cursor.getInt(mColumnErrorType));
		item.setLocked(cursor.getInt(mColumnLocked) != 0);
		item.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
		item.setSubject(subject);
		item.setUri(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, item.getId()));

		// mMessageType keeps the cursor's type even after setMessageType(128) below, so the type
		// 132 test still sees the original value.
		mMessageUri = item.getUri();
		mMessageType = item.getMessageType();

		final PduPersister p = PduPersister.getPduPersister(mContext);

		// notification indication
		if (130 == item.getMessageType())
		{
			item.setDeliveryStatus(DeliveryStatus.NONE);

			// The cast relies on type 130 rows holding a NotificationInd PDU.
			final NotificationInd notifInd = (NotificationInd) (p.load(mMessageUri, false));

			interpretFrom(notifInd.getFrom(), item.getUri());
			item.setAddress(mAddress);
			mBody = new String(notifInd.getContentLocation());
			mMessageSize = (int) notifInd.getMessageSize();
			// Expiry is in seconds; multiplying by 1000 gives milliseconds, so 3600 becomes
			// 3600000.
			timestamp = notifInd.getExpiry() * 1000L;
		}
		else
		{
			// Every non-notification item is recorded as type 128 from here on.
			item.setMessageType(128);

			final GenericPdu pp = p.load(mMessageUri, true);
			final MultimediaMessagePdu mmp;
			if (pp instanceof MultimediaMessagePdu)
			{
				mmp = (MultimediaMessagePdu) pp;
			}
			else
			{
				Log.v("UNKNOWN PDU TYPE", "PDU TYPE : " + pp.getClass().toString());
				// For any other PDU class the method returns here, before the slideshow, address
				// and setDate steps, so the item keeps the cursor fields set above only.
				return;
			}

			// The attachment type derived from the slideshow goes onto the item now; the slideshow
			// itself is set only after the reports are read.
			mSlideshow = SlideshowModel.createFromPduBody(mContext, mmp.getBody());
			mAttachmentType = MessageUtils.getAttachmentType(mSlideshow);
			item.setAttachmentType(mAttachmentType);

			// retrieve confirmation
			if (mMessageType == 132)
			{
				final RetrieveConf retrieveConf = (RetrieveConf) mmp;
				interpretFrom(retrieveConf.getFrom(), mMessageUri);
				item.setAddress(mAddress);

				timestamp = retrieveConf.getDate() * 1000L;
			}
			else
			{
				item.setAddress(self);
				timestamp = mmp.getDate() * 1000L;
			}

			// Reports are parsed only when the address equals the self label. For d_rpt only the
			// exact value "128" gives INFO; "129" gives NONE, and non-numeric text is logged and
			// also gives NONE.
			String report = cursor.getString(mColumnDeliveryReport);
			if ((report != null) && self.equals(item.getAddress()))
			{
				try
				{
					final int reportInt = Integer.parseInt(report);
					if (reportInt == 128)
					{
						item.setDeliveryStatus(DeliveryStatus.INFO);
					}
					else
					{
						item.setDeliveryStatus(DeliveryStatus.NONE);
					}
				}
				catch (final NumberFormatException nfe)
				{
					LogTag.e(TAG, "Value for delivery report was invalid.");
					item.setDeliveryStatus(DeliveryStatus.NONE);
				}
			}
			else
			{
				item.setDeliveryStatus(DeliveryStatus.NONE);
			}

			// The read report follows the same rule: true only for "128" on a self-addressed
			// message.
			report = cursor.getString(mColumnReadReport);
			if ((report != null) && self.equals(item.getAddress()))
			{
				try
				{
					final int reportInt = Integer.parseInt(report);
					item.setReadReport(reportInt == 128);
				}
				catch (final NumberFormatException nfe)
				{
					LogTag.e(TAG, "Value for read report was invalid.");
					item.setReadReport(false);
				}
			}
			else
			{
				item.setReadReport(false);
			}

			item.setSlideshow(mSlideshow);

			// Only the first slide is checked; if it has no text, no body is set on the item.
			SlideModel slide = mSlideshow.get(0);
			if (slide != null && slide.hasText())
			{
				TextModel tm = slide.getText();
				if (tm.isDrmProtected())
				{
					mBody = mContext.getString(R.string.drm_protected_text);
				}
				else
				{
					mBody = tm.getText();
				}

				// decodeMessage reads the mBody field set just above, not a parameter, so this
				// order matters.
				decodeMessage(item, cursor);

				item.mTextContentType = tm.getContentType();
			}

			mMessageSize = mSlideshow.getCurrentMessageSize();
		}
		item.setDate(timestamp);
	}

	/**
	 * Sets the item body from mBody. If the text is in the Fenmetix SMS format, it is decoded into
	 * a ZmsMessage and re-encoded twice: to URL64 form as the encoding and to plain text as the
	 * body. Otherwise the raw text goes in with a null encoding.
	 */
	private void decodeMessage(MessageItem item, Cursor cursor)
	{
		// see if is a fenmetix message
		ZmsDecoder decoder = new ZmsDecoder();
		ZmsEncoder encoder = new ZmsEncoder();
		if (decoder.isFenmetixSms(mBody))
		{
			ZmsDataMessage data = decoder.decodeFenmetixSms(mBody);
			ZmsMessage message = ZmsMessage.fromData(data);
			String encoding = encoder.encodeZmsToURL64(message);

			String text = encoder.encodeTextSms(message, false);

			item.setBody(text, encoding);
		}
		else
		{
			item.setBody(mBody, null);
		}
	}

	/**
	 * Takes the id from the last path segment. A URI whose authority matches the SMS provider
	 * counts as SMS, and anything else as MMS. A non-numeric segment skips the cache and goes
	 * straight to the query. A URI with no message throws MmsException.
	 */
	public MessageItem get(final Uri uri) throws MmsException
	{
		// check the message id in the uri
		try
		{
			// A non-numeric last segment throws here and skips the cache scan entirely.
			final long id = Long.parseLong(uri.getLastPathSegment());
			String type = "mms";
			// Any authority other than the SMS one, including a mixed provider, is treated as MMS
			// for the cache check.
			if (Telephony.Sms.CONTENT_URI.getAuthority().equals(uri.getAuthority()))
			{
				type = "sms";
			}

			for (final MessageItem p : mValues)
			{
				if (p.getId() == id && p.getTransportType().equals(type))
				{
					return p;
				}
			}
		}
		catch (NumberFormatException ex)
		{
			// uri isn't referring to the message id
		}

		// query from DB
		final Cursor cursor = query(mContext, uri, null, null, null, null);
		// A null cursor gives null and an empty one throws below. The cursor is closed in finally,
		// so the item must be fully built from it before returning.
		if (cursor == null)
		{
			return null;
		}

		try
		{
			if (!cursor.moveToFirst())
			{
				throw new MmsException("No message at " + uri);
			}

			if (Telephony.Sms.CONTENT_URI.getAuthority().equals(uri.getAuthority()))
			{
				// getSms assumes the sms type instead of reading transport_type and looks up only
				// SMS columns.
				return getSms(cursor);
			}
			else
			{
				return get(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Like get(Cursor) but fixed to the sms type; it sets only the SMS column indexes, leaving the
	 * MMS ones from whichever cursor set them last.
	 */
	protected MessageItem getSms(Cursor cursor) throws MmsException
	{
		if (cursor == null)
		{
			return null;
		}

		MessageItem item;

		// SMS
		mColumnId = cursor.getColumnIndexOrThrow("_id");
		mColumnThreadId = cursor.getColumnIndexOrThrow("thread_id");

		final String type = "sms";
		final long id = cursor.getLong(mColumnId);
		final long threadId = cursor.getLong(mColumnThreadId);

		// check cache
		for (final MessageItem p : mValues)
		{
			if (p.getId() == id && p.getTransportType().equals(type))
			{
				return p;
			}
		}

		mColumnAddress = cursor.getColumnIndexOrThrow("address");
		mColumnBody = cursor.getColumnIndexOrThrow("body");
		mColumnDate = cursor.getColumnIndexOrThrow("date");
		mColumnType = cursor.getColumnIndexOrThrow("type");
		mColumnStatus = cursor.getColumnIndexOrThrow("status");
		mColumnLocked = cursor.getColumnIndexOrThrow("locked");

		// create and fill message item
		item = createMessageItem(type, id, threadId);
		populateSms(item, cursor);

		// add to cache
		mValues.add(item);
		return item;
	}

	/**
	 * Factory hook; a subclass can return a MessageItem subtype, which both cursor paths then
	 * cache.
	 */
	protected MessageItem createMessageItem(String type, final long id, final long threadId)
	{
		return new MessageItem(mContext, type, id, threadId);
	}

	/**
	 * Carries the message and handler from confirmDelete through the dialog to onDeleteConfirmed;
	 * deleteLockedMessages is always false, as confirmDelete sets it.
	 */
	private class DeleteCookie
	{
		public boolean deleteLockedMessages;
		public MessageItem msg;
		public AsyncQueryHandler queryHandler;
	}

	/**
	 * Shows the confirmation dialog and sets RESULT_MESSAGE_DELETED on activityToFinish straight
	 * away, before the user answers.
	 */
	public void confirmDelete(final Activity parent, final MessageItem msg, final AsyncQueryHandler queryHandler, final Activity activityToFinish)
	{
		final DeleteCookie cookie = new DeleteCookie();
		cookie.msg = msg;
		cookie.deleteLockedMessages = false;
		cookie.queryHandler = queryHandler;

		final Cursor cursor = null;
		int nMsgs = 0;

		confirmDeleteThreadDialog(parent, this, (0 != nMsgs && cursor.getCount() > 0), cookie);

		activityToFinish.setResult(RESULT_MESSAGE_DELETED);
	}

	/**
	 * locked drives both the delete-all and the locked-message settings of the dialog; the
	 * listener receives the answer through onDeleteConfirmed or onDeleteCancelled.
	 */
	private void confirmDeleteThreadDialog(final Activity parent, final DeleteDialog.DeletionListener listener, final boolean locked, final DeleteCookie cookie)
	{
		final DeleteDialog dialog = new DeleteDialog(parent, R.string.confirm_delete_message, R.string.confirm_delete_locked_message);
		dialog.setDeleteAll(locked);
		dialog.setDeleteListener(listener);
		dialog.setCookie(cookie);
		dialog.setLockedMessages(locked);
		dialog.show();
	}

	@Override
	public void onDeleteConfirmed(final Object cookie)
	{
		// The cookie is the DeleteCookie given to the dialog; any other object makes this cast
		// throw ClassCastException.
		final DeleteCookie dcookie = (DeleteCookie) cookie;
		final MessageItem msg = dcookie.msg;
		final Uri uri = msg.getUri();
		startAsyncDelete(uri, dcookie.deleteLockedMessages, dcookie.queryHandler);
	}

	@Override
	public void onDeleteCancelled(final Object cookie)
	{
		// No action
	}

	/**
	 * Without a handler the delete runs synchronously through the inherited delete; with one, it
	 * is queued under DELETE_MESSAGE_TOKEN and runs on the handler's worker thread.
	 */
	protected void startAsyncDelete(final Uri uriWithId, final boolean deleteLockedMessages, final AsyncQueryHandler queryHandler)
	{
		try
		{
			if (queryHandler == null)
			{
				delete(uriWithId, null, null);
			}
			else
			{
				queryHandler.startDelete(MessageListQueryHandler.DELETE_MESSAGE_TOKEN, null, uriWithId, null, null);
			}
		}
		catch (SQLiteException se)
		{
			// Logged, not rethrown; with a handler, errors raised on its worker thread do not
			// reach this catch.
			LogTag.e(TAG, "deletion failed: %s", se);
		}
	}

	/**
	 * Returns the id of the newest SMS draft in the thread, or -1 when there is none, when the
	 * query gives null, or when reading fails.
	 */
	public long findLastDraftMessageInThread(final long threadId)
	{
		final String msgId = "_id";
		final String[] projection = new String[] { msgId, "date", "type" };

		// type 3 is a draft message
		final String where = "thread_id = ? and type = ?";
		final String[] whereArgs = new String[] { String.valueOf(threadId), String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT) };

		// Newest first, so the first row is the latest draft.
		final String sortOrder = "date DESC";

		final Cursor draftMessages = query(Telephony.Sms.CONTENT_URI, projection, where, whereArgs, sortOrder);

		if (draftMessages != null)
		{
			try
			{
				if (draftMessages.moveToFirst())
				{
					final long messageId = draftMessages.getLong(draftMessages.getColumnIndex(msgId));
					// The cursor is closed on every exit: here, in the catch, and below when no
					// row exists.
					draftMessages.close();
					return messageId;
				}
			}
			catch (final Exception e)
			{
				draftMessages.close();
				return -1;
			}

		}

		if (draftMessages != null)
		{
			draftMessages.close();
		}

		return -1;
	}

	/**
	 * A null URI is ignored; otherwise read is set to 1 on whatever rows the URI addresses.
	 */
	public void markMessageAsRead(final Uri messageUri)
	{
		if (messageUri != null)
		{
			ContentValues content = new ContentValues(1);
			content.put("read", 1);
			ContentResolver resolver = mContext.getContentResolver();
			resolver.update(messageUri, content, null, null);
		}
	}

	/**
	 * The sender and subject come from the first part, so messages must not be empty. The item has
	 * an empty type and id 0, and is not cached.
	 */
	public MessageItem createFromMessages(SmsMessage[] messages, String body)
	{
		SmsMessage sms = messages[0];
		// Built directly as the com.fenmetix.zms.data subtype, not through createMessageItem.
		MessageItem msg = new com.fenmetix.zms.data.MessageItem(mContext, "", 0, 0);
		msg.setAddress(sms.getDisplayOriginatingAddress());
		msg.setDate(System.currentTimeMillis());
		msg.setRead(false);
		msg.setSubject(sms.getPseudoSubject());
		msg.setBody(body, null);
		return msg;
	}

	/**
	 * Builds an uncached MMS item dated with the current time rather than the message's stored
	 * date.
	 */
	public MessageItem createMMS(String body, long threadId, long messageID, String address)
	{
		MessageItem msg = new com.fenmetix.zms.data.MessageItem(mContext, "mms", messageID, threadId);
		msg.setAddress(address);
		msg.setDate(System.currentTimeMillis());
		msg.setRead(false);
		msg.setBody(body, null);
		return msg;
	}
}
