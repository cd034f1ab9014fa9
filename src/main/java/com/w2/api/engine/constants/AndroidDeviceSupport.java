/*
 * Per-device capability lookups, used to limit robot connections and to name the device in
 * messages.
 */
package com.w2.api.engine.constants;

/**
 * What the phone or tablet itself supports: how many robots it keeps connected at once, and the
 * name shown for it in messages.
 */
public class AndroidDeviceSupport {
    private static final int kDEFAULT_MAX_ROBOT_CONNECTIONS = 3;

    /**
     * @param model  the device model (Build.MODEL)
     * @param sdkInt the SDK level as text (Build.VERSION.SDK_INT)
     * @return the number of robots this device may have connected at the same time.
     */
    public static Integer GetMaxRobotConnection(String model, String sdkInt) {
        // Neither model nor SDK level is consulted, so every device gets three.
        return kDEFAULT_MAX_ROBOT_CONNECTIONS;
    }

    /**
     * @return the device name used in user-facing text; this is the model name.
     */
    public static String GetUserFacingName(String model) {
        // The model is returned unchanged, so a null model gives null.
        return model;
    }
}
