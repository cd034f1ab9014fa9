/*
 * Drives the update manager against simulated robots and a local update server under Robolectric.
 * One test checks which update option each connected robot gets. Another checks that a CUE robot
 * in DFU mode hands its cached zip to the DFU service. The third checks the timed background
 * download and that a failed download leaves the cache as it was. Each test first resets the
 * shared singletons through UpdateTestSupport, and tearDown releases the simulated robots and
 * stops the server, so no test depends on what an earlier one left. The helpers build robots with
 * given versions, write builds in the layout the server serves, and read back the cached build
 * version.
 */
package com.w2.libraries.chrome.update;

import static com.w2.libraries.chrome.update.UpdateManager.RobotUpdateOption.UPDATE_NONE;
import static com.w2.libraries.chrome.update.UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL;
import static com.w2.libraries.chrome.update.UpdateManager.RobotUpdateOption.UPDATE_REQUIRED;
import static com.w2.libraries.chrome.update.UpdateTestSupport.buildInfo;
import static com.w2.libraries.chrome.update.UpdateTestSupport.resourcesArchive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.TestSupport;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.stubs.robot.SimulatedRobot;
import com.w2.stubs.server.UpdateServer;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Set only by the background-download test; the other tests leave it null, which is why
     * tearDown checks before stopping it.
     */
    private UpdateServer mServer;

    @After
    public void tearDown() {
        // Runs after every test, so robots connected by one test are not still around for the
        // next.
        SimulatedRobot.releaseAll();
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Builds a Dash whose address and name come from n, e.g. n = 3 gives "AA:BB:CC:00:01:03" and
     * "Dash3"; n must be a single digit or the address gains an extra character.
     */
    private static SimulatedRobot robot(int n, String firmware, int resources, String locale) {
        SimulatedRobot robot = new SimulatedRobot("AA:BB:CC:00:01:0" + n, RobotType.DASH, "Dash" + n);
        robot.setFirmwareVersion(firmware);
        robot.setResourceVersion(resources);
        robot.setLocale(locale);
        return robot;
    }

    /** The app's minimum for "en" is 1.0.0 / 1, the bundled build gives 1.1.0 / 2. */
    @Test
    public void updateOptionFollowsMinimumAndCachedVersionsPerLocale() throws Exception {
        // true rebuilds the singletons for this app with the last update check set to now, so the
        // manager starts from the bundled build 1.1.0 / 2.
        UpdateTestSupport.resetSingletons(true);
        // Reports 0.0.0 / 0 and is in DFU mode; it is passed last, matching the last expected
        // value, UPDATE_REQUIRED.
        SimulatedRobot dfu = robot(9, "0.0.0", 0, "en");
        dfu.setDFU(true);
        // The loop below pairs robots.get(i) with expected[i], so it relies on the list keeping
        // the argument order.
        List<RobotImpl> robots = TestSupport.connect(
                robot(1, "0.9.0", 2, "en"),     // firmware below the minimum
                robot(2, "1.0.0", 2, "en"),     // firmware at the minimum, below the cache
                robot(3, "1.1.0", 2, "en"),     // as cached
                robot(5, "1.1.0", 0, "en"),     // resources below the minimum
                robot(6, "1.1.0", 1, "en"),     // resources at the minimum, below the cache
                robot(7, "1.1.0", 0, "fr"),     // another language: the app is not localized
                dfu);
        // Traced against the en minimum 1.0.0 / 1 and the cached 1.1.0 / 2. Robot 1 at 0.9.0 is
        // below the minimum, so REQUIRED. Robot 2 at 1.0.0 meets it but is below 1.1.0, so
        // OPTIONAL. Robot 3 equals the cache, so NONE. Robot 5 at resources 0 is below 1, so
        // REQUIRED. Robot 6 at 1 is below 2, so OPTIONAL. For fr the minimums default to 0.0.0 /
        // 0, so robot 7 gets NONE.
        UpdateManager.RobotUpdateOption[] expected = {UPDATE_REQUIRED, UPDATE_OPTIONAL, UPDATE_NONE,
                UPDATE_REQUIRED, UPDATE_OPTIONAL, UPDATE_NONE, UPDATE_REQUIRED};
        UpdateManager manager = UpdateManager.getInstance();
        assertFalse(manager.isUpdating()); // no update has run yet
        for (int i = 0; i < expected.length; i++) {
            // The robot's name is the assertion message, so a failure says which robot got the
            // wrong option.
            assertEquals(robots.get(i).getName(), expected[i],
                    manager.getUpdateOptionForFirmwareOrResource(robots.get(i)));
        }

        // Without cached version info nothing newer is offered above the minimum.
        Field cacheField = UpdateManager.class.getDeclaredField("firmwareResourceCache");
        // The private field names must match UpdateManager and its cache class exactly, or
        // getDeclaredField throws NoSuchFieldException.
        cacheField.setAccessible(true);
        Object cache = cacheField.get(manager);
        Field versionInfo = cache.getClass().getDeclaredField("cachedVersionInfo");
        versionInfo.setAccessible(true);
        Object cached = versionInfo.get(cache);
        // With the info gone, robot 2 still meets the minimum and now has nothing newer to compare
        // with, so it drops from OPTIONAL to NONE.
        versionInfo.set(cache, null);
        assertEquals(UPDATE_NONE, manager.getUpdateOptionForFirmwareOrResource(robots.get(1)));
        versionInfo.set(cache, cached); // the manager outlives this test
    }

    /** CUE firmware goes to the Nordic DFU service (which talks to the real device) with the cached zip. */
    @Test
    public void cueRobotInDfuModeStartsTheNordicDfuServiceWithTheCachedZip() throws Exception {
        UpdateTestSupport.resetSingletons(true);
        SimulatedRobot cue = new SimulatedRobot("AA:BB:CC:00:01:21", RobotType.CUE, "Cue");
        cue.setDFU(true);
        // get(0) is the single robot just connected.
        RobotImpl robot = TestSupport.connect(cue).get(0);

        // Robolectric records the started service instead of running it, so the intent can be read
        // back below.
        UpdateManager.getInstance().updateRobotFirmware(robot, null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals("AA:BB:CC:00:01:21", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The firmware path is firmware/DFU_Cue.zip under the app's cache directory, the same file
        // the cache test reads back for CUE_DFU.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware/DFU_Cue.zip").getPath(),
                service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The update counts as running as soon as the service is started; cancelUpdate clears that
        // state again.
        assertTrue(UpdateManager.getInstance().isUpdating());
        UpdateManager.getInstance().cancelUpdate(robot);
        assertFalse(UpdateManager.getInstance().isUpdating());
    }

    /**
     * Writes one build under builds/<id>: a resources archive whose operation names "SOUNDS" plus
     * the id, a buildInfo.json carrying that archive's MD5, and two firmware files holding "dash "
     * or "dot " plus the version. The test can then tell by content which build reached the cache.
     */
    private static void build(File builds, String id, String version, int resources) throws Exception {
        File dir = new File(builds, id);
        dir.mkdirs();
        File archive = resourcesArchive(new File(dir, "resources.wwz"), "SOUNDS" + id);
        Files.write(new File(dir, "buildInfo.json").toPath(), buildInfo(version, resources, archive).getBytes());
        Files.write(new File(dir, "DFU_Dash.wwfw").toPath(), ("dash " + version).getBytes());
        Files.write(new File(dir, "DFU_Dot.wwfw").toPath(), ("dot " + version).getBytes());
    }

    /**
     * Parses the cached buildInfo.json and returns its build version, or an empty string, which
     * never equals a version, when no file has been cached yet.
     */
    private static String cachedBuild() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware/buildInfo.json");
        return file.exists() ? FirmwareResourceVersionInfo.parseJsonData(
                new String(Files.readAllBytes(file.toPath()))).getBuildVersion() : "";
    }

    /** Starts as WWApplication.onCreate does; the stand-in server lists its highest build id first. */
    @Test
    public void backgroundCheckDownloadsNewerBuildOncePerIntervalAndKeepsCacheOnServerError() throws Exception {
        // The app's own start already checked, while no server was up; this start is the first.
        WWConfiguration.getInstance().setLastUpdateCheckTimeMS(0);
        // false only clears the singletons, so the onCreate call below creates them itself, as on
        // a real start.
        UpdateTestSupport.resetSingletons(false);
        // The temp directory is the server's root; each build is a subfolder named by its id.
        File builds = Files.createTempDirectory("builds").toFile();
        build(builds, "2", "1.2.0", 3);
        mServer = new UpdateServer(builds);
        RuntimeEnvironment.getApplication().onCreate();

        // The download runs in the background, so this polls for up to 60 seconds. Checked
        // exceptions are rethrown as AssertionError because the lambda cannot throw them.
        TestSupport.waitUntil(60_000, () -> {
            try {
                return cachedBuild().equals("1.2.0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        assertArrayEquals("dash 1.2.0".getBytes(), Files.readAllBytes(new File(cacheDir, "firmware/DFU_Dash.wwfw").toPath()));
        assertArrayEquals("dot 1.2.0".getBytes(), Files.readAllBytes(new File(cacheDir, "firmware/DFU_Dot.wwfw").toPath()));

        // A newer build within the interval is not fetched.
        build(builds, "3", "1.3.0", 4);
        // Build 3 is now available, but the last check was just made, so the call returns false
        // and nothing is fetched.
        assertFalse(UpdateManager.getInstance().startBackgroundUpdateDownload());
        // Lets any background work finish before checking that the cache did not change.
        settle();
        assertEquals("1.2.0", cachedBuild());

        // After the interval the check runs, but the server answers 404 for the build's resources.
        new File(builds, "3/resources.wwz").delete();
        // A last check time of 0 puts the interval in the past, so the next call starts a check
        // and returns true.
        WWConfiguration.getInstance().setLastUpdateCheckTimeMS(0);
        assertTrue(UpdateManager.getInstance().startBackgroundUpdateDownload());
        settle();
        // Build info and firmware both stay at 1.2.0, so nothing from the failed build 3 is
        // half-installed.
        assertEquals("1.2.0", cachedBuild());
        assertArrayEquals("dash 1.2.0".getBytes(), Files.readAllBytes(new File(cacheDir, "firmware/DFU_Dash.wwfw").toPath()));
    }

    /**
     * Runs 50 rounds of a 20 ms sleep plus TestSupport.idle(20), at least one second in all, so
     * background threads and queued work get their turn.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            TestSupport.idle(20);
        }
    }
}
