/*
 * Checks the firmware and resource cache against the firmware.zip bundled in the app's assets. A
 * fresh cache unpacks that bundle, and setCache replaces the build info and resources only when
 * the archive's MD5 matches the hash in the build info. Every step shares one cache instance, so
 * each one starts from the state the step before left. bundled reads the expected bytes straight
 * from the asset zip for comparison.
 */
package com.w2.libraries.chrome.update.cache;

import static com.w2.libraries.chrome.update.UpdateTestSupport.buildInfo;
import static com.w2.libraries.chrome.update.UpdateTestSupport.resourcesArchive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;
import com.w2.utils.LocaleUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FirmwareResourceCacheTest {

    /**
     * Scans the asset zip for the entry firmware/<name> and returns its bytes; if no entry
     * matches, the test fails with the name as its message.
     */
    private static byte[] bundled(Application app, String name) throws Exception {
        try (InputStream in = app.getAssets().open("firmware/firmware.zip");
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("firmware/" + name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    return out.toByteArray();
                }
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void firstStartUnpacksBundleAndSetCacheReplacesItOnlyWithMatchingResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocaleUtility.setForceLang(null);
        // Built directly, without UpdateManager, so this test does not touch the singletons.
        FirmwareResourceCache cache = new FirmwareResourceCache();
        // On first start init unpacks the bundled zip, which supplies the 1.1.0 build checked
        // next.
        cache.init(app);

        assertEquals("1.1.0", cache.getVersionInfo().getBuildVersion());
        CachedFirmware dash = cache.getDfuFirmware(RobotTypeInternal.DASH_DFU);
        assertArrayEquals(bundled(app, "DFU_Dash.wwfw"), dash.getFirmware());
        assertEquals(new File(app.getCacheDir(), "firmware/DFU_Dash.wwfw").getPath(), dash.getFirmwarePath());
        assertArrayEquals(bundled(app, "DFU_Dot.wwfw"), cache.getDfuFirmware(RobotTypeInternal.DOT_DFU).getFirmware());
        assertArrayEquals(bundled(app, "DFU_Cue.zip"), cache.getDfuFirmware(RobotTypeInternal.CUE_DFU).getFirmware());
        // Only the DFU robot types map to firmware, so DASH gets null; UNKNOWN likewise has no
        // resources.
        assertNull(cache.getDfuFirmware(RobotTypeInternal.DASH));
        assertNull(cache.getResource(RobotType.UNKNOWN));

        // Resources are read from a per-bundle copy, updating_resources/<version>_<hash>/resources_<lang>.
        CachedResource resource = cache.getResource(RobotType.DASH);
        assertTrue(resource.getResource().contains("DASHSOUNDS"));
        // The folder name joins resource version 2 and the bundle hash, so each bundle is
        // extracted into its own copy.
        assertEquals(new File(app.getCacheDir(), "updating_resources/2_6ba0d705f1f7a20929e996baafa5fa6e/resources_en"),
                resource.getBaseDir());
        assertArrayEquals(bundled(app, "resources/resources_en/dash_sounds.bin"),
                Files.readAllBytes(new File(resource.getBaseDir(), "dash_sounds.bin").toPath()));
        assertTrue(cache.getResource(RobotType.DOT).getResource().contains("DOTSOUNDS"));

        // A resources archive that does not match the build's MD5 keeps the old cache; the inputs are gone.
        File dir = Files.createTempDirectory(app.getCacheDir().toPath(), "dl").toFile();
        File archive = resourcesArchive(new File(dir, "resources.wwz"), "NEWSOUNDS");
        File newDash = new File(dir, "dash");
        Files.write(newDash.toPath(), new byte[] {7, 7, 7});
        // Setting the hash to "0" guarantees a mismatch while the rest of the build info stays
        // valid.
        String info = buildInfo("1.2.0", 3, archive).replaceAll("\"resourceBundleHash\":\"\\w+\"",
                "\"resourceBundleHash\":\"0\"");
        // Even though the archive is rejected, setCache deletes the files passed to it, as the
        // last assertion of this step shows.
        cache.setCache(FirmwareResourceVersionInfo.parseJsonData(info), newDash, null, null, archive);
        assertEquals("1.1.0", cache.getVersionInfo().getBuildVersion());
        assertArrayEquals(bundled(app, "DFU_Dash.wwfw"), cache.getDfuFirmware(RobotTypeInternal.DASH_DFU).getFirmware());
        assertFalse(newDash.exists() || archive.exists());

        // A matching archive without new firmware: new build info and resources, firmware kept.
        archive = resourcesArchive(new File(dir, "resources.wwz"), "NEWSOUNDS");
        // The hash now matches and no firmware is passed, so the build info and resources move to
        // 1.2.0 while every firmware stays the bundled one.
        cache.setCache(FirmwareResourceVersionInfo.parseJsonData(buildInfo("1.2.0", 3, archive)),
                null, null, null, archive);
        assertEquals("1.2.0", cache.getVersionInfo().getBuildVersion());
        // The new build info is written to firmware/buildInfo.json on disk as well as held in
        // memory.
        assertEquals("1.2.0", FirmwareResourceVersionInfo.parseJsonData(new String(Files.readAllBytes(
                new File(app.getCacheDir(), "firmware/buildInfo.json").toPath()))).getBuildVersion());
        assertArrayEquals(bundled(app, "DFU_Dot.wwfw"), cache.getDfuFirmware(RobotTypeInternal.DOT_DFU).getFirmware());
        assertArrayEquals(bundled(app, "DFU_Cue.zip"), cache.getDfuFirmware(RobotTypeInternal.CUE_DFU).getFirmware());
        assertTrue(cache.getResource(RobotType.DASH).getResource().contains("NEWSOUNDS"));

        // An archive whose MD5 starts with a zero digit matches its 32-digit hash.
        int n = 0;
        // Rebuilds the archive with a new suffix until its hash starts with the digit 0. The
        // pre-increment makes every attempt differ, which checks that the cache compares the full
        // zero-padded form.
        do {
            archive = resourcesArchive(new File(dir, "resources.wwz"), "ZEROSOUNDS" + ++n);
        } while (!buildInfo("1.3.0", 4, archive).contains("\"resourceBundleHash\":\"0"));
        cache.setCache(FirmwareResourceVersionInfo.parseJsonData(buildInfo("1.3.0", 4, archive)),
                null, null, null, archive);
        assertEquals("1.3.0", cache.getVersionInfo().getBuildVersion());
        assertTrue(cache.getResource(RobotType.DASH).getResource().contains("ZEROSOUNDS" + n));

        // An entry that cannot be written (here its folder is missing) fails the whole update.
        archive = new File(dir, "resources.wwz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("resources/resources_en/DashUpdate.json"));
            zip.write("{\"operations\":[]}".getBytes());
        }
        // The hash is computed from this very archive, so the rejection comes from extracting, not
        // from the MD5 check, and the version stays at 1.3.0.
        cache.setCache(FirmwareResourceVersionInfo.parseJsonData(buildInfo("1.4.0", 5, archive)),
                null, null, null, archive);
        assertEquals("1.3.0", cache.getVersionInfo().getBuildVersion());
    }
}
