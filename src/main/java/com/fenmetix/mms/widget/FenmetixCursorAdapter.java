package com.fenmetix.mms.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.ResourceCursorAdapter;

/**
 * Base of the app's cursor adapters: each row is inflated from one layout and bound from the
 * cursor.
 */
public abstract class FenmetixCursorAdapter extends ResourceCursorAdapter {
    public FenmetixCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, layout, c, autoRequery);
    }
}
