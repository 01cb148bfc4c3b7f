/*
 * Keeps an in-memory set of Conversation objects, matched by thread id, in front of the telephony
 * threads provider. It builds entries from provider cursors and resolves each space-separated
 * recipient id through RecipientManager. Lookups by thread id, cursor, URI or recipient list check
 * the cached values first, then fall back to a query or, for recipients, to creating a thread id.
 * One shared instance is set by init and cleared by destroy, so getInstance and from return null
 * before init or after destroy. Deletion and draft discard go through confirmation dialogs whose
 * cookies carry the thread id or working message back to the callbacks here.
 */
package com.fenmetix.mms.data;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MessageUtils;
import com.fenmetix.mms.app.DeleteDialog;
import com.fenmetix.mms.app.DiscardDialog;
import com.fenmetix.mms.content.ConversationQueryHandler;
import com.fenmetix.util.SetCache;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.FenmetixInboxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import android.provider.Telephony;

public class ConversationManager extends SetCache<Conversation>
		implements
			DeleteDialog.DeletionListener, DiscardDialog.DiscardListener {

	private static final String TAG = "Mms/ConversationManager";

	/**
	 * Shared instance; null until init runs and again after destroy.
	 */
	protected static ConversationManager sInstance;

	/**
	 * Listeners told of success after a handler-driven delete-all (onDeleteConfirmed) or of an
	 * SQLiteException during delete (onDeleteCancelled).
	 */
	private List<DeleteDialog.DeletionListener> mDeletionListeners = new ArrayList<DeleteDialog.DeletionListener>();

	private static final String ID_COLUMN = "_id";

	protected ConversationManager(Context context) {
		super(context);
	}

	public static void init(Context context) {
		sInstance = new ConversationManager(context);

	}

	public static ConversationManager getInstance() {
		return sInstance;
	}

	/**
	 * Scans cached values first. On a miss it walks every row of the conversation query, parsing
	 * _id as a long, and builds the first matching row through from(cursor), which also caches it.
	 * Returns null if the query gives no cursor or no row matches.
	 */
	public Conversation get(long threadId) {
		LogTag.v(TAG, "get " + threadId);
		Conversation result;
		for (Iterator<Conversation> it = mValues.iterator(); it.hasNext();) {
			result = it.next();
			if (result.getThreadId() == threadId) {
				return result;
			}
		}
		// not cached, query the database
		Uri uri = ContentUris.withAppendedId(Conversation.CONTENT_QUERY_URI,
				threadId);
		Cursor cursor = query(mContext, Conversation.CONTENT_QUERY_URI, null,
				null, null, null);
		if (cursor == null) {
			return null;
		} else {
			try {
				if (cursor.moveToFirst()) {
					do {
						int columnIndex = cursor.getColumnIndexOrThrow(ID_COLUMN);
						String idString = cursor.getString(columnIndex);
						long id = Long.valueOf(idString);

						if (id == threadId) {
							return from(cursor);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// Closing in finally also covers the early return from the matching row, which
				// happens after from(cursor) has finished reading it.
				cursor.close();
			}
		}
		return null;

	}

	/**
	 * Get cached conversation or create a new conversation.
	 */
	public Conversation get(Cursor cursor) {
		// find cached
		if (cursor == null) {
			return null;
		}
		Conversation result;
		int columnIndex = cursor.getColumnIndexOrThrow(ID_COLUMN);
		// The thread id is read with getInt and widened to long for comparison with the cached
		// ids.
		long threadId = cursor.getInt(columnIndex);
		for (Iterator<Conversation> it = mValues.iterator(); it.hasNext();) {
			result = it.next();
			if (result.getThreadId() == threadId) {
				return result;
			}
		}
		// create a new one
		int dateColumn = cursor.getColumnIndexOrThrow("date");
		int errorColumn = cursor.getColumnIndexOrThrow("error");
		int attachmentColumn = cursor
				.getColumnIndexOrThrow("has_attachment");
		int counColumn = cursor
				.getColumnIndexOrThrow("message_count");
		int unreadColumn = cursor.getColumnIndexOrThrow("read");
		int recipientColumn = cursor
				.getColumnIndexOrThrow("recipient_ids");
		int snippetColumn = cursor
				.getColumnIndexOrThrow("snippet");
		int charsetColumn = cursor
				.getColumnIndexOrThrow("snippet_cs");
		String snippet = MessageUtils
				.extractEncStrFromCursor(cursor, snippetColumn, charsetColumn);
		// An empty or missing snippet is replaced by the no-subject string, so the conversation
		// always has some preview text.
		if (TextUtils.isEmpty(snippet)) {
			snippet = mContext.getString(R.string.no_subject_view);
		}
		String recipientIds = cursor.getString(recipientColumn);

		Conversation conv = createConversation();
		conv.setAttachment(cursor.getInt(attachmentColumn) != 0);
		conv.setDate(cursor.getLong(dateColumn));
		conv.setError(cursor.getInt(errorColumn) != 0);
		conv.setMessageCount(cursor.getInt(counColumn));
		conv.setSnippet(snippet);
		// The read column holds 0 for an unread state, so 0 sets the unread-messages flag.
		conv.setUnreadMessages(cursor.getInt(unreadColumn) == 0);
		ContactList recipients = new ContactList();

		// use the cached encoding of the last message, if any
		String encoding = getPreviewMessageEncoding(threadId);
		// Only a non-empty encoding is applied; null from a thread with no SMS leaves the
		// conversation as built.
		if (!TextUtils.isEmpty(encoding)) {
			conv.setEncodedMessageSnippet(encoding);
		}

		// recipient_ids is space-separated. Tokens that are not numbers, such as the empty token
		// from a double space, are skipped, and ids RecipientManager cannot resolve are logged and
		// left out. For example, "3 7" yields contacts 3 and 7 if both resolve.
		for (String recipientId : recipientIds.split(" ")) {
			long id;
			try {
				id = Long.parseLong(recipientId);
			} catch (NumberFormatException ex) {
				continue;
			}

			com.fenmetix.zms.data.Contact contact = RecipientManager.getInstance().get(id);
			if (contact == null) {
				LogTag.w(TAG, "recipient not found: " + id);
			} else {
				recipients.add(contact);
			}
		}
		conv.setRecipients(recipients);
		conv.setThreadId(threadId);
		// Caching the new conversation makes the next call for this thread id return the same
		// object.
		mValues.add(conv);
		return conv;
	};

	/**
	 * Finds the newest SMS in the thread (date DESC) and returns the encoding FenmetixInboxManager
	 * holds for that message id. Returns null if the thread has no SMS. The cursor is closed
	 * before the inbox manager is called.
	 */
	private String getPreviewMessageEncoding(long threadId) {
		String[] projection = { "_id", "date" };
		String selection = "thread_id = ?";
		String[] selectionArgs = { String.valueOf(threadId) };
		Cursor messages = query(Telephony.Sms.CONTENT_URI, projection, selection,
				selectionArgs, "date DESC");

		// did we get anything back?
		String encoding = null;
		if (messages.moveToFirst()) {
			// yes, then extract the message id and close the cursor.
			int columnIndex = messages.getColumnIndex("_id");
			// The encoding is looked up by the SMS row id of the newest message, not by thread id.
			long messageId = messages.getLong(columnIndex);
			messages.close();
			encoding = FenmetixInboxManager.sharedInstance(null)
					.getMessageEncodingForMessageID(messageId);
		} else {
			messages.close();
		}

		return encoding;
	}

	/**
	 * Prints every row of the conversation query to standard output through
	 * DatabaseUtils.dumpCursor, for debugging.
	 */
	private void dump() {
		Cursor c = query(Conversation.CONTENT_QUERY_URI, null, null, null, null);
		DatabaseUtils.dumpCursor(c);
		c.close();
	}

	/**
	 * Static route to the shared instance's get(Cursor), so init must have run first.
	 */
	public static Conversation from(Cursor cursor) {
		return getInstance().get(cursor);
	}

	/**
	 * Builds a new Conversation for each row and adds it to both the returned list and the cached
	 * values. An empty list comes back when the query yields no cursor or no rows.
	 */
	public List<Conversation> getAll() {
		LogTag.v(TAG, "getAll");

		List<Conversation> result = new ArrayList<Conversation>();
		Uri uri = Conversation.CONTENT_QUERY_URI;
		Cursor cursor = query(uri, null, null, null, null);
		if (cursor == null) {
			return result;
		} else {
			try {
				if (cursor.moveToFirst()) {
					// Column indices are resolved once before the loop because they are the same
					// for every row.
					int dateColumn = cursor
							.getColumnIndexOrThrow("date");
					int errorColumn = cursor
							.getColumnIndexOrThrow("error");
					int attachmentColumn = cursor
							.getColumnIndexOrThrow("has_attachment");
					int idColumn = cursor.getColumnIndexOrThrow(ID_COLUMN);
					int counColumn = cursor
							.getColumnIndexOrThrow("message_count");
					int unreadColumn = cursor
							.getColumnIndexOrThrow("read");
					int recipientColumn = cursor
							.getColumnIndexOrThrow("recipient_ids");
					int snippetColumn = cursor
							.getColumnIndexOrThrow("snippet");
					int charsetColumn = cursor
							.getColumnIndexOrThrow("snippet_cs");
					do {
						String snippet = MessageUtils.extractEncStrFromCursor(
								cursor, snippetColumn, charsetColumn);
						if (TextUtils.isEmpty(snippet)) {
							snippet = mContext
									.getString(R.string.no_subject_view);
						}
						long threadId = cursor.getLong(idColumn);

						String recipientIds = cursor.getString(recipientColumn);
						Conversation conv = createConversation();
						conv.setAttachment(cursor.getInt(attachmentColumn) != 0);
						conv.setDate(cursor.getLong(dateColumn));
						conv.setError(cursor.getInt(errorColumn) != 0);
						conv.setMessageCount(cursor.getInt(counColumn));
						conv.setSnippet(snippet);
						conv.setThreadId(threadId);
						conv.setUnreadMessages(cursor.getInt(unreadColumn) == 0);
						result.add(conv);
						ContactList recipients = new ContactList();

						for (String recipientId : recipientIds.split(" ")) {
							long id;
							try {
								id = Long.parseLong(recipientId);
							} catch (NumberFormatException ex) {
								continue;
							}

							com.fenmetix.zms.data.Contact contact = RecipientManager.getInstance()
									.get(id);
							if (contact == null) {
								LogTag.w(TAG, "recipient not found: " + id);
							} else {
								recipients.add(contact);
							}
						}
						conv.setRecipients(recipients);
						conv.setThreadId(threadId);
						mValues.add(conv);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Deletes one thread, or all threads for -1, from both the cache and the provider.
	 */
	public void delete(long id) {
		delete(id, true, true);
	}

	/**
	 * A thread id of -1 means all conversations and goes to deleteAll. Otherwise the conversation
	 * must be cached; if it is not, nothing is deleted, not even in the provider. The provider row
	 * is removed only when deleteDatabase is true, and a zero delete count is only logged.
	 */
	public void delete(long id, boolean locked, boolean deleteDatabase) {
		LogTag.v(TAG, "delete " + id);
		if (id != -1) {
			Conversation conv = null;
			for (Conversation value : mValues) {
				if (value.getThreadId() == id) {
					conv = value;
					break;
				}
			}
			if (conv == null) {
				LogTag.w(TAG, "no conversation to delete: " + id);
				return;
			}
			// The cache entry is removed before the provider delete, so it is gone even if the
			// provider deletes nothing.
			mValues.remove(conv);
			if (deleteDatabase) {
				Uri threadUri = ContentUris.withAppendedId(
						Conversation.CONTENT_DELETE_URI, id);
				int count = delete(threadUri, null, null);
				if (count == 0) {
					LogTag.w(TAG, "conversation not deleted: " + id);
					return;
				}
			}
		} else {
			// delete all
			deleteAll(deleteDatabase);
		}
	}

	/**
	 * Drops a thread from the cache without touching the provider; ids that are not cached are
	 * ignored.
	 */
	public void uncache(long id) {
		Conversation conv = null;
		for (Conversation value : mValues) {
			if (value.getThreadId() == id) {
				conv = value;
				break;
			}
		}
		if (conv != null) {
			mValues.remove(conv);
		}
	}

	/**
	 * The cache is cleared in every case; the provider delete of all threads through the base
	 * delete URI happens only when deleteDatabase is true.
	 */
	public void deleteAll(boolean deleteDatabase) {
		LogTag.v(TAG, "deleteAll");
		mValues.clear();
		if (deleteDatabase) {
			Uri uri = Conversation.CONTENT_DELETE_URI;
			int count = delete(uri, null, null);
			if (count == 0) {
				LogTag.w(TAG, "conversations not deleted");
				return;
			}
		}
	}

	/**
	 * After this, getInstance returns null until init is called again.
	 */
	public static void destroy() {
		if (sInstance != null) {
			sInstance.clearCache();
			sInstance = null;
		}

	}

	/**
	 * The new conversation has thread id 0 until one is assigned.
	 */
	public Conversation createNew() {
		Conversation c = createConversation();
		mValues.add(c);
		return c;
	}

	/**
	 * A null URI gives a new empty conversation. A URI with exactly two path segments is read as a
	 * thread URI whose last segment is the id; if that id is not found, null is returned.
	 * Otherwise, or when parsing fails, the scheme-specific part is taken as recipient numbers, so
	 * sms:123 looks up the contacts for 123.
	 */
	public Conversation get(Uri uri) {
		if (uri == null) {
			return createNew();
		}
		if (uri.getPathSegments().size() == 2) {
			try {
				long threadId = ContentUris.parseId(uri);
				return get(threadId);
			} catch (NumberFormatException ex) {
				LogTag.e(TAG, "Invalid URI: " + uri);
			}
		}
		String recipient = uri.getSchemeSpecificPart();
		ContactList contacts = ContactManager.getInstance().getByNumbers(
				recipient);
		return get(contacts);
	}

	/**
	 * Matches cached conversations by equal recipient lists. On a miss it asks the telephony
	 * provider for the thread id of this recipient set, creating one if needed, and caches a new
	 * conversation for it. An empty list gives createNew.
	 */
	public Conversation get(ContactList recipients) {
		if (!recipients.isEmpty()) {
			for (Conversation conv : mValues) {
				if (conv.getRecipients().equals(recipients)) {
					return conv;
				}
			}
			// insert into database
			long threadId = getOrCreateThreadId(recipients);
			Conversation c = createConversation();
			// Recipients are set only when createConversation left them empty.
			if (c.getRecipients().isEmpty()) {
				c.setRecipients(recipients);
			}
			c.setThreadId(threadId);
			// If the add throws IllegalStateException, it is logged and the conversation is still
			// returned.
			try {
				mValues.add(c);
			} catch (IllegalStateException e) {
				LogTag.e(TAG,
						"Tried to add duplicate Conversation to Cache");
			}
			return c;
		}
		return createNew();
	}

	/**
	 * For each contact the number of the matching cached contact is preferred; the HashSet drops
	 * duplicate numbers before the provider lookup.
	 */
	private long getOrCreateThreadId(ContactList list) {
		HashSet<String> recipients = new HashSet<String>();
		for (com.fenmetix.zms.data.Contact c : list) {
			com.fenmetix.zms.data.Contact cacheContact = ContactManager.getInstance().get(
					c.getNumber());
			if (cacheContact != null) {
				recipients.add(cacheContact.getNumber());
			} else {
				recipients.add(c.getNumber());
			}

		}
		LogTag.v(TAG, "getOrCreateThreadId " + recipients);
		return Telephony.Threads.getOrCreateThreadId(mContext, recipients);
	}

	/**
	 * Email addresses go in the email extra; anything else is added as a mobile phone number.
	 */
	public static Intent createAddContactIntent(String address) {
		// address must be a single recipient
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		if (Telephony.Mms.isEmailAddress(address)) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
		} else {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the contact editor from the task when the
		// task is reset.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	/**
	 * Factory used by every creation path here, so a subclass can supply its own Conversation
	 * type.
	 */
	protected Conversation createConversation() {
		return new Conversation(mContext, 0L);
	}

	/**
	 * Packs the thread id and handler into a cookie with deleteLockedMessages false. A thread id
	 * of -1 makes the dialog use the delete-all text.
	 */
	public void confirmDelete(Activity context, long deleteThread,
			AsyncQueryHandler queryHandler) {
		DeleteCookie cookie = new DeleteCookie();
		cookie.threadId = deleteThread;
		cookie.deleteLockedMessages = false;
		cookie.queryHandler = queryHandler;

		Cursor cursor = null;
		boolean locked = cursor != null && cursor.getCount() > 0;
		confirmDeleteThreadDialog(context, this, deleteThread == -1, locked,
				cookie);
	}

	/**
	 * The dialog gets both message ids and picks one through setDeleteAll; the cookie comes back
	 * to onDeleteConfirmed here.
	 */
	private void confirmDeleteThreadDialog(Activity context,
			DeleteDialog.DeletionListener listener, boolean deleteAll,
			boolean hasLockedMessages, DeleteCookie cookie) {
		DeleteDialog dialog = new DeleteDialog(context,
				R.string.confirm_delete_conversation,
				R.string.confirm_delete_all_conversations);
		dialog.setDeleteAll(deleteAll);
		dialog.setDeleteListener(listener);
		dialog.setCookie(cookie);
		dialog.setLockedMessages(hasLockedMessages);
		dialog.show();
	}

	@Override
	public void onDeleteConfirmed(Object cookie) {
		// For -1 the base delete URI covers every thread and the draft cache is refreshed. For one
		// thread the id is appended to the URI and its draft flag cleared before the delete
		// starts.
		DeleteCookie dcookie = (DeleteCookie) cookie;
		long threadId = dcookie.threadId;
		Uri uri = Conversation.CONTENT_DELETE_URI;

		if (threadId == -1) {
			DraftCache.getInstance().refresh();
		} else {
			uri = ContentUris.withAppendedId(Conversation.CONTENT_DELETE_URI,
					threadId);
			// Remove any recorded drafts for this thread.
			DraftCache.getInstance().setDraftState(threadId, false);

		}
		startAsyncDelete(threadId, uri, dcookie.deleteLockedMessages,
				dcookie.queryHandler);
	}

	@Override
	public void onDeleteCancelled(Object cookie) {

	}

	/**
	 * Carries the dialog's target and options back to onDeleteConfirmed.
	 */
	private class DeleteCookie {
		public long threadId = 0;
		public boolean deleteLockedMessages;
		public AsyncQueryHandler queryHandler;
	}

	/**
	 * Without a handler, the cache and provider are both deleted synchronously. With one, only the
	 * cache is cleared here, and the provider delete runs through the handler under the
	 * conversation delete token. Listeners hear of success only for delete-all on the handler
	 * path; an SQLiteException reports failure to them.
	 */
	private void startAsyncDelete(long threadId, Uri uri,
			boolean deleteLockedMessages, AsyncQueryHandler queryHandler) {

		try {
			if (queryHandler == null) {
				delete(threadId, deleteLockedMessages, true);
			} else {
				delete(threadId, deleteLockedMessages, false);
				// token identifying the conversation delete
				queryHandler.startDelete(ConversationQueryHandler.DELETE_CONVERSATION_TOKEN,
						null, uri, null, null);
				if (threadId == -1) {
					onDeletionSucces();
				}

			}

		} catch (SQLiteException se) {
			LogTag.e(TAG, "deletion failed: %s", se);
			onDeletionFailure();
		}
	}

	private void onDeletionSucces() {
		if (mDeletionListeners != null) {
			for (DeleteDialog.DeletionListener listener : mDeletionListeners) {
				listener.onDeleteConfirmed(null);
			}
		}
	}

	private void onDeletionFailure() {
		if (mDeletionListeners != null) {
			for (DeleteDialog.DeletionListener listener : mDeletionListeners) {
				listener.onDeleteCancelled(null);
			}
		}
	}

	/**
	 * Carries the draft and the activity to close back to onDiscardConfirmed.
	 */
	private class DiscardCookie {
		public WorkingMessage msg;
		public Activity activity;
	}

	public void confirmDiscard(Activity context, WorkingMessage msg,
			AsyncQueryHandler queryHandler, Activity activity) {

		// The context hosts the dialog, while activity is the one finished after a confirmed
		// discard; the two may differ.
		DiscardCookie cookie = new DiscardCookie();
		cookie.msg = msg;
		cookie.activity = activity;

		confirmDiscardThreadDialog(context, this, cookie);
	}

	private void confirmDiscardThreadDialog(Activity context,
			DiscardDialog.DiscardListener listener, DiscardCookie cookie) {
		DiscardDialog dialog = new DiscardDialog(context);
		dialog.setDiscardListener(listener);
		dialog.setCookie(cookie);
		dialog.show();
	}

	@Override
	public void onDiscardConfirmed(Object cookie) {
		DiscardCookie dcookie = (DiscardCookie) cookie;
		// Discards the working message first, then finishes the activity if one was given.
		dcookie.msg.discard();
		if (dcookie.activity != null) {
			dcookie.activity.finish();
		}
	}

	@Override
	public void onDiscardCancelled(Object cookie) {

	}

	public void addDeletionListener(DeleteDialog.DeletionListener listener) {
		// Duplicate registrations are ignored, so each listener is called once per event.
		if (!mDeletionListeners.contains(listener)) {
			mDeletionListeners.add(listener);
		}

	}

	public void clearDeletionListeners() {
		mDeletionListeners.clear();
	}

}
