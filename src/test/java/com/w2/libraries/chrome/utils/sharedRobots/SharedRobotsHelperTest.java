/*
 * Checks that SharedRobotsHelper keeps only the last connected robot of each type, and that what
 * it saved survives a process restart. One scan finds three simulated robots, which are then saved
 * in a DASH, DOT, DASH order. The helper's cached file manager is dropped before each read, so the
 * values come from storage and not from memory. Each test releases the simulated robots
 * afterwards, so later tests start without them.
 */
package com.w2.libraries.chrome.utils.sharedRobots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.TestSupport;
import com.w2.stubs.robot.SimulatedBluetooth;
import com.w2.stubs.robot.SimulatedRobot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharedRobotsHelperTest {

    @After
    public void tearDown() {
        SimulatedRobot.releaseAll();
    }

    @Test
    public void keepsTheLastConnectedRobotPerTypeAcrossRestarts() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        TestSupport.forgetSavedRobots(); // it may hold an earlier test's files dir
        SimulatedBluetooth.setEnabled(true);
        new SimulatedRobot("AA:BB:CC:00:02:01", RobotType.DASH, "DashA").startAdvertising();
        new SimulatedRobot("AA:BB:CC:00:02:02", RobotType.DASH, "DashB").startAdvertising();
        new SimulatedRobot("AA:BB:CC:00:02:03", RobotType.DOT, "DotC").startAdvertising();
        final RobotManagerImpl manager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(app);
        manager.startScan();
        TestSupport.idle(300);
        manager.stopScan();
        // Keyed by name because the three names are unique here, which lets the saves below pick
        // the discovered Robot objects.
        final Map<String, Robot> robots = new HashMap<String, Robot>();
        for (Robot robot : manager.getAllDiscoveredRobots()) {
            robots.put(robot.getName(), robot);
        }

        SharedRobotsHelper.saveConnctedRobotInfo(app, robots.get("DashA"), true);
        SharedRobotsHelper.saveConnctedRobotInfo(app, robots.get("DotC"), true);
        // Saving DashB after DashA replaces it, so the DASH list holds one id, the latest.
        SharedRobotsHelper.saveConnctedRobotInfo(app, robots.get("DashB"), true);
        restart();

        RecentRobots saved = SharedRobotsHelper.getSavedRobots(app);
        // Each type maps to a list; here each list holds exactly one robot id.
        assertEquals(Collections.singletonList(robots.get("DashB").getRobotId()), saved.get(RobotType.DASH));
        assertEquals(Collections.singletonList(robots.get("DotC").getRobotId()), saved.get(RobotType.DOT));

        // Disconnecting on purpose forgets that type only.
        SharedRobotsHelper.saveConnctedRobotInfo(app, robots.get("DotC"), false);
        // Restarting again shows the forgetting reached storage and not only the cache.
        restart();
        saved = SharedRobotsHelper.getSavedRobots(app);
        // The DOT type is removed entirely, not kept with an empty list, while DASH is left as it
        // was.
        assertFalse(saved.containsKey(RobotType.DOT));
        assertEquals(Collections.singletonList(robots.get("DashB").getRobotId()), saved.get(RobotType.DASH));
    }

    /** A new process starts without the helper's cached file manager. */
    private static void restart() throws Exception {
        TestSupport.forgetSavedRobots();
    }
}
