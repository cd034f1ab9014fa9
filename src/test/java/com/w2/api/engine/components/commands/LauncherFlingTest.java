/*
 * Checks that a LauncherFling command writes its power under the "cm_s" key, clamped into the
 * range 0 to 1, and that parseJson reads it back.
 */
package com.w2.api.engine.components.commands;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherFlingTest {

    @Test
    public void powerGoesToJsonAndBack() throws Exception {
        // 1.4 comes out as 1.0 and -0.2 as 0.0, so values outside 0 to 1 are clamped on the way in
        // or on the way out.
        assertEquals(1.0, new LauncherFling(1.4).toJson().getDouble("cm_s"), 0);
        assertEquals(0.0, new LauncherFling(-0.2).toJson().getDouble("cm_s"), 0);

        LauncherFling back = new LauncherFling();
        back.parseJson(new LauncherFling(0.6).toJson());
        assertEquals(0.6, back.getPower(), 0);
        // An object without "cm_s" sets the power to 0 rather than keeping the earlier 0.6.
        back.parseJson(new JSONObject());
        assertEquals(0.0, back.getPower(), 0);
    }
}
