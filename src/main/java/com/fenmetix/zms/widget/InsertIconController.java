/*
 * Wires the insert-icon tab's category list and icon grid together. The constructor attaches both
 * adapters and their click listeners, then calls onThemeChanged, which fills the category list
 * from two resource arrays and fills the grid with the first category. A category click refills
 * the grid in the stored theme, and an icon click passes the icon's id, theme and name to the
 * listener. The click handlers share mThemeId, so a theme change also affects later clicks.
 */
package com.fenmetix.zms.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.fenmetix.database.ArrayListCursor;
import com.fenmetix.zms.R;

import java.util.ArrayList;

/**
 * Drives the insert-icon tab: a click on a category fills the grid with its icons, and a click
 * on an icon hands it to the listener. The tab follows the icon theme.
 */
public class InsertIconController implements FenmetixThemeListener {
    private final Context mContext;
    private final CategoriesListAdapter mCategoriesAdapter;
    private final GridView mIcons;
    private final CategoryGridAdapter mIconsAdapter;
    private int mThemeId;

    public InsertIconController(View view, final IconSelectedToInsertListner listener, int themeId) {
        mContext = view.getContext();
        ListView categories = (ListView) view.findViewById(R.id.categories_list);
        mIcons = (GridView) view.findViewById(R.id.icons_gridview);
        mIconsAdapter = new CategoryGridAdapter(mContext);
        mIcons.setAdapter(mIconsAdapter);
        mCategoriesAdapter = new CategoriesListAdapter(mContext, null);
        categories.setAdapter(mCategoriesAdapter);
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // id is the row's _id column, which onThemeChanged fills with the category id.
                mIconsAdapter.populate((int) id, mThemeId);
            }
        });
        mIcons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Cursor cursor = (Cursor) mIconsAdapter.getItem(position);
                // The grid cursor holds the name in column 1 and the theme in column 2; id is the
                // icon id from column 0.
                listener.insertSelectedIcon(id, cursor.getInt(2), cursor.getString(1));
            }
        });
        onThemeChanged(themeId);
    }

    /**
     * Shows the categories in the new theme, and the first one's icons.
     */
    public void onThemeChanged(int themeId) {
        mThemeId = themeId;
        // The two arrays are read in parallel, so names needs at least as many entries as ids, and
        // ids must not be empty for the first category to be shown.
        int[] ids = mContext.getResources().getIntArray(R.array.fenmetix_categories_ids);
        String[] names = mContext.getResources().getStringArray(R.array.fenmetix_categories);
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        for (int i = 0; i < ids.length; i++) {
            ArrayList<Object> row = new ArrayList<Object>();
            row.add(ids[i]);
            row.add(names[i]);
            row.add(themeId);
            rows.add(row);
        }
        mCategoriesAdapter.changeCursor(new ArrayListCursor(CategoriesListAdapter.COLUMNS, rows));
        mIconsAdapter.populate(ids[0], themeId);
    }

    /**
     * Landscape gives the grid more room, so more columns.
     */
    public void changeLayout(boolean isLandscape) {
        mIcons.setNumColumns(isLandscape ? 7 : 4);
    }

    public interface IconSelectedToInsertListner {
        void insertSelectedIcon(long id, int themeId, String name);
    }
}
