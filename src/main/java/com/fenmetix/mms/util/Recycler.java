package com.fenmetix.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.fenmetix.mms.data.Conversation;

/**
 * Keeps threads to a number of messages when the user turned on auto delete: the oldest messages
 * past the limit go.
 */
public abstract class Recycler {
    /** Messages kept in a thread. */
    public static final int MESSAGE_LIMIT = 500;

    public static boolean isAutoDeleteEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_auto_delete", false);
    }

    /**
     * Whether any thread holds more messages than the limit.
     */
    public static boolean checkForThreadsOverLimit(Context context) {
        Cursor cursor = context.getContentResolver().query(Conversation.CONTENT_QUERY_URI,
                new String[] { "message_count" }, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) > MESSAGE_LIMIT) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
