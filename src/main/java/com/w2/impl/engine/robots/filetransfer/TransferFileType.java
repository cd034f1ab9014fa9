/*
 * Lists the file kinds a robot accepts, each carrying the fixed destination code that
 * getTransFerDestination returns for the file header.
 */
package com.w2.impl.engine.robots.filetransfer;

/**
 * Kinds of files sent with RobotImpl.sendFile, each with the destination code the robot stores it
 * under.
 */
public enum TransferFileType {
    FILE_TYPE_FIRMWARE(0),
    FILE_TYPE_RESOURCE(1),
    FILE_TYPE_AUDIO(2);

    private final int mDestination;

    TransferFileType(int destination) {
        mDestination = destination;
    }

    public int getTransFerDestination() {
        return mDestination;
    }
}
