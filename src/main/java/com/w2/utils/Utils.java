/*
 * Detects ChromeOS by asking PackageManager for either of two ARC system feature names.
 */
package com.w2.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device checks.
 */
public class Utils {

    private static final String kFEATURE_ARC = "org.chromium.arc";
    private static final String kFEATURE_ARC_DEVICE_MANAGEMENT = "org.chromium.arc.device_management";

    /**
     * True when the app runs on ChromeOS (ARC), which reports one of the ARC system features.
     */
    public static boolean IsChromebook(Context context) {
        PackageManager pm = context.getPackageManager();
        // Either feature alone is enough; the result is false only when PackageManager reports
        // neither.
        return pm.hasSystemFeature(kFEATURE_ARC) || pm.hasSystemFeature(kFEATURE_ARC_DEVICE_MANAGEMENT);
    }
}
