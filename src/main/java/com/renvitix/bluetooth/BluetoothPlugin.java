/*
 * Static helpers around the default Bluetooth adapter: two report whether it is enabled, as text
 * or as a boolean, one turns it on or off, and one shows a dialog whose OK button asks the system
 * adapter to turn on. No state is kept between calls; each call looks the adapter up again.
 */
package com.renvitix.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class BluetoothPlugin {
    public static String getMessage() {
        if ( BluetoothAdapter.getDefaultAdapter().isEnabled() ) {
            return "Bluetooth is ON";
        }
        else {
            return "Bluetoot is OFF";
        }
    }

    public static boolean isBluetoothOn() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public static void setBluetoothState(boolean state) {
        if ( state ) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        else {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    public static void showBluetoothOffError(Object context_obj) {
        final Context context = (Context)context_obj;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("@!@Bluetooth is turned off!@!@");
        builder.setMessage("@!@Press OK to turn it on!@!@");
        // This empty listener only makes the dialog add a positive button; the real OK behaviour
        // is attached in the show listener below.
        builder.setPositiveButton("@!@OK@!@", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog _btleEnableDialog = builder.create();
        // getButton returns the button only after the dialog is shown, which is why the handler is
        // installed from the show listener.
        _btleEnableDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button okButton = _btleEnableDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's own click listener bypasses the dialog's default handler,
                // so pressing OK enables the adapter and the dialog stays open.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothManager btm = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                        btm.getAdapter().enable();
                    }
                });
            }
        });
        _btleEnableDialog.show();
    }
}
