/*
 * Refreshes the manager's robot lists with a fixed three-second scan on a background thread.
 * LoadScannedRobots fetches the manager and starts a thread only if no scan is running. run starts
 * the scan, sleeps, and then stops it.
 */
package com.w2.impl.engine.robots.scanner;

import android.content.Context;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.logging.LoggingHelper;

/**
 * Runs one short scan in the background so the robot manager's lists are fresh (used on
 * Chromebooks).
 */
public class LeScanCallbackThread extends Thread {
    private static final String TAG = LeScanCallbackThread.class.getSimpleName();

    private static final long kSCAN_PERIOD_MS = 3000;

    private final RobotManagerImpl mManager;

    private LeScanCallbackThread(RobotManagerImpl manager) {
        super(TAG);
        mManager = manager;
    }

    /**
     * Starts the scan thread. Does nothing while Bluetooth is off or while another scan runs.
     */
    public static void LoadScannedRobots(Context context) {
        try {
            // The cast relies on the factory returning this package's manager implementation. If
            // the factory throws, the failure is logged and no scan starts.
            final RobotManagerImpl manager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(context);
            if (!manager.isScanning()) {
                new LeScanCallbackThread(manager).start();
            }
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }
    }

    @Override
    public void run() {
        mManager.startScan();
        try {
            Thread.sleep(kSCAN_PERIOD_MS);
        } catch (InterruptedException e) {
            LoggingHelper.d(TAG, "Scan interrupted");
        }
        // An interrupt only shortens the scan; stopScan still runs, so the scanning flag is
        // cleared and the scanner released.
        mManager.stopScan();
    }
}
