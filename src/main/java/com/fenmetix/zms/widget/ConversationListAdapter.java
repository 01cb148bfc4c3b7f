package com.fenmetix.zms.widget;

import android.content.Context;
import android.database.Cursor;

import com.fenmetix.zms.app.ConversationList;

/**
 * The conversation list's adapter; each new cursor shows its count in the list's title.
 */
public class ConversationListAdapter extends com.fenmetix.mms.widget.ConversationListAdapter {
    private final ConversationList mList;

    public ConversationListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mList = (ConversationList) context;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if (cursor != null) {
            mList.updateScreenTitle(cursor.getCount());
        }
    }
}
