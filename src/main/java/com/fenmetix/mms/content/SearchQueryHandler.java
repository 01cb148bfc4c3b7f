/*
 * Delivers the cursor of an asynchronous search query to the search screen. It sets the activity
 * title to a pluralised result count and hands the cursor to the adapter.
 */
package com.fenmetix.mms.content;

import android.content.AsyncQueryHandler;
import android.database.Cursor;

import com.fenmetix.mms.app.SearchActivity;
import com.fenmetix.mms.widget.SearchListAdapter;
import com.fenmetix.zms.R;

public class SearchQueryHandler extends AsyncQueryHandler {
    protected final SearchActivity mActivity;
    protected final SearchListAdapter mAdapter;

    public final static int SEARCH_QUERY_TOKEN      = 0;

    public SearchQueryHandler(SearchActivity activity,
            SearchListAdapter adapter) {
        super(activity.getContentResolver());
        mActivity = activity;
        mAdapter = adapter;
    }
    
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
        switch (token) {
        case SEARCH_QUERY_TOKEN:
            // The cookie passed when starting the query must be the search string, since any other
            // type fails this cast.
            processResults(cursor, (String) cookie);
        default:
            break;
    }
 }
    
    private void processResults(Cursor cursor, String searchString) {
        int count = cursor.getCount();
        // The count both picks the plural form and fills the first format argument, followed by
        // the search string; for example, a count of 3 selects the form for 3 and formats it with
        // 3 and the search text.
        mActivity.setTitle(mActivity.getResources().getQuantityString(R.plurals.search_results_title,
                count, count, searchString));
        
        mAdapter.changeCursor(cursor);
    }
}
