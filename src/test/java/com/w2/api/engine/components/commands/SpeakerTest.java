/*
 * Checks how a Speaker command turns a sound name, an optional directory and a volume into JSON
 * and back. Both parts are upper-cased and written as the directory, a slash, then the name. The
 * volume is capped at 1 and defaults to 1 when absent. A name or directory that is too long raises
 * an APIException with its own error code, and parseJson rethrows it wrapped in a JSONException.
 */
package com.w2.api.engine.components.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.w2.api.engine.errorhandling.APIException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    @Test
    public void soundGoesToJsonAndBack() throws Exception {
        // A volume of 1.7 is capped at 1.0.
        assertEquals(1.0, new Speaker(" cool ", 1.7).toJson().getDouble("volume"), 0);

        // parseJson reads "DDDD/NAME": the directory, a separator, then the name.
        Speaker back = new Speaker();
        back.parseJson(new JSONObject("{\"file\":\"user/voice3\",\"volume\":0.7}"));
        // Both parts of the file name come back upper-cased.
        assertEquals("USER/VOICE3", back.toJson().getString("file"));
        assertEquals(0.7, back.getVolume(), 0);
        // What toJson writes, parseJson reads back whole.
        Speaker again = new Speaker();
        again.parseJson(back.toJson());
        assertEquals("USER/VOICE3", again.toJson().getString("file"));
        // No volume is full volume; no file is sent as "".
        back.parseJson(new JSONObject("{}"));
        assertEquals("", back.toJson().getString("file"));
        assertEquals(1.0, back.getVolume(), 0);
    }

    @Test
    public void namesArePaddedOrRejected() throws Exception {
        // The second argument is the directory. "ab" is padded on the left with X to four
        // characters, and the blank name becomes a single "X".
        assertEquals("XXAB/X", new Speaker("  ", "ab").toJson().getString("file"));
        // With only a name, the directory is SYST. Fourteen characters is the longest name
        // accepted.
        assertEquals("SYST/ABCDEFGHIJKLMN", new Speaker("abcdefghijklmn").toJson().getString("file"));

        // Fifteen characters fails. The description quotes the name and gives the limit 14.
        APIException name = assertThrows(APIException.class, () -> new Speaker("abcdefghijklmno"));
        assertEquals(APIException.ErrorCode.SOUND_FILENAME_TOO_LONG, name.getErrorCode());
        assertTrue(name.getDescription().contains("\"abcdefghijklmno\"") && name.getDescription().contains("14"));
        // A five-character directory fails, so directories hold at most four characters.
        APIException dir = assertThrows(APIException.class, () -> new Speaker("cool", "syste"));
        assertEquals(APIException.ErrorCode.SOUND_DIRECTORYNAME_TOO_LONG, dir.getErrorCode());

        // In parseJson the error becomes a JSONException; the volume is already applied.
        Speaker speaker = new Speaker("cool");
        JSONException e = assertThrows(JSONException.class,
                () -> speaker.parseJson(new JSONObject("{\"file\":\"SYST/ABCDEFGHIJKLMNO\",\"volume\":0.3}")));
        assertTrue(e.getCause() instanceof APIException);
        // A failed parse leaves the object partly updated: the volume changed even though the file
        // did not.
        assertEquals(0.3, speaker.getVolume(), 0);
    }
}
