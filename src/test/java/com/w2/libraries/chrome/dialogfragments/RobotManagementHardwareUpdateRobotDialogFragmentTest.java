/*
 * Tests the hardware update dialog against DASH robots. setUp resets the singletons, starts
 * MainActivity, turns off the first-user experience and clears the static mInstance field of
 * RobotManagementViewDialogFragment by reflection. open shows the update dialog the way the
 * discovery dialog does. The first test runs an optional update that sends firmware and then
 * resources and ends on the complete screen. The second runs a required update whose robot never
 * reconnects, which ends in a failure alert that reopens discovery. The third restores the dialog
 * from saved state and expects it to be removed, since it has no robot.
 */
package com.w2.libraries.chrome.dialogfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.renvitix.cue.MainActivity;
import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.TestSupport;
import com.w2.libraries.chrome.update.UpdateTestSupport;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.stubs.robot.SimulatedRobot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RobotManagementHardwareUpdateRobotDialogFragmentTest {

    /**
     * The third test replaces this with its own activity so that open uses that activity's
     * fragment manager.
     */
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        UpdateTestSupport.resetSingletons(true);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WWConfiguration.getInstance().setFirstUserExperience(false, mActivity);
        // mInstance is static, so a discovery dialog left over from an earlier test would
        // otherwise still be referenced.
        Field discovery = RobotManagementViewDialogFragment.class.getDeclaredField("mInstance");
        discovery.setAccessible(true);
        discovery.set(null, null);
    }

    @After
    public void tearDown() {
        SimulatedRobot.releaseAll();
    }

    /** Opens the dialog as the discovery dialog does for a connected robot that needs an update. */
    private RobotManagementHardwareUpdateRobotDialogFragment open(RobotImpl robot) {
        RobotManagementHardwareUpdateRobotDialogFragment dialog = new RobotManagementHardwareUpdateRobotDialogFragment(robot);
        // The style must be set before show, because DialogFragment reads it when it creates the
        // dialog.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.show(mActivity.getSupportFragmentManager(), "RobotManagementHardwareUpdateRobotDialogFragment");
        TestSupport.idle(10);
        return dialog;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * dialog is not showing.
     */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static int visibility(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id).getVisibility();
    }

    @Test
    public void optionalUpdateRunsThroughDfuAndResourcesToTheCompleteScreen() throws Exception {
        SimulatedRobot robot = new SimulatedRobot("AA:BB:CC:00:02:01", RobotType.DASH, "Dashy");
        // Firmware 1.0.0 makes the update optional, so the Later button shows. 0.9.0 in the next
        // test makes it required.
        robot.setFirmwareVersion("1.0.0");
        robot.setResourceVersion(1);
        // Called as each file arrives: the firmware file raises the firmware to 1.1.0 and the
        // sound file raises the resources to 2. After its reboots the robot therefore reports
        // itself current.
        robot.setFileListener((r, file) -> {
            if (file.name.equals("dfu_dash")) {
                r.setFirmwareVersion("1.1.0");
            } else if (file.name.equals("DASHSOUNDS")) {
                r.setResourceVersion(2);
            }
        });
        RobotManagementHardwareUpdateRobotDialogFragment dialog = open(TestSupport.connect(robot).get(0));

        assertEquals(mActivity.getString(R.string.hardware_update_needed_title), text(dialog, R.id.update_status));
        assertEquals(mActivity.getString(R.string.hardware_update_later), text(dialog, R.id.update_later));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.update_later));
        assertEquals(View.GONE, visibility(dialog, R.id.back_button));
        // INVISIBLE rather than GONE keeps the next button's space in the layout.
        assertEquals(View.INVISIBLE, visibility(dialog, R.id.firmwareupdate_next));

        dialog.getDialog().findViewById(R.id.update_now).performClick();
        ProgressBar bar = dialog.getDialog().findViewById(R.id.update_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, visibility(dialog, R.id.update_now));
        // An array so the lambda can write to it; it keeps the highest progress seen while
        // polling.
        int[] maxProgress = {0};
        // Waits up to 120 s of real time, because the transfers run on other threads. The bar is
        // hidden once the whole update has finished.
        TestSupport.waitUntil(120_000, () -> {
            maxProgress[0] = Math.max(maxProgress[0], bar.getProgress());
            return bar.getVisibility() == View.GONE;
        });

        // Progress above 50 shows that the bar advanced during the transfers and was not only set
        // at the end.
        assertTrue("progress " + maxProgress[0], maxProgress[0] > 50);
        assertEquals(mActivity.getString(R.string.hardware_update_complete1), text(dialog, R.id.update_status));
        assertEquals(mActivity.getString(R.string.hardware_update_complete3), text(dialog, R.id.update_message_two));
        assertTrue(dialog.getDialog().findViewById(R.id.firmwareupdate_next).isShown());
        List<String> files = new ArrayList<>();
        for (SimulatedRobot.ReceivedFile file : robot.getReceivedFiles()) {
            files.add(file.name);
        }
        assertEquals(List.of("dfu_dash", "DASHSOUNDS"), files);
        List<String> reboots = new ArrayList<>();
        // Keeps only the commands that carry a reboot key, in the order they were received.
        for (JSONObject command : robot.getReceivedCommands()) {
            if (command.has("reboot")) {
                reboots.add(command.getString("reboot"));
            }
        }
        assertEquals(List.of("dfu", "app", "app"), reboots);
        // After the final reboot the robot must be connected again and out of DFU mode.
        assertTrue(robot.isConnected() && !robot.isDFU());

        // Next on the complete screen confirms on top; its next arrow closes both dialogs.
        dialog.getDialog().findViewById(R.id.firmwareupdate_next).performClick();
        TestSupport.idle(10);
        DialogFragment confirm = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("RobotManagementConfigureRobotDialogFragment");
        confirm.getDialog().findViewById(R.id.configure_done_next_arrow).performClick();
        TestSupport.idle(10);
        assertTrue(mActivity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requiredUpdateOfARobotThatNeverReconnectsEndsInTheFailureDialogWhichReopensDiscovery()
            throws Exception {
        SimulatedRobot robot = new SimulatedRobot("AA:BB:CC:00:02:02", RobotType.DASH, "Dashy");
        // With firmware 0.9.0 the update is required: there is no Later button, and a back button
        // appears instead.
        robot.setFirmwareVersion("0.9.0");
        robot.setResourceVersion(2);
        RobotManagementHardwareUpdateRobotDialogFragment dialog = open(TestSupport.connect(robot).get(0));
        assertEquals(View.GONE, visibility(dialog, R.id.update_later));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.back_button));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.update_now));

        // Every reconnect fails, so the update never sees the robot return after its reboot.
        robot.setConnectionFailureStatus(SimulatedRobot.GATT_ERROR);
        dialog.getDialog().findViewById(R.id.update_now).performClick();
        // The update manager gives a reboot 90 s (checked every 5 s, in real time) to reconnect.
        TestSupport.waitUntil(300_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Robolectric resets the alert dialog shadows between tests, so this is the alert raised
        // in this test.
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.update_fail_title), shadowOf(failure).getTitle().toString());
        assertEquals(mActivity.getString(R.string.update_fail_message), shadowOf(failure).getMessage().toString());
        // Only the one command sent before the robot went away ever reached it.
        assertEquals(1, robot.getReceivedCommands().size());
        // The neutral button closes the update dialog and reopens discovery, which is found under
        // the RobotManagementToggleFragment tag.
        failure.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle(10);
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("RobotManagementHardwareUpdateRobotDialogFragment"));
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment"));
    }

    @Test
    public void aDialogRecreatedAfterItsStateWasSavedClosesWithoutItsRobot() throws Exception {
        SimulatedRobot robot = new SimulatedRobot("AA:BB:CC:00:02:03", RobotType.DASH, "Dashy");
        robot.setFirmwareVersion("1.0.0");
        // This test builds its own controller because it needs saveInstanceState; the activity
        // from setUp is not used.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = controller.get();
        open(TestSupport.connect(robot).get(0));
        Bundle state = new Bundle();
        controller.saveInstanceState(state); // before the stop, as Android 8 and older do

        // setup(state) rebuilds the activity from the saved bundle, which recreates the saved
        // update dialog without its robot. That dialog is expected to remove itself.
        FragmentActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        TestSupport.idle(10);
        assertNull(restored.getSupportFragmentManager()
                           .findFragmentByTag("RobotManagementHardwareUpdateRobotDialogFragment"));
    }
}
