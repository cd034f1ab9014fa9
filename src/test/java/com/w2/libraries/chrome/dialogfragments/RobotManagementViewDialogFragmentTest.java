/*
 * Tests the robot discovery dialog in MainActivity with simulated robots and Bluetooth. setUp
 * clears the cached saved-robots file manager, turns Bluetooth on and starts watching it, builds
 * the activity and turns off the first-user experience. tearDown destroys the activity and
 * releases every robot. The tests follow the dialog's status message and robot list through
 * search, connect, disconnect, failed connects with retries and a Bluetooth restart, the
 * three-robot limit, Bluetooth being off, an empty search, and the hand-off to the update and
 * configure dialogs. All delays are looper time advanced with idle.
 */
package com.w2.libraries.chrome.dialogfragments;

import static com.w2.libraries.chrome.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renvitix.cue.MainActivity;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.TestSupport;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.libraries.chrome.views.RobotManagementItemView;
import com.w2.stubs.robot.SimulatedBluetooth;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RobotManagementViewDialogFragmentTest {

    /**
     * Kept so that tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private FragmentActivity activity;

    /** Counts connection failures on the system bus. */
    public static class FailureCounter {
        /**
         * Package-private so the test can read it directly after the looper has run.
         */
        int count;

        public void onEvent(RobotConnectionFailed event) {
            count++;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so saved robots from an earlier test's files
        // directory are not read.
        TestSupport.forgetSavedRobots();
        SimulatedBluetooth.setEnabled(true);
        SimulatedBluetooth.startWatching();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WWConfiguration.getInstance().setFirstUserExperience(false, activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // closes an open dialog
        SimulatedRobot.releaseAll();
        SimulatedBluetooth.stopWatching();
        // Runs any looper work that was still pending after the robots were released and the
        // watching stopped.
        idle(100);
    }

    @Test
    public void searchListsRobotsTapConnectsAndTwoTapsOnAConnectedRobotSayGoodbyeAndDisconnect() throws Exception {
        // upToDate makes this robot current, so connecting ends in "Connected!" with no update
        // screen.
        final SimulatedRobot dash = upToDate(new SimulatedRobot("AA:BB:CC:00:00:01", RobotType.DASH, "Dashy"));
        final SimulatedRobot dot = new SimulatedRobot("AA:BB:CC:00:00:02", RobotType.DOT, "Dotty"); // 1.0.0: update optional
        dot.startAdvertising();
        new SimulatedRobot("AA:BB:CC:00:00:03", RobotType.CUE, "Cuey").startAdvertising();

        RobotManagementViewDialogFragment.showRobotDiscoveryDialog(activity);
        idle(100);
        assertEquals("Finding robots…", message());
        // The search lasts about 5 s of looper time before the message changes to "Select a
        // robot".
        idle(5000);
        assertEquals("Select a robot", message());
        assertEquals(2, list().getChildCount()); // the CUE robot is left out

        item("Dashy").performClick();
        idle(100);
        assertEquals("Connecting…", message());
        // The robot connects at once, but the dialog keeps showing "Connecting…" until its
        // connecting window ends.
        assertTrue(dash.isConnected());
        idle(7900); // the connecting window ends with the robot connected
        assertEquals("Connected!", message());
        // Once the robot is connected, the list shows only that robot.
        assertEquals(1, list().getChildCount());
        // About 600 ms later the dialog closes itself.
        idle(600);
        assertNull(dialog());
        // The saved robots are stored per robot type as the hash code of each robot's address.
        assertEquals(Collections.singletonList("AA:BB:CC:00:00:01".hashCode()),
                     SharedRobotsHelper.getSavedRobots(activity).get(RobotType.DASH));

        // The connected robot is listed again; one tap asks, the second says goodbye and disconnects.
        RobotManagementViewDialogFragment.showRobotDiscoveryDialog(activity);
        // 5.1 s covers a full search; both the connected robot and Dotty are listed.
        idle(5100);
        assertEquals(2, list().getChildCount());
        item("Dashy").performClick();
        assertEquals("Tap again to disconnect", message());
        // Earlier commands are cleared so that the first command received afterwards is the
        // goodbye sound.
        dash.clearReceived();
        item("Dashy").performClick();
        assertEquals("Disconnecting…", message());
        idle(400);
        final JSONObject sound = dash.getReceivedCommands().get(0).getJSONObject("SPEAKER");
        assertTrue(sound.toString(), sound.toString().contains("BO_V7_VARI"));
        assertFalse(dash.isConnected());
        // Disconnecting also removes the robot from the saved robots.
        assertNull(SharedRobotsHelper.getSavedRobots(activity).get(RobotType.DASH));
        // The dialog starts a new search straight after the disconnect.
        assertEquals("Finding robots…", message());

        // A robot with an optional update moves on to the update screen.
        idle(5000);
        item("Dotty").performClick();
        // 8 s covers the connecting window, after which the update dialog opens while discovery is
        // still showing.
        idle(8000);
        assertTrue(dot.isConnected());
        assertNotNull(activity.getSupportFragmentManager()
                              .findFragmentByTag("RobotManagementHardwareUpdateRobotDialogFragment"));
        // Discovery closes itself about a second after handing over to the update dialog.
        idle(1100);
        assertNull(dialog());
    }

    @Test
    public void failedConnectRetriesThenOffersBluetoothRestartAndTheRobotLimitShowsAToast() throws Exception {
        final SimulatedRobot broken = upToDate(new SimulatedRobot("AA:BB:CC:00:00:11", RobotType.DASH, "Broken"));
        // Every connection attempt to this robot fails with the GATT error status.
        broken.setConnectionFailureStatus(SimulatedRobot.GATT_ERROR);
        final FailureCounter failures = new FailureCounter();
        EventBusFactory.getSystemBus().register(failures);
        try {
            RobotManagementViewDialogFragment.showRobotDiscoveryDialog(activity);
            idle(5100);
            item("Broken").performClick();
            idle(8000);
            assertEquals(6, failures.count); // the first attempt and five retries
        } finally {
            EventBusFactory.getSystemBus().unregister(failures);
        }
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The connection failed. Restart Bluetooth and try again?", shadowOf(restart).getMessage());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300); // off, then on again, then a new search
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Finding robots…", message());
        idle(5000);
        // Closing discovery means the next search starts from a new dialog.
        closeDialog();

        // Three robots connected: a tap on a fourth shows the device's limit.
        broken.setConnectionFailureStatus(0);
        // These connect through the app's robot manager, so they count toward the limit.
        TestSupport.connect(upToDate(new SimulatedRobot("AA:BB:CC:00:00:21", RobotType.DOT, "Dot1")),
                upToDate(new SimulatedRobot("AA:BB:CC:00:00:22", RobotType.DOT, "Dot2")),
                upToDate(new SimulatedRobot("AA:BB:CC:00:00:23", RobotType.DOT, "Dot3")));
        RobotManagementViewDialogFragment.showRobotDiscoveryDialog(activity);
        idle(5100);
        item("Broken").performClick();
        idle(100);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("can connect to only 3 robots at a time."));
        // The tap is refused before any connection attempt is made.
        assertFalse(broken.isConnected());
        // The message goes back to "Select a robot" rather than "Connecting…".
        assertEquals("Select a robot", message());
    }

    @Test
    public void bluetoothOffShowsErrorWhoseOkTurnsItOnAndNoRobotsOffersRefreshAndRestart() {
        // Bluetooth is off before the dialog opens, so an error alert appears instead of a search.
        SimulatedBluetooth.setEnabled(false);
        RobotManagementViewDialogFragment.showRobotDiscoveryDialog(activity);
        idle(100);
        final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth is off", shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 200 ms for the adapter to come on and a search to start.
        idle(200);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(error.isShowing());
        assertEquals("Finding robots…", message());

        idle(5000);
        final View root = dialog().getView();
        assertEquals("No robots found", message());
        // When a search finds nothing, the empty view is shown.
        assertEquals(View.VISIBLE, root.findViewById(R.id.robot_view_empty).getVisibility());
        assertTrue(((TextView) root.findViewById(R.id.norobots_text)).getText().toString().startsWith("Turn on your robot"));

        // Refresh searches again and finds a robot that was turned on meanwhile.
        upToDate(new SimulatedRobot("AA:BB:CC:00:00:31", RobotType.DOT, "Late"));
        // The search button restarts the search at once, so the message and spinner change before
        // any idle.
        root.findViewById(R.id.rm_search_btn).performClick();
        assertEquals("Finding robots…", message());
        assertTrue(root.findViewById(R.id.spinning_wait).isShown());
        idle(5000);
        assertEquals(1, list().getChildCount());
        // With every robot released, the next refresh has nothing to find.
        SimulatedRobot.releaseAll();
        root.findViewById(R.id.refresh_buttonframe).performClick(); // the refresh of the list
        idle(5000);
        assertEquals("No robots found", message());

        // The restart button first asks for confirmation; its positive button turns Bluetooth off
        // and on again and starts a new search.
        root.findViewById(R.id.rm_restart_bluetooth_btn).performClick();
        final AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Finding robots…", message());

        // A robot that was never set up moves on to the configure screen once connected.
        upToDate(new SimulatedRobot("AA:BB:CC:00:00:32", RobotType.DASH, "Newbie")).setUnconfigured(true);
        idle(5000);
        item("Newbie").performClick();
        idle(8000);
        assertNotNull(activity.getSupportFragmentManager()
                              .findFragmentByTag("RobotManagementConfigureRobotDialogFragment"));
        // Discovery closes itself about a second after handing over to the configure dialog.
        idle(1100);
        assertNull(dialog());
    }

    /**
     * Returns the same robot so that creating it, making it current and advertising it fit in one
     * expression.
     */
    private static SimulatedRobot upToDate(SimulatedRobot robot) {
        robot.setFirmwareVersion("1.1.0");
        robot.setResourceVersion(2);
        robot.startAdvertising();
        return robot;
    }

    /**
     * Returns null once the dialog has been dismissed, and the helpers below then throw
     * NullPointerException.
     */
    private RobotManagementViewDialogFragment dialog() {
        return (RobotManagementViewDialogFragment) activity.getSupportFragmentManager()
                                                           .findFragmentByTag("RobotManagementToggleFragment");
    }

    private void closeDialog() {
        dialog().getView().findViewById(R.id.dialogfragment_rm_close).performClick();
        idle(100);
        assertNull(dialog());
    }

    private String message() {
        return ((TextView) dialog().getView().findViewById(R.id.rm_message)).getText().toString();
    }

    private LinearLayout list() {
        return dialog().getView().findViewById(R.id.robot_view_list);
    }

    /**
     * Matches on the robot's name and fails the test if no such robot is listed. Every child of
     * the list is cast to RobotManagementItemView.
     */
    private RobotManagementItemView item(String name) {
        final LinearLayout list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            final RobotManagementItemView item = (RobotManagementItemView) list.getChildAt(i);
            if (item.getRobot().getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError("No robot " + name + " in the list");
    }
}
