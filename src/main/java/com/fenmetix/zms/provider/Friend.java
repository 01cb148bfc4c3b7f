package com.fenmetix.zms.provider;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Fenmetix Friend definitions
 */
public final class Friend implements ContactsContract.CommonDataKinds.BaseTypes {
    private Friend() {
    }

    public static final Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/phone_v2";

    /**
     * Flag bits stored in the FENMETIX column: bits 12 to 15 for no-binary client, bit 9 for sent,
     * bits 0 to 7 for paired.
     */
    public static final int FENMETIX_FLAG_NO_BINARY_MESSAGES_CLIENT_MASK = 0xf000;
    public static final int FENMETIX_FLAG_SENT = 0x200;
    public static final int FENMETIX_FLAG_PAIRED = 0xff;

    private static final String DATA15 = "data15";
    public static final String FENMETIX = DATA15;
}
