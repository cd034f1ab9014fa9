/*
 * Formats nanoseconds with three decimals, in milliseconds below one second and in seconds from
 * one second up.
 */
package com.w2.utils;

import java.util.Locale;

/**
 * Formats durations for log messages.
 */
public class TimeFormatUtils {

    /**
     * 1500000 gives "1.500 ms"; 2500000000 gives "2.500 s".
     */
    public static String formatDurationNanos(long nanos) {
        // Math.abs keeps negative durations on the same scale: -1500000 gives "-1.500 ms".
        if (Math.abs(nanos) < 1000000000L) {
            return String.format(Locale.US, "%.3f ms", nanos / 1e6);
        }
        return String.format(Locale.US, "%.3f s", nanos / 1e9);
    }
}
