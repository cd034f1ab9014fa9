/*
 * percentageUpdate reports progress with update info, and the other two report how the firmware
 * update ended for the given robot.
 */
package com.w2.libraries.chrome.update;

import com.w2.api.engine.robots.Robot;

/**
 * Receives the progress and the outcome of UpdateManager.updateRobotFirmware on the main thread.
 */
public interface UpdateManagerCallback {
    void percentageUpdate(Robot robot, int progress, UpdateManager.UpdateInfo updateInfo);

    void didCompleteFirmwareUpdate(Robot robot);

    void didFailFirmwareUpdate(Robot robot);
}
