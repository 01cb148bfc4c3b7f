/*
 * An underline span that also carries an IconData, given directly or built from an id and theme
 * id, and read back through getIcon.
 */
package com.fenmetix.text.style;

import android.text.style.UnderlineSpan;

import com.fenmetix.zms.data.IconData;

public class SynonymSpan extends UnderlineSpan {

    private final IconData mIcon;

    public SynonymSpan(int id, int themeId) {
        this(new IconData(id, themeId));
    }

    public SynonymSpan(IconData icon) {
        super();
        mIcon = icon;
    }

    public IconData getIcon() {
        return mIcon;
    }
}
