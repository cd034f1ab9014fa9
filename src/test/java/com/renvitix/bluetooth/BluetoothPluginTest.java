/*
 * Robolectric tests for BluetoothPlugin running against SimulatedBluetooth. One test shows the
 * Bluetooth-off dialog on a bare activity, checks its exact texts, presses OK, and expects
 * Bluetooth on with the dialog still open. The other sets the state directly and checks that
 * isBluetoothOn and getMessage follow it.
 */
package com.renvitix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.w2.stubs.robot.SimulatedBluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {

    @Test
    public void offErrorDialogTurnsBluetoothOnAndStaysOpen() {
        // The simulated adapter starts off so that OK has a state to change; the setting is
        // static, so it carries into the other test.
        SimulatedBluetooth.setEnabled(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BluetoothPlugin.showBluetoothOffError(activity);
        // Idling the main looper runs the posted work, so the dialog exists before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("@!@Bluetooth is turned off!@!@", shown.getTitle().toString());
        assertEquals("@!@Press OK to turn it on!@!@", shown.getMessage().toString());
        assertEquals("@!@OK@!@", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // performClick runs the positive button's listener; the following idle lets any work it
        // posted finish before the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothPlugin.isBluetoothOn());
        // The test requires the dialog to stay showing after OK has been pressed.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void messageAndStateFollowTheAdapter() {
        // setBluetoothState changes both the state and the message at once, with no looper idle
        // needed.
        BluetoothPlugin.setBluetoothState(true);
        assertTrue(BluetoothPlugin.isBluetoothOn());
        assertEquals("Bluetooth is ON", BluetoothPlugin.getMessage());

        BluetoothPlugin.setBluetoothState(false);
        assertFalse(BluetoothPlugin.isBluetoothOn());
        assertEquals("Bluetoot is OFF", BluetoothPlugin.getMessage());
    }
}
