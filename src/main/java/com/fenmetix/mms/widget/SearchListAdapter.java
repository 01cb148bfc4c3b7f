package com.fenmetix.mms.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.fenmetix.mms.data.ContactManager;
import com.fenmetix.mms.data.UpdateListener;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;

/**
 * The back-end data adapter for the message search results.
 */
public class SearchListAdapter extends FenmetixCursorAdapter implements UpdateListener<Contact> {
    /**
     * Adapter for message search results. It registers with ContactManager so rows refresh when a
     * contact's name changes.
     */
    private final String mSearchString;

    public SearchListAdapter(Context context, Cursor cursor, String searchString) {
    	this(context, cursor, false, searchString);
    }

	public SearchListAdapter(Context context, Cursor cursor, boolean autoRequery, String searchString) {
        super(context, R.layout.search_item, cursor, autoRequery);
        mSearchString = searchString;

        // From here on this adapter receives contact updates.
        ContactManager.getInstance().addListener(this);
    }

    @Override
    /**
     * Binds the specified view with the data from cursor.
     *
     * @param view
     *            The search result item view.
     * @param cursor The data source, should never be {@code null}.
     */
    public void bindView(View view, Context context, Cursor cursor) {
    	// The cursor is expected to have "address" and "body" columns.
    	int addressIndex = cursor.getColumnIndex("address");
    	int bodyIndex = cursor.getColumnIndex("body");
    	
    	TextView titleView = (TextView) view.findViewById(R.id.title);
    	SearchSnippet subtitleView = (SearchSnippet) view.findViewById(R.id.subtitle);
    	
    	String number = cursor.getString(addressIndex);
    	// If no contact is found for the address, the title is cleared to null.
    	Contact contact = ContactManager.getInstance().get(number);
        titleView.setText(contact == null ? null : contact.getNameAndNumber());
        // Matches of the search string in the body are shown in bold by SearchSnippet.
        subtitleView.setText(cursor.getString(bodyIndex), mSearchString);
    }

    @Override
    public void onUpdate(Contact updated) {
        // if a new name comes in for the sender in the cursor, refresh the views
        this.changeCursor(this.getCursor());
    }
}
