/*
 * Adapts a cursor of conversation rows into list entries. bindView turns the current row into a
 * Conversation through ConversationManager, wraps it in a ConversationHeader and binds it to a
 * ConversationHeaderView, and onMovedToScrapHeap unbinds views the list recycles. onContentChanged
 * clears the conversation cache and rereads the icon preference. The icon flag shared by all bound
 * views therefore comes from whichever ran last, setConvertToIcons or the latest content change.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.data.Conversation;
import com.fenmetix.mms.data.ConversationManager;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.SettingsManager;

public class ConversationListAdapter extends FenmetixCursorAdapter implements AbsListView.RecyclerListener {
    private static final String TAG = "ConversationListAdapter";

    /**
     * Applied to each header view at bind time, so a change only shows on views bound afterwards.
     */
    private boolean mConvertToIcons;

    public ConversationListAdapter(Context context, Cursor cursor) {
        super(context, R.layout.conversation_header, cursor, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view instanceof ConversationHeaderView) {
            ConversationHeaderView headerView = (ConversationHeaderView) view;
            headerView.setConvertToIcons(mConvertToIcons);
            Conversation conv = ConversationManager.from(cursor);
            ConversationHeader ch = new ConversationHeader(context, conv);
            headerView.bind(context, ch);
        } else {
            LogTag.e(TAG, "Unexpected bound view: " + view);
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        ConversationHeaderView headerView = (ConversationHeaderView) view;
        headerView.unbind();
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        ConversationManager.getInstance().clearCache();

        SettingsManager settings = SettingsManager.getSharedInstance();
        mConvertToIcons = settings.getPrefBoolean("pref_key_auto_show_as_fenmetix_messages", false);
    }

    public void setConvertToIcons(boolean mConvertToIcons) {
        this.mConvertToIcons = mConvertToIcons;
    }
}
