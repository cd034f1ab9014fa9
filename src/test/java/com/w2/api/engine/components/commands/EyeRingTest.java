/*
 * Checks EyeRing's JSON round trip: the LED bitmap and brightness a ring writes come back
 * unchanged through parseJson. A named animation is written as a number with no index. The tests
 * also pin how parseJson reads an index object or a short array, and how it clamps or ignores
 * brightness. Finally they pin which bad inputs throw. The leds helper renders the twelve LEDs as
 * a string of 0s and 1s, LED 0 first.
 */
package com.w2.api.engine.components.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyeRingTest {

    private static String leds(EyeRing ring) {
        StringBuilder sb = new StringBuilder();
        // Twelve LEDs, at indices 0 to 11.
        for (int i = 0; i < 12; i++) {
            sb.append(ring.getLedValue(i) ? '1' : '0');
        }
        return sb.toString();
    }

    @Test
    public void bitmapGoesToJsonAndBack() throws Exception {
        EyeRing ring = new EyeRing(0.5, new boolean[12]);
        ring.setLedValue(0, true);
        ring.setLedValue(11, true);
        JSONObject json = ring.toJson();
        EyeRing back = new EyeRing();
        back.parseJson(json);
        assertEquals("100000000001", leds(back));
        assertEquals(0.5, back.getBrightness(), 0);
        // Identical strings show that toJson and parseJson reverse each other for a bitmap ring.
        assertEquals(json.toString(), back.toJson().toString());
    }

    @Test
    public void animationsAndIndexForms() throws Exception {
        JSONObject wink = new EyeRing(EyeRing.EYEANIM_WINK_FILE).toJson();
        // The wink animation is sent as number 2 with no index; swirl is 0 and full blink is 1.
        assertEquals(2, wink.getInt("animation"));
        assertFalse(wink.has("index"));
        assertEquals(0, new EyeRing(EyeRing.EYEANIM_SWIRL_FILE).toJson().getInt("animation"));
        assertEquals(1, new EyeRing(EyeRing.EYEANIM_FULL_BLINK_FILE).toJson().getInt("animation"));
        // An unknown animation name is sent as a bitmap with all LEDs off.
        assertEquals("[false,false,false,false,false,false,false,false,false,false,false,false]",
                     new EyeRing("spin").toJson().getJSONArray("index").toString());

        // Object form: "12" is LED 0, out-of-range and non-numeric keys are skipped; no
        // brightness means full.
        EyeRing ring = new EyeRing();
        ring.parseJson(new JSONObject("{\"index\":{\"12\":true,\"3\":true,\"13\":true,\"x\":true}}"));
        assertEquals("100100000000", leds(ring));
        // An index object without brightness sets brightness to full.
        assertEquals(1, ring.getBrightness(), 0);
        // A short array sets only its LEDs; brightness is clamped.
        ring.parseJson(new JSONObject().put("index", new JSONArray("[false,true]")).put("brightness", 1.5));
        assertEquals("010000000000", leds(ring));
        // 1.5 is clamped to 1.
        assertEquals(1, ring.getBrightness(), 0);
        // Without "index" nothing changes.
        ring.parseJson(new JSONObject("{\"brightness\":0.2}"));
        assertEquals("010000000000", leds(ring));
        // Without "index", the brightness 0.2 is ignored too, so it stays at 1.
        assertEquals(1, ring.getBrightness(), 0);

        // A non-boolean LED value throws JSONException, and LED 12 is past the last index, 11.
        assertThrows(JSONException.class, () -> ring.parseJson(new JSONObject("{\"index\":{\"1\":\"on\"}}")));
        assertThrows(IllegalArgumentException.class, () -> ring.setLedValue(12, true));
    }
}
