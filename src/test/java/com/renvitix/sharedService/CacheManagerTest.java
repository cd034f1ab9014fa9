/*
 * Tests the CacheManager singleton against its file, WWCache.json in the app's external files dir.
 * Each step writes values and then calls init again to reload from disk, so only what reached the
 * file survives. Entries are addressed by component, service and key. clearCache and clearAllCache
 * must also reach the file. A truncated file loads as an empty cache, and later writes replace it.
 */
package com.renvitix.sharedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same instance serves both tests, so in-memory state carries over until init reloads from
     * the file.
     */
    private final CacheManager cache = CacheManager.getInstance();

    @Test
    public void valuesSurviveANewInitAndClearsReachTheFile() {
        cache.init(context);
        cache.setCache("robot", "cmd", "a", "1");
        cache.setCache("robot", "cmd", "b", "2");
        HashMap<String, String> group = new HashMap<>();
        group.put("x", "9");
        cache.setCache("app", "ui", group);
        assertTrue(new File(context.getExternalFilesDir(null), "WWCache.json").isFile());

        cache.init(context);
        assertEquals("1", cache.getVal("robot", "cmd", "a"));
        assertEquals("2", cache.getVal("robot", "cmd", "b"));
        assertEquals("9", cache.getVal("app", "ui", "x"));
        // Both an unknown key and an unknown service give null rather than an exception.
        assertNull(cache.getVal("robot", "cmd", "c"));
        assertNull(cache.getVal("robot", "other", "a"));

        // clearCache drops the whole component/service group, whatever the key.
        cache.clearCache("robot", "cmd", "a");
        cache.init(context);
        // b is gone even though only a was named in clearCache.
        assertNull(cache.getVal("robot", "cmd", "b"));
        assertEquals("9", cache.getVal("app", "ui", "x"));

        cache.clearAllCache();
        cache.init(context);
        assertNull(cache.getVal("app", "ui", "x"));
    }

    @Test
    public void brokenFileStartsEmpty() {
        File file = new File(context.getExternalFilesDir(null), "WWCache.json");
        // The JSON is cut off mid-object, so loading it cannot parse.
        wwSaveLoadManager.save("{\"caches\":[{\"component_service\":\"robot_cmd\"", file);
        cache.init(context);
        assertNull(cache.getVal("robot", "cmd", "a"));

        // A write after a failed load replaces the broken file with valid content.
        cache.setCache("robot", "cmd", "a", "1");
        cache.init(context);
        assertEquals("1", cache.getVal("robot", "cmd", "a"));
    }
}
