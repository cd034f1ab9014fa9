/*
 * Holds app-wide settings in two places: the application name lives in a static field that is set
 * and read without any instance, while the first-time-use flag and the last update check time go
 * through one SharedPreferences file reached via the singleton. initialize must run before
 * getInstance returns anything, and it replaces the singleton whenever the application context
 * changes. The greeting animation name is built from the robot type and an index, with no stored
 * state.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.w2.api.engine.constants.RobotType;

import java.util.Locale;

/**
 * App settings for the chrome: the application name (root folder for recordings), the
 * first-time-use flag and the last update check time, the last two kept in SharedPreferences.
 */
public class WWConfiguration {

    /**
     * Renaming the file or a key makes the getters read their defaults (true and 0) instead of the
     * values stored earlier.
     */
    private static final String kPREFERENCES_NAME = "WW_CONFIGURATION";
    private static final String kKEY_FIRST_TIME_USER_EXPERIENCE = "first_time_user_experience";
    private static final String kKEY_LAST_UPDATE_CHECK_TIME_MS = "last_update_check_time_ms";

    private static WWConfiguration sInstance;
    /**
     * Static and separate from sInstance, so initialize never resets it; it stays null until
     * setApplicationName runs.
     */
    private static String sApplicationName;

    private final Context _application;
    private final SharedPreferences _preferences;

    private WWConfiguration(Context context) {
        _application = context.getApplicationContext();
        _preferences = _application.getSharedPreferences(kPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call for an application creates the instance; later calls are ignored.
     * Another application (each Robolectric test makes one) gets a new instance, so the settings
     * are never read from an earlier application's preferences.
     */
    public static synchronized void initialize(Context context) {
        // Compared by reference with the application context, so any Context of the same app, such
        // as an Activity, reuses the existing instance.
        if (sInstance == null || sInstance._application != context.getApplicationContext()) {
            sInstance = new WWConfiguration(context);
        }
    }

    /**
     * Null until initialize has run.
     */
    public static WWConfiguration getInstance() {
        return sInstance;
    }

    public static String getApplicationName() {
        return sApplicationName;
    }

    public static void setApplicationName(String applicationName) {
        sApplicationName = applicationName;
    }

    /**
     * (DASH, 2) gives "greeting_dash_2"; UNKNOWN or a negative index gives null.
     */
    public static String animationNameForGreeting(RobotType type, int personalityAnimationIndex) {
        // A null type returns null as well, before name() could be called on it.
        if (type == null || type == RobotType.UNKNOWN || personalityAnimationIndex < 0) {
            return null;
        }
        // Locale.US keeps the lowercased type name the same whatever the device language is.
        return "greeting_" + type.name().toLowerCase(Locale.US) + "_" + personalityAnimationIndex;
    }

    /**
     * True until setFirstUserExperience(false, ...) is called.
     */
    public boolean getFirstTimeUserExperience() {
        return _preferences.getBoolean(kKEY_FIRST_TIME_USER_EXPERIENCE, true);
    }

    public void setFirstUserExperience(boolean firstTimeUserExperience, Context context) {
        // apply() updates the in-memory value at once, so a following getFirstTimeUserExperience
        // sees it, and writes to disk in the background.
        _preferences.edit().putBoolean(kKEY_FIRST_TIME_USER_EXPERIENCE, firstTimeUserExperience).apply();
    }

    /**
     * 0 when no update check has been recorded.
     */
    public long getLastUpdateCheckTimeMS() {
        return _preferences.getLong(kKEY_LAST_UPDATE_CHECK_TIME_MS, 0L);
    }

    public void setLastUpdateCheckTimeMS(long timeMS) {
        _preferences.edit().putLong(kKEY_LAST_UPDATE_CHECK_TIME_MS, timeMS).apply();
    }
}
