/*
 * Helpers shared by the Robolectric tests. idle advances the paused main looper by a given amount
 * of simulated time. waitUntil alternates real sleeps with looper time, so that both background
 * threads and the callbacks they post make progress. connect takes the app's robot manager through
 * a scan and a connection to each given robot. forgetSavedRobots clears a static cache by
 * reflection. connect relies on advertising and connecting finishing within its fixed idle
 * periods.
 */
package com.w2.libraries.chrome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.stubs.robot.SimulatedBluetooth;
import com.w2.stubs.robot.SimulatedRobot;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Set-up shared by the tests: the main looper, waiting on real threads, connected stand-in robots. */
public final class TestSupport {

    /**
     * Runs every main-looper task due within the next ms milliseconds of simulated time; no real
     * time passes.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper and lets other threads work until the condition holds; fails after the timeout. */
    public static void waitUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The deadline is measured in wall-clock time, not looper time, because the condition may
        // depend on real threads.
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is always checked at least once, even with a timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives other threads 20 ms of real time; idling then runs any main-looper
            // callbacks they posted.
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Connects each robot (advertising first) and returns the app's robots in the same order. */
    public static List<RobotImpl> connect(SimulatedRobot... robots) throws Exception {
        // Bluetooth is switched on before the scan starts.
        SimulatedBluetooth.setEnabled(true);
        RobotManagerImpl manager =
                (RobotManagerImpl) RobotManagerFactory.getRobotManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        for (SimulatedRobot robot : robots) {
            robot.startAdvertising();
        }
        // 300 ms of looper time for the scan to see every advertising robot.
        idle(300);
        List<RobotImpl> result = new ArrayList<>();
        for (SimulatedRobot robot : robots) {
            // Matching by address makes the result follow the order of the arguments, not the
            // discovery order. A robot listed twice by the manager would be added twice and fail
            // the size check.
            for (Robot found : manager.getAllDiscoveredRobots()) {
                if (((RobotImpl) found).getAddress().equals(robot.getAddress())) {
                    found.connect(RuntimeEnvironment.getApplication());
                    result.add((RobotImpl) found);
                }
            }
        }
        // 100 ms for the connections to complete before isConnected is checked.
        idle(100);
        manager.stopScan();
        for (RobotImpl robot : result) {
            if (!robot.isConnected()) {
                throw new AssertionError(robot.getName() + " did not connect");
            }
        }
        // Catches robots that were never discovered, since those are silently skipped above.
        if (result.size() != robots.length) {
            throw new AssertionError("found " + result.size() + " of " + robots.length + " robots");
        }
        return result;
    }

    /** Drops the recent-robots helper's cached file manager, which may hold an earlier test's files dir. */
    public static void forgetSavedRobots() throws Exception {
        Field fileManager = SharedRobotsHelper.class.getDeclaredField("kFileManager");
        fileManager.setAccessible(true);
        // The field is static, so null is passed as the target object.
        fileManager.set(null, null);
    }

    private TestSupport() {
    }
}
