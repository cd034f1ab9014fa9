/*
 * Shared set-up for the update tests. It clears the UpdateManager and WWConfiguration singletons
 * by reflection and, when asked, rebuilds them for the current Robolectric application. It also
 * writes a resources archive and a matching buildInfo.json. Callers must write the archive first
 * and pass it to buildInfo, because the JSON carries the archive's MD5.
 */
package com.w2.libraries.chrome.update;

import android.app.Application;

import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.utils.LocaleUtility;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared set-up for the update tests: fresh singletons for this test's app, builds as the server ships them. */
public final class UpdateTestSupport {

    /**
     * Drops the singletons an earlier test in this sandbox made and, if asked, builds them for this test's app
     * as WWApplication.onCreate does, with the update check marked as just done.
     */
    public static void resetSingletons(boolean initialize) throws Exception {
        // Both classes hold their instance in a static field named sInstance. Setting it to null
        // lets the next initialize build a new instance for this test's application.
        for (Class<?> c : new Class<?>[] {UpdateManager.class, WWConfiguration.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Resets any forced language, so a language forced by one test does not carry into
        // another.
        LocaleUtility.setForceLang(null);
        if (initialize) {
            Application app = RuntimeEnvironment.getApplication();
            WWConfiguration.initialize(app);
            // The check time is set before UpdateManager.initialize runs, so the manager starts
            // with the check already done.
            WWConfiguration.getInstance().setLastUpdateCheckTimeMS(System.currentTimeMillis());
            UpdateManager.initialize(app);
        }
    }

    /** A resources.wwz as the server ships it: resources/resources_en/DashUpdate.json and its file. */
    public static File resourcesArchive(File file, String nameOnRobot) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Directory entries come before the files, so an extractor meets the folders before it
            // writes into them; the JSON lists one operation mapping new.bin, 700 zero bytes, to
            // nameOnRobot.
            for (String dir : new String[] {"resources/", "resources/resources_en/"}) {
                zip.putNextEntry(new ZipEntry(dir));
            }
            zip.putNextEntry(new ZipEntry("resources/resources_en/DashUpdate.json"));
            zip.write(("{\"operations\":[{\"file\":\"new.bin\",\"nameOnRobot\":\"" + nameOnRobot + "\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("resources/resources_en/new.bin"));
            zip.write(new byte[700]);
        }
        return file;
    }

    /** buildInfo.json for build and resource versions; the hash is the archive's MD5 as the cache checks it. */
    public static String buildInfo(String build, int resources, File archive) throws Exception {
        // %032x keeps leading zeros that BigInteger drops. A digest whose first byte is 0x0a gives
        // "0a..." and not "a...", so the hash is always 32 digits.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(Files.readAllBytes(archive.toPath()))));
        // The same version and resource number fill both the build fields and the en locale entry.
        return "{\"buildVersion\":\"" + build + "\",\"resourceBundleVersion\":" + resources
                + ",\"resourceBundleHash\":\"" + hash + "\",\"locales\":{\"en\":{\"firmwareVersion\":\""
                + build + "\",\"resourceVersion\":" + resources + "}}}";
    }

    private UpdateTestSupport() {
    }
}
