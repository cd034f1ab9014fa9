/*
 * Checks AssetsFileManager against the app's bundled assets. With a root folder it lists files
 * under that folder, tests whether they exist, and reads them as bytes, text and JSON, joining
 * name and extension. A missing file reads as zero bytes and fails when parsed as JSON, and saving
 * and deleting throw UnsupportedOperationException.
 */
package com.w2.libraries.chrome.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsFileManagerTest {

    @Test
    public void readsAssetsUnderItsRootAndRefusesWrites() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AssetsFileManager assets = new AssetsFileManager(app, "compatibility");
        assertArrayEquals(new String[]{"appCompatibility.json"}, assets.getAllFileNames());
        assertTrue(assets.isFileExist("appCompatibility", "json"));
        assertEquals("1.0.0", assets.loadFileAsJson("appCompatibility", "json")
                .getJSONObject("appMinimumRobotFWVersions").getString("en"));
        // No root and no extension: the name is used as it is.
        assertEquals(assets.loadFileAsString("appCompatibility", "json"),
                new AssetsFileManager(app).loadFileAsString("compatibility/appCompatibility.json", ""));

        // With an empty extension the bare name appCompatibility is not found under the root.
        assertFalse(assets.isFileExist("appCompatibility", ""));
        // A missing file reads as an empty array instead of throwing, which is why parsing it as
        // JSON fails on the next line.
        assertEquals(0, assets.loadFileAsByteArray("missing", "json").length);
        assertThrows(JSONException.class, () -> assets.loadFileAsJson("missing", "json"));
        assertThrows(UnsupportedOperationException.class, () -> assets.saveContentToFile("a", "json", "{}"));
        assertThrows(UnsupportedOperationException.class, () -> assets.deleteFile("appCompatibility", "json"));
    }
}
