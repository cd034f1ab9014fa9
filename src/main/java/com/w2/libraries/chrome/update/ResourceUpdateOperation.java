/*
 * Sends a single resource file to a robot and turns that robot's file-transfer events into handler
 * callbacks. runOperation reads the whole file into memory, subscribes this object to the robot's
 * internal event bus and starts the send. Progress events are forwarded as they arrive; the first
 * complete or failed event unsubscribes the object and reports the outcome.
 * setOperationResultHandler must come before runOperation, because every path, including a read
 * error, calls the handler.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * One step of a resource update: sends one file to the robot under its name on the robot and
 * reports exactly one success or failure, from the robot's FileTransfer events.
 */
public class ResourceUpdateOperation {
    private static final String TAG = "ResourceUpdateOperation";

    /**
     * Receives the outcome of runOperation on the main thread.
     */
    public interface UpdateOperationResultHandler {
        void updateOperationSucceeded(ResourceUpdateOperation operation);

        void updateOperationFailed(ResourceUpdateOperation operation);

        void updateOperationProgress(ResourceUpdateOperation operation, String fileName, int percent);
    }

    private final File mFile;
    private final String mNameOnRobot;
    private UpdateOperationResultHandler mHandler;
    private EventBus mRobotBus;

    public ResourceUpdateOperation(File file, String nameOnRobot) {
        mFile = file;
        mNameOnRobot = nameOnRobot;
    }

    public File getFile() {
        return mFile;
    }

    public void setOperationResultHandler(UpdateOperationResultHandler handler) {
        mHandler = handler;
    }

    public void runOperation(RobotImpl robot, Context context) {
        // The buffer is sized from the file length up front. A missing file or a short read raises
        // an IOException, which is reported as a failed operation.
        final byte[] data = new byte[(int) mFile.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(mFile))) {
            in.readFully(data);
        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "Could not read resource file %s", mFile.getPath());
            mHandler.updateOperationFailed(this);
            return;
        }

        // Subscribing only after the read succeeds means a read failure never leaves this object
        // registered on the bus.
        mRobotBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        // Registering before sendFile ensures no transfer event from this send arrives before the
        // subscriber exists.
        mRobotBus.register(this);
        robot.sendFile(data, mNameOnRobot,
                TransferFileType.FILE_TYPE_RESOURCE.getTransFerDestination());
    }

    /**
     * Progress does not unregister. It passes the local file name, not the name on the robot,
     * together with the event's percent.
     */
    public void onEventMainThread(FileTransferProgress event) {
        mHandler.updateOperationProgress(this, mFile.getName(), event.getPercentComplete());
    }

    public void onEventMainThread(FileTransferComplete event) {
        // Unregistering before notifying stops later transfer events from reaching a finished
        // operation, so the handler hears one outcome.
        mRobotBus.unregister(this);
        mHandler.updateOperationSucceeded(this);
    }

    public void onEventMainThread(FileTransferFailed event) {
        // Failure follows the same order as success: unsubscribe first, then report.
        mRobotBus.unregister(this);
        mHandler.updateOperationFailed(this);
    }
}
