/*
 * Holds the default smileys that the current theme has an icon for, rebuilt by onThemeChanged.
 * That method keeps each default text whose lexicon lookup for the theme gives at least one id,
 * and pairs the text with its first id. The adapter methods then read both lists by position, and
 * getView draws each icon for the stored theme. Until onThemeChanged has run, both lists are empty
 * and getCount is 0.
 */
package com.fenmetix.zms.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetix.zms.R;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;

import java.util.ArrayList;

/**
 * The smileys that the current theme has an icon for. Each item is the smiley's text, and its id
 * is the icon's id.
 */
public class SmileysAdapter extends BaseAdapter implements FenmetixThemeListener {
    private final Context mContext;
    /**
     * The texts and mIds lists are parallel: index i of each belongs to the same smiley, so they
     * are only added to together.
     */
    private final ArrayList<String> mTexts = new ArrayList<String>();
    private final ArrayList<Integer> mIds = new ArrayList<Integer>();
    private int mThemeId;

    public SmileysAdapter(Context context) {
        mContext = context;
    }

    public void onThemeChanged(int themeId) {
        mThemeId = themeId;
        mTexts.clear();
        mIds.clear();
        for (String text : mContext.getResources().getStringArray(R.array.default_smiley_texts)) {
            // A null or empty result means the theme has no icon for this text, so the smiley is
            // left out; otherwise only the first id is kept.
            int[] ids = IconData.findLexiconIds(text, true, themeId);
            if (ids != null && ids.length > 0) {
                mTexts.add(text);
                mIds.add(ids[0]);
            }
        }
        // Tells attached views the rows changed; without this a shown list keeps the old theme's
        // rows.
        notifyDataSetChanged();
    }

    public int getCount() {
        return mTexts.size();
    }

    public String getItem(int position) {
        return mTexts.get(position);
    }

    /**
     * The icon id, widened to long, so a click handler can tell which icon was picked.
     */
    public long getItemId(int position) {
        return mIds.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; only its icon and text change.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.smiley_menu_item, parent, false);
        ((ImageView) view.findViewById(R.id.smiley_icon)).setImageDrawable(
                ImageCache.getInstance().getIconDrawable(mIds.get(position), mThemeId, false, false, mContext));
        ((TextView) view.findViewById(R.id.smiley_text)).setText(mTexts.get(position));
        return view;
    }
}
