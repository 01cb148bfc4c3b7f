package com.fenmetix.mms.data;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the contacts data. A change reloads the recipients and tells the contact listeners.
 */
public class ContactContentObserver extends ContentObserver {

    public ContactContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        ContactManager.getInstance().synch();
    }
}
