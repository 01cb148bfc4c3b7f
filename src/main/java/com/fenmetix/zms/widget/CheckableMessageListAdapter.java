package com.fenmetix.zms.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.widget.CheckableMessageListItem;
import com.fenmetix.mms.widget.FenmetixCursorAdapter;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.CheckableMessageItemManager;

/**
 * The rows of one box (inbox, sent or drafts): each SMS of the cursor bound to a
 * CheckableMessageListItem, with its checkbox shown while messages are picked for deletion.
 */
public class CheckableMessageListAdapter extends FenmetixCursorAdapter implements AbsListView.RecyclerListener {
    private static final String TAG = "CheckableMessageListAdapter";

    private boolean mConvertAllToIcons;
    private boolean mSentScreenAdapter;
    private boolean mCheckBoxVisibility;

    public CheckableMessageListAdapter(Context context, Cursor cursor, ListView listView,
            boolean useDefaultColumnsMap, String highlight, boolean autoRequery) {
        super(context, R.layout.checkable_message_list_item, cursor, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CheckableMessageListItem item = (CheckableMessageListItem) view;
        try {
            MessageItem msgItem = CheckableMessageItemManager.getInstance().get(cursor);
            // The sent box names the recipient where the other boxes name the sender.
            ((com.fenmetix.zms.data.MessageItem) msgItem).setIsSend(mSentScreenAdapter);
            item.setConvertToIcons(mConvertAllToIcons);
            item.setCheckBoxVisible(mCheckBoxVisibility);
            item.bind(msgItem);
        } catch (MmsException e) {
            LogTag.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        ((CheckableMessageListItem) view).unbind();
    }

    /**
     * Takes effect at the next bind.
     */
    public void setConvertAllToIcons(boolean convertAllToIcons) {
        mConvertAllToIcons = convertAllToIcons;
    }

    public void setSentScreenAdapter(boolean sentScreenAdapter) {
        mSentScreenAdapter = sentScreenAdapter;
    }

    public void setCheckBoxVisibility(boolean visible) {
        mCheckBoxVisibility = visible;
    }
}
