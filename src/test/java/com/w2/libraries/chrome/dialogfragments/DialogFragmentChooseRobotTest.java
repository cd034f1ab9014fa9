/*
 * Exercises the robot chooser dialog inside a full MainActivity. Two robots are connected and a
 * third only advertises. The test shows the chooser and checks that its list holds only the
 * connected robots and shrinks when one drops. It taps the remaining entry, then reopens the
 * chooser and closes it with its close button. The listener records each callback in reports, so
 * the final assertion checks both the order and the number of onSelected and onCancelled calls.
 */
package com.w2.libraries.chrome.dialogfragments;

import static com.w2.libraries.chrome.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renvitix.cue.MainActivity;
import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.TestSupport;
import com.w2.stubs.robot.SimulatedRobot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentChooseRobotTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own activity controller,
     * and tearDown takes that controller through pause, stop and destroy.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * Filled by the listener in the order its callbacks arrive.
     */
    private final List<String> reports = new ArrayList<String>();

    private final DialogFragmentChooseRobot.OnRobotSelectedDialogInterface listener =
            new DialogFragmentChooseRobot.OnRobotSelectedDialogInterface() {
                @Override
                public void onSelected(RobotImpl robot) {
                    reports.add(robot.getName());
                }

                @Override
                public void onCancelled() {
                    reports.add("cancelled");
                }
            };

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        SimulatedRobot.releaseAll();
    }

    @Test
    public void listsConnectedRobotsFollowsConnectionChangesAndReportsTheTapOrTheCancel() throws Exception {
        final FragmentActivity activity = controller.setup().get();
        final SimulatedRobot dash = new SimulatedRobot("AA:BB:CC:00:03:01", RobotType.DASH, "Dashy");
        // This robot advertises but is never connected, so it must not appear in the chooser.
        new SimulatedRobot("AA:BB:CC:00:03:03", RobotType.DOT, "Far").startAdvertising();
        TestSupport.connect(dash, new SimulatedRobot("AA:BB:CC:00:03:02", RobotType.DOT, "Dotty"));

        DialogFragmentChooseRobot.showFromActivity(activity, listener);
        idle(100);
        ListView list = listView(activity);
        assertEquals(2, list.getAdapter().getCount()); // connected robots only
        // Once the looper runs, the dropped robot leaves the adapter and the count goes from 2 to
        // 1.
        dash.dropConnection();
        idle(100);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row for position 0, which is Dotty now that Dashy is gone.
        final TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.about_robot_name_label);
        assertEquals("Dotty", name.getText().toString());
        // The item click reports the robot to the listener and dismisses the chooser, so the tag
        // lookup then returns null.
        shadowOf(list).performItemClick(0);
        idle(100);
        assertNull(chooser(activity));

        DialogFragmentChooseRobot.showFromActivity(activity, listener);
        idle(100);
        // performClick returns true only when the view has a click listener, so this also checks
        // that the close button is wired up.
        assertTrue(chooser(activity).getView().findViewById(R.id.close_button_image).performClick());
        idle(100);
        assertNull(chooser(activity));
        assertEquals(List.of("Dotty", "cancelled"), reports);
    }

    /**
     * Returns null once the dialog has been dismissed; the assertNull checks depend on this.
     */
    private static DialogFragmentChooseRobot chooser(FragmentActivity activity) {
        return (DialogFragmentChooseRobot) activity.getSupportFragmentManager()
                                                   .findFragmentByTag(DialogFragmentChooseRobot.DIALOG_TAG);
    }

    private static ListView listView(FragmentActivity activity) {
        // Throws NullPointerException if the chooser is not showing.
        return chooser(activity).getView().findViewById(R.id.robots_list_view);
    }
}
