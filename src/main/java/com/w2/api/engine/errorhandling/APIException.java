/*
 * Checked exception that pairs an ErrorCode, which callers branch on, with a readable description;
 * throwException builds and throws one in a single call.
 */
package com.w2.api.engine.errorhandling;

import java.util.Locale;

/**
 * An engine error with a code and a formatted description.
 */
public class APIException extends Exception {

    public enum ErrorCode {
        BLUETOOTH_OFF,
        BLUETOOTH_NOT_SUPPORTED,
        CONNECTION_FAILED,
        SOUND_FILENAME_TOO_LONG,
        SOUND_DIRECTORYNAME_TOO_LONG
    }

    private final ErrorCode mErrorCode;
    private final String mDescription;

    public APIException(ErrorCode errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
        mDescription = description;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Always throws. The description is formatted only when args are given.
     */
    public static void throwException(ErrorCode errorCode, String fmt, Object... args) throws APIException {
        // String.format is skipped when no args are given, so a message with a literal percent
        // sign, such as "100%", is not parsed as a format pattern.
        final String description = (args == null || args.length == 0) ? fmt : String.format(Locale.US, fmt, args);
        throw new APIException(errorCode, description);
    }
}
