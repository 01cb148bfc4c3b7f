/*
 * Half-size variant of IconDrawable: it halves the icon's offsets and size for the clip and
 * bounds, reports the halved icon width whatever the caption length, and adds a caption line to
 * the height only when the caption is shown.
 */
package com.fenmetix.zms.graphics.drawable;

import com.fenmetix.graphics.drawable.BitmapDrawable;
import com.fenmetix.zms.data.IconData;

public class SmallIconDrawable extends IconDrawable {
    
    private final int mIconWidth;
    private final int mIconHeight;
    
    public SmallIconDrawable(BitmapDrawable drawable, IconData iconData) {
        this(drawable, iconData, true);
    }

    public SmallIconDrawable(BitmapDrawable drawable, IconData iconData, boolean drawCaption) {
        // The superclass constructor already reaches these overrides while mIconWidth and
        // mIconHeight are still 0, so the clip and bounds are set again below.
        super(drawable, iconData, drawCaption, false);

        drawable.setBounds(0, 0,
                            drawable.getIntrinsicWidth(), 
                            drawable.getIntrinsicHeight());

        // Right shifts halve the values, rounding down: 75 becomes 37.
        int x = iconData.getHorizontalOffset() >> 1;
        int y = iconData.getVerticalOffset() >> 1;
        int w = iconData.getWidth() >> 1;
        int h = iconData.getHeight() >> 1;
        
        mIconWidth = w;
        mIconHeight = h;
        
        setClip(x, y, x + mIconWidth, y + mIconHeight);
        setBounds(0, 0, mIconWidth, mIconHeight);
    }

    @Override
    public int getIntrinsicHeight() {
        return mIconHeight + (mIcon.isShowCaption() ? mFontMetrics.bottom - mFontMetrics.top : 0);
    }

    @Override
    public int getIntrinsicWidth() {
        return mIconWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mIconHeight;
    }

    @Override
    public int getMinimumWidth() {
        return mIconWidth;
    }
}
