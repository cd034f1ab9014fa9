package com.w2.libraries.chrome.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.stubs.robot.SimulatedBluetooth;
import com.w2.stubs.robot.SimulatedRobot;
import com.w2.utils.LocaleUtility;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared set-up for the update tests: fresh singletons for this test's app, connected stand-in robots. */
public final class UpdateTestSupport {

    /**
     * Drops the singletons an earlier test in this sandbox made and, if asked, builds them for this test's app
     * as WWApplication.onCreate does, with the update check marked as just done.
     */
    public static void resetSingletons(boolean initialize) throws Exception {
        for (Class<?> c : new Class<?>[] {UpdateManager.class, WWConfiguration.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        LocaleUtility.setForceLang(null);
        if (initialize) {
            Application app = RuntimeEnvironment.getApplication();
            WWConfiguration.initialize(app);
            WWConfiguration.getInstance().setLastUpdateCheckTimeMS(System.currentTimeMillis());
            UpdateManager.initialize(app);
        }
    }

    /** Runs the main looper and lets other threads work until the condition holds; fails after the timeout. */
    public static void waitUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Connects each robot (advertising first) and returns the app's robots in the same order. */
    public static List<RobotImpl> connect(SimulatedRobot... robots) throws Exception {
        SimulatedBluetooth.setEnabled(true);
        RobotManagerImpl manager =
                (RobotManagerImpl) RobotManagerFactory.getRobotManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        for (SimulatedRobot robot : robots) {
            robot.startAdvertising();
        }
        idle(300);
        List<RobotImpl> result = new ArrayList<>();
        for (SimulatedRobot robot : robots) {
            for (Robot found : manager.getAllDiscoveredRobots()) {
                if (((RobotImpl) found).getAddress().equals(robot.getAddress())) {
                    found.connect(RuntimeEnvironment.getApplication());
                    result.add((RobotImpl) found);
                }
            }
        }
        idle(100);
        manager.stopScan();
        return result;
    }

    /** A resources.wwz as the server ships it: resources/resources_en/DashUpdate.json and its file. */
    public static File resourcesArchive(File file, String nameOnRobot) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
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
        String hash = new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(Files.readAllBytes(archive.toPath()))).toString(16);
        return "{\"buildVersion\":\"" + build + "\",\"resourceBundleVersion\":" + resources
                + ",\"resourceBundleHash\":\"" + hash + "\",\"locales\":{\"en\":{\"firmwareVersion\":\""
                + build + "\",\"resourceVersion\":" + resources + "}}}";
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private UpdateTestSupport() {
    }
}
