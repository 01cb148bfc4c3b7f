/*
 * Applies the results of asynchronous queries and deletes started from the compose screen. A
 * finished message-list query passes its cursor to the adapter and then calls back into the
 * activity. A finished delete of one message or of a whole conversation refreshes the new-message
 * indicator and the activity's send-failure notification.
 */
package com.fenmetix.mms.content;

import android.content.AsyncQueryHandler;
import android.database.Cursor;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.app.ComposeMessageActivity;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.mms.widget.MessageListAdapter;

public class MessageListQueryHandler extends AsyncQueryHandler {
    private static final String TAG = "MessageListQueryHandler";
    
    protected final ComposeMessageActivity mActivity;
    protected final MessageListAdapter mAdapter;
    
    public static final int MESSAGE_LIST_QUERY_TOKEN      = 9527;
    public static final int DELETE_MESSAGE_TOKEN          = 9700;
    
    /**
     * This is the result code the compose activity returns to its caller once its conversation has
     * been deleted.
     */
    public static final int RESULT_CONVERSATION_DELETED   = 2000;
    public static final int MARK_READ_TOKEN               = 1803;
    
    public MessageListQueryHandler(ComposeMessageActivity parent, 
            MessageListAdapter adapter) {
    	
        super(parent.getContentResolver());
        mActivity = parent;
        mAdapter = adapter;
    }
    
    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        super.onDeleteComplete(token, cookie, result);
    	switch (token) {
    	case DELETE_MESSAGE_TOKEN:
    	// This token is shared with ConversationQueryHandler, so a conversation delete started
    	// from this screen goes through both this case and the check below.
    	case ConversationQueryHandler.DELETE_CONVERSATION_TOKEN:
    		MessagingNotification.getInstance().updateNewMessageIndicator();
    		mActivity.updateSendFailedNotification();
    	    break;
    	default:
    		break;
    	}

    	// This runs after the notification refresh above, so the indicators are updated before the
    	// activity ends.
    	if (token == ConversationQueryHandler.DELETE_CONVERSATION_TOKEN) {
    	    // The whole conversation is gone; close the compose screen.
    	    mActivity.setResult(RESULT_CONVERSATION_DELETED);
    		mActivity.finish();
    	}
    }
    
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
        switch (token) {
        case MESSAGE_LIST_QUERY_TOKEN:
            mAdapter.changeCursor(cursor);
            // The adapter already holds the new cursor when the activity is told that the query
            // finished.
            mActivity.onQueryComplete();
            break;
        default:
            LogTag.e(TAG, "onQueryComplete called with unknown token "
                    + token);
        }
    }
}
