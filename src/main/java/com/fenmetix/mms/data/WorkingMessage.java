package com.fenmetix.mms.data;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.transaction.MessageSender;
import com.fenmetix.mms.transaction.SmsMessageSender;
import com.fenmetix.mms.util.SmsRecycler;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.pdu.ZmsDecoder;

import java.util.Map;
import java.util.TreeMap;

import android.provider.Telephony;

/**
 * The message being composed: its text, recipients and conversation. It sends itself as SMS and
 * keeps itself as a draft, an SMS row of type 3 in its thread. mMmsState holds why the message
 * needs MMS; its bits stay below 32, which the ZMS subclass uses.
 */
public class WorkingMessage {
    private static final String TAG = "Mms/WorkingMessage";

    /** A recipient is an e-mail address, reached through the e-mail gateway. */
    private static final int RECIPIENTS_REQUIRE_MMS = 1;

    protected final Context mContext;
    protected final MessageStatusListener mStatusListener;
    protected int mMmsState;
    protected ContactList mContacts;
    protected boolean mDiscarded;
    protected boolean mIsInviteMessage;
    protected Map<String, String> mFlurryParams = new TreeMap<String, String>();

    private CharSequence mText = "";
    private Conversation mConversation;

    /**
     * The activity is also the listener told of protocol changes and of sending.
     */
    public WorkingMessage(Activity activity) {
        mContext = activity;
        mStatusListener = (MessageStatusListener) activity;
    }

    /**
     * A non-null uri names a stored message whose text this message takes.
     */
    public WorkingMessage(Activity activity, Uri uri) throws MmsException {
        this(activity);
        if (uri != null && !loadFromUri(uri)) {
            throw new MmsException("Can't load " + uri);
        }
    }

    public boolean requiresMms() {
        return (mMmsState & RECIPIENTS_REQUIRE_MMS) != 0;
    }

    public boolean recepientRequiresMms() {
        return (mMmsState & RECIPIENTS_REQUIRE_MMS) != 0;
    }

    /**
     * The listener hears of a change of the MMS bits only when notify is set.
     */
    protected void updateState(int state, boolean on, boolean notify) {
        int oldState = mMmsState;
        if (on) {
            mMmsState |= state;
        } else {
            mMmsState &= ~state;
        }
        if (notify && ((oldState ^ mMmsState) & RECIPIENTS_REQUIRE_MMS) != 0) {
            LogTag.v(TAG, "updateState: %s", stateString(mMmsState));
            mStatusListener.onProtocolChanged(requiresMms() ? 1 : 0);
        }
    }

    /**
     * Each set bit's name followed by " | ".
     */
    protected String stateString(int state) {
        return (state & RECIPIENTS_REQUIRE_MMS) != 0 ? "RECIPIENTS_REQUIRE_MMS | " : "";
    }

    public void setText(CharSequence s) {
        mText = s;
    }

    public CharSequence getText() {
        return mText;
    }

    public boolean hasText() {
        return mText != null && TextUtils.getTrimmedLength(mText) > 0;
    }

    /** The body as stored in a message row. */
    public String getMessageContent() {
        return mText.toString();
    }

    /** The encoding kept beside a stored body; plain text has none. */
    public String getMessageEncoding() {
        return null;
    }

    public void setIsInviteMessage(boolean isInviteMessage) {
        mIsInviteMessage = isInviteMessage;
    }

    public void setContacts(ContactList contacts) {
        mContacts = contacts;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    /**
     * A plain text goes in as many SMS parts as it needs.
     */
    public boolean checkMessageLength() {
        return true;
    }

    public int getMaxAllowedLength(String destination) {
        return Integer.MAX_VALUE;
    }

    /**
     * Gives the conversation the recipients set on this message, which resets its thread when they
     * differ, and updates the MMS state from them.
     */
    public void prepareForSave(boolean notify) {
        if (mContacts != null && !mContacts.equals(mConversation.getRecipients())) {
            mConversation.setRecipients(mContacts);
        }
        updateState(RECIPIENTS_REQUIRE_MMS, mConversation.hasEmail(), notify);
    }

    /**
     * Sends the text as SMS on a new thread. onPreMessageSent fires before it starts and
     * onMessageSent on the worker after the attempt; a failed message is kept as the draft.
     */
    public void send() {
        prepareForSave(true);
        final Conversation conv = mConversation;
        final CharSequence text = mText.subSequence(0, mText.length());
        mStatusListener.onPreMessageSent();
        new Thread() {
            @Override
            public void run() {
                long threadId = conv.ensureThreadId();
                try {
                    MessageSender sender = new SmsMessageSender(mContext, conv, text);
                    if (mIsInviteMessage) {
                        sender.setInviteMessage();
                    }
                    sender.addFlurryParams(mFlurryParams);
                    sender.sendMessage(threadId);
                    SmsRecycler.getInstance().deleteOldMessagesByThreadId(mContext, threadId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send SMS message, threadId=" + threadId, e);
                    mDiscarded = false;
                    saveDraft();
                }
                mStatusListener.onMessageSent();
            }
        }.start();
        mDiscarded = true;
    }

    /**
     * Takes the text of a stored SMS, with icons when an encoding is kept for it.
     */
    protected boolean loadFromUri(Uri uri) {
        Cursor c = mContext.getContentResolver().query(uri, new String[] { "_id", "body" }, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            String encoding = FenmetixInboxManager.sharedInstance(mContext).getMessageEncodingForMessageID(c.getLong(0));
            setText(new ZmsDecoder().decodeSmsToDrawableIcons(c.getString(1), encoding, false));
            return true;
        } finally {
            c.close();
        }
    }

    /**
     * Takes the thread's newest draft and removes the thread's drafts, so the draft lives here
     * until saveDraft keeps it again. Returns false when there is none.
     */
    public boolean loadDraft() {
        long draftId = MessageItemManager.getInstance().findLastDraftMessageInThread(mConversation.getThreadId());
        if (draftId < 0 || !loadFromUri(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, draftId))) {
            return false;
        }
        deleteDraft();
        return true;
    }

    /**
     * Keeps the text as the thread's only draft. A sent, discarded or empty message, or one
     * without recipients, keeps nothing.
     */
    public void saveDraft() {
        if (mDiscarded || !hasText()) {
            return;
        }
        prepareForSave(false);
        if (!mConversation.getRecipients().isEmpty()) {
            deleteDraft();
            long threadId = mConversation.ensureThreadId();
            Uri uri = Telephony.Sms.addMessageToUri(mContext.getContentResolver(), Telephony.Sms.Draft.CONTENT_URI,
                    TextUtils.join(";", mConversation.getRecipients().getNumbers()), getMessageContent(), null,
                    System.currentTimeMillis(), true, false, threadId);
            FenmetixInboxManager.sharedInstance(mContext).createFenmetixMessasgeEntry(ContentUris.parseId(uri), getMessageEncoding());
            mConversation.setDraftState(true);
        }
    }

    public void discard() {
        mDiscarded = true;
        deleteDraft();
    }

    private void deleteDraft() {
        long threadId = mConversation.getThreadId();
        if (threadId > 0) {
            mContext.getContentResolver().delete(Telephony.Sms.CONTENT_URI, "thread_id = ? AND type = ?",
                    new String[] { String.valueOf(threadId), String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT) });
            mConversation.setDraftState(false);
        }
    }
}
