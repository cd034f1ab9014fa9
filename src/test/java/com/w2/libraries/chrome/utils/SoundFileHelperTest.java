/*
 * Checks one recording slot under the app's files dir from start to end. The helper builds the
 * path "sounds/records/VOICE3.pcm" and creates its parent directory. An empty slot reads as null,
 * a written slot returns its exact bytes, and removal returns true once, then false.
 */
package com.w2.libraries.chrome.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundFileHelperTest {

    @Test
    public void recordingSlotLivesUnderRecords() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String path = SoundFileHelper.getFullPathToAudioFile(app, "sounds", 3);
        assertEquals(new File(app.getFilesDir(), "sounds/records/VOICE3.pcm").getPath(), path);
        assertTrue(new File(path).getParentFile().isDirectory());

        // Nothing has been written yet, so the slot reads as null rather than as an empty array.
        assertNull(SoundFileHelper.getContentForRecordWithIndex(app, "sounds", 3));
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, SoundFileHelper.getContentForRecordWithIndex(app, "sounds", 3));
        // Slot 4 was never written, so it stays null even while slot 3 holds data.
        assertNull(SoundFileHelper.getContentForRecordWithIndex(app, "sounds", 4));

        assertTrue(SoundFileHelper.removeUserRecordForSlot(app, "sounds", 3));
        assertFalse(SoundFileHelper.removeUserRecordForSlot(app, "sounds", 3));
        assertNull(SoundFileHelper.getContentForRecordWithIndex(app, "sounds", 3));
    }
}
