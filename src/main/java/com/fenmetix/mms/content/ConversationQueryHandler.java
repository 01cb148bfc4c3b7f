/*
 * Receives the results of asynchronous content-resolver work started for the conversation list and
 * applies them on the handler's thread. A finished thread-list query hands its cursor to the
 * adapter, stops the activity's indeterminate progress indicator and hides the list's empty view.
 * A finished conversation delete refreshes the new-message and send-failure notifications. Queries
 * and deletes must be started with the matching token constants, because both callbacks dispatch
 * on them.
 */
package com.fenmetix.mms.content;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.app.ConversationList;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.mms.widget.ConversationListAdapter;

public class ConversationQueryHandler extends AsyncQueryHandler {
    private static final String TAG = "ConversationQueryHandler";

    protected final ConversationList mActivity;
    protected final ConversationListAdapter mAdapter;
    protected final ListView mListView;
    
    /**
     * The delete token is also recognised by MessageListQueryHandler.
     */
    public static final int THREAD_LIST_QUERY_TOKEN       = 1701;
    public static final int DELETE_CONVERSATION_TOKEN     = 1801;
    public static final int HAVE_LOCKED_MESSAGES_TOKEN    = 1802;

    
    public ConversationQueryHandler(ConversationList parent, ListView listview,
            ConversationListAdapter adapter) {
        super(parent.getContentResolver());
        mActivity = parent;
        mAdapter = adapter;
        mListView = listview;
    }
    
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
        switch (token) {
        case THREAD_LIST_QUERY_TOKEN:
            // changeCursor replaces the adapter's cursor and closes the previous one.
            mAdapter.changeCursor(cursor);
            mActivity.setProgressBarIndeterminateVisibility(false);
            mListView.getEmptyView().setVisibility(View.GONE);
            break;
        default:
            // Any other query token, including HAVE_LOCKED_MESSAGES_TOKEN, is only logged here.
            LogTag.e("ConversationQueryHandler", "onQueryComplete called with unknown token "
                    + token);
        }
    }
    
    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        super.onDeleteComplete(token, cookie, result);
        switch (token) {
        // Deletes with any other token get no handling here.
        case DELETE_CONVERSATION_TOKEN:
            MessagingNotification.getInstance().updateNewMessageIndicator();
            MessagingNotification.getInstance().updateSendFailedNotification();
            mListView.getEmptyView().setVisibility(View.GONE);
            break;
        }
    }    
}
