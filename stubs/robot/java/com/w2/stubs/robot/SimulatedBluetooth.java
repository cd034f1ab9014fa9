/*
 * STAND-IN for the phone's Bluetooth radio behaviour that Robolectric leaves out: it is not part of
 * the app. Robolectric's BluetoothAdapter.enable()/disable() change the state but send no
 * ACTION_STATE_CHANGED and keep GATT connections up; this class does both.
 */
package com.w2.stubs.robot;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/**
 * Switches the default adapter on and off like a phone does: ACTION_STATE_CHANGED is broadcast
 * (TURNING_ON/ON or TURNING_OFF/OFF), and when it goes off every simulated robot loses its
 * connection. {@link #startWatching()} also notices the app's own adapter.enable()/disable() calls
 * (polled every {@link #POLL_INTERVAL_MS} on the main looper).
 */
public final class SimulatedBluetooth {

    public static final long POLL_INTERVAL_MS = 100;

    private static Handler sHandler;
    private static int sLastState = BluetoothAdapter.STATE_OFF;
    private static boolean sWatching = false;

    private static final Runnable sPoll = new Runnable() {
        @Override
        public void run() {
            checkState();
            if (sWatching) {
                sHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    private SimulatedBluetooth() {
    }

    /** Turns the adapter on or off and broadcasts the change at once. */
    public static void setEnabled(boolean enabled) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        sLastState = adapter.getState();
        if (enabled) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        checkState();
    }

    /** Starts noticing adapter changes made by the app. */
    public static void startWatching() {
        stopWatching();
        sLastState = BluetoothAdapter.getDefaultAdapter().getState();
        sWatching = true;
        sHandler = new Handler(Looper.getMainLooper());
        // A real adapter broadcasts the app's own enable()/disable() changes at once; here they
        // are seen only on the next poll, and only after startWatching.
        sHandler.postDelayed(sPoll, POLL_INTERVAL_MS);
    }

    public static void stopWatching() {
        sWatching = false;
        if (sHandler != null) {
            sHandler.removeCallbacks(sPoll);
        }
    }

    private static void checkState() {
        final int state = BluetoothAdapter.getDefaultAdapter().getState();
        if (state == sLastState) {
            return;
        }
        final int previous = sLastState;
        sLastState = state;

        if (state == BluetoothAdapter.STATE_OFF) {
            for (SimulatedRobot robot : SimulatedRobot.allRobots()) {
                robot.onAdapterOff();
            }
            // Both broadcasts go out only after getState already returns OFF, while a real adapter
            // reports TURNING_OFF from getState until it is fully off.
            broadcast(BluetoothAdapter.STATE_TURNING_OFF, previous);
            broadcast(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF);
        } else if (state == BluetoothAdapter.STATE_ON) {
            broadcast(BluetoothAdapter.STATE_TURNING_ON, previous);
            broadcast(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON);
        } else {
            broadcast(state, previous);
        }
    }

    private static void broadcast(int state, int previous) {
        final Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
