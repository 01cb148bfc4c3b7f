/*
 * Receives the results of a message box query and of message deletes, both started through
 * AsyncQueryHandler, which runs them on a worker thread and calls back on the thread that created
 * the handler. A finished query hands its cursor to the adapter, and a finished delete re-reads
 * that cursor; both then refresh the activity's title count and hide the list's empty view.
 * Callers must start each operation with the matching token, because the callbacks switch on it.
 */
package com.fenmetix.zms.content;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.zms.app.CheckableMessagesList;
import com.fenmetix.zms.widget.CheckableMessageListAdapter;

/**
 * Runs the query of one box and the deletes in it off the UI thread for CheckableMessagesList.
 */
public class CheckableMessageQueryHandler extends AsyncQueryHandler {
    private static final String TAG = "CheckableMessageQueryHandler";

    /**
     * The tokens tell the two callbacks which operation finished; any other query token is only
     * logged, and any other delete token is ignored.
     */
    public static final int MESSAGE_LIST_QUERY_TOKEN = 9527;
    public static final int DELETE_MESSAGE_TOKEN     = 9700;

    protected final CheckableMessagesList mActivity;
    protected final CheckableMessageListAdapter mAdapter;
    protected final ListView mListView;

    public CheckableMessageQueryHandler(CheckableMessagesList parent, ListView listView,
            CheckableMessageListAdapter adapter) {
        super(parent.getContentResolver());
        mActivity = parent;
        mAdapter = adapter;
        mListView = listView;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
        switch (token) {
        case MESSAGE_LIST_QUERY_TOKEN:
            // The new cursor is swapped in before the count is read, so the title counts the new
            // rows.
            mAdapter.changeCursor(cursor);
            mActivity.updateScreenTitle(mAdapter.getCount());
            mActivity.setProgressBarIndeterminateVisibility(false);
            mListView.getEmptyView().setVisibility(View.GONE);
            break;
        default:
            LogTag.e(TAG, "onQueryComplete called with unknown token " + token);
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        super.onDeleteComplete(token, cookie, result);
        switch (token) {
        case DELETE_MESSAGE_TOKEN:
            // The box is read again, so the rows and the title count show what is left.
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) {
                cursor.requery();
            }
            mActivity.updateScreenTitle(mAdapter.getCount());
            MessagingNotification.getInstance().updateNewMessageIndicator();
            mListView.getEmptyView().setVisibility(View.GONE);
            break;
        }
    }
}
