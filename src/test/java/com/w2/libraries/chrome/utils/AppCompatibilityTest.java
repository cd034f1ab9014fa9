/*
 * Checks how AppCompatibility reads appCompatibility.json from the application's assets. The
 * bundled file gives the minimums the update tests rely on. A file with missing keys, broken JSON
 * or no file at all falls back to false, "0.0.0" and 0. withAsset writes a one-file APK to the
 * cache directory and wraps the application so that AppCompatibility reads only that APK's assets.
 */
package com.w2.libraries.chrome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppCompatibilityTest {

    @Test
    public void readsTheBundledFileWithDefaultsForAMissingLanguage() {
        AppCompatibility.init(RuntimeEnvironment.getApplication());
        AppCompatibility c = AppCompatibility.getInstance();
        assertFalse(c.getAppIsLocalized());
        assertEquals("1.0.0", c.getAppMinimumRobotFWVersionForLanguage("en"));
        assertEquals(1, c.getAppMinimumRobotResourceVersionForLanguage("en"));
        // fr has no entry in the bundled file, so both its minimums fall back to the defaults.
        assertEquals("0.0.0", c.getAppMinimumRobotFWVersionForLanguage("fr"));
        assertEquals(0, c.getAppMinimumRobotResourceVersionForLanguage("fr"));
    }

    @Test
    public void missingKeysBrokenOrMissingFileGiveDefaults() throws Exception {
        // The resource minimum is given as the string "3" and still comes back as the number 3;
        // the firmware map is missing entirely, so en falls back to "0.0.0".
        AppCompatibility.init(withAsset("{\"appIsLocalized\":true,\"appMinimumRobotResourceVersions\":{\"en\":\"3\"}}"));
        AppCompatibility c = AppCompatibility.getInstance();
        assertTrue(c.getAppIsLocalized());
        assertEquals("0.0.0", c.getAppMinimumRobotFWVersionForLanguage("en"));
        assertEquals(3, c.getAppMinimumRobotResourceVersionForLanguage("en"));

        // A cut-off object and no file at all both reset every value, including appIsLocalized,
        // which the init before this loop set to true.
        for (String broken : new String[]{"{\"appIsLocalized\":", null}) {
            AppCompatibility.init(withAsset(broken));
            c = AppCompatibility.getInstance();
            assertFalse(c.getAppIsLocalized());
            assertEquals("0.0.0", c.getAppMinimumRobotFWVersionForLanguage("en"));
            assertEquals(0, c.getAppMinimumRobotResourceVersionForLanguage("en"));
        }
    }

    /** An application context whose assets hold only the given compatibility file (none for null). */
    private static Context withAsset(String json) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // nanoTime gives each call its own APK, so the loop's second call does not overwrite a
        // file made by the first.
        File apk = new File(app.getCacheDir(), "compat" + System.nanoTime() + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // For null, an unrelated asset is written, so the APK holds an entry but no
            // compatibility file.
            zip.putNextEntry(new ZipEntry(json == null ? "assets/other.txt" : "assets/compatibility/appCompatibility.json"));
            zip.write(json == null ? new byte[0] : json.getBytes());
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Context withAssets = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // The replaced assets sit on the context that getApplicationContext returns, so the test
        // relies on init reading its assets through the application context.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return withAssets;
            }
        };
    }
}
