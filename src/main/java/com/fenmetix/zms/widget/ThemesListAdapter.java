package com.fenmetix.zms.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the icon themes by name; row n is theme n.
 */
public class ThemesListAdapter extends SimpleCursorAdapter {
    public static final String[] COLUMNS = {"_id", "name"};

    public ThemesListAdapter(Context context, Cursor cursor) {
        super(context, android.R.layout.select_dialog_item, cursor,
                new String[] {COLUMNS[1]}, new int[] {android.R.id.text1});
    }
}
