/*
 * Checks how PermissionUtil prompts on an activity built by Robolectric. Each call asks for one
 * missing permission group, shows a rationale dialog when the platform says to, and opens the
 * app's settings page once rationale is no longer offered. PermissionUtil keeps this state in
 * static fields, so setUp resets them by reflection before every test; otherwise a dialog or flag
 * from one test would change the next. pressNext checks the dialog's text, presses its positive
 * button and runs the main looper so the click's effects happen before the test goes on.
 */
package com.w2.libraries.chrome.utils;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.renvitix.cue.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    private Activity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        Field firstTimeAsk = PermissionUtil.class.getDeclaredField("firstTimeAsk");
        firstTimeAsk.setAccessible(true);
        // Sets every first-time flag back to true; the array length must match what PermissionUtil
        // indexes.
        firstTimeAsk.set(null, new boolean[]{true, true, true, true, true});
        Field present = PermissionUtil.class.getDeclaredField("currentPermissionDialogPresent");
        present.setAccessible(true);
        // Clears the dialog that an earlier test may have left recorded as showing.
        present.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    private void assertAsked(int requestCode, String... permissions) {
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(permissions, shadow.getLastRequestedPermission().requestedPermissions);
    }

    private void pressNext(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission required", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void asksOneGroupPerCallUntilAllAreGranted() {
        // Nothing is granted, so the first call requests the Bluetooth pair under code 4 and
        // returns false; the pending request counts as a dialog present.
        assertFalse(PermissionUtil.checkMediaAndLocationPermission(activity));
        assertAsked(4, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        assertTrue(PermissionUtil.isSomePermissionDialogPresent());

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        // With Bluetooth granted, the next call moves on to storage under code 3.
        assertFalse(PermissionUtil.checkMediaAndLocationPermission(activity));
        assertAsked(3, WRITE_EXTERNAL_STORAGE);

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With every group granted, the call returns true.
        assertTrue(PermissionUtil.checkMediaAndLocationPermission(activity));
    }

    @Test
    public void rationaleNextAsksAgainAndDeniedForGoodOpensSettings() {
        String text = "App needs Bluetooth access to find and connect to your robots.";
        PermissionUtil.checkMediaAndLocationPermission(activity);
        // From here the platform reports that rationale should be shown for Bluetooth scan.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();

        // Denied once: the second call explains first, and Next asks again.
        assertFalse(PermissionUtil.checkMediaAndLocationPermission(activity));
        // The request is still the same object, so no new request is made until Next is pressed.
        assertSame(first, shadow.getLastRequestedPermission());
        pressNext(text);
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertAsked(4, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);

        // Denied for good: Next sends the user to the app's settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, false);
        // Kept so the test can show that this time Next starts no request.
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        PermissionUtil.checkMediaAndLocationPermission(activity);
        pressNext(text);
        // Next opens the settings activity instead of requesting again, and afterward no dialog
        // counts as present.
        assertSame(second, shadow.getLastRequestedPermission());
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        assertFalse(PermissionUtil.isSomePermissionDialogPresent());
    }

    @Test
    public void microphoneExplainsThenAsks() {
        // The explanation comes before any request; the request under code 1 follows only after
        // Next.
        PermissionUtil.requestMicrophonePermission(activity);
        pressNext("App needs the microphone to record sounds for your robot.");
        assertAsked(1, RECORD_AUDIO);
    }
}
