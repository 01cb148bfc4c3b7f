/*
 * Adapts a Conversation for one list row. Each getter reads from the wrapped conversation on every
 * call and caches nothing, so values follow the conversation's current state.
 */
package com.fenmetix.mms.widget;

import android.content.Context;

import com.fenmetix.mms.MessageUtils;
import com.fenmetix.mms.data.ContactList;
import com.fenmetix.mms.data.Conversation;

/**
 * What one row of the conversation list shows of a conversation.
 */
public class ConversationHeader {
    private final Context mContext;
    private final Conversation mConversation;

    public ConversationHeader(Context context, Conversation conversation) {
        mContext = context;
        mConversation = conversation;
    }

    public long getThreadId() {
        return mConversation.getThreadId();
    }

    public String getFrom() {
        // Recipient names joined with a comma and a space, so two contacts read as "first,
        // second".
        return getContacts().formatNames(", ");
    }

    public int getMessageCount() {
        return mConversation.getMessageCount();
    }

    public boolean hasDraft() {
        return mConversation.hasDraft();
    }

    public boolean isRead() {
        // Inverted: a conversation counts as read once it has no unread messages.
        return !mConversation.hasUnreadMessages();
    }

    public ContactList getContacts() {
        return mConversation.getRecipients();
    }

    public void updateRecipients() {
        mConversation.updateRecepients();
    }

    public boolean hasError() {
        return mConversation.hasError();
    }

    public boolean hasAttachment() {
        return mConversation.hasAttachment();
    }

    public CharSequence getDate() {
        // Formatted for display from the conversation's raw timestamp.
        return MessageUtils.formatTimeStampString(mContext, mConversation.getDate());
    }

    public String getEncodedMessage() {
        return mConversation.getEncodedMessageSnippet();
    }

    public CharSequence getSubject() {
        return mConversation.getSnippet();
    }
}
