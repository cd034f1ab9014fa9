/*
 * Exercises the static helpers of WWUtil under Robolectric. These cover network detection against
 * the shadow ConnectivityManager, the no-internet alert and its neutral button, and loading
 * drawables into views found by id. They also cover density conversions, reading robot names, the
 * map printer and recursive drawable unbinding. Each test builds its own activity or views, so the
 * tests share no state and can run in any order.
 */
package com.w2.libraries.chrome.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WWUtilTest {

    @Test
    public void offlineIsDetectedAndTheDialogClosesOnOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(WWUtil.checkInternetConnection(activity));
        // A network that exists but is still CONNECTING counts as offline, so the check needs a
        // connected state and not just an active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(WWUtil.checkInternetConnection(activity));
        // Having no active network at all must also give false and must not throw.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(WWUtil.checkInternetConnection(activity));

        WWUtil.showNoInternetDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Internet Not Connected", shadowOf(dialog).getTitle().toString());
        assertEquals("You must be connected to the internet to view the selected content.",
                shadowOf(dialog).getMessage().toString());
        // The click only queues the dismissal, so the main looper is idled before isShowing is
        // read.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void applyImagesLoadsEachDrawableThroughPicasso() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LinearLayout base = new LinearLayout(app);
        ImageView first = new ImageView(app);
        ImageView second = new ImageView(app);
        first.setId(View.generateViewId());
        second.setId(View.generateViewId());
        base.addView(first);
        base.addView(second);

        // Each row pairs a view id with a drawable resource, and the returned array keeps the
        // rows' order, so index 0 is the view named by the first row.
        ImageView[] images = WWUtil.applyImages(base, new int[][]{
                {first.getId(), R.drawable.chrome_badge_problem}, {second.getId(), R.drawable.chrome_badge_connected}});
        assertSame(first, images[0]);
        assertSame(second, images[1]);
        // Picasso decodes on its own threads and delivers in 200 ms batches on the main looper.
        TestSupport.waitUntil(30_000, () -> first.getDrawable() != null && second.getDrawable() != null);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void conversionsNamesMapsAndUnbinding() {
        Context app = RuntimeEnvironment.getApplication();
        // Under the hdpi qualifier the density is 1.5. So 3 dp is 4.5 px, which the helper returns
        // as the whole number 5.0, and 2 sp at the default font scale is exactly 3.0.
        assertEquals(5.0f, WWUtil.dp2px(app.getResources(), 3), 0.001f);
        assertEquals(3.0f, WWUtil.sp2px(app.getResources(), 2), 0.001f);

        // The names must come back in the list's order.
        assertArrayEquals(new String[]{"Dashy", "Dotty"}, WWUtil.robotNames(Arrays.asList(robot("Dashy"), robot("Dotty"))));
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        // Entries print as key="value", joined by a comma and a space in the map's iteration
        // order, which LinkedHashMap fixes here; an empty map prints as an empty string.
        assertEquals("a=\"1\", b=\"2\"", new WWUtil.PrettyPrintingMap<>(map).toString());
        assertEquals("", new WWUtil.PrettyPrintingMap<>(Collections.emptyMap()).toString());

        FrameLayout root = new FrameLayout(app);
        LinearLayout group = new LinearLayout(app);
        View leaf = new View(app);
        ColorDrawable rootBackground = new ColorDrawable();
        ColorDrawable leafBackground = new ColorDrawable();
        root.setBackground(rootBackground);
        leaf.setBackground(leafBackground);
        group.addView(leaf);
        root.addView(group);
        // Unbinding walks the whole tree, so the nested leaf loses its background callback too,
        // and every ViewGroup is emptied, the inner one as well as the root.
        WWUtil.unbindDrawables(root);
        assertNull(rootBackground.getCallback());
        assertNull(leafBackground.getCallback());
        assertEquals(0, root.getChildCount());
        assertEquals(0, group.getChildCount());
        // A null root is accepted and does nothing.
        WWUtil.unbindDrawables(null);
    }

    /**
     * Builds a Robot with no connection behind it: the proxy answers every call with the given
     * name, which is enough for a test that only needs names.
     */
    private static Robot robot(String name) {
        return (Robot) Proxy.newProxyInstance(Robot.class.getClassLoader(), new Class<?>[]{Robot.class},
                (proxy, method, args) -> name);
    }
}
