package com.fenmetix.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * The recycler of text messages.
 */
public class SmsRecycler extends Recycler {
    private static final SmsRecycler sInstance = new SmsRecycler();

    public static SmsRecycler getInstance() {
        return sInstance;
    }

    /**
     * With auto delete on, deletes the thread's oldest unlocked messages past the limit.
     */
    public void deleteOldMessagesByThreadId(Context context, long threadId) {
        if (!isAutoDeleteEnabled(context)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String where = "thread_id = ? AND locked = 0";
        String[] args = { String.valueOf(threadId) };
        Cursor cursor = resolver.query(Telephony.Sms.CONTENT_URI, new String[] { "_id" }, where, args, "date DESC");
        if (cursor == null) {
            return;
        }
        List<String> oldIds = new ArrayList<String>();
        try {
            // Every message from the first one past the limit on is older than those kept.
            if (cursor.moveToPosition(MESSAGE_LIMIT)) {
                do {
                    oldIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        for (String id : oldIds) {
            resolver.delete(Telephony.Sms.CONTENT_URI, "_id = ?", new String[] { id });
        }
    }
}
