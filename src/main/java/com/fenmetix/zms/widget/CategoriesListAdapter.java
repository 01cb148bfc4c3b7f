package com.fenmetix.zms.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.fenmetix.zms.R;
import com.fenmetix.zms.data.ImageCache;

/**
 * Lists icon categories, each with its icon in the row's theme and its name.
 */
public class CategoriesListAdapter extends ResourceCursorAdapter {
    /**
     * Category id, name and theme id.
     */
    public static final String[] COLUMNS = {"_id", "name", "theme_id"};

    public CategoriesListAdapter(Context context, Cursor cursor) {
        super(context, R.layout.categories_list_item, cursor, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView image = (ImageView) view.findViewById(R.id.category_image);
        image.setImageDrawable(ImageCache.getInstance().getIconDrawable(cursor.getLong(0), cursor.getInt(2), false, false, context));
        ((TextView) view.findViewById(R.id.category_name)).setText(cursor.getString(1));
    }
}
