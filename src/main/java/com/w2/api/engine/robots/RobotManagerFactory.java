/*
 * Hands out a single RobotManagerImpl, and each time checks that Bluetooth exists and is on before
 * returning it.
 */
package com.w2.api.engine.robots;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.impl.engine.robots.RobotManagerImpl;

/**
 * Creates and holds the one RobotManager.
 */
public class RobotManagerFactory {
    private static final String TAG = RobotManagerFactory.class.getSimpleName();

    private static RobotManagerImpl sRobotManager;

    /**
     * @throws APIException BLUETOOTH_NOT_SUPPORTED without an adapter, BLUETOOTH_OFF while the
     *                      adapter is off.
     */
    public static synchronized RobotManager getRobotManager(Context context) throws APIException {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager is treated like a missing adapter, so both end in
        // BLUETOOTH_NOT_SUPPORTED.
        final BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        checkAdapter(adapter);

        // A manager belongs to one adapter; the system has only one, a test run may make new ones.
        if (sRobotManager == null || sRobotManager.getAdapter() != adapter) {
            // Built with the application context, so the manager does not keep the caller's
            // activity alive; any previous manager is simply replaced.
            sRobotManager = new RobotManagerImpl(context.getApplicationContext(), adapter);
        }
        return sRobotManager;
    }

    /**
     * @return the manager made by getRobotManager, or null if there is none yet.
     * @throws APIException BLUETOOTH_OFF while the adapter is off.
     */
    public static synchronized RobotManager getInstance() throws APIException {
        // This method never creates a manager, so it returns null until getRobotManager has run
        // once, and in that case the adapter check is skipped.
        if (sRobotManager != null) {
            checkAdapter(sRobotManager.getAdapter());
        }
        return sRobotManager;
    }

    private static void checkAdapter(BluetoothAdapter adapter) throws APIException {
        if (adapter == null) {
            // throwException always throws, so the isEnabled call below is reached only with a
            // non-null adapter.
            APIException.throwException(APIException.ErrorCode.BLUETOOTH_NOT_SUPPORTED, "This device has no Bluetooth adapter");
        }
        if (!adapter.isEnabled()) {
            APIException.throwException(APIException.ErrorCode.BLUETOOTH_OFF, "Bluetooth is off");
        }
    }
}
