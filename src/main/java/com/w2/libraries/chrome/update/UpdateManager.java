/*
 * Drives firmware and resource updates of a connected robot and keeps a local cache of update
 * files current. A background check fetches build metadata from the update server and compares it
 * with the cached version info. It then asks a download worker to fetch only the firmware or
 * resource artifacts that are newer. An update run is a stateless4j state machine. Robot connect
 * and disconnect events, file transfer events and Nordic DFU callbacks fire its triggers, and its
 * entry actions reboot the robot, wait for it to reconnect or start the transfers. Progress is
 * weighted by estimated stage sizes into one percentage, which is posted to the callback on the
 * main thread. initialize must run before getInstance returns an instance, and updateRobotFirmware
 * must run first to register the listeners and build the machine the event handlers use.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.connection.RobotAutoConnectWorker;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.cache.CachedFirmware;
import com.w2.libraries.chrome.update.cache.CachedResource;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.libraries.chrome.utils.AppCompatibility;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the state of one update at a time in its fields. A new updateRobotFirmware
 * call resets the counters, the operation list and the state machine left by a previous run.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /**
     * The update.url system property can override this base address. A GET on it must return a
     * JSON array whose first element describes the latest build.
     */
    private static final String UPDATE_URL_MAIN =
            System.getProperty("update.url", "https://update.firmware.example/v2/firmware");
    /**
     * Filled with a build id to form the call that returns artifact download URLs, keyed by the
     * artifact names below.
     */
    private static final String UPDATE_URL_PATHS = UPDATE_URL_MAIN + "/%s/url";
    /**
     * Keys looked up in the artifact URL response. The Dash and Dot firmware keys are always read
     * together whenever firmware is requested.
     */
    private static final String UPDATE_ARTIFACT_DASH = "DFU_Dash.wwfw";
    private static final String UPDATE_ARTIFACT_DOT = "DFU_Dot.wwfw";
    private static final String UPDATE_ARTIFACT_RESOURCES = "resources.wwz";
    /**
     * Timeout for the metadata client, which is also reused for the artifact URL request.
     */
    private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 15_000;
    /**
     * startBackgroundUpdateDownload refuses a new check within this many minutes of the last
     * recorded one, that is 600,000 ms.
     */
    private static final int MIN_UPDATE_CHECK_INTERVAL_MINUTES = 10;
    /**
     * When true, a firmware download is requested even if the cached build is current. The
     * download path then runs even when neither comparison finds something newer.
     */
    private static final boolean FORCE_UPDATE_DOWNLOAD = false;
    /**
     * Reruns allowed for a single failing resource operation before the whole resource stage
     * counts one stage retry.
     */
    private static final int kResourceOperationRetryMax = 5;
    /**
     * Failures are retried while mFWRetryCount is not above this cap. Counts 0 through 5 each
     * retry, so the seventh failure ends the update.
     */
    private static final int kFirmwareRetryMax = 5;
    /**
     * Checked with a strict less-than after mRSRetryCount is incremented. Stage retries therefore
     * happen on the first four exhausted stages, and the fifth fails the update.
     */
    private static final int kResourceRetryMax = 5;
    /**
     * Reconnect deadline of 90,000 ms, measured in reconnect timer ticks. With 5,000 ms ticks, the
     * first tick past the deadline is the 19th, at 95,000 ms.
     */
    private final long kRebootTimeout = 1000 * 60 * 1 + 30 * 1000;
    private final long kRebootTimerTick = 1000 * 5;

    /**
     * Inputs to the state machine. They are fired by the bus event handlers, the DFU callbacks,
     * the reconnect timer, cancelUpdate and the resource operation handlers.
     */
    private enum UpdateTrigger {
        ROBOT_DISCONNECTED,
        ROBOT_DISCONNECTED_ON_TRANSFER,
        DFU_ROBOT_CONNECTED,
        NORMAL_ROBOT_CONNECTED,
        FIRMWARE_TRANSFER_SUCCEED,
        FIRMWARE_TRANSFER_FAILED,
        FIRMWARE_TRANSFER_RETRY,
        RESOURCES_TRANSFER_SUCCEED,
        RESOURCES_TRANSFER_FAILED,
        RESOURCES_TRANSFER_RETRY,
        RECONNECT_TIMEOUT,
        CANCEL_UPDATE;
    }

    /**
     * Ordered by severity. escalateUpgrade combines two options by keeping the more severe one.
     */
    public enum RobotUpdateOption {
        UPDATE_NONE,
        UPDATE_OPTIONAL,
        UPDATE_REQUIRED
    }

    /**
     * States of the update machine. toString returns the same text as the constant name.
     */
    public enum UpdateState {
        START("START"),
        REBOOT_TO_DFU("REBOOT_TO_DFU"),
        WAIT_FOR_DFU_RECONNECT("WAIT_FOR_DFU_RECONNECT"),
        TRANSFER_FIRMWARE("TRANSFER_FIRMWARE"),
        REBOOT_TO_APP("REBOOT_TO_APP"),
        WAIT_FOR_APP_RECONNECT("WAIT_FOR_APP_RECONNECT"),
        TRANSFER_RESOURCES("TRANSFER_RESOURCES"),
        UPDATE_COMPLETE("UPDATE_COMPLETE"),
        UPDATE_FAILURE("UPDATE_FAILURE");

        private final String name;

        UpdateState(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Overall progress on a 0 to 100 scale. It is built as mPrevStagePercentage plus the share of
     * the stage now running.
     */
    private float mUpdatePercentageCompleted = 0.0F;
    /**
     * Stage weights in the same units as UpdateEstimate, that is bytes divided by 1000. These
     * defaults stay until an estimate for a robot type replaces them, and after that the last
     * found values remain for later runs that find none. The reconnect weight is never replaced.
     */
    private float mFirmwareProgressEstimate = 300.0F;
    private float mResourceProgressEstimate = 600.0F;
    private float mReconnectProgressEstimate = 60.0F;
    /**
     * Sum of the stage weights on the path chosen in updateRobotFirmware. Each stage share is its
     * weight divided by this sum, scaled to 100.
     */
    private float mWholeProgressEstimate = 0.0F;
    /**
     * Progress reached when the current stage began. A failed or interrupted stage rolls
     * mUpdatePercentageCompleted back to this value.
     */
    private float mPrevStagePercentage = 0.0F;

    //some resource update operations are download operations which should be retried before reporting fail
    //keeping track of the retries to limit the number of retried
    private int mResourceOperationRetryCount = 0;
    // firmware update retry count. kFirmwareRetryMax is cap
    private int mFWRetryCount = 0;
    // resource update retry count. kResourceRetryMax is cap
    private int mRSRetryCount = 0;
    // Reconnect retry count, incremented by the reconnect timer
    private int mReconnectRetryCount = 0;

    private static UpdateManager sInstance;

    private Context mContext;
    private RobotImpl mRobot;
    private StateMachine<UpdateState, UpdateTrigger> mStateMachine;

    private UpdateManagerCallback mCallback;
    /**
     * Parsed resource operations, kept across stage retries so that a retry restarts from index 0
     * without re-reading the cache. It is nulled at the start of each update so the next run
     * parses again.
     */
    private ArrayList<ResourceUpdateOperation> mResourceOperationsList;
    private int mCurrentIndexOfResourceOperation = 0;
    private EventBus mRobotInternalBus;
    private EventBus mSystemBus;
    /**
     * Created by the wait states and torn down by cancelReconnectTimer, together with
     * mReconnectTimer.
     */
    private RobotAutoConnectWorker mAutoConnectWorker;
    /**
     * Started by the reboot states and kept running through the following wait state, so one
     * deadline bounds both the reboot and the reconnect.
     */
    private Timer mReconnectTimer;
    private final FirmwareResourceCache firmwareResourceCache;
    private final UpdateDownloadWorker updateDownloadWorker;
    /**
     * Total file count of the resource operations, and the index of the file now transferring.
     * Together they split the resource share evenly per file.
     */
    private int mResourceFileNumber = 0;
    private int mCurResouceFileIndex = 0;
    /**
     * Set by the five-argument updateRobotFirmware. They make hasFirmwareUpdate or
     * hasResourceUpdate true whatever the versions say. Each is cleared when its stage's transfer
     * completes, so the app-mode recheck after the reboot stops asking for it.
     */
    private boolean mForceFwUpdate = false;
    private boolean mForceRsUpdate = false;


    /**
     * Per-robot-type stage weights derived from cached file sizes. For example, a 250,000-byte
     * firmware gives 250.0, and a resource set totalling 1,200,000 bytes gives 1200.0.
     */
    private class UpdateEstimate {
        public RobotType robotType = RobotType.UNKNOWN;
        public float firmwareUpdateEstimate = 0.0F;
        public float resourceUpdateEstimate = 0.0F;

        public UpdateEstimate(RobotType type, float firmwareSize, float resourceSize) {
            robotType = type;
            firmwareUpdateEstimate = firmwareSize / 1000.0F;
            resourceUpdateEstimate = resourceSize / 1000.0F;
        }
    }

    /**
     * Filled lazily by estimateUpdateTime and read once per update in updateRobotFirmware.
     */
    private HashMap<RobotType, UpdateEstimate> mUpdateEstimates;

    /**
     * Computes the weights once per robot type, and later calls return early. The stored values
     * reflect the cache as it was on the first call, including a zero stored when the cache had
     * nothing.
     */
    private void estimateUpdateTime(RobotType type) {
        if (mUpdateEstimates.containsKey(type)) {
            return;
        }
        int firmwareSize = getFirmwareSize(type);
        int resourceSize = getResourceSize(type);

        UpdateEstimate estimate = new UpdateEstimate(type, firmwareSize, resourceSize);
        mUpdateEstimates.put(type, estimate);
    }

    /**
     * Returns the summed size of the files in the cached resource operation list. It returns 0
     * when nothing is cached or when reading fails for any reason.
     */
    private int getResourceSize(final RobotType type) {
        try {
            CachedResource cachedResource = firmwareResourceCache.getResource(type);
            if (cachedResource == null) {
                LoggingHelper.e(TAG, "Resource update could not be retrieved with the robot type %s.", type);
                return 0;
            }
            //convert the resource update into a list of operations
            ResourceUpdateOperationList list =
                    ResourceUpdateOperationList.parseJsonData(cachedResource.getResource(),
                            cachedResource.getBaseDir());
            return list.getTotalFileSizeForOperations();
        } catch (final JSONException e) {
            LoggingHelper.e(e, TAG, "getResourceSize - Json error while reading Resource metadata "
                    + "file.");
        } catch (final IOException e) {
            LoggingHelper.e(e, TAG, "getResourceSize - Could not open resources metadata file. "
                    + "Failed Update");
        } catch (final InterruptedException e) {
            promoteInterruptedException(e, "getResourceSize - Received Unexpected interrupted "
                    + "exception while fetching the resource update.");
        } catch (final Throwable e) {
            LoggingHelper.e(e, TAG, "getResourceSize - Received Unexpected exception while "
                    + "starting the resource update.");
        }
        return 0;
    }

    /**
     * Looks up cached firmware by the DFU variant of the type and returns its length in bytes. It
     * returns 0 when none is cached or reading fails.
     */
    private int getFirmwareSize(RobotType type) {
        RobotTypeInternal internalType = type.toDFUType();

        try {
            final CachedFirmware firmwareUpdate = firmwareResourceCache.getDfuFirmware(internalType);
            if (firmwareUpdate == null) {
                LoggingHelper.e(TAG, "Firmware update could not be retrieved with the robot type "
                        + "%s.", type);
                return 0;
            }
            return firmwareUpdate.getFirmware().length;
        } catch (final IOException e) {
            LoggingHelper.e(e, TAG, "IOException reading dfu file content");
        } catch (final InterruptedException e) {
            promoteInterruptedException(e, "Received Unexpected interrupted exception while "
                    + "fetching the firmware update.");
        } catch (final Throwable e) {
            LoggingHelper.e(e, TAG, "Received Unexpected throwable while getting firmware cache.");
        }
        return 0;
    }


    private UpdateInfo mUpdateInfo;

    /**
     * A single instance is reused for every progress callback. The callback receives the same
     * object each time, refreshed with the current state and counters just before the call.
     */
    public class UpdateInfo {
        public UpdateInfo() {
        }

        public UpdateState currentState = UpdateState.START;
        public String currentFileName = "";
        public int currentFileProgress = 0;
        public int totalProgress = 0;
        /*------for debug purpose---------*/
        public int fwRetryCount = 0;
        public int rsRetryCount = 0;
        public int reconnectRetryCount = 0;
        public int rsOperationRetryCount = 0;
    }

    /**
     * Builds the cache before the download worker, which is handed that cache. It also loads the
     * app compatibility data that the version checks read.
     */
    private UpdateManager(Context context) {
        this.mContext = context;
        this.firmwareResourceCache = new FirmwareResourceCache();
        this.firmwareResourceCache.init(context);
        this.updateDownloadWorker = new UpdateDownloadWorker(context, firmwareResourceCache);
        this.updateDownloadWorker.init();

        mUpdateInfo = new UpdateInfo();
        AppCompatibility.init(context);

        mUpdateEstimates = new HashMap<>();
    }

    /**
     * Only the first call creates the instance, and later calls keep the original context.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateManager(context);
        }
    }

    /**
     * Returns null until initialize has been called.
     */
    public static UpdateManager getInstance() {
        return sInstance;
    }

    /**
     * Builds a fresh machine in START for each update, so any state from a previous run is
     * discarded. The unhandled trigger action logs and reports a trigger the current state does
     * not accept, replacing the library's default handling.
     */
    private void resetStateMachine() {
        StateMachineConfig<UpdateState, UpdateTrigger> config = configureFSM();

        // mRobot can be null
        mStateMachine = new StateMachine<>(UpdateState.START, config);
        mStateMachine.onUnhandledTrigger(
                new Action2<UpdateState, UpdateTrigger>() {
                    @Override
                    public void doIt(UpdateState currentState, UpdateTrigger trigger) {
                        LoggingHelper.e(TAG, "Unknown trigger %s while in state %s",
                                trigger.name(), currentState.name());
                        final Map<String, Object> attributes = new HashMap<>();
                        attributes.put("current_state", currentState.name());
                        attributes.put("unhandled_trigger", trigger.name());
                        WWSignal.logEvent("fw_rs_update_unhandled_state", attributes);
                    }
                }
        );
    }

    /**
     * Fetches the build list and decides from its first entry whether firmware, resources or both
     * are newer than the cached copy. If so, it requests the artifact URLs. Errors are logged and
     * reported but never retried here.
     */
    private void startMetadataDownload() {
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);

        client.get(UPDATE_URL_MAIN, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // An empty build list leaves nothing to compare, so the check ends quietly.
                    if(response.length() == 0) {
                        return;
                    }

                    final JSONObject build = response.getJSONObject(0);
                    final String buildId = build.getString("id");

                    final JSONObject buildInfo = build.getJSONObject("buildInfo");
                    final FirmwareResourceVersionInfo serverVersionInfo =
                            FirmwareResourceVersionInfo.parseJsonObject(buildInfo);

                    final String downloadedBuildVersion = serverVersionInfo.getBuildVersion();
                    final int downloadedResourceVersion =
                            serverVersionInfo.getResourceBundleVersion();
                    final String downloadedResourceBundleHash =
                            serverVersionInfo.getResourceBundleHash();

                    // check local version info. If it exists, check server version vs local version.
                    final FirmwareResourceVersionInfo localVersionInfo =
                            firmwareResourceCache.getVersionInfo();
                    // With no cached version info, the firmware version is null and the resource
                    // version is -1. Any server firmware then counts as newer, and so does any
                    // resource version of 0 or more.
                    final FirmwareVersion currentRobotLocalFirmwareVersion =
                            (localVersionInfo == null ? null :
                                    FirmwareVersion.fromString(
                                            localVersionInfo.getBuildVersion()));
                    final int currentResourceVersion =
                            (localVersionInfo == null ? -1 :
                                    localVersionInfo.getResourceBundleVersion());
                    final String currentResourceHash =
                            (localVersionInfo == null ? null :
                                    localVersionInfo.getResourceBundleHash());

                    final FirmwareVersion downloadedBuildVersionObj =
                            FirmwareVersion.fromString(downloadedBuildVersion);

                    if (buildId == null) {
                        LoggingHelper.e(TAG, "id is missing from update metadata json %s",
                                response.toString(4));
                        return;
                    }
                    final String artifactCallUrl = String.format(UPDATE_URL_PATHS, buildId);

                    final boolean isNeedUpdateFirmware;
                    final boolean isNeedUpdateResource;
                    // Firmware is needed unless a cached build exists and the server build is not
                    // later. For example, cached 1.2.0 against server 1.3.0 gives true, while
                    // 1.3.0 on both sides gives false.
                    if (currentRobotLocalFirmwareVersion != null &&
                            !FORCE_UPDATE_DOWNLOAD
                            && !downloadedBuildVersionObj.laterVersionThan(
                            currentRobotLocalFirmwareVersion)) {
                        isNeedUpdateFirmware = false;
                    } else {
                        isNeedUpdateFirmware = true;
                    }

                    // Resource version could be same but hash could be different. It means new
                    // resources are used on backend.
                    if (downloadedResourceVersion > currentResourceVersion ||
                            (downloadedResourceVersion == currentResourceVersion &&
                                    !downloadedResourceBundleHash.equals(currentResourceHash))  ) {
                        // For example, cached 12 and server 13 needs resources, and 12 on both
                        // sides with differing hashes also needs them. Equal versions with equal
                        // hashes do not.
                        isNeedUpdateResource = true;
                    } else {
                        isNeedUpdateResource = false;
                    }

                    // The analytics attributes record the server and app versions, using 0.0.0 and
                    // 0 when nothing is cached.
                    if (isNeedUpdateFirmware || isNeedUpdateResource || FORCE_UPDATE_DOWNLOAD) {
                        // New download available, start the download.
                        final Map<String, Object> attributes = new HashMap<>(3);
                        attributes.put("firmware_server_version",
                                downloadedBuildVersionObj.toString());
                        if (currentRobotLocalFirmwareVersion != null) {
                            attributes.put("firmware_app_version",
                                    currentRobotLocalFirmwareVersion.toString());
                        } else {
                            attributes.put("firmware_app_version",
                                    "0.0.0");
                        }

                        attributes.put("resource_server_version",
                                downloadedResourceVersion);
                        if (currentResourceVersion != -1) {
                            attributes.put("resource_app_version",
                                    currentResourceVersion);
                        } else {
                            attributes.put("resource_app_version",
                                    0);
                        }

                        WWSignal.logEvent("firmware_server_request_url", attributes);

                        // Fetch the artifact download URLs.
                        downloadUpdates(client, artifactCallUrl,
                                isNeedUpdateFirmware, isNeedUpdateResource, serverVersionInfo);

                    } else {
                        LoggingHelper.i(TAG, "Firmware and Resources are up to date. firmwareVersion: "
                                + "%s resourceVersion: %d.", downloadedBuildVersion, downloadedResourceVersion);
                    }

                } catch (JSONException e) {
                    // Missing keys in the build entry land here, since getString and getJSONObject
                    // throw when a key is absent.
                    LoggingHelper.e(e, TAG, "Error parsing update metadata json %s",
                            response == null ? "Null" : response.toString());
                } catch (final InterruptedException e) {
                    promoteInterruptedException(e, "Received Unexpected interrupted exception "
                            + "while retrieving build info.");
                } catch (Throwable t) {
                    // Any other error is logged with its type, message and stack as an analytics
                    // event, so it is recorded instead of propagating out of the response
                    // callback.
                    LoggingHelper.e(t, TAG, "Received Unexpected throwable while processing server build info.");
                    final Map<String, Object> attributes = new HashMap<>(3);
                    attributes.put("unhandled_throwable_type", t.getClass().getName());
                    attributes.put("unhandled_throwable_msg", t.getMessage());
                    attributes.put("unhandled_throwable_stack", Log.getStackTraceString(t));
                    WWSignal.logEvent("firmware_server_url_unhandled_throwable", attributes);
                }
            }

            // Failure path of the build list request. The status and any error body are logged and
            // reported, and no retry is scheduled, so the next attempt waits for another
            // startBackgroundUpdateDownload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                final String errorStringResp = (errorResponse == null ? "Null" : errorResponse.toString());
                final String message = String.format("Error fetching buildInfo updates at %s. "+
                                "statusCode: %d, errorResp: %s", UPDATE_URL_MAIN,
                        statusCode, errorStringResp);

                final Map<String, Object> attributes = new HashMap<>(3);
                attributes.put("firmware_server_request_url_status", statusCode);
                attributes.put("firmware_server_request_url_resp", errorStringResp);
                if (throwable == null) {
                    LoggingHelper.e(TAG, message);
                } else {
                    LoggingHelper.e(throwable, TAG, message);
                    attributes.put("firmware_server_request_url_throwable",
                            throwable.getMessage());
                }

                WWSignal.logEvent("firmware_server_request_url_failure", attributes);
                return;
            }
        });
    }

    /**
     * Second request of the background check. It reads the URLs for the artifacts that need
     * updating and passes them to the download worker with the server version info, giving null
     * for artifacts not needed.
     */
    private void downloadUpdates(final AsyncHttpClient client, final String artifactCallUrl,
                                 final boolean requestDash, final boolean requestResources,
                                 final FirmwareResourceVersionInfo versionInfo) {
        LoggingHelper.i(TAG, "Requesting download urls from server call %s", artifactCallUrl);
        client.get(artifactCallUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    String dashUrl = null;
                    String dotUrl = null;
                    // A firmware request always asks for both the Dash and Dot files.
                    if (requestDash) {
                        dashUrl = response.getString(UPDATE_ARTIFACT_DASH);
                        dotUrl = response.getString(UPDATE_ARTIFACT_DOT);
                    }

                    String resourceUrl = null;
                    if (requestResources) {
                        resourceUrl = response.getString(UPDATE_ARTIFACT_RESOURCES);
                    }
                    updateDownloadWorker.startDownload(versionInfo, dashUrl, dotUrl, resourceUrl);
                } catch (final JSONException e) {
                    LoggingHelper.w(TAG, "Error parsing update download URLs %s",
                            response == null ? "Null" : response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                final String errorStringResp = errorResponse == null ? "Null" :
                        errorResponse.toString();
                final String message = String.format("Error fetching download URLs at %s. "+
                        "statusCode: %d, errorResp: %s", artifactCallUrl,
                        statusCode, errorStringResp);
                if (e == null) {
                    LoggingHelper.e(TAG, message);
                } else {
                    LoggingHelper.e(e, TAG, message);
                }
            }
        });
    }

    /**
     * Receives Nordic DFU callbacks, which come from CUE firmware transfers. It is registered in
     * updateRobotFirmware and unregistered in unregisterEvents. Its progress, completion and error
     * paths mirror the FileTransfer event handlers used for other robots.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float
                speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Callbacks arriving outside TRANSFER_FIRMWARE are logged and dropped, so a late DFU
            // report cannot move the machine.
            if (mStateMachine.getState() != UpdateState.TRANSFER_FIRMWARE) {
                LoggingHelper.e(TAG, "Not in transfer_firmware stage when firmware is transferring");
                return;
            }

            mUpdateInfo.currentFileName =
                    FirmwareResourceCache.getFirmwareFileName(mRobot.getRobotTypeInternal());
            mUpdateInfo.currentFileProgress = percent;

            // Scales the DFU percent by the firmware stage share. With a firmware weight of 300
            // and a whole of 1080, 50 percent adds 50 * 300 / 1080 ≈ 13.9 points to
            // mPrevStagePercentage.
            float fwUpdatePercent = percent * mFirmwareProgressEstimate / mWholeProgressEstimate;
            LoggingHelper.i(TAG, "Firmware update percentage: " + fwUpdatePercent
                    + ", total: " + 100.0F * mFirmwareProgressEstimate / mWholeProgressEstimate);
            mUpdatePercentageCompleted = mPrevStagePercentage + fwUpdatePercent;

            _updateFirmwareProgress();
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            if (mStateMachine.getState() != UpdateState.TRANSFER_FIRMWARE) {
                LoggingHelper.e(TAG, "Not in transfer_firmware stage "
                        + "when firmware finish transferring");
                return;
            }

            // Clearing the force flag before the trigger means the app-mode recheck in
            // WAIT_FOR_APP_RECONNECT no longer sees a forced firmware update.
            mForceFwUpdate = false;
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED);
            LoggingHelper.i(TAG, "Firmware update finished "
                    + ", now trying to reconnect");
            WWSignal.logEvent("firmware_update_transfer_completed");
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            LoggingHelper.i(TAG, "abort");
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType,
                            final String message) {

            if (mStateMachine.getState() != UpdateState.TRANSFER_FIRMWARE) {
                LoggingHelper.e(TAG, "Not in transfer_firmware stage "
                        + "when firmware transferring error out:" + message);
                return;
            }

            // Same retry rule as the FileTransferFailed handler. RETRY reboots into DFU for
            // another attempt, and progress drops back to where the firmware stage began.
            if (mFWRetryCount > kFirmwareRetryMax) {
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
                reportFailure(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
            } else {
                mFWRetryCount++;
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_RETRY);
                mUpdatePercentageCompleted = mPrevStagePercentage;
            }
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
        }
    };

    /**
     * Set only when the resource list is parsed, so the duration logged at completion spans any
     * stage retries in this update.
     */
    private long _resourceUpdateStartTime = 0;

    /**
     * Stops both the reconnect timer and the auto-connect worker. Both fields are nulled, so a
     * repeated call does nothing.
     */
    private void cancelReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer.purge();
            mReconnectTimer = null;
        }
        if (mAutoConnectWorker != null) {
            mAutoConnectWorker.abort();
            mAutoConnectWorker = null;
        }
    }

    /**
     * Replaces any running timer so only one countdown exists. Each new task starts its tick count
     * at zero, which restarts the 90,000 ms deadline.
     */
    private void startReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer.purge();
            mReconnectTimer = null;
        }

        // The task runs on the Timer's own thread, first after one 5,000 ms period and then every
        // period, so the triggers it fires do not come from the main thread.
        mReconnectTimer = new Timer();
        mReconnectTimer.schedule(new TimerTask() {
            private int count = 0;
            @Override
            public void run() {
                count += 1;
                // Copied out so that UpdateInfo can report the current tick count.
                mReconnectRetryCount = count;
                // Fails only when the deadline has passed and the robot is still not connected.
                // reportFailure runs before the trigger moves the machine to UPDATE_FAILURE.
                if ((count * kRebootTimerTick) > kRebootTimeout
                        && !mRobot.isConnected()) {
                    reportFailure(UpdateTrigger.RECONNECT_TIMEOUT);
                    mStateMachine.fire(UpdateTrigger.RECONNECT_TIMEOUT);
                    cancelReconnectTimer();
                    LoggingHelper.e(TAG, "Auto connecting to "
                            + "robot failed after waiting "
                            + (count * kRebootTimerTick) + " msecs");
                } else {
                    // Grows the reconnect share with elapsed time. With a reconnect weight of 60
                    // and a whole of 1080, tick 3 gives 100 * 15000 / 90000 * 60 = 1000, which
                    // adds about 0.93 points. Tick 18 adds the full 60 / 1080 share of about 5.6
                    // points.
                    float thisStagePercentage = 100.0F * count * kRebootTimerTick / kRebootTimeout
                            * mReconnectProgressEstimate;
                    mUpdatePercentageCompleted = mPrevStagePercentage + thisStagePercentage
                            / mWholeProgressEstimate;
                    _updateFirmwareProgress();
                    LoggingHelper.i(TAG, "Auto connecting to robot :"
                                    + (count * kRebootTimerTick) + " msecs"
                    );
                }
            }
        }, kRebootTimerTick, kRebootTimerTick);
    }

    /**
     * Entry action of START. It drops any reconnect wait and zeroes progress, so re-entering START
     * from WAIT_FOR_APP_RECONNECT also restarts the percentage.
     */
    Action reset = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "start");
            cancelReconnectTimer();
            mUpdatePercentageCompleted = 0.0F;
            mPrevStagePercentage = 0.0F;
            _updateFirmwareProgress();
        }
    };

    Action cancelReconnectTimer = new Action() {
        @Override
        public void doIt() {
            cancelReconnectTimer();
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry of REBOOT_TO_DFU. It fixes the progress baseline, asks the robot to reboot into
     * firmware mode and starts the reconnect deadline. That deadline runs through
     * WAIT_FOR_DFU_RECONNECT until a transfer state, START or a final state cancels it.
     */
    Action rebootToDFU = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "reboot to DFU");
            mPrevStagePercentage = mUpdatePercentageCompleted;

            mRobot.rebootToFirmwareMode(false);

            startReconnectTimer();
            _updateFirmwareProgress();
        }

    };

    /**
     * Entry of REBOOT_TO_APP, the same steps as rebootToDFU but for app mode. It is reached after
     * a firmware transfer and after every resource stage outcome except final failure.
     */
    Action rebootToApp = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "reboot to App");
            mPrevStagePercentage = mUpdatePercentageCompleted;

            mRobot.rebootToAppMode(false);

            startReconnectTimer();
            _updateFirmwareProgress();
        }
    };

    /**
     * Starts the firmware transfer first, then stops the reconnect timer and auto-connect worker
     * left from the reboot stage.
     */
    Action transferFirmware = new Action() {
        @Override
        public void doIt() {
            mPrevStagePercentage = mUpdatePercentageCompleted;
            LoggingHelper.d(TAG, "transfer firmware");
            doStartFirmwareUpdate();
            cancelReconnectTimer();
            _updateFirmwareProgress();
        }
    };

    /**
     * Cancels the reconnect wait left from the reboot stage, then runs the resource operations
     * from the first one.
     */
    Action transferResources = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "transfer resources");
            mPrevStagePercentage = mUpdatePercentageCompleted;
            cancelReconnectTimer();
            doStartResourceUpdate();
            _updateFirmwareProgress();
        }
    };

    /**
     * Exit work is posted to the main thread. The percentage set to 100 here is still reported as
     * at most 98.
     */
    Action updateSucceed = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "update success");
            cancelReconnectTimer();
            successfullyExitUpdate(true);
            mUpdatePercentageCompleted = 100.0F;
            _updateFirmwareProgress();
        }
    };

    /**
     * Failure exit, reached from cancel, reconnect timeout and failed transfers. It tears down the
     * same way as success but reports didFailFirmwareUpdate.
     */
    Action updateFailed = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "update failure");
            cancelReconnectTimer();
            successfullyExitUpdate(false);
            _updateFirmwareProgress();
        }
    };

    /**
     * Starts an auto-connect worker so the rebooted robot is found again. The reconnect timer
     * started by the reboot state bounds this wait.
     */
    Action waitForDfuReconnect = new Action() {
        @Override
        public void doIt() {
            mAutoConnectWorker = new RobotAutoConnectWorker(mRobot, mRobot.getManager());
            mAutoConnectWorker.start();

            LoggingHelper.d(TAG, "wait For Dfu Reconnect");
            _updateFirmwareProgress();
        }
    };

    Action waitForAppReconnect = new Action() {
        @Override
        public void doIt() {
            mAutoConnectWorker = new RobotAutoConnectWorker(mRobot, mRobot.getManager());
            mAutoConnectWorker.start();
            _updateFirmwareProgress();
            LoggingHelper.d(TAG, "wait For App Reconnect");
        }
    };

    /**
     * Builds the transition table. Every working state accepts CANCEL_UPDATE into UPDATE_FAILURE,
     * and both final states ignore late connect, disconnect and cancel triggers.
     */
    private StateMachineConfig<UpdateState, UpdateTrigger> configureFSM() {
        StateMachineConfig<UpdateState, UpdateTrigger> config = new StateMachineConfig<>();

        config.configure(UpdateState.START)
                .onEntry(reset)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.DFU_ROBOT_CONNECTED, UpdateState.TRANSFER_FIRMWARE)
                .permitDynamic(UpdateTrigger.NORMAL_ROBOT_CONNECTED,
                        new Func<UpdateState>() {
                            @Override
                            public UpdateState call() {
                                // Firmware is checked first, then resources. A robot needing
                                // neither goes straight to UPDATE_COMPLETE.
                                if (hasFirmwareUpdate(mRobot)) {
                                    return UpdateState.REBOOT_TO_DFU;
                                } else if (hasResourceUpdate(mRobot)) {
                                    return UpdateState.TRANSFER_RESOURCES;
                                } else if (!hasResourceUpdate(mRobot) &&
                                        !hasResourceUpdate(mRobot)) {
                                    // The compility between Dot and App may in
                                    // UserConfirmation process to upgrade FW or RS files
                                    return UpdateState.UPDATE_COMPLETE;
                                } else {
                                    return null;
                                }
                            }
                        });

        // A normal-mode connect event arriving before the robot drops is ignored. Only the
        // disconnect moves on to waiting for the robot in DFU mode.
        config.configure(UpdateState.REBOOT_TO_DFU)
                .onEntry(rebootToDFU)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .permit(UpdateTrigger
                        .CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED, UpdateState.WAIT_FOR_DFU_RECONNECT);

        // A DFU-mode connection starts the transfer. A normal-mode connection means the robot came
        // back without entering DFU, so the reboot is issued again and the deadline restarts.
        config.configure(UpdateState.WAIT_FOR_DFU_RECONNECT)
                .onEntry(waitForDfuReconnect)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .permit(UpdateTrigger
                        .CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.DFU_ROBOT_CONNECTED, UpdateState.TRANSFER_FIRMWARE)
                .permit(UpdateTrigger.NORMAL_ROBOT_CONNECTED, UpdateState.REBOOT_TO_DFU);

        // A retry and a disconnect during transfer both go back through a DFU reboot, and success
        // reboots into app mode.
        config.configure(UpdateState.TRANSFER_FIRMWARE)
                .onEntry(transferFirmware)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER, UpdateState.REBOOT_TO_DFU)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_RETRY, UpdateState.REBOOT_TO_DFU)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_FAILED, UpdateState.UPDATE_FAILURE);

        // Waits for the robot to drop after the app-mode reboot request.
        config.configure(UpdateState.REBOOT_TO_APP)
                .onEntry(rebootToApp)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED, UpdateState.WAIT_FOR_APP_RECONNECT);

        config.configure(UpdateState.WAIT_FOR_APP_RECONNECT)
                .onEntry(waitForAppReconnect)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permitDynamic(UpdateTrigger.NORMAL_ROBOT_CONNECTED,
                        new Func<UpdateState>() {
                            // The app-mode robot is checked again after the reboot. Remaining
                            // firmware sends the machine back to START, whose entry runs reset.
                            // Pending resources start their transfer, and otherwise the update
                            // completes.
                            @Override
                            public UpdateState call() {
                                // Need to run the start to recheck if needed do firmware
                                // update or reource update
                                if (hasFirmwareUpdate(mRobot)) {
                                    return UpdateState.START;
                                } else if (hasResourceUpdate(mRobot)) {
                                    return UpdateState.TRANSFER_RESOURCES;
                                } else if (!hasResourceUpdate(mRobot) &&
                                        !hasFirmwareUpdate(mRobot)) {
                                    // The compility between Dot and App may in
                                    // UserConfirmation process to upgrade FW or RS files
                                    return UpdateState.UPDATE_COMPLETE;
                                } else {
                                    return null;
                                }
                            }
                        });

        // Every outcome except final failure reboots into app mode. After the reconnect, the
        // app-mode check decides whether resources are still needed.
        config.configure(UpdateState.TRANSFER_RESOURCES)
                .onEntry(transferResources)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_RETRY, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_SUCCEED, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_FAILED, UpdateState.UPDATE_FAILURE);

        // Terminal states. Their entry actions tear the run down, and late robot events here are
        // dropped without the unhandled trigger report.
        config.configure(UpdateState.UPDATE_COMPLETE)
                .onEntry(updateSucceed)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .ignore(UpdateTrigger.CANCEL_UPDATE);

        config.configure(UpdateState.UPDATE_FAILURE)
                .onEntry(updateFailed)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .ignore(UpdateTrigger.CANCEL_UPDATE);

        return config;
    }

    /**
     * Acts only for the robot being updated. In a final state the trigger is ignored, but the
     * failure event is still logged.
     */
    public void cancelUpdate(Robot robot) {
        if (isCurrentUpdatingRobot(robot)) {
            mStateMachine.fire(UpdateTrigger.CANCEL_UPDATE);
            reportFailure(UpdateTrigger.CANCEL_UPDATE);
        }
    }

    /**
     * Records the force flags and an optional forced language, and computes or reuses the size
     * estimates for the robot type. It then starts the update. An empty lang leaves the language
     * setting unchanged.
     */
    public void updateRobotFirmware(Robot robot, UpdateManagerCallback callback,
                                    String lang, boolean force_fw, boolean force_rs) {
        mForceFwUpdate = force_fw;
        mForceRsUpdate = force_rs;
        if (!lang.isEmpty()) {
            LocaleUtility.setForceLang(lang);
        }
        estimateUpdateTime(robot.getRobotType());
        updateRobotFirmware(robot, callback);
    }

    /**
     * Starts an update for a connected robot. For a disconnected robot it only logs and returns,
     * and no callback is called.
     */
    public void updateRobotFirmware(Robot robot, UpdateManagerCallback callback) {
        if (!robot.isConnected()) {
            LoggingHelper.e(TAG, "cannot upgrade robot if it is not connected to begin with");
            return;
        }

        // The robot must be a RobotImpl, or the cast throws.
        this.mRobot = (RobotImpl) robot;
        // Drops the registrations of a previous run before registering again.
        unregisterEvents();
        mUpdatePercentageCompleted = 0.0F;
        // Each update starts with its own estimate and retry budgets.
        mWholeProgressEstimate = 0;
        mFWRetryCount = 0;
        mRSRetryCount = 0;

        // cancel any pending operations if we already have any
        mResourceOperationsList = null;
        mCurrentIndexOfResourceOperation = 0;

        // Registers for file transfer events on the robot's internal bus and for connect or
        // disconnect events on the system bus. The onEventMainThread handlers receive them on the
        // main thread.
        mRobotInternalBus = EventBusFactoryInternal.getRobotInternalEventBus(mRobot.getRobotId());
        if (!mRobotInternalBus.isRegistered(this)) {
            mRobotInternalBus.register(this);
        }

        mSystemBus = EventBusFactory.getSystemBus();
        if (!mSystemBus.isRegistered(this)) {
            mSystemBus.register(this);
        }

        // Registered for every update, although only CUE transfers produce DFU callbacks.
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        this.mCallback = callback;

        // configure the FSM for an update
        resetStateMachine();

        // Without an estimate for this type, the previous weights stay, which are the defaults on
        // a first run.
        final UpdateEstimate estimate = mUpdateEstimates.get(mRobot.getRobotType());
        if (estimate != null) {
            mFirmwareProgressEstimate = mUpdateEstimates.get(mRobot.getRobotType()).firmwareUpdateEstimate;
            mResourceProgressEstimate = mUpdateEstimates.get(mRobot.getRobotType()).resourceUpdateEstimate;
        } else {
            LoggingHelper.e(TAG, "cannot find estimate for type: "
                    + mRobot.getRobotType());
        }

        // fire based on whether we are in DFU mode or not
        if (mRobot.isDFU()) {
            // A DFU-mode robot needs firmware plus one reconnect back to app mode, for example 300
            // + 60 = 360. Resources are counted only when forced, since a DFU robot's resource
            // option is UPDATE_NONE.
            mWholeProgressEstimate = mFirmwareProgressEstimate + mReconnectProgressEstimate;
            if (hasResourceUpdate(mRobot)) {
                mWholeProgressEstimate = mWholeProgressEstimate + mResourceProgressEstimate +
                        mReconnectProgressEstimate;
            }
            mStateMachine.fire(UpdateTrigger.DFU_ROBOT_CONNECTED);
        } else {
            if (hasFirmwareUpdate(mRobot)) {
                // A normal robot needs firmware plus two reconnects, into DFU and back, and
                // resources add their weight plus one reconnect. With the defaults, both together
                // give 300 + 120 + 600 + 60 = 1080, and resources alone give 660.
                mWholeProgressEstimate = mFirmwareProgressEstimate + mReconnectProgressEstimate*2;
            }
            if (hasResourceUpdate(mRobot)) {
                mWholeProgressEstimate = mWholeProgressEstimate + mResourceProgressEstimate +
                        mReconnectProgressEstimate;
            }

            mStateMachine.fire(UpdateTrigger.NORMAL_ROBOT_CONNECTED);
        }
    }

    /**
     * Runs inside the entry action of TRANSFER_FIRMWARE. A failure to start fires
     * FIRMWARE_TRANSFER_FAILED at once. A started transfer reports back through the DFU listener
     * for CUE, or through the FileTransfer event handlers for other robots.
     */
    private void doStartFirmwareUpdate() {
        // If downloading. Cancel download
        updateDownloadWorker.cancelDownload();
        WWSignal.logEvent("firmware_update_start_dfu");

        final RobotTypeInternal internalType = mRobot.getRobotTypeInternal();

        try {
            final CachedFirmware firmwareUpdate = firmwareResourceCache.getDfuFirmware(internalType);
            if (firmwareUpdate == null) {
                LoggingHelper.e(TAG, "Firmware update could not be retrieved with the robot type "
                        + "%s.", internalType);
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
                return;
            }

            LoggingHelper.i(TAG, "Starting firmware update for robot (" + mRobot.getName()
                    + ") with build version: " + firmwareUpdate.getVersionInfo().getBuildVersion());
            // Packet receipt notifications are turned on only below Android 5.0, API level 21.
            final boolean packetReceiptNotifications = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

            // Cue needs to use DFU lib to update
            if (mRobot.getRobotType() == RobotType.CUE) {
                final DfuServiceInitiator initiator = new DfuServiceInitiator(mRobot.getAddress())
                        .setDeviceName(mRobot.getName())
                        .setKeepBond(false)
                        .setForceDfu(false)
                        .setPacketsReceiptNotificationsEnabled(packetReceiptNotifications)
                        .setPacketsReceiptNotificationsValue(12)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

                // Gives the DFU library only the path of the cached firmware package, with no URI.
                initiator.setZip(null, firmwareUpdate.getFirmwarePath());
                initiator.start(mContext, DfuService.class);
            } else {
                // Everything except CUE uses Dash for now.
                mRobot.sendFile(firmwareUpdate.getFirmware(), "dfu_dash",
                        TransferFileType.FILE_TYPE_FIRMWARE.getTransFerDestination());
            }
        } catch (final IOException e) {
            LoggingHelper.e(e, TAG, "IOException reading dfu file content");
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        } catch (final InterruptedException e) {
            promoteInterruptedException(e, "Received Unexpected interrupted exception while "
                    + "fetching the firmware update.");
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        } catch (final Throwable e) {
            LoggingHelper.e(e, TAG, "Received Unexpected throwable while starting firmware "
                    + "update.");
            final Map<String, Object> attributes = new HashMap<>(3);
            attributes.put("unhandled_throwable_type", e.getClass().getName());
            attributes.put("unhandled_throwable_msg", e.getMessage());
            attributes.put("unhandled_throwable_stack", Log.getStackTraceString(e));
            WWSignal.logEvent("firmware_update_start_dfu_unhandled_throwable", attributes);
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        }
    }



    /**
     * Parses the cached resource metadata only on the first entry of an update. A retry reuses the
     * list and restarts from the first operation and file. Any error fires
     * RESOURCES_TRANSFER_FAILED.
     */
    private void doStartResourceUpdate() {
        // If downloading. Cancel download
        updateDownloadWorker.cancelDownload();

        WWSignal.logEvent("fwresource_update_transfer_start");

        final String langCanonicalCode = LocaleUtility.getCanonicalAudioLanguage();
        final String robotLangCode = mRobot.getRobotLocale();
        // A mismatch between the app's audio language and the robot's language is reported as an
        // analytics event before the transfer.
        if (!langCanonicalCode.equals(robotLangCode)) {
            final Map<String, Object> attributes = new HashMap<>(3);
            attributes.put("robot_lang_to", langCanonicalCode);
            attributes.put("robot_lang_from", robotLangCode);
            WWSignal.logEvent("LOCA_RBT_LANG_CHANGE", attributes);
        }

        try {
            if (mResourceOperationsList == null) {
                _resourceUpdateStartTime = System.currentTimeMillis();
                final RobotType robotType = mRobot.getRobotType();
                final CachedResource cachedResource = firmwareResourceCache.getResource(robotType);
                if (cachedResource == null) {
                    LoggingHelper.e(TAG, "Resource update could not be retrieved with the robot type "
                            + "%s.", robotType);
                    mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                    return;
                }

                //convert the resource update into a list of operations
                final ResourceUpdateOperationList list =
                        ResourceUpdateOperationList.parseJsonData(cachedResource.getResource(),
                                cachedResource.getBaseDir());
                mResourceOperationsList = list.getUpdateOperations();
                mResourceFileNumber = list.getFileCountForOperations();
            }

            // Both indexes restart at zero on every entry, so a stage retry runs all operations
            // again from the first.
            mCurResouceFileIndex = 0;
            mCurrentIndexOfResourceOperation = 0;

            // Send a swirl to robot to flash eye during resource update.
            final RobotCommandSet robotCommandSet = RobotCommandSet.emptySet();
            robotCommandSet.addCommandEyeRing(new EyeRing("swirl"));
            mRobot.sendCommandSet(robotCommandSet);

            doNextResourceUpdateOperation();
        } catch (final JSONException e) {
            LoggingHelper.e(e, TAG, "Json error while reading Resource metadata file.");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (final IOException e) {
            LoggingHelper.e(e, TAG, "Could not open resources metadata file. Failed Update");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (final InterruptedException e) {
            promoteInterruptedException(e, "Received Unexpected interrupted exception while "
                    + "fetching the resource update.");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (final Throwable e) {
            LoggingHelper.e(e, TAG, "Received Unexpected exception while starting the resource "
                    + "update.");
            final Map<String, Object> attributes = new HashMap<>(3);
            attributes.put("unhandled_throwable_type", e.getClass().getName());
            attributes.put("unhandled_throwable_msg", e.getMessage());
            attributes.put("unhandled_throwable_stack", Log.getStackTraceString(e));
            WWSignal.logEvent("firmware_resource_update_start_unhandled_throwable", attributes);
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        }
    }

    // do the next resource update operation
    private void doNextResourceUpdateOperation() {
        doNextResourceUpdateOperation(true);
    }

    // do the next resource update operation. Reset retry count if passed in param is true
    private void doNextResourceUpdateOperation(boolean resetRetryCount) {
        // Retries of the same operation pass false, so the per-operation count keeps growing.
        // Moving on to a new operation resets it.
        if (resetRetryCount) {
            mResourceOperationRetryCount = 0;
        }
        LoggingHelper.i(TAG, "START running a resource operation, index: "
                + mCurrentIndexOfResourceOperation);

        // An index equal to the list size means every operation succeeded, including the case of
        // an empty list. The force flag is cleared and success reported.
        if (mResourceOperationsList.size() == mCurrentIndexOfResourceOperation) {
            mForceRsUpdate = false;
            long _resourceUpdateEndTime = System.currentTimeMillis();
            float timeSpan = (_resourceUpdateEndTime - _resourceUpdateStartTime) / 1000.0F;
            LoggingHelper.i(TAG, "Resource update finished in "
                    + timeSpan + " seconds, now trying to reconnect");
            final Map<String, Object> attributes = new HashMap<>(1);
            attributes.put("firmware_update_transfer_duration", Double.toString(timeSpan));
            WWSignal.logEvent("fwresource_update_transfer_completed", attributes);
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_SUCCEED);
            return;
        }
        ResourceUpdateOperation nextOperation =
                mResourceOperationsList.get(mCurrentIndexOfResourceOperation);
        // A fresh handler is set on each run. Success advances the index and recurses into the
        // next operation.
        nextOperation.setOperationResultHandler(
                new ResourceUpdateOperation.UpdateOperationResultHandler() {

                    @Override
                    public void updateOperationSucceeded(ResourceUpdateOperation operation) {
                        LoggingHelper.i(TAG, "SUCCESS running a resource operation, index: "
                                + mCurrentIndexOfResourceOperation);
                        mCurrentIndexOfResourceOperation++;
                        doNextResourceUpdateOperation();
                    }

                    @Override
                    public void updateOperationFailed(ResourceUpdateOperation operation) {
                        LoggingHelper.e(TAG, "FAIL running a resource operation");

                        // No retry while the robot is disconnected.
                        if (!mRobot.isConnected()) {
                             return;
                        }

                        // Allows up to five reruns of the same operation, with progress rolled
                        // back to the stage start. After that the stage retries by rebooting to
                        // app mode on the first four exhausted stages, and the fifth exhaustion
                        // fails the update.
                        if (mResourceOperationRetryCount < kResourceOperationRetryMax) {
                            mResourceOperationRetryCount++;
                            mUpdatePercentageCompleted = mPrevStagePercentage;
                            doNextResourceUpdateOperation(false);
                        } else {
                            mRSRetryCount++;
                            if (mRSRetryCount < kResourceRetryMax) {
                                mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_RETRY);
                            } else {
                                reportFailure(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                                mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                            }
                        }
                    }

                    @Override
                    public void updateOperationProgress(ResourceUpdateOperation operation,
                                                        String opFileName, int opFilePercentage) {
                        // Only the file name and percentage are updated here. Overall progress
                        // comes from the FileTransferProgress events.
                        mUpdateInfo.currentFileName = opFileName;
                        mUpdateInfo.currentFileProgress = opFilePercentage;
                    }
                }
        );
        nextOperation.runOperation(mRobot, mContext);
    }

    /**
     * Safe to call when nothing is registered, since both bus fields are null-checked and nulled
     * afterwards.
     */
    private void unregisterEvents() {
        if (mRobotInternalBus != null) {
            mRobotInternalBus.unregister(this);
            mRobotInternalBus = null;
        }

        if (mSystemBus != null) {
            mSystemBus.unregister(this);
            mSystemBus = null;
        }

        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
    }

    /**
     * True when at least 10 minutes, 600,000 ms, have passed since the stored last check time.
     */
    private boolean enoughTimeHasPassed() {
        return (System.currentTimeMillis() -
                WWConfiguration.getInstance().getLastUpdateCheckTimeMS())
                >= MIN_UPDATE_CHECK_INTERVAL_MINUTES * 60 * 1000;
    }

    /**
     * Stores the check time before starting, so even a failed request blocks another check for the
     * interval. Returns whether a check was started.
     */
    public boolean startBackgroundUpdateDownload() {
        if (!enoughTimeHasPassed()) {
            return false;
        }
        WWConfiguration.getInstance().setLastUpdateCheckTimeMS(System.currentTimeMillis());
        startMetadataDownload();
        return true;
    }

    /**
     * Returns the more severe option. NONE with OPTIONAL gives OPTIONAL, anything with REQUIRED
     * gives REQUIRED, and two NONE give NONE.
     */
    private RobotUpdateOption escalateUpgrade(RobotUpdateOption mod1,
                                              RobotUpdateOption mod2) {
        RobotUpdateOption result = RobotUpdateOption.UPDATE_NONE;
        if (mod1 == RobotUpdateOption.UPDATE_OPTIONAL ||
                mod2 == RobotUpdateOption.UPDATE_OPTIONAL) {
            result = RobotUpdateOption.UPDATE_OPTIONAL;
        }
        if (mod1 == RobotUpdateOption.UPDATE_REQUIRED ||
                mod2 == RobotUpdateOption.UPDATE_REQUIRED) {
            result = RobotUpdateOption.UPDATE_REQUIRED;
        }
        return result;
    }

    public RobotUpdateOption getUpdateOptionForFirmwareOrResource(RobotImpl robotImpl) {
        // Combine the two main should update options together
        final RobotUpdateOption firmwareOption = getUpdateOptionForFirmware(robotImpl);
        final RobotUpdateOption resourceOption = getUpdateOptionForResource(robotImpl);
        return escalateUpgrade(firmwareOption, resourceOption);
    }

    /**
     * A robot in DFU mode always needs firmware. Otherwise a robot below the app's minimum version
     * for the audio language needs it, and one at or above that minimum is offered an update only
     * when the cached firmware for the language is newer.
     */
    public RobotUpdateOption getUpdateOptionForFirmware(RobotImpl robotImpl) {
        if (robotImpl.isDFU()) {
            return RobotUpdateOption.UPDATE_REQUIRED;
        }

        // Firmware specific version checks.
        RobotUpdateOption updateOption;
        final String langCanonicalCode = LocaleUtility.getCanonicalAudioLanguage();
        final FirmwareVersion minimumFirmwareVersion;
        minimumFirmwareVersion = FirmwareVersion
                .fromString(AppCompatibility.getInstance()
                        .getAppMinimumRobotFWVersionForLanguage(langCanonicalCode));
        final FirmwareVersion robotFirmwareVersion;
        robotFirmwareVersion = FirmwareVersion
                .fromString(robotImpl.getFirmwareVersion());
        if (robotFirmwareVersion.compareTo(minimumFirmwareVersion) >= 0) {
            final FirmwareVersion cachedFirmwareVersion;
            try {
                // Before any version info is cached there is nothing newer to offer.
                final FirmwareResourceVersionInfo versionInfo = firmwareResourceCache.getVersionInfo();
                cachedFirmwareVersion = versionInfo == null ? robotFirmwareVersion : FirmwareVersion
                        .fromString(versionInfo.getFWVersionForLocale(langCanonicalCode));

                // For example, a robot on 1.4.0 against cached 1.5.0 gives OPTIONAL. With no
                // cached info the robot is compared with itself and gets NONE.
                if (robotFirmwareVersion.compareTo(cachedFirmwareVersion) >= 0) {
                    updateOption = RobotUpdateOption.UPDATE_NONE;
                } else {
                    updateOption = RobotUpdateOption.UPDATE_OPTIONAL;
                }
            } catch (InterruptedException e) {
                promoteInterruptedException(e, "Received Unexpected interrupted exception while "
                        + "fetching the version info.");
                // An interrupted cache read falls back to offering the update.
                updateOption = RobotUpdateOption.UPDATE_OPTIONAL;
            }
        } else {
            updateOption = RobotUpdateOption.UPDATE_REQUIRED;
        }
        return updateOption;
    }

    /**
     * Resources are never offered to a DFU-mode robot or to one reporting an unknown language. A
     * robot on the app's language needs them below the minimum version and is offered them when
     * the cache is newer. A robot on another language needs them below that language's minimum,
     * and is otherwise offered them only when the app is localized.
     */
    public RobotUpdateOption getUpdateOptionForResource(RobotImpl robotImpl) {

        if (robotImpl.isDFU()) {
            return RobotUpdateOption.UPDATE_NONE;
        }

        RobotUpdateOption updateOption;
        if (robotImpl.getRobotLocale().equals(LocaleUtility.getUnknownLanguageString())) {
            updateOption = RobotUpdateOption.UPDATE_NONE;
        } else {
            final String langCanonicalCode = LocaleUtility.getCanonicalAudioLanguage();
            if (robotImpl.getRobotLocale().equals(langCanonicalCode)) {
                final int minimumResourcesVersion =
                        AppCompatibility.getInstance()
                                .getAppMinimumRobotResourceVersionForLanguage(langCanonicalCode);
                // If below the minimum Resource version, update required.
                if (robotImpl.getRobotFirmwareResourceVersion() >= minimumResourcesVersion) {
                    final int cachedResourcesVersion;
                    try {
                        // Before any version info is cached there is nothing newer to offer.
                        final FirmwareResourceVersionInfo versionInfo = firmwareResourceCache.getVersionInfo();
                        cachedResourcesVersion = versionInfo == null
                                ? robotImpl.getRobotFirmwareResourceVersion()
                                : versionInfo.getResourceVersionForLocale(langCanonicalCode);

                        // For example, a robot resource version of 12 against a cached 13 gives
                        // OPTIONAL.
                        if (robotImpl.getRobotFirmwareResourceVersion() >= cachedResourcesVersion) {
                            updateOption = RobotUpdateOption.UPDATE_NONE;
                        } else {
                            updateOption = RobotUpdateOption.UPDATE_OPTIONAL;
                        }
                    } catch (InterruptedException e) {
                        promoteInterruptedException(e, "Received Unexpected interrupted exception "
                                + "while fetching the version info.");
                        updateOption = RobotUpdateOption.UPDATE_OPTIONAL;
                    }
                } else {
                    updateOption = RobotUpdateOption.UPDATE_REQUIRED;
                }
            } else {
                final int minimumResourcesVersion =
                        AppCompatibility.getInstance()
                                .getAppMinimumRobotResourceVersionForLanguage(
                                        robotImpl.getRobotLocale());
                // If below the minimum Resource version, update required.
                if (robotImpl.getRobotFirmwareResourceVersion() >= minimumResourcesVersion) {
                    if (!AppCompatibility.getInstance().getAppIsLocalized()) {
                        // App is not localized, so the robot's language is kept.
                        updateOption = RobotUpdateOption.UPDATE_NONE;
                    } else {
                        // Current Language != Robot Language. Update is always available.
                        updateOption = RobotUpdateOption.UPDATE_OPTIONAL;
                    }
                } else {
                    updateOption = RobotUpdateOption.UPDATE_REQUIRED;
                }
            }
        }
        return updateOption;
    }

    /**
     * Any option other than UPDATE_NONE counts, and so does the force flag. Both this and
     * hasResourceUpdate are rerun by the dynamic transitions each time they are evaluated.
     */
    private boolean hasFirmwareUpdate(RobotImpl robotImpl) {
        RobotUpdateOption fw_update_op = getUpdateOptionForFirmware(robotImpl);
        return (fw_update_op == RobotUpdateOption.UPDATE_OPTIONAL ||
                fw_update_op == RobotUpdateOption.UPDATE_REQUIRED || mForceFwUpdate);
    }

    private boolean hasResourceUpdate(RobotImpl robotImpl) {
        RobotUpdateOption rs_update_op = getUpdateOptionForResource(robotImpl);
        return (rs_update_op == RobotUpdateOption.UPDATE_OPTIONAL ||
                rs_update_op == RobotUpdateOption.UPDATE_REQUIRED || mForceRsUpdate);
    }

    public int getUpdateProgressPercent() {
        // Truncates and caps at 98, so 99.7 reads as 98 and 100 is never returned. Completion is
        // signalled by the callback instead.
        int percent = (int)mUpdatePercentageCompleted;
        if(percent > 98) {
            percent = 98;
        }
        return percent;
    }

    public boolean isUpdating() {
        // The state machine is made by the first update; before that nothing is updating.
        if (mStateMachine == null || mStateMachine.isInState(UpdateState.UPDATE_COMPLETE)) {
            return false;
        } else if (mStateMachine.isInState(UpdateState.UPDATE_FAILURE)) {
            return false;
        } else if (mStateMachine.isInState(UpdateState.START)) {
            return false;
        }
        return true;
    }

    /**
     * Completion of a robot file transfer. In the firmware stage it plays the role of
     * onDfuCompleted for robots other than CUE. In the resource stage it advances the file index
     * used for progress.
     */
    public void onEventMainThread(FileTransferComplete event) {
        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {
            mForceFwUpdate = false;
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED);
            // The transfer time is truncated to whole seconds, so 83,900 ms becomes 83.
            String duration = String.valueOf(TimeUnit.SECONDS.convert(event
                    .getTransferTimeMillis(), TimeUnit.MILLISECONDS));
            LoggingHelper.i(TAG, "Firmware update finished in " + duration
                    + " seconds, now trying to reconnect");
            final Map<String, Object> attributes = new HashMap<>(1);
            attributes.put("firmware_update_transfer_duration", duration);
            WWSignal.logEvent("firmware_update_transfer_completed", attributes);
        } else if (mStateMachine.getState() == UpdateState.TRANSFER_RESOURCES) {
            mCurResouceFileIndex++;
        }
    }

    public void onEventMainThread(FileTransferProgress event) {
        int percentNumber = event.getPercentComplete();
        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {
            mUpdateInfo.currentFileName
                    = FirmwareResourceCache.getFirmwareFileName(mRobot.getRobotTypeInternal());
            mUpdateInfo.currentFileProgress = percentNumber;

            float fwUpdatePercent = percentNumber * mFirmwareProgressEstimate / mWholeProgressEstimate;
            LoggingHelper.i(TAG, "Firmware update percentage: " + fwUpdatePercent
                    + ", total: " + 100.0F * mFirmwareProgressEstimate / mWholeProgressEstimate);
            mUpdatePercentageCompleted = mPrevStagePercentage + fwUpdatePercent;

            _updateFirmwareProgress();
        } else if (mStateMachine.getState() == UpdateState.TRANSFER_RESOURCES) {
            // Each file counts as 100 units of the resource share. With 4 files, file index 1 at
            // 50 percent, and weights of 600 and 1080, this gives 150 * (600 / 1080) / 4 ≈ 20.8
            // points.
            float rsUpdatePercent = (mCurResouceFileIndex * 100 + percentNumber) *
                    (mResourceProgressEstimate / mWholeProgressEstimate) / mResourceFileNumber ;
            mUpdatePercentageCompleted = mPrevStagePercentage + rsUpdatePercent;

            _updateFirmwareProgress();
        }
    }

    /**
     * Failures outside the firmware stage are only logged here.
     */
    public void onEventMainThread(FileTransferFailed event) {
        if (event.getCause() != null) {
            LoggingHelper.e(event.getCause(), TAG, "DFU: FileTransfer failed");
        }

        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {
            if (mFWRetryCount > kFirmwareRetryMax) {
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
                reportFailure(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
            } else {
                mFWRetryCount++;
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_RETRY);
                mUpdatePercentageCompleted = mPrevStagePercentage;
            }
        }
    }

    public void onEventMainThread(RobotConnected event) {
        if (isCurrentUpdatingRobot(event.getRobot())) {
            if (mStateMachine.isInState(UpdateState.WAIT_FOR_APP_RECONNECT) ||
                    mStateMachine.isInState(UpdateState.WAIT_FOR_DFU_RECONNECT)) {
                // A reconnect during a wait state credits the whole reconnect share, for example
                // 100 * 60 / 1080 ≈ 5.6 points.
                mUpdatePercentageCompleted = mPrevStagePercentage + 100.0F *
                        mReconnectProgressEstimate / mWholeProgressEstimate;
            }
            // mRobot is replaced with the event's instance before the trigger, so the dynamic
            // checks and later calls use the reconnected object.
            mRobot = (RobotImpl) event.getRobot();
            if (mRobot.isDFU()) {
                mStateMachine.fire(UpdateTrigger.DFU_ROBOT_CONNECTED);
            } else {
                mStateMachine.fire(UpdateTrigger.NORMAL_ROBOT_CONNECTED);
            }
        }
    }

    public void onEventMainThread(RobotDisconnected event) {
        // A disconnect during a transfer rolls progress back and fires
        // ROBOT_DISCONNECTED_ON_TRANSFER, which enters a reboot state. The following
        // ROBOT_DISCONNECTED then moves that reboot state on to its wait state. In other states
        // only the second trigger fires.
        if (isCurrentUpdatingRobot(event.getRobot())) {
            if (mStateMachine.isInState(UpdateState.TRANSFER_FIRMWARE) ||
                    mStateMachine.isInState(UpdateState.TRANSFER_RESOURCES)) {
                LoggingHelper.e(TAG, "Robot disconnected while transferring, try reconnecting");
                mUpdatePercentageCompleted = mPrevStagePercentage;
                _updateFirmwareProgress();
                mStateMachine.fire(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER);
            }
            mStateMachine.fire(UpdateTrigger.ROBOT_DISCONNECTED);
        }
    }

    public void onEventMainThread(RobotConnectionFailed event) {

    }

    private void _updateFirmwareProgress() {
        // Posts to the main thread so the callback runs there whichever thread caused the change,
        // such as the reconnect timer.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    UpdateInfo info = mUpdateInfo;
                    info.currentState = mStateMachine.getState();
                    info.rsOperationRetryCount = mResourceOperationRetryCount;
                    info.fwRetryCount = mFWRetryCount;
                    info.rsRetryCount = mRSRetryCount;
                    info.reconnectRetryCount = mReconnectRetryCount;
                    // Same cap as getUpdateProgressPercent, so reported progress never exceeds 98.
                    int percent = (int)mUpdatePercentageCompleted;
                    if(percent > 98) {
                        percent = 98;
                    }
                    mCallback.percentageUpdate(mRobot, percent, info);
                }
            }
        });
    }

    /**
     * False when either robot is null, so events arriving before any update are skipped.
     */
    private boolean isCurrentUpdatingRobot(Robot otherRobot) {
        return mRobot != null &&
                otherRobot != null &&
                mRobot.sameRobot(otherRobot);
    }

    /**
     * Sent only after a successful update, from successfullyExitUpdate.
     */
    private void resetRobotPeripherals() {
        final SetPower power = new SetPower(SetPower.State.RESET_PERIPHERALS);
        final RobotCommandSet set = RobotCommandSet.emptySet();

        set.addCommand(RobotCommandIdInternal.POWER, power);
        mRobot.sendCommandSet(set);
    }

    /**
     * Runs on the main thread for both outcomes. It stops the reconnect wait, drops all event
     * registrations and reports success or failure. It then clears the callback so no later
     * progress reaches it.
     */
    private void successfullyExitUpdate(final boolean success) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cancelReconnectTimer();
                unregisterEvents();
                if (mCallback != null) {
                    if (success) {
                        mCallback.didCompleteFirmwareUpdate(mRobot);
                        resetRobotPeripherals();
                        WWSignal.logEvent("firmware_resource_update_success");
                    } else {
                        mCallback.didFailFirmwareUpdate(mRobot);
                    }
                }
                mCallback = null;
            }
        });
    }

    /*
     * Restores the interrupt status and logs the exception using the supplied message.
     * @param e the interrupted exception.
     * @param message the message to log.
     */
    private void promoteInterruptedException(final InterruptedException e, final String message) {

        // Restore the interrupted statue.
        Thread.currentThread().interrupt();
        LoggingHelper.e(e, TAG, message);

    }

    /**
     * Records the trigger name as the failure reason. It is called alongside the cancel, reconnect
     * timeout and transfer failure triggers.
     */
    private void reportFailure(final UpdateTrigger failureTrigger) {
        final Map<String, Object> attributes = new HashMap<>(2);
        attributes.put("update_fail_trigger", failureTrigger.toString());
        WWSignal.logEvent("firmware_resource_update_failed", attributes);
    }
}
