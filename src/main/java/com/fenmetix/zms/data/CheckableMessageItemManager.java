/*
 * Keeps a shared cache of SMS message items built from cursor rows and deletes them through a
 * confirmation dialog and an AsyncQueryHandler. init creates the shared instance, which
 * getInstance returns and destroy drops after clearing the cache. get reuses a cached item with
 * the row's id or builds, fills and caches a new one. confirmDelete shows the dialog or goes
 * straight to onDeleteConfirmed, which starts one asynchronous delete per message and then tells
 * each registered listener.
 */
package com.fenmetix.zms.data;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.app.DeleteDialog;
import com.fenmetix.zms.R;
import com.fenmetix.zms.content.CheckableMessageQueryHandler;

import java.util.ArrayList;
import java.util.List;

import android.provider.Telephony;

public class CheckableMessageItemManager extends com.fenmetix.mms.data.MessageItemManager implements
		DeleteDialog.DeletionListener {
	/**
	 * Carries the messages, the locked-message choice and the handler from confirmDelete through
	 * the dialog to onDeleteConfirmed.
	 */
	private class DeleteCookie {
		public com.fenmetix.mms.data.MessageItem[] msgs;
		public boolean deleteLockedMessages;
		public AsyncQueryHandler queryHandler;
	}

	private static final String DELETE_SELECTION = "type = ?";
	public static final String[] PROJECTION = new String[] { "_id", // 0
			"thread_id", // 1
			"address", // 2
			"body", // 3
			"date", // 4
			"read", // 5
			"type", // 6
			"status", // 7
			"locked", // 8
	};
	private static final String TAG = "Zms/ MessageItemManager";
	protected static CheckableMessageItemManager sInstance;
	private List<DeleteDialog.DeletionListener> mDeletionListeners = new ArrayList<DeleteDialog.DeletionListener>();

	protected CheckableMessageItemManager(Context context) {
		super(context);
	}

	/**
	 * Replaces any existing instance without clearing its cache.
	 */
	public static void init(Context context) {
		sInstance = new CheckableMessageItemManager(context);
	}

	public static CheckableMessageItemManager getInstance() {
		return sInstance;
	}

	public static void destroy() {
		if (sInstance != null) {
			sInstance.clearCache();
			sInstance = null;
		}
	}

	@Override
	public com.fenmetix.mms.data.MessageItem get(Cursor cursor) throws MmsException {
		if (cursor == null) {
			return null;
		}
		// Column indexes are looked up by name on each call; getColumnIndexOrThrow throws
		// IllegalArgumentException when a column is missing.
		mColumnId = cursor.getColumnIndexOrThrow(Telephony.Sms._ID);
		mColumnThreadId = cursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID);
		long msgId = cursor.getLong(mColumnId);
		long threadId = cursor.getLong(mColumnThreadId);
		// Linear scan of the cache by message id; a cached item is returned as is, without
		// rereading the row.
		for (com.fenmetix.mms.data.MessageItem search : mValues) {
			if (search.getId() == msgId) {
				return search;
			}
		}
		mColumnAddress = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS);
		mColumnBody = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY);
		mColumnDate = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE);
		mColumnType = cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE);
		mColumnStatus = cursor.getColumnIndexOrThrow(Telephony.Sms.STATUS);
		mColumnLocked = cursor.getColumnIndexOrThrow(Telephony.Sms.LOCKED);
		mColumnRead = cursor.getColumnIndexOrThrow(Telephony.Sms.READ);
		MessageItem msg = createMessageItem(null, msgId, threadId);
		populateItem(msg, cursor);
		mValues.add(msg);
		return msg;
	}

	@Override
	protected MessageItem createMessageItem(String type, long msgId, long threadId) {
		// The type argument is ignored; every item is created with the 'sms' type.
		return new MessageItem(mContext, "sms", msgId, threadId);
	}

	public void confirmDelete(Activity context, com.fenmetix.mms.data.MessageItem[] msgItems,
			AsyncQueryHandler queryHandler, boolean silent) {
		DeleteCookie cookie = new DeleteCookie();
		cookie.msgs = msgItems;
		cookie.deleteLockedMessages = false;
		cookie.queryHandler = queryHandler;
		// threadLocked is always false here, so the && never reads the null cursor and the dialog
		// is always told there are no locked messages.
		boolean threadLocked = false;
		Cursor cursor = null;
		if (!silent) {
			confirmDeleteThreadDialog(context, this, threadLocked && (cursor.getCount() > 0), cookie);
		} else {
			// Silent mode skips the dialog and starts the deletes at once, still with
			// deleteLockedMessages false.
			onDeleteConfirmed(cookie);
		}
	}

	protected void confirmDeleteThreadDialog(Activity context, final DeleteDialog.DeletionListener listener,
			boolean hasLockedMessages, final DeleteCookie cookie) {
		DeleteDialog dialog = new DeleteDialog(context, R.string.confirm_delete_all_messages,
				R.string.confirm_delete_locked_message);
		dialog.setDeleteAll(hasLockedMessages);
		dialog.setDeleteListener(listener);
		dialog.setCookie(cookie);
		dialog.setLockedMessages(hasLockedMessages);
		dialog.show();
	}

	@Override
	public void onDeleteConfirmed(Object cookie) {
		// The cast requires the cookie built by confirmDelete; any other object throws
		// ClassCastException.
		DeleteCookie dcookie = (DeleteCookie) cookie;
		com.fenmetix.mms.data.MessageItem[] msgs = dcookie.msgs;
		for (int i = 0; i < msgs.length; i++) {
			Uri uri = msgs[i].getUri();
			startAsyncDelete(uri, dcookie.deleteLockedMessages, dcookie.queryHandler);
		}
		// Listeners are told right after the deletes are started, not when the handler reports
		// them done.
		onDeletionSucces();
	}

	public void startAsyncDeleteEntireBox(boolean deleteLockedMessages, AsyncQueryHandler queryHandler, int messagesType) {
		if (queryHandler != null) {
			try {
				// For example, deleteLockedMessages false with messagesType 2 gives selection
				// 'type = ? AND locked = 0' and argument '2'.
				String selection = deleteLockedMessages ? DELETE_SELECTION : DELETE_SELECTION + " AND locked = 0";
				String[] selectionArgs = new String[] { String.valueOf(messagesType) };
				// Removes every SMS whose type column equals messagesType, locked ones only with
				// deleteLockedMessages; token 9700 identifies this delete to the handler. A null
				// handler does nothing.
				queryHandler.startDelete(CheckableMessageQueryHandler.DELETE_MESSAGE_TOKEN, null, Telephony.Sms.CONTENT_URI, selection, selectionArgs);
			} catch (SQLiteException se) {
				LogTag.e(TAG, "deletion failed: %s", se);
			}
		}
	}

	@Override
	public void onDeleteCancelled(Object cookie) {
		super.onDeleteCancelled(cookie);
		// Every registered listener is dropped on cancel, so listeners must register again to hear
		// of the next deletion.
		mDeletionListeners.clear();
	}

	public void addDeletionListener(DeleteDialog.DeletionListener listener) {
		if (!mDeletionListeners.contains(listener)) {
			mDeletionListeners.add(listener);
		}
	}

	public void removeDelitionListener(DeleteDialog.DeletionListener listener) {
		mDeletionListeners.remove(listener);
	}

	private void onDeletionSucces() {
		if (mDeletionListeners != null) {
			// Iterates over a copy so a listener can add or remove listeners inside its callback;
			// each receives a null cookie.
			for (DeleteDialog.DeletionListener listener : new ArrayList<DeleteDialog.DeletionListener>(mDeletionListeners)) {
				listener.onDeleteConfirmed(null);
			}
		}
	}
}
