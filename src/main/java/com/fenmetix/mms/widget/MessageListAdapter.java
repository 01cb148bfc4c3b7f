/*
 * Feeds conversation messages from a cursor into MessageListItem rows. bindView fetches a
 * MessageItem for the current row from MessageItemManager, tags it with the highlight keywords and
 * binds it with the shared icon flag. Both data-change notifications clear MessageItemManager's
 * cache, and content changes reach the superclass only when the adapter was built with autoRequery
 * set. Recycled views are unbound in onMovedToScrapHeap.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.app.ComposeMessageActivity;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.data.MessageItemManager;
import com.fenmetix.zms.R;

/**
 * The back-end data adapter for the message list.
 */
public class MessageListAdapter extends FenmetixCursorAdapter implements AbsListView.RecyclerListener {
    private static final String TAG = "MessageListAdapter";

    private boolean mConvertAllToIcons;

    private String mHighlight;  // keywords to be highlighted

    /**
     * Gates onContentChanged; it holds the same flag that is passed to the superclass constructor.
     */
    protected boolean mAutoRequery;

    private ComposeMessageActivity mComposeMessageActivity;

    public MessageListAdapter(ComposeMessageActivity context, Cursor cursor,
			ListView listView, String highlight, boolean autoRequery) {
		super(context, R.layout.message_list_item, cursor, autoRequery);
		mHighlight = highlight;
		mAutoRequery = autoRequery;
		mComposeMessageActivity = context;
	}

    public MessageListAdapter(ComposeMessageActivity context, Cursor cursor,
            ListView listView, boolean useDefaultColumnsMap,
            String highlight, boolean autoRequery) {
        this(context, cursor, listView, highlight, autoRequery);
    }

    @Override
    /**
     * Binds the specified view with the data from cursor.
     *
     * @param view The {@link MessageListItem}.
     * @param context The context :)
     * @param cursor The data source, should never be {@code null}.
     */
    public void bindView(View view, Context context, Cursor cursor) {


        // Views of any other type are left untouched. When MessageItemManager throws MmsException,
        // the error is logged and msgItem stays null, so the view keeps whatever it showed before.
        if (view instanceof MessageListItem) {
            MessageItem msgItem = null;
            try {
                msgItem = MessageItemManager.getInstance().get(cursor);
            } catch (MmsException me) {
                LogTag.e(TAG, me.getMessage());
                me.printStackTrace();
            }

            if(msgItem != null) {
                msgItem.setHighlight(mHighlight);
                MessageListItem mli = (MessageListItem) view;
                mli.setConvertToIcons(mConvertAllToIcons);
                mli.bind(msgItem);
            }
        }
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        //Reset the data cache used in MessageItem
        MessageItemManager.getInstance().clearCache();

        // Runs after the cache has been cleared; the hook does nothing in this class.
        updateComposeMessageActivityConversation();
    }

    public void updateComposeMessageActivityConversation() {
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();

        //Reset the data cache used in MessageItem
        MessageItemManager.getInstance().clearCache();
    }

    @Override
    protected void onContentChanged() {
        // With autoRequery off, content-change callbacks stop here and never reach the superclass.
        if (mAutoRequery) {
            super.onContentChanged();
        }
    }

    @Override
  public void onMovedToScrapHeap(View view) {
      // The cast assumes the list only recycles MessageListItem views, the type bindView fills.
      MessageListItem itemView = (MessageListItem)view;
      itemView.unbind();
  }

  public void setmConvertAllToIcons(boolean mConvertAllToIcons) {
      this.mConvertAllToIcons = mConvertAllToIcons;
  }

}
