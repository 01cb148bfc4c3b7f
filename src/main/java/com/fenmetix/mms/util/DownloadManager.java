package com.fenmetix.mms.util;

import android.content.Context;

/**
 * Download state of multimedia messages. The app downloads none, so it starts with nothing to
 * track.
 */
public class DownloadManager {
    public static void init(Context context) {
    }
}
