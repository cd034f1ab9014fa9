/*
 * Drives the robot configuration dialog end to end against a DOT robot marked unconfigured.
 * configure opens the dialog through RobotManagementViewDialogFragment with the robot's UUID,
 * types a name, and picks a personality radio button by position. It then presses the first Button
 * found and returns the confirmation dialog shown on top. The first pass checks that the name and
 * personality reach the robot, that the unconfigured flag clears, that the first-time flag ends
 * false and that the confirmation hides its close button. The second pass checks that the
 * now-visible close button closes both dialogs.
 */
package com.w2.libraries.chrome.dialogfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.renvitix.cue.MainActivity;
import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.TestSupport;
import com.w2.libraries.chrome.update.UpdateTestSupport;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.stubs.robot.SimulatedRobot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RobotManagementConfigureRobotDialogFragmentTest {

    @After
    public void tearDown() {
        SimulatedRobot.releaseAll();
    }

    /**
     * Searches depth first for the first view whose class is exactly type. Because it compares
     * classes rather than using instanceof, subclasses of type do not match. Returns null when
     * nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getClass() == type) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Configures through the dialog Unity opens and returns the confirmation shown on top. */
    private static DialogFragment configure(FragmentActivity activity, RobotImpl robot, String name, int personality) {
        RobotManagementViewDialogFragment.showRobotCustomizationDialog(activity, robot.getUUID());
        // 10 ms lets the fragment transaction commit so that the tag lookup finds the dialog.
        TestSupport.idle(10);
        View root = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RobotManagementConfigureRobotDialogFragment")).getDialog().getWindow().getDecorView();
        find(root, EditText.class).setText(name);
        RadioGroup personalities = find(root, RadioGroup.class);
        // check takes a view id, so the child at the given position supplies it. For example,
        // personality 2 selects the third button, which the robot then reports as personality
        // color 2.
        personalities.check(personalities.getChildAt(personality).getId());
        // Whichever exact Button comes first in the tree is pressed as the confirm button.
        find(root, Button.class).performClick();
        // 100 ms for the configuration to reach the robot and for the confirmation dialog to open.
        TestSupport.idle(100);
        return (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RobotManagementActionConfirmedDialogFragment");
    }

    @Test
    public void configureSendsNameAndPersonalityAndEitherConfirmationExitClosesBothDialogs() throws Exception {
        // Runs before the activity is built, so the activity starts from freshly reset singletons.
        UpdateTestSupport.resetSingletons(true);
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        SimulatedRobot simulated = new SimulatedRobot("AA:BB:CC:00:03:01", RobotType.DOT, "Dotty");
        simulated.setUnconfigured(true);
        RobotImpl robot = TestSupport.connect(simulated).get(0);

        // First time: the confirmation hides its close button and ends the first-time experience.
        DialogFragment confirm = configure(activity, robot, "Zed", 2);
        assertEquals("Zed", simulated.getName());
        assertEquals(2, simulated.getPersonalityColor());
        assertFalse(simulated.isUnconfigured());
        assertEquals("Zed", ((TextView) confirm.getDialog().findViewById(R.id.configure_robot_name)).getText().toString());
        assertEquals(View.GONE, confirm.getDialog().findViewById(R.id.configure_done_fragment_close).getVisibility());
        assertFalse(WWConfiguration.getInstance().getFirstTimeUserExperience());
        confirm.getDialog().findViewById(R.id.configure_done_next_arrow).performClick();
        TestSupport.idle(10);
        // Neither the configure dialog nor its confirmation is left in the fragment manager.
        assertTrue(fragments.getFragments().isEmpty());

        // Later: the confirmation's close button closes both.
        confirm = configure(activity, robot, "Zoe", 0);
        View close = confirm.getDialog().findViewById(R.id.configure_done_fragment_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        TestSupport.idle(10);
        assertTrue(fragments.getFragments().isEmpty());
    }
}
