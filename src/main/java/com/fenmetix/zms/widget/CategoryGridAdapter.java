/*
 * Shows the icons of one category in a grid. populate builds an in-memory cursor with one row per
 * icon, holding its id, name and the theme, and swaps it into the adapter; bindView then draws
 * each row's icon from its id and theme.
 */
package com.fenmetix.zms.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.fenmetix.database.ArrayListCursor;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Category;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;

import java.util.ArrayList;

/**
 * Grid of the icons of one category. Each item's id is the icon's id; its cursor holds the name
 * in column 1 and the theme id in column 2.
 */
public class CategoryGridAdapter extends ResourceCursorAdapter {
    private static final String[] COLUMNS = {"_id", "name", "theme_id"};

    public CategoryGridAdapter(Context context) {
        // Starts with no cursor, so the grid stays empty until populate runs.
        super(context, R.layout.icon_list_item, null, false);
    }

    public void populate(int categoryId, int themeId) {
        IconData[] icons = new IconData[Category.MAX_CHILDREN];
        new Category(categoryId, themeId).populateChildren(icons);
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        // Empty slots of the children array are skipped; a category with three children gives
        // three rows, in the order populateChildren filled them.
        for (IconData icon : icons) {
            if (icon != null) {
                ArrayList<Object> row = new ArrayList<Object>();
                row.add(icon.getId());
                row.add(icon.getName());
                row.add(themeId);
                rows.add(row);
            }
        }
        changeCursor(new ArrayListCursor(COLUMNS, rows));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((ImageView) view).setImageDrawable(ImageCache.getInstance().getIconDrawable(cursor.getLong(0), cursor.getInt(2), context));
    }
}
