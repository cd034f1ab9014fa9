/*
 * Starts MainActivity under Robolectric and checks that setup puts a single UnityPlayer in
 * unityViewLayout. It then calls the private startToggleControl by reflection and checks that a
 * RobotManagementToggleFragment lands in toggle_container as its only child.
 */
package com.renvitix.cue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsUnityViewAndUnityPutsTheToggleIntoItsContainer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup unityLayout = activity.findViewById(R.id.unityViewLayout);
        assertEquals(1, unityLayout.getChildCount());
        assertTrue(unityLayout.getChildAt(0) instanceof UnityPlayer);

        // Unity calls the private method by name.
        Method startToggle = MainActivity.class.getDeclaredMethod("startToggleControl");
        // setAccessible is needed because the method is private; invoke passes no arguments.
        startToggle.setAccessible(true);
        startToggle.invoke(activity);
        // A fragment transaction commits asynchronously, so the looper must idle before the
        // fragment and its view are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = activity.findViewById(R.id.toggle_container);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.toggle_container)
                instanceof RobotManagementToggleFragment);
        assertEquals(1, container.getChildCount());
    }
}
