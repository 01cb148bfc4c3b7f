package com.fenmetix.zms.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenmetix.zms.R;

/**
 * A list of options that drops down under its anchor. Event 1 lists the sort orders (0 date,
 * 1 name) of the list type given as variant; event 2 lists the contact sources (0 favorites,
 * 1 all). A click closes the popup and reports the event and the option's position.
 */
public class OptionsSelectionPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    private final View mAnchor;
    private final OptionsSelectionPopupWindowListener mListener;
    private final int mEventId;

    public OptionsSelectionPopupWindow(View anchor, OptionsSelectionPopupWindowListener listener,
            int eventId, int variant) {
        super(anchor.getContext());
        mAnchor = anchor;
        mListener = listener;
        mEventId = eventId;
        Context context = anchor.getContext();
        int options;
        if (eventId == 2) {
            options = R.array.contact_source_values;
        } else {
            // variant is the list type: 1 inbox, 2 sent, 3 drafts
            options = variant == 1 ? R.array.sort_values_inbox : R.array.sort_values_outbox;
        }
        ListView list = (ListView) LayoutInflater.from(context).inflate(R.layout.popup_list, null);
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.sort_item,
                context.getResources().getStringArray(options)));
        list.setOnItemClickListener(this);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showLikePopDownMenu() {
        showAsDropDown(mAnchor);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        mListener.onOptionsSelectionPopupWindowClick(mEventId, position);
    }

    public interface OptionsSelectionPopupWindowListener {
        void onOptionsSelectionPopupWindowClick(int eventId, int selectionIndex);
    }
}
