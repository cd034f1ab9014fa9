/*
 * Event reporting how much of the current file the robot has acknowledged, as a whole percent.
 */
package com.w2.impl.engine.events.filetransfer;

/**
 * Posted on the robot's internal bus each time the acknowledged share of a file grows by a
 * percent; 0-100.
 */
public class FileTransferProgress {
    private final int mPercentComplete;

    public FileTransferProgress(int percentComplete) {
        mPercentComplete = percentComplete;
    }

    public int getPercentComplete() {
        return mPercentComplete;
    }
}
