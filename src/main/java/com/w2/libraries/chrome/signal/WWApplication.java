/*
 * Application subclass that runs app-wide setup in onCreate and exposes static helpers. sInstance
 * is set before the willCreateApplication hook, so the hook and getPicasso can already reach the
 * application. Each manager's initialize runs before its getInstance, and the background update
 * download starts only after both configuration and the update manager are set up. Auto-connect
 * comes last, and only when the flag allows it. The static helpers read the package info or the
 * stored instance on each call.
 */
package com.w2.libraries.chrome.signal;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.squareup.picasso.Picasso;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectManager;
import com.w2.logging.LoggingHelper;

/**
 * Base application: calls willCreateApplication(), then sets up the chrome singletons
 * (configuration, update manager and its background update check and, when
 * startAutoConnectManagerOnCreate is true, auto-connect).
 */
public class WWApplication extends Application {

    private static final String TAG = WWApplication.class.getSimpleName();

    private static WWApplication sInstance;
    private static Picasso sPicasso;

    /**
     * Subclasses set this before calling super.onCreate() to keep auto-connect from starting.
     */
    protected boolean startAutoConnectManagerOnCreate = true;

    /**
     * Called at the start of onCreate, before any chrome singleton exists.
     */
    public void willCreateApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getPicasso, which reads sInstance, works from the
        // willCreateApplication hook onward.
        sInstance = this;
        willCreateApplication();

        WWConfiguration.initialize(this);
        UpdateManager.initialize(this);
        UpdateManager.getInstance().startBackgroundUpdateDownload();

        // When a subclass clears the flag, this class never initializes or foregrounds
        // AutoConnectManager.
        if (startAutoConnectManagerOnCreate) {
            AutoConnectManager.initialize(this);
            AutoConnectManager.getInstance().appForegrounded();
        }
    }

    /**
     * One Picasso for the app, built from the application context on first use.
     */
    public static synchronized Picasso getPicasso() {
        if (sPicasso == null) {
            // Requires onCreate to have run, since sInstance is null before then. Using the
            // application context keeps the shared instance from holding on to any activity.
            sPicasso = new Picasso.Builder(sInstance.getApplicationContext()).build();
        }
        return sPicasso;
    }

    public static void logException(Throwable t) {
        LoggingHelper.logException(t);
    }

    /**
     * The manifest's versionName, e.g. "1.7.7"; "" if the package cannot be read.
     */
    public static String getAppVersionString(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns an empty string instead of null when the lookup fails, so callers can
        // concatenate the result directly.
        return info == null ? "" : info.versionName;
    }

    /**
     * The manifest's versionCode, e.g. "10395"; "" if the package cannot be read.
     */
    public static String getAppBuildString(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for only the basic package fields, which include versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LoggingHelper.e(TAG, "Package info not found", e);
            return null;
        }
    }
}
