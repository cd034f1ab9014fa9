// Stand-in for the host (the device and the Unity engine) that starts the app: see the class comment.
package com.renvitix.cue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.w2.api.engine.constants.RobotType;
import com.w2.stubs.robot.SimulatedBluetooth;
import com.w2.stubs.robot.SimulatedRobot;
import com.w2.stubs.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The host's part of the start (a stand-in for the device and the Unity engine, not part of the
 * app): runs the app from its manifest under Robolectric with two stand-in robots and the stand-in
 * update server, lets "Unity" call startToggleControl, taps the toggle and prints what the screen
 * shows after each step. Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        SimulatedBluetooth.setEnabled(true);
        new SimulatedRobot("AA:BB:CC:00:00:01", RobotType.DASH, "Dash").startAdvertising();
        new SimulatedRobot("AA:BB:CC:00:00:02", RobotType.DOT, "Dot").startAdvertising();
        UpdateServer server = new UpdateServer(Files.createTempDirectory("builds").toFile());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            // Unity calls the private method by name.
            Method startToggle = MainActivity.class.getDeclaredMethod("startToggleControl");
            startToggle.setAccessible(true);
            // Unity makes such calls from its own player thread, not the Android UI thread; here
            // the call runs on the Robolectric main thread.
            startToggle.invoke(activity);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Screen after start ==");
            print(activity.getWindow().getDecorView(), "");

            Fragment toggle = activity.getSupportFragmentManager().findFragmentById(R.id.toggle_container);
            // performClick only runs the click handling and sends no touch events, unlike a real
            // tap, which goes through the view's touch handling.
            toggle.getView().performClick();
            // Time passes only while the paused main looper is idled here, unlike a device, where
            // the 1 s and 5 s windows pass on their own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            printDialogs(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            printDialogs(activity);
        } finally {
            server.stop();
            SimulatedRobot.releaseAll();
        }
    }

    private static void printDialogs(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                System.out.println("== " + fragment.getClass().getSimpleName() + " ==");
                print(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), "");
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
