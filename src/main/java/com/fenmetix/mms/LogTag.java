package com.fenmetix.mms;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging helpers over android.util.Log. A message is formatted with its arguments only when
 * there are arguments; a format that String.format refuses is logged as it stands, so a
 * logging call never throws.
 */
public class LogTag {
    public static final String TAG = "Zms";

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(String.valueOf(fmt));
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    public static void v(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void verbose(String fmt, Object... args) {
        v(TAG, fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        d(TAG, fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        w(TAG, fmt, args);
    }

    public static void error(String fmt, Object... args) {
        e(TAG, fmt, args);
    }

    /**
     * Logs the heap in use once, when the app has set itself up.
     */
    public static void startMemoTracker() {
        Runtime rt = Runtime.getRuntime();
        debug("memory in use: %d KB of %d KB", (rt.totalMemory() - rt.freeMemory()) / 1024,
                rt.maxMemory() / 1024);
    }
}
