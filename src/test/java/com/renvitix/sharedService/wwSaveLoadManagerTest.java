/*
 * Exercises wwSaveLoadManager's static file helpers in the app files dir. It saves and loads
 * non-ASCII text through both the String-path and File overloads and expects null for missing
 * files. It also checks recursive copying and deleting of a directory tree, and an unzip that
 * writes entries only inside the target folder and reports false for a missing archive.
 */
package com.renvitix.sharedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class wwSaveLoadManagerTest {

    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void saveLoadCopyAndDeleteAFolder() throws Exception {
        File src = new File(dir, "src/sub");
        // mkdirs returns true only when it created the directories, so they must not exist
        // beforehand.
        assertTrue(src.mkdirs());
        wwSaveLoadManager.save("héllo", new File(src, "a.txt").getPath());
        // The non-ASCII character checks that save and load use the same encoding.
        assertEquals("héllo", wwSaveLoadManager.load(new File(src, "a.txt").getPath()));
        assertNull(wwSaveLoadManager.load(new File(src, "missing.txt")));
        assertNull(wwSaveLoadManager.loadInputStream(new File(src, "missing.txt")));

        File copy = new File(dir, "copy");
        // Copying folder "src" brings its subfolder along, so src/sub/a.txt appears as
        // copy/sub/a.txt.
        assertTrue(wwSaveLoadManager.copyFile(new File(dir, "src"), copy.getPath()));
        assertEquals("héllo", wwSaveLoadManager.load(new File(copy, "sub/a.txt")));
        // A missing source gives false rather than an exception.
        assertFalse(wwSaveLoadManager.copyFile(new File(dir, "none"), copy));

        assertTrue(wwSaveLoadManager.delete(copy));
        assertFalse(copy.exists());
        // Deleting the copy must leave the source tree untouched.
        assertTrue(new File(src, "a.txt").exists());
    }

    @Test
    public void unzipSkipsAnEntryOutsideTheFolder() throws Exception {
        File zip = new File(dir, "bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entries mix a directory, a file inside it, parent-relative paths that would land
            // in "bundles" beside the target, and a plain top-level file.
            for (String name : new String[]{"d/", "d/a.txt", "../evil.txt", "../up/", "../side/e.txt", "b.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    // Each file holds its own entry name, so the loads below can tell the files
                    // apart.
                    out.write(name.getBytes());
                }
                out.closeEntry();
            }
        }
        File bundle = new File(dir, "bundles/one");

        // unzip still reports true when it has skipped entries.
        assertTrue(wwSaveLoadManager.unzip(zip.getPath(), bundle.getPath()));
        assertEquals("d/a.txt", wwSaveLoadManager.load(new File(bundle, "d/a.txt")));
        assertEquals("b.txt", wwSaveLoadManager.load(new File(bundle, "b.txt")));
        // "../evil.txt" resolved against bundles/one would be bundles/evil.txt, so its absence
        // shows the entry was skipped.
        assertFalse(new File(dir, "bundles/evil.txt").exists());
        assertFalse(new File(dir, "bundles/up").exists());
        assertFalse(new File(dir, "bundles/side").exists());

        assertFalse(wwSaveLoadManager.unzip(new File(dir, "none.zip").getPath(), bundle.getPath()));
    }
}
