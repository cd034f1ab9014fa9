/*
 * Event that closes a successful transfer and carries how long it took.
 */
package com.w2.impl.engine.events.filetransfer;

/**
 * Posted on the robot's internal bus when the robot has acknowledged the last chunk of a file.
 */
public class FileTransferComplete {
    /**
     * Milliseconds from the start of sendFile's setup to the last acknowledgement, including the
     * header write.
     */
    private final long mTransferTimeMillis;

    public FileTransferComplete(long transferTimeMillis) {
        mTransferTimeMillis = transferTimeMillis;
    }

    public long getTransferTimeMillis() {
        return mTransferTimeMillis;
    }
}
