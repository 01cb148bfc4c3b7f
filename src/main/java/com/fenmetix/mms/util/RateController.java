package com.fenmetix.mms.util;

import android.content.Context;

/**
 * Limit on the rate of multimedia messages sent. The app sends text only, so nothing is counted.
 */
public class RateController {
    public static void init(Context context) {
    }
}
