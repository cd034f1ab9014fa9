/*
 * Event that ends an unsuccessful file transfer, or a refused start, with the exception that
 * explains it.
 */
package com.w2.impl.engine.events.filetransfer;

/**
 * Posted on the robot's internal bus when a file transfer stops before completing. The cause may
 * be null.
 */
public class FileTransferFailed {
    private final Throwable mCause;

    public FileTransferFailed(Throwable cause) {
        mCause = cause;
    }

    public Throwable getCause() {
        return mCause;
    }
}
