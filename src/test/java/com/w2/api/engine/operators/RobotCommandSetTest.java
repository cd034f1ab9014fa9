package com.w2.api.engine.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.stubs.robot.SimulatedBluetooth;
import com.w2.stubs.robot.SimulatedRobot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RobotCommandSetTest {

    @After
    public void tearDown() {
        SimulatedRobot.releaseAll();
    }

    @Test
    public void eyeRingSpeakerAndPowerReachTheRobotAsOneJsonObject() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SimulatedBluetooth.setEnabled(true);
        final SimulatedRobot dash = new SimulatedRobot("AA:BB:CC:00:04:01", RobotType.DASH, "Dashy");
        dash.startAdvertising();
        final RobotManagerImpl manager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(app);
        manager.startScan();
        idle(300);
        manager.stopScan();
        final Robot robot = manager.getAllDiscoveredRobots().get(0);
        robot.connect(app);
        idle(100);

        final boolean[] leds = new boolean[12];
        leds[0] = true;
        leds[11] = true;
        final RobotCommandSet set = RobotCommandSet.emptySet();
        set.addCommandEyeRing(new EyeRing("wink"));
        set.addCommandEyeRing(new EyeRing(1.5, leds)); // replaces the first; brightness stops at 1
        set.addCommandSound(new Speaker(" cool ", 0.5));
        set.addCommand(RobotCommandIdInternal.POWER, new SetPower(SetPower.State.RESET_PERIPHERALS));
        robot.sendCommandSet(set);
        idle(100);

        final JSONObject received = dash.getReceivedCommands().get(0);
        assertEquals("{\"animation\":65535,\"brightness\":1,\"index\":"
                     + "[true,false,false,false,false,false,false,false,false,false,false,true]}",
                     received.getJSONObject("EYE_RING").toString());
        assertEquals("{\"file\":\"SYSTCOOL\",\"volume\":0.5}", received.getJSONObject("SPEAKER").toString());
        assertEquals("{\"state\":\"RESET_PERIPHERALS\"}", received.getJSONObject("POWER").toString());
        assertEquals(3, received.length());

        try {
            new Speaker("FIFTEEN_LETTERS", 1.0);
            fail("a sound name of more than 14 characters is refused");
        } catch (APIException e) {
            assertEquals(APIException.ErrorCode.SOUND_FILENAME_TOO_LONG, e.getErrorCode());
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
