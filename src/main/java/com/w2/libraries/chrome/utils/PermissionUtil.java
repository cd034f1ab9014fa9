package com.w2.libraries.chrome.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

/**
 * This class is util class for checking and requesting permissions
 */
public class PermissionUtil {

    /**
     * SharedPreferences file holding one boolean per permission name. Each value is true until
     * that permission has been requested once through checkPermission.
     */
    private static final String PREFS_FILE_NAME = "WW_PERMISSION";
    /**
     * Request codes also index firstTimeAsk, so each must stay below its length of 5.
     */
    private static final int REQUEST_CODE_PERMISSION_AUDIO_RECORD = 1;
    private static final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION = 2;
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 3;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH_SCAN_CONNECT = 4;

    /**
     * Inserted into rationale messages through formatSng. It stays "App" unless setAppName is
     * called.
     */
    private static String appName = "App";

    public static void setAppName(String appName) {
        PermissionUtil.appName = appName;
    }

    //Helps locking the first request for permission
    private static boolean[] firstTimeAsk = new boolean[]{true, true, true, true, true};
    /**
     * Holds the first permission of the last request sent through requestPermission. It is cleared
     * when the user is sent to settings or a check finds the permission granted. It is static, so
     * it is shared across activities.
     */
    private static String currentPermissionDialogPresent = null;

    /**
     * Observes the permissions status
     */
    public interface PermissionAskListener {
        /**
         * Callback to ask permission
         */
        void onNeedPermission();

        /**
         * Callback to inform a permission is previously denied and request a rationale
         */
        void onPermissionPreviouslyDenied();

        /**
         * Callback to inform permission denied
         */
        void onPermissionDisabled();

        /**
         * Callback to inform permission granted
         */
        void onPermissionGranted();
    }

    /**
     * Checks if the version is meet one that needs a runtime permission
     *
     * @return true if the version is Marshmallow or above
     */
    public static boolean isRuntimePermissionVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    /**
     * Neither back nor a touch outside cancels the dialog, so the user must press its button.
     */
    private static AlertDialog getAlertDialog(Context context, String text, String title) {
        AlertDialog alDialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .create();
        alDialog.setTitle(title);

        alDialog.setCancelable(false);
        alDialog.setCanceledOnTouchOutside(false);
        return alDialog;
    }

    /**
     * Checks if a permission is previously granted
     *
     * @param permission permission
     * @return true if asking a permission is necessary, false if permission is previously granted
     */
    public static boolean shouldAskPermission(Context context, String permission) {
        // Below Marshmallow permissions are granted at install, so nothing is ever asked there.
        if (isRuntimePermissionVersion()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        if(permission == currentPermissionDialogPresent){
            currentPermissionDialogPresent = null;
        }
        return false;
    }

    /**
     * Checks the state of the first given permission and reports it to the listener
     *
     * @param permissionAskListener receives the permission state
     * @param permissions           permission specific permission
     */
    public static void checkPermission(Context context, String[] permissions, PermissionAskListener permissionAskListener) {
        // Checks in this order: granted, then rationale wanted because the user denied before,
        // then first ask by the stored flag. Anything else is reported as disabled. The context
        // must be an Activity or the cast throws.
        String permission = permissions[0]; // only the first permission is checked

        if (!shouldAskPermission(context, permission)) {
            permissionAskListener.onPermissionGranted();
        } else { // permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    permission)) {
                permissionAskListener.onPermissionPreviouslyDenied();
            } else {
                if (isFirstTimeAskingPermission(context, permission)) {
                    // Once this flag is false, a denial without rationale is reported as disabled,
                    // which is how "never ask again" shows up.
                    firstTimeAskingPermission(context, permission, false);
                    permissionAskListener.onNeedPermission();
                } else {
                    permissionAskListener.onPermissionDisabled();
                }
            }
        }
    }

    /**
     * Request permission to the specific activity
     *
     * @param activity            current activity
     * @param permissions         specific permission
     * @param requestCode         requestCode
     */
    public static void requestPermission(final Activity activity, final String[] permissions, final int requestCode) {
        // Both a first request and a repeated request open the system dialog. A disabled
        // permission opens the app settings instead.
        checkPermission(activity, permissions, new PermissionAskListener() {

            @Override
            public void onNeedPermission() {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                currentPermissionDialogPresent = permissions[0];
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                currentPermissionDialogPresent = permissions[0];
            }

            @Override
            public void onPermissionDisabled() {
                goToAppSettings(activity);
                currentPermissionDialogPresent = null;
            }

            @Override
            public void onPermissionGranted() {
                currentPermissionDialogPresent = null;
            }

        });

    }

    /**
     * Checks if a permission request dialog is currently shown
     *
     * @return <code>true</code> if a permission dialog is present
     */
    public static boolean isSomePermissionDialogPresent() {
        // Reflects only requests made through this class.
        return currentPermissionDialogPresent != null;
    }


    /**
     * Given a permission and an activity, returns whether you should show UI with rationale for requesting a permission.
     * You should do this only if you do not have the permission and the context in which the permission is
     * requested does not clearly communicate to the user what would be the benefit from granting this permission.
     *
     * @param context    the context
     * @param permission a permission your app wants to request
     * @return true - you should show an explanation with a "Next" button.<br>
     * false - otherwise
     */

    public static boolean shouldShowRequestPermissionRationale(Context context, String permission) {

        // Needs an Activity context because of the cast.
        return shouldAskPermission(context, permission) && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
    }


    /**
     * Comes into view if "Never Ask Again" is selected. A user GO TO Actual permission setting and change/grant permissions
     * individually to make the app work
     */
    public static void goToAppSettings(Activity activity) {

        // Opens this app's details page in system settings. NEW_TASK starts it in its own task.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * The a user asks the first time the permission this value will be false
     *
     * @param context    activity context
     * @param permission permission
     * @param flag       status of the permission
     */
    public static void firstTimeAskingPermission(Context context, String permission, boolean flag) {
        // Keyed by the permission string and written asynchronously with apply().
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, flag).apply();
    }

    /**
     * Checks if the user is Asking Permission for the first time or not
     *
     * @param context    activity context
     * @param permission permission
     */
    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        // A permission that was never stored counts as a first ask.
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    /**
     * Show a rationale why the permission is needed
     *
     * @param activity    activity
     * @param permissions specific permission
     */
    public static void showRequestPermissionsRationale(final Activity activity, final String[] permissions, final Integer messageId, final Integer requestCode) {

        // messageId names a string resource whose text is formatted with appName.
        String message = LocaManager.getInstance().formatSng(activity.getResources().getString(messageId), appName);
        String caption = LocaManager.getInstance().formatSng(activity, R.string.next);
        AlertDialog alertDialog = getAlertDialog(activity, message,
                LocaManager.getInstance().formatSng(activity, R.string.permission_required));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, caption,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs checkPermission again, since the state may have changed while the
                        // dialog was open.
                        requestPermission(activity, permissions, requestCode);
                        dialog.dismiss();
                    }
                });
        alertDialog.show();


    }

    public static void requestMicrophonePermission(final Context context) {

        // Always shows the rationale dialog first, unlike requestPermissionNiceley.
        showRequestPermissionsRationale((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, R.string.microphone_permission_dialog_text, REQUEST_CODE_PERMISSION_AUDIO_RECORD);

    }

    /**
     * Requests the first missing permission among discovery and media permissions
     *
     * @param context activity
     * @return true if no permission had to be requested
     */
    @SuppressLint("NewApi")
    public static boolean checkMediaAndLocationPermission(final Activity context) {
        // Requests at most one group per call and returns false at the first missing one. The next
        // missing group is asked on a later call.
        if (isRuntimePermissionVersion()) {
            // Up to Android 11 (R), Bluetooth scanning needs fine location. Above R,
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested together, and only SCAN is
            // checked.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                //for robot discovery
                if (shouldAskPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissionNiceley(context, REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION, R.string.location_permission_dialog_text,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                    return false;
                }
            }
            else  // new version doesn't need the FINE LOCATION anymore, just this
            { if (shouldAskPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                requestPermissionNiceley(context, REQUEST_CODE_PERMISSION_BLUETOOTH_SCAN_CONNECT, R.string.bluetooth_permission_dialog_text,
                                         new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
                return false;
            }
            }
        }

        // Checked on every API level. Below Marshmallow shouldAskPermission is false, so this
        // passes.
        if (shouldAskPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissionNiceley(context, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE, R.string.media_permission_dialog_text,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return false;
        }

        return true;
    }

    /**
     * Requests the permission directly the first time, afterwards shows a rationale first
     *
     * @param activity    activity
     * @param requestCode corresponds to request a specific permission
     * @param permissions specific permission
     */
    public static void requestPermissionNiceley(final Activity activity, int requestCode, Integer message, String[] permissions) {
        // firstTimeAsk lives only in memory, so after a process restart the first request per code
        // again skips the rationale. It is separate from the SharedPreferences flag used by
        // checkPermission.
        if (firstTimeAsk[requestCode]) {
            firstTimeAsk[requestCode] = false;
            requestPermission(activity, permissions, requestCode);
        } else {
            showRequestPermissionsRationale(activity, permissions, message, requestCode);
        }
    }


}
