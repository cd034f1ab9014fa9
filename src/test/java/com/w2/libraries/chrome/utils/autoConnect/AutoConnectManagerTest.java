/*
 * Drives AutoConnectManager through whole foreground passes against simulated robots and simulated
 * Bluetooth. The test application's onCreate starts the manager, and a scan through the robot
 * manager turns the simulated adverts into Robot objects, some of which are saved as earlier
 * connections. After appForegrounded, the manager searches in passes about three seconds apart and
 * connects the saved robots that advertise and need no update. Each test starts with no saved
 * robots. Each ends by stopping the manager, unregistering it from the system bus, clearing its
 * singleton and releasing the simulated robots, so the next test's application creates a fresh
 * manager.
 */
package com.w2.libraries.chrome.utils.autoConnect;

import static com.w2.libraries.chrome.TestSupport.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.libraries.chrome.TestSupport;
import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.stubs.robot.SimulatedBluetooth;
import com.w2.stubs.robot.SimulatedRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = AutoConnectManagerTest.AutoConnectApplication.class)
public class AutoConnectManagerTest {

    /** An app that keeps startAutoConnectManagerOnCreate true. */
    public static class AutoConnectApplication extends WWApplication {
    }

    @Before
    public void setUp() throws Exception {
        // Without this, robots saved by an earlier test would be connected here too.
        TestSupport.forgetSavedRobots();
    }

    @After
    public void tearDown() throws Exception {
        // getInstance may return null here, so teardown checks before stopping and unregistering.
        final AutoConnectManager manager = AutoConnectManager.getInstance();
        if (manager != null) {
            manager.stop();
            EventBusFactory.getSystemBus().unregister(manager);
        }
        // Clears the private static singleton by reflection, so the next test's application builds
        // a new manager and does not reuse this stopped one.
        setStatic(AutoConnectManager.class, "instance", null);
        // Ends every simulated robot created in this test, so none keep advertising into the next
        // one.
        SimulatedRobot.releaseAll();
    }

    @Test
    public void foregroundConnectsTheSavedRobotThatAdvertisesButNotOneNeedingAnUpdate() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Started by the app's onCreate; Bluetooth was off, so it stopped again.
        assertTrue(AutoConnectManager.getInstance().isStopped());

        SimulatedBluetooth.setEnabled(true);
        final SimulatedRobot saved = upToDate(new SimulatedRobot("AA:BB:CC:00:01:01", RobotType.DASH, "Saved"));
        final SimulatedRobot stranger = upToDate(new SimulatedRobot("AA:BB:CC:00:01:02", RobotType.DASH, "Stranger"));
        final SimulatedRobot old = new SimulatedRobot("AA:BB:CC:00:01:03", RobotType.DOT, "Old"); // 1.0.0: optional update
        old.startAdvertising();

        // Earlier connections saved these two, as the discovery dialog does.
        final RobotManagerImpl robots = (RobotManagerImpl) RobotManagerFactory.getRobotManager(app);
        // One short scan gives real Robot objects for the save helper; 300 ms of looper time lets
        // the simulated adverts arrive before the scan stops.
        robots.startScan();
        idle(300);
        robots.stopScan();
        for (Robot robot : robots.getAllDiscoveredRobots()) {
            if (!robot.getName().equals("Stranger")) {
                SharedRobotsHelper.saveConnctedRobotInfo(app, robot, true);
            }
        }

        // Foregrounding starts the manager again, now that Bluetooth is enabled.
        AutoConnectManager.getInstance().appForegrounded();
        assertFalse(AutoConnectManager.getInstance().isStopped());
        // Just over three seconds of looper time lets one pass run to its end.
        idle(3100);
        assertTrue(saved.isConnected());
        idle(3100); // another pass: the robot needing an update stays alone
        assertFalse(old.isConnected());
        assertFalse(stranger.isConnected());
        assertFalse(AutoConnectManager.getInstance().isStopped()); // still looking for a DOT

        // Stopping in the middle of a pass ends its scan.
        assertTrue(robots.isScanning());
        // Stopping must end the current pass's scan at once, since the next line checks without
        // idling.
        AutoConnectManager.getInstance().stop();
        assertFalse(robots.isScanning());
    }

    @Test
    public void aRobotConnectedWhileSearchingLeavesOnePassRunning() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SimulatedBluetooth.setEnabled(true);
        final SimulatedRobot dot = upToDate(new SimulatedRobot("AA:BB:CC:00:01:11", RobotType.DOT, "Saved"));
        upToDate(new SimulatedRobot("AA:BB:CC:00:01:12", RobotType.DASH, "Stranger"));
        final RobotManagerImpl robots = (RobotManagerImpl) RobotManagerFactory.getRobotManager(app);
        robots.startScan();
        idle(300);
        robots.stopScan();
        Robot stranger = null;
        for (Robot robot : robots.getAllDiscoveredRobots()) {
            if (robot.getName().equals("Saved")) {
                SharedRobotsHelper.saveConnctedRobotInfo(app, robot, true);
            } else {
                stranger = robot;
            }
        }
        // The saved DOT goes quiet, so the pass that foregrounding starts finds nothing to connect
        // at first.
        dot.stopAdvertising();

        AutoConnectManager.getInstance().appForegrounded();
        // Connecting another robot while a pass runs must not start a second loop of passes; the
        // log check at the end shows that none fired later.
        stranger.connect(app); // by hand, while the pass runs
        idle(100);
        assertTrue(stranger.isConnected());
        dot.startAdvertising();
        // Ten seconds of looper time covers several passes after the DOT advertises again.
        idle(10000);
        assertTrue(dot.isConnected());
        // With its only saved robot connected, the manager stops on its own.
        assertTrue(AutoConnectManager.getInstance().isStopped());
        // No pass of a second loop is left to fire into the stopped machine.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AutoConnectManager")) {
            // Any log line under the manager's tag that starts with this phrase fails the test,
            // and that line becomes the failure message.
            assertFalse(item.msg, item.msg.startsWith("Unknown trigger"));
        }
    }

    /**
     * Firmware 1.1.0 and resource version 2 make a robot need no update, unlike the 1.0.0 robot
     * above; it starts advertising at once.
     */
    private static SimulatedRobot upToDate(SimulatedRobot robot) {
        robot.setFirmwareVersion("1.1.0");
        robot.setResourceVersion(2);
        robot.startAdvertising();
        return robot;
    }

    /**
     * Sets a static field, private ones included, so the target object is null.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
