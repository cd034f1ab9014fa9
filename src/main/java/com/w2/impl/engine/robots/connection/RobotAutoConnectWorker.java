/*
 * Reconnects a single robot by running a polling loop on its own thread. It starts a manager scan
 * and then, every half second, calls connect when the robot is disconnected and appears in the
 * discovered list. It stops the scan once the robot connects, abort is called or the thread is
 * interrupted.
 */
package com.w2.impl.engine.robots.connection;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.logging.LoggingHelper;

/**
 * Reconnects one robot in the background, e.g. after it rebooted into DFU or app mode: it keeps a
 * scan running and, whenever the robot is disconnected and has been seen advertising, connects to
 * it, until the robot is connected or abort() is called.
 */
public class RobotAutoConnectWorker extends Thread {
    private static final String TAG = RobotAutoConnectWorker.class.getSimpleName();

    private static final long kRETRY_INTERVAL_MS = 500;

    private final RobotImpl mRobot;
    private final RobotManagerImpl mManager;
    private volatile boolean mAborted = false;

    public RobotAutoConnectWorker(RobotImpl robot, RobotManagerImpl manager) {
        super(TAG);
        mRobot = robot;
        mManager = manager;
    }

    @Override
    public void run() {
        LoggingHelper.d(TAG, "Reconnecting %s", mRobot.getName());
        mManager.startScan();
        while (!mAborted && !mRobot.isConnected()) {
            // The state check skips a robot that is already connecting, so connect is not issued
            // again while an attempt is pending. The discovered check waits for a fresh
            // advertisement, because a disconnected robot stays in the lost list until it
            // advertises again.
            if (mRobot.getState() == Robot.State.DISCONNECTED && mManager.getAllDiscoveredRobots().contains(mRobot)) {
                LoggingHelper.d(TAG, "Connecting %s", mRobot.getName());
                mRobot.connect(mManager.getContext());
            }
            try {
                Thread.sleep(kRETRY_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        mManager.stopScan();
        LoggingHelper.d(TAG, "Done with %s (connected: %b)", mRobot.getName(), mRobot.isConnected());
    }

    /**
     * interrupt wakes the loop from its sleep at once. The volatile flag covers an abort that
     * lands while the loop is not sleeping.
     */
    public void abort() {
        mAborted = true;
        interrupt();
    }
}
