package com.fenmetix.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;

/**
 * Address lookups in the MMS provider's addr table.
 */
public class AddressUtils {
    // Address type of the sender in the addr table.
    private static final String FROM = "137";

    private AddressUtils() {
    }

    /**
     * Returns the sender of the MMS at uri, or null when none is stored.
     */
    public static String getFrom(Context context, Uri uri) {
        Uri addrUri = Uri.parse("content://mms/" + uri.getLastPathSegment() + "/addr");
        Cursor c = context.getContentResolver().query(addrUri, new String[] { Mms.Addr.ADDRESS },
                Mms.Addr.TYPE + "=?", new String[] { FROM }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }
}
