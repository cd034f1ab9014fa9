/*
 * Connects one DASH robot and fills a RobotCommandSet with eye ring, speaker, power and launcher
 * commands. It sends the set once and checks that the robot receives a single JSON object keyed by
 * component name. The second eye ring takes the place of the first, so exactly four keys arrive.
 * The main looper is run for 100 ms after the send so that delivery can finish before the robot's
 * received commands are read.
 */
package com.w2.api.engine.operators;

import static org.junit.Assert.assertEquals;

import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.LauncherFling;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.libraries.chrome.TestSupport;
import com.w2.stubs.robot.SimulatedRobot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RobotCommandSetTest {

    @After
    public void tearDown() {
        // releaseAll is static, so robots from this test would otherwise remain for the next one.
        SimulatedRobot.releaseAll();
    }

    @Test
    public void eyeRingSpeakerPowerAndLauncherReachTheRobotAsOneJsonObject() throws Exception {
        final SimulatedRobot dash = new SimulatedRobot("AA:BB:CC:00:04:01", RobotType.DASH, "Dashy");
        final Robot robot = TestSupport.connect(dash).get(0);

        // Twelve flags, one per LED index. Only the first and the last are lit, which matches the
        // index array asserted below.
        final boolean[] leds = new boolean[12];
        leds[0] = true;
        leds[11] = true;
        final RobotCommandSet set = RobotCommandSet.emptySet();
        set.addCommandEyeRing(new EyeRing("wink"));
        // The second eye ring replaces the first, so the "wink" animation is not what arrives.
        set.addCommandEyeRing(new EyeRing(1.5, leds)); // replaces the first; brightness stops at 1
        set.addCommandSound(new Speaker(" cool ", 0.5));
        set.addCommand(RobotCommandIdInternal.POWER, new SetPower(SetPower.State.RESET_PERIPHERALS));
        set.addCommand(RobotCommandIdInternal.LAUNCHER, new LauncherFling(0.75));
        robot.sendCommandSet(set);
        TestSupport.idle(100);

        final JSONObject received = dash.getReceivedCommands().get(0);
        // The LED flags arrive unchanged and the brightness of 1.5 arrives as 1. The animation
        // field holds whatever the brightness-and-LED constructor writes.
        assertEquals("{\"animation\":65535,\"brightness\":1,\"index\":"
                     + "[true,false,false,false,false,false,false,false,false,false,false,true]}",
                     received.getJSONObject("EYE_RING").toString());
        // The name " cool " was trimmed, upper-cased and given the default SYST directory.
        assertEquals("SYST/COOL", received.getJSONObject("SPEAKER").getString("file"));
        assertEquals(0.5, received.getJSONObject("SPEAKER").getDouble("volume"), 0);
        assertEquals("{\"state\":\"RESET_PERIPHERALS\"}", received.getJSONObject("POWER").toString());
        assertEquals("{\"cm_s\":0.75}", received.getJSONObject("LAUNCHER").toString());
        // The power and launcher commands, added by internal id, travel in the same object as the
        // public ones.
        assertEquals(4, received.length());
    }
}
