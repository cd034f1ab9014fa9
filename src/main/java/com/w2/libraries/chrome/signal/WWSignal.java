/*
 * Static logging facade for analytics events and errors. Each call formats its arguments into one
 * LoggingHelper line under the WWSignal tag: events at info level, errors at error level with
 * their throwable. No state is kept, so the methods can be called in any order, even before
 * initialize.
 */
package com.w2.libraries.chrome.signal;

import android.content.Context;

import com.w2.logging.LoggingHelper;

import java.util.Map;

/**
 * Analytics and error reporting. This is a stand-in for an analytics service: events and errors
 * are only written to the log through LoggingHelper; nothing is sent anywhere.
 */
public class WWSignal {

    private static final String TAG = WWSignal.class.getSimpleName();

    public static void initialize(Context context) {
        LoggingHelper.i(TAG, "Analytics initialized for %s", context.getPackageName());
    }

    public static void logEvent(String name) {
        LoggingHelper.i(TAG, "Event %s", name);
    }

    public static void logEvent(String name, Map<String, Object> attributes) {
        LoggingHelper.i(TAG, "Event %s %s", name, attributes);
    }

    public static void onError(String name, String message, Throwable t) {
        LoggingHelper.e(t, TAG, "Error %s: %s", name, message);
    }
}
