/*
 * Runs a text search over all messages and lists the matches. onCreate reads and trims the query
 * from the launching Intent, and search builds a new SearchListAdapter and SearchQueryHandler and
 * starts an async query on the MmsSms search URI. Tapping a result reads its thread and row ids
 * from the adapter's cursor and opens that conversation for a result, passing the search text to
 * highlight. If the conversation or message was deleted there, the search runs again from scratch.
 * onStart and onStop open and close an analytics session.
 */
package com.fenmetix.mms.app;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ListView;

import com.fenmetix.mms.content.MessageListQueryHandler;
import com.fenmetix.mms.content.SearchQueryHandler;
import com.fenmetix.mms.data.MessageItemManager;
import com.fenmetix.mms.widget.SearchListAdapter;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.FenmetixFlurryAgent;

import android.provider.Telephony;

/**
 * Search for all the messages containing entered text.
 */
public class SearchActivity extends ListActivity {
    private SearchQueryHandler mQueryHandler;
    private SearchListAdapter mAdapter;
    /**
     * The query text with surrounding whitespace trimmed, or null when the Intent had none.
     */
    private String mSearchString;

    private final static String KEY_SELECT_ID = "select_id";
    private final static String KEY_THREAD = "thread_id";
    private final static String KEY_HIGHLIGHT = "highlight";
    /**
     * Request code that tells onActivityResult the result came from a conversation opened from the
     * results.
     */
    private final static int REQUSET_IS_CONVERSATION_DELETED = 2;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.search_activity);

        Intent intent = getIntent();
        // getStringExtra returns null if the Intent has no query, so trim is applied only when
        // present.
        mSearchString = intent.getStringExtra(SearchManager.QUERY);

        if (mSearchString != null) {
            mSearchString = mSearchString.trim();
        }

        search();
    }

    private void search() {
        // Each call replaces the adapter and handler, starting with no cursor until the query
        // finishes.
        mAdapter = new SearchListAdapter(this, null, mSearchString);
        setListAdapter(mAdapter);
        getListView().requestFocus();

        // The search text travels as the pattern query parameter rather than as a selection
        // argument.
        Uri uri = Telephony.MmsSms.SEARCH_URI.buildUpon().appendQueryParameter("pattern", mSearchString)
                .build();

        mQueryHandler = new SearchQueryHandler(this, mAdapter);
        // The search string is passed as the query cookie.
        mQueryHandler.startQuery(SearchQueryHandler.SEARCH_QUERY_TOKEN, mSearchString, uri, null, null, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Session opened here and closed in onStop, so it spans the time the screen is visible.
        FenmetixFlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FenmetixFlurryAgent.onEndSession(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor c = mAdapter.getCursor();

        // Moves the adapter's cursor to the tapped row before reading from it.
        c.moveToPosition(position);

        // Column indexes are looked up by name; a missing column gives -1 and the getLong calls
        // below would fail.
        int columnIdx = c.getColumnIndex("thread_id");
        int rowid = c.getColumnIndex(BaseColumns._ID);

        long threadid = c.getLong(columnIdx);
        long selectid = c.getLong(rowid);

        // The compose screen gets the thread id, the search text to highlight and the id of the
        // matching row.
        Intent intent = ComposeMessageActivity.createIntent(this, threadid);
        intent.putExtra(KEY_THREAD, threadid);
        intent.putExtra(KEY_HIGHLIGHT, mSearchString);
        intent.putExtra(KEY_SELECT_ID, selectid);

        // Started for a result so a deletion made there can refresh this list.
        startActivityForResult(intent, REQUSET_IS_CONVERSATION_DELETED);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2000 and 2001 report a deleted conversation or message; refresh the results.
        if ((requestCode == REQUSET_IS_CONVERSATION_DELETED)
                && ((resultCode == MessageListQueryHandler.RESULT_CONVERSATION_DELETED) || 
                        (resultCode == MessageItemManager.RESULT_MESSAGE_DELETED))) {
            // Re-runs the whole search, creating a fresh adapter and query handler.
            search();
        }
    }
}
