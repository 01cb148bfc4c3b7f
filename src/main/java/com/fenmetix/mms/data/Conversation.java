/*
 * Models one SMS/MMS conversation thread: its thread id, latest date and snippet, unread,
 * attachment and error flags, message count and recipient list. A thread id of zero or below means
 * the thread is not yet stored. getUri then returns null and the draft methods skip DraftCache,
 * while ensureThreadId asks the telephony provider for the thread matching the recipients' unique
 * numbers. Equality and hashing go by recipients, and ordering goes by thread id. Static helpers
 * mark every unseen inbox SMS and MMS as seen on a background thread, then refresh notifications.
 */
package com.fenmetix.mms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.Log;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MessageUtils;
import com.fenmetix.mms.MmsConfig;
import com.fenmetix.mms.transaction.MessagingNotification;

import java.util.Set;

import android.provider.Telephony;

public class Conversation implements Comparable<Conversation> {
    private static final String TAG = "Mms/conv";
    private static final boolean DEBUG = false;

    /**
     * ID_NEW is the thread id setRecipients resets to, so a later ensureThreadId looks the thread
     * up again.
     */
    public static final long ID_ALL = -1;
    public static final long ID_NEW = 0;
    public final static String SCHEME_SMSTO = "smsto";

    private final Context mContext;

    // The thread ID of this conversation.  Can be zero in the case of a
    // new conversation being composed by the user.
    private long mThreadId;
    private long mDate;                     // The date of the most recent message in this conversation.
    private String mSnippet;                // Text of the most recent message.
    protected String mEncodedMessageSnippet;
    private boolean mHasUnreadMessages;     // True if there are unread messages.
    private boolean mHasAttachment;         // True if any message has an attachment.
    private boolean mHasError;              // True if any message is in an error state.
    private static final String[] SEEN_PROJECTION = new String[] {
        "seen"
    };

    private int mMessageCount;              // Number of messages.

    public static final Uri CONTENT_URI = Telephony.Threads.CONTENT_URI;

    /**
     * Threads uri with the query parameter simple=true appended.
     */
    public static final Uri CONTENT_QUERY_URI = CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    public static final Uri CONTENT_DELETE_URI = CONTENT_URI;

    private Uri mUri;                       // The URI of this conversation.

    /**
     * Never replaced; updateRecipients and updateRecepients change only its contents, so a list
     * handed in is copied rather than shared.
     */
    private final ContactList mRecipients = new ContactList();

    public Conversation(Context context, long threadId) {
        mThreadId = threadId;
        mContext = context;
    }

    /**
     * mContext stays null; it is read only by getOrCreateThreadId, which ensureThreadId calls.
     */
    public Conversation(long id) {
        this(null, id);
    }

    public long getThreadId() {
        return mThreadId;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public String getEncodedMessageSnippet() {
        return mEncodedMessageSnippet;
    }

    public synchronized boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public boolean hasAttachment() {
        return mHasAttachment;
    }

    public boolean hasError() {
        return mHasError;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    /**
     * A conversation without a stored thread id has no draft to look up; setDraftState ignores it
     * the same way.
     */
    public synchronized boolean hasDraft() {
        if (mThreadId <= 0)
          return false;
        return DraftCache.getInstance().hasDraft(mThreadId);
    }

    public synchronized void setDraftState(boolean hasDraft) {
        if (mThreadId <= 0)
            return;
        DraftCache.getInstance().setDraftState(mThreadId, hasDraft);
    }

    public long getDate() {
        return mDate;
    }

    /**
     * Two conversations with the same recipients are equal even with different thread ids, though
     * compareTo then differs from zero. Any object that is not a Conversation gives false through
     * the caught cast.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            Conversation other = (Conversation)obj;
            return mRecipients.equals(other.mRecipients);
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mRecipients.hashCode();
    }

    @Override
    public synchronized String toString() {
        return String.format("[%s] (tid %d)", mRecipients.serialize(), mThreadId);
    }

    @Override
    public int compareTo(Conversation that) {
        // Compares rather than subtracts, since the difference of two longs can lose its sign when
        // narrowed to int.
        return (mThreadId == that.mThreadId ? 0 : (mThreadId > that.mThreadId ? 1 : -1));
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setEncodedMessageSnippet(String encodedMessageSnippet) {
        mEncodedMessageSnippet = encodedMessageSnippet;
    }

    public void setUnreadMessages(boolean unread) {
        mHasUnreadMessages = unread;
    }

    public void setAttachment(boolean hasAttachment) {
        mHasAttachment = hasAttachment;
    }

    public void setError(boolean hasError) {
        mHasError = hasError;
    }

    /**
     * The cached uri belongs to the old id, so it is dropped and getUri rebuilds it.
     */
    public void setThreadId(long threadId) {
        if (mThreadId != threadId) {
            mThreadId = threadId;
            mUri = null;
        }
    }

    /**
     * A null uri matches only an empty recipient list. A uri with two or more path segments, such
     * as one ending in conversations/12, names a thread and never matches. Otherwise the
     * scheme-specific part, for example 5551234 from smsto:5551234, is split on ';', resolved into
     * contacts and compared with the recipients.
     */
    public boolean sameRecipient(Uri uri) {
        ContactList incomingRecipients;
        int size = mRecipients.size();
        // A conversation with several recipients never matches a single uri
        if (size > 1) {
            return false;
        } else if (uri == null) {
            return size == 0;
        }
        if (uri.getPathSegments().size() >= 2) {
            // it's a thread id.
            return false;
        }
        String incomingNumber = uri.getSchemeSpecificPart();
        incomingRecipients = ContactManager.getInstance().getByNumbers(incomingNumber);
        return mRecipients.equals(incomingRecipients);
     }

    /**
     * Built on the first call after the thread id changes, then cached in mUri.
     */
    public synchronized Uri getUri() {
        if (mThreadId <= 0) {
            return null;
        }
        if (mUri == null) {
            mUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId);
        }
        return mUri;
    }

    /**
     * Only a missing thread id (zero or below) triggers the provider call, which may create a
     * thread; a positive id is returned as is.
     */
    public long ensureThreadId() {
        if (mThreadId <= 0) {
            mThreadId = getOrCreateThreadId();
            mUri = null;

            LogTag.d("Mms/conv", "ensureThreadId " + mThreadId);
        }
        return mThreadId;
    }

    private long getOrCreateThreadId() {
        // Duplicates are removed first, so the thread is keyed by the distinct recipient numbers.
        Set<String> numbers = mRecipients.getUniqueNumbers();
        LogTag.d("Mms/conv", "getOrCreateThreadId %s", numbers);
        return Telephony.Threads.getOrCreateThreadId(mContext, numbers);
    }

    public void updateRecipients(ContactList contacts) {
        // When contacts is mRecipients itself, clearing first would empty both lists, so that case
        // is skipped. A null argument leaves the list empty.
        if(mRecipients != contacts) {
            mRecipients.clear();
            if(contacts != null) {
                mRecipients.addAll(contacts);
            }
        }
    }

    /**
     * Different recipients may belong to another thread, so the id goes back to ID_NEW and the
     * cached uri is dropped.
     */
    public void setRecipients(ContactList contacts) {
        updateRecipients(contacts);
        setThreadId(ID_NEW);
    }

    public void updateRecepients() {
        // Re-resolves each distinct number through ContactManager and replaces the recipients with
        // the freshly looked-up contacts; duplicate numbers collapse to one.
        Set<String> numbers = mRecipients.getUniqueNumbers();
        ContactList updated = ContactManager.getInstance().getByNumbers(numbers);
        mRecipients.clear();
        mRecipients.addAll(updated);
    }

    public boolean hasEmail() {
        // Checked only when an email gateway is configured; the first recipient that is an email
        // address or an alias gives true.
        String gateway = MmsConfig.getEmailGateway();
        if (gateway != null) {
            for (Contact contact: getRecipients()) {
                String number = contact.getNumber();
                if (contact.isEmail() || MessageUtils.isAlias(number)) {
                   return true;
                }
            }
        }
        return false;
    }

    public boolean hasEmailToMms(CharSequence text) {
        String gateway = MmsConfig.getEmailGateway();
        if (gateway != null) {
            for (Contact contact: getRecipients()) {
                if(contact.isEmail() || contact.isAlias()) {
                    String number = contact.getNumber() + " " + text;
                    // calculateLength returns the SMS part count at index 0. When the address, a
                    // space and the text together need more than one part, the result is true; for
                    // example, a 20-character address plus the space leaves 139 characters of
                    // 7-bit text in one part.
                    int[] params = SmsMessage.calculateLength(number, false);
                    if (params[0] > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The delete runs with the old id before it is zeroed. Afterwards getUri returns null, and the
     * next ensureThreadId fetches or creates a thread.
     */
    public synchronized void clearThreadId() {
        if (Log.isLoggable("Zms:app", Log.VERBOSE)) {
            LogTag.debug("clearThreadId old threadId was: " +
                  mThreadId + " now zero");
        }

        // delete conversation from DB
        ConversationManager.getInstance().delete(mThreadId, false, false);

        mThreadId = 0;
        mUri = null;
    }

    public static void init(final Context context) {
        new Thread(new Runnable() {
            @Override
            public  void run() {
                cacheAllThreads(context);
            }
        }).start();
    }

    private static void cacheAllThreads(Context context) {
    }

    /**
     * Runs on a new thread because both updates and the notification refresh block. SMS is marked
     * before MMS, and notifications are refreshed whatever the counts were.
     */
    public static void markAllConversationsAsSeen(final Context context) {
        new Thread(new Runnable() { @Override public void run() {
            blockingMarkAllSmsMessagesAsSeen(context);
            blockingMarkAllMmsMessagesAsSeen(context);

            // Always update notifications regardless of the read state.
            MessagingNotification.blockingUpdateAllNotifications(context);
        }}).start();
    }

    private static void blockingMarkAllSmsMessagesAsSeen(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        // Counting unseen rows first lets the update be skipped when there are none; a null cursor
        // counts as zero.
        Cursor cursor = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, SEEN_PROJECTION, "seen=0", null, null);
        int count = 0;

        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        if (count == 0) {
            return;
        }

        if (Log.isLoggable("Zms:app", Log.VERBOSE)) {
            Log.d(TAG, "mark " + count + " SMS msgs as seen");
        }
        ContentValues values = new ContentValues(1);
        values.put("seen", 1);

        resolver.update(Telephony.Sms.Inbox.CONTENT_URI, values, "seen=0", null);
    }

    private static void blockingMarkAllMmsMessagesAsSeen(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        // Same steps as the SMS method, applied to the MMS inbox.
        Cursor cursor = resolver.query(Telephony.Mms.Inbox.CONTENT_URI, SEEN_PROJECTION, "seen=0", null, null);
        int count = 0;

        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        if (count == 0) {
            return;
        }

        if (Log.isLoggable("Zms:app", Log.VERBOSE)) {
            Log.d(TAG, "mark " + count + " MMS msgs as seen");
        }
        ContentValues values = new ContentValues(1);
        values.put("seen", 1);

        resolver.update(Telephony.Mms.Inbox.CONTENT_URI, values, "seen=0", null);
    }

}
