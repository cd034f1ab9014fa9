/*
 * Sends every level through one private log method. That method formats the message only when
 * arguments are present, appends a stack trace when a Throwable is given, and writes with
 * Log.println. logLargeString skips formatting and splits long text into fixed-size pieces.
 */
package com.w2.logging;

import android.util.Log;

/**
 * Static wrappers around android.util.Log. A message is passed through String.format only when
 * format arguments are given, so already formatted text may contain '%'.
 */
public class LoggingHelper {

    private static final String TAG = LoggingHelper.class.getSimpleName();
    /** Longest message logLargeString writes in one Log call; logcat truncates near 4 KB. */
    private static final int kMAX_CHUNK_LENGTH = 4000;

    public static void v(String tag, String msg, Object... args) {
        log(Log.VERBOSE, tag, null, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, null, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(Log.INFO, tag, null, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(Log.WARN, tag, null, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, null, msg, args);
    }

    /**
     * Logs msg at error level followed by the stack trace of t.
     */
    public static void e(String tag, String msg, Throwable t) {
        // No format arguments are passed, so msg is written exactly as given, even if it contains
        // '%'.
        log(Log.ERROR, tag, t, msg);
    }

    /**
     * Logs the formatted message at error level followed by the stack trace of t (t may be null).
     */
    public static void e(Throwable t, String tag, String fmt, Object... args) {
        // With the Throwable first, this overload formats its arguments, while e(tag, msg,
        // Throwable) never formats.
        log(Log.ERROR, tag, t, fmt, args);
    }

    public static void logException(Throwable t) {
        // Logs the fixed text "Exception" under this class's own tag; the details are in the
        // appended stack trace.
        log(Log.ERROR, TAG, t, "Exception");
    }

    /**
     * Logs msg at the given android.util.Log level, split into chunks that logcat keeps whole.
     */
    public static void logLargeString(String tag, int level, String msg) {
        // Steps through msg 4000 characters at a time: a 9000-character msg is written as 0–4000,
        // 4000–8000 and 8000–9000, each in its own println. An empty msg writes nothing.
        for (int start = 0; start < msg.length(); start += kMAX_CHUNK_LENGTH) {
            Log.println(level, tag, msg.substring(start, Math.min(msg.length(), start + kMAX_CHUNK_LENGTH)));
        }
    }

    private static void log(int level, String tag, Throwable t, String msg, Object... args) {
        // A varargs call with no arguments passes an empty array, so formatting is skipped. When
        // arguments are present, a stray '%' in msg can make String.format throw.
        String text = (args == null || args.length == 0) ? msg : String.format(msg, args);
        if (t != null) {
            // The trace follows on a new line inside the same println, so message and trace share
            // one log entry.
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(level, tag, text);
    }
}
