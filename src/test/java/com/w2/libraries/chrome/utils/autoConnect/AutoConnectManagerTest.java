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

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = AutoConnectManagerTest.AutoConnectApplication.class)
public class AutoConnectManagerTest {

    /** An app that keeps startAutoConnectManagerOnCreate true. */
    public static class AutoConnectApplication extends WWApplication {
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetSavedRobots();
    }

    @After
    public void tearDown() throws Exception {
        final AutoConnectManager manager = AutoConnectManager.getInstance();
        if (manager != null) {
            manager.stop();
            EventBusFactory.getSystemBus().unregister(manager);
        }
        setStatic(AutoConnectManager.class, "instance", null);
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
        robots.startScan();
        idle(300);
        robots.stopScan();
        for (Robot robot : robots.getAllDiscoveredRobots()) {
            if (!robot.getName().equals("Stranger")) {
                SharedRobotsHelper.saveConnctedRobotInfo(app, robot, true);
            }
        }

        AutoConnectManager.getInstance().appForegrounded();
        assertFalse(AutoConnectManager.getInstance().isStopped());
        idle(3100);
        assertTrue(saved.isConnected());
        idle(3100); // another pass: the robot needing an update stays alone
        assertFalse(old.isConnected());
        assertFalse(stranger.isConnected());
        assertFalse(AutoConnectManager.getInstance().isStopped()); // still looking for a DOT
    }

    private static SimulatedRobot upToDate(SimulatedRobot robot) {
        robot.setFirmwareVersion("1.1.0");
        robot.setResourceVersion(2);
        robot.startAdvertising();
        return robot;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
