package com.fenmetix.mms.layout;

import android.content.Context;

/**
 * Layout of the slides of multimedia messages. The app shows no slideshows, so there is no layout
 * to work out when it starts.
 */
public class LayoutManager {
    public static void init(Context context) {
    }
}
