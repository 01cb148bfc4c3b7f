/*
 * Shows a loading indicator inflated from message_list_loading_progress. Both constructors inflate
 * that layout into this LinearLayout, keep its loadingTextView and make the view visible, so
 * setTextColor works whichever constructor code or an XML layout uses.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmetix.zms.R;

public class LoadingMessageListView extends LinearLayout {
    private TextView mLoadingTextView;

    public LoadingMessageListView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_list_loading_progress, this);
        mLoadingTextView = (TextView) findViewById(R.id.loadingTextView);
        setVisibility(View.VISIBLE);
    }

    public LoadingMessageListView(Context context, AttributeSet attrs)  {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_list_loading_progress, this);
        mLoadingTextView = (TextView) findViewById(R.id.loadingTextView);
        setVisibility(View.VISIBLE);
    }

    /**
     * Relies on the inflated layout containing loadingTextView, which each constructor looks up
     * before this can be called.
     */
    public void setTextColor(int color) {
        mLoadingTextView.setTextColor(color);
    }
}
