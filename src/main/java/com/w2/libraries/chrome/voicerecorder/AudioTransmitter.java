/*
 * Reads a whole file into memory, registers on the robot's internal event bus and on the system
 * bus, then hands the bytes to the robot; the result arrives as EventBus events, not as a return
 * value. Progress, completion and failure events are forwarded to the callback, and completion,
 * failure or a matching disconnect unregister the instance from both buses. A file that cannot be
 * read never registers anything and reports failure through a posted main-thread call.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.os.Handler;
import android.os.Looper;

import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.logging.LoggingHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Sends one recorded audio file to a robot and reports the transfer's progress and result to a
 * callback on the main thread. Use one instance per transfer. If the robot disconnects, the
 * transmitter stops listening and reports nothing more: the disconnect is the robot's own event.
 */
public class AudioTransmitter {
    private static final String TAG = AudioTransmitter.class.getSimpleName();

    public interface FileUploadCallback {
        void OnProgressUpdated(int percent);

        void OnFinished(boolean success);
    }

    /**
     * Set in startTransferAudioFile and used by stopListening; it stays null when the file cannot
     * be read, and stopListening is never reached in that case.
     */
    private EventBus robotInternalBus;

    private FileUploadCallback callback;

    private RobotImpl robot;

    /**
     * Reads the file at filePath and sends it to the robot as nameOnRobot. Listens on the robot's
     * internal bus until the transfer completes or fails.
     */
    public void startTransferAudioFile(RobotImpl robot, String filePath, String nameOnRobot, FileUploadCallback callback) {
        this.callback = callback;
        this.robot = robot;

        byte[] data;
        try {
            data = readFile(filePath);
        } catch (IOException e) {
            LoggingHelper.e(TAG, "Could not read audio file %s: %s", filePath, e.getMessage());
            // Reported later on the main thread, like the transfer events, not from inside this
            // call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.OnFinished(false);
                }
            });
            return;
        }

        LoggingHelper.d(TAG, "Sending %s (%d bytes) to robot as %s", filePath, data.length, nameOnRobot);
        // Registered before sending so no event of this transfer is missed.
        robotInternalBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        robotInternalBus.register(this);
        EventBusFactory.getSystemBus().register(this);
        robot.sendFile(data, nameOnRobot, TransferFileType.FILE_TYPE_AUDIO.getTransFerDestination());
    }

    private static byte[] readFile(String filePath) throws IOException {
        File file = new File(filePath);
        // The array is sized from the file's length before reading; readFully throws EOFException
        // if fewer bytes arrive, and an empty file gives a zero-length array.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    /**
     * EventBus calls the onEventMainThread methods on the main thread, so the callback may touch
     * views.
     */
    public void onEventMainThread(FileTransferProgress event) {
        callback.OnProgressUpdated(event.getPercentComplete());
    }

    public void onEventMainThread(FileTransferComplete event) {
        LoggingHelper.d(TAG, "Transfer finished in %d ms", event.getTransferTimeMillis());
        // Unregistered before the callback runs, so no further event of this transfer reaches the
        // callback.
        stopListening();
        callback.OnFinished(true);
    }

    public void onEventMainThread(FileTransferFailed event) {
        LoggingHelper.w(TAG, "Transfer failed: %s", event.getCause());
        stopListening();
        callback.OnFinished(false);
    }

    /**
     * The robot posts this before the transfer's FileTransferFailed, which then finds nobody
     * listening; the dialog handles the disconnect itself.
     */
    public void onEventMainThread(RobotDisconnected event) {
        // Disconnects of other robots are ignored; only the robot of this transfer stops the
        // listening.
        if (event.getRobot().isSameRobot(robot)) {
            LoggingHelper.w(TAG, "Robot disconnected during the transfer");
            stopListening();
        }
    }

    private void stopListening() {
        // Unregisters from both buses registered in startTransferAudioFile, so calling it before
        // that would fail on the null robotInternalBus.
        robotInternalBus.unregister(this);
        EventBusFactory.getSystemBus().unregister(this);
    }
}
