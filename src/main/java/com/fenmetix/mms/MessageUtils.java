package com.fenmetix.mms;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fenmetix.mms.model.SlideModel;
import com.fenmetix.mms.model.SlideshowModel;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * Static helpers for message display: time stamps, aliases, encoded strings and attachments.
 */
public class MessageUtils {

    private MessageUtils() {
    }

    public static String formatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, false);
    }

    /**
     * Today's messages show the time, older ones of this year the date, and those of other
     * years the date with the year. The full format always shows both date and time.
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(when);
        int format = DateUtils.FORMAT_ABBREV_ALL;
        if (then.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            format |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (!DateUtils.isToday(when)) {
            format |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            format |= DateUtils.FORMAT_SHOW_TIME;
        }
        if (fullFormat) {
            format |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, format);
    }

    /**
     * An alias is a plain name that the email gateway resolves: it starts with a letter and holds
     * only letters, digits, dots and underscores, so it is neither a phone number nor an email.
     */
    public static boolean isAlias(String address) {
        return address != null && address.matches("[A-Za-z][A-Za-z0-9._]*");
    }

    /**
     * The text column holds the raw bytes of the string, one char per byte, and the charset
     * column their MIBenum. A charset of 0, or one not known here, leaves the text as it is.
     */
    public static String extractEncStrFromCursor(Cursor cursor, int columnRawBytes, int columnCharset) {
        String raw = cursor.getString(columnRawBytes);
        String charset = null;
        switch (cursor.getInt(columnCharset)) {
            case 3: charset = "US-ASCII"; break;
            case 4: charset = "ISO-8859-1"; break;
            case 106: charset = "UTF-8"; break;
            case 1015: charset = "UTF-16"; break;
        }
        if (TextUtils.isEmpty(raw) || charset == null) {
            return raw;
        }
        try {
            return new String(raw.getBytes("ISO-8859-1"), charset);
        } catch (UnsupportedEncodingException e) {
            return raw;
        }
    }

    /**
     * 0 when every slide holds text, 1 when some slide carries an attachment instead.
     */
    public static int getAttachmentType(SlideshowModel slideshow) {
        for (SlideModel slide : slideshow) {
            if (!slide.hasText()) {
                return 1;
            }
        }
        return 0;
    }
}
