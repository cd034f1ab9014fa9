/*
 * Drives one robot through the Android BluetoothGatt API and turns GATT callbacks into engine
 * events. Connecting is a chain of steps (connectGatt, then service discovery, then the info
 * read), each started from the previous callback; any failed step ends in connectingFailed.
 * Outgoing commands and file chunks share one FIFO drained by writeNext, and
 * handleCharacteristicWrite sends the next item only after the previous write is acknowledged.
 * Connection results go to RobotManagerImpl and the system bus; transfer results go to this
 * robot's internal bus.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.errorhandling.BluetoothGattAPIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A robot reached over Bluetooth LE (see {@link RobotProtocol}). Connecting opens a GATT
 * connection on the advertised device, discovers the robot service and reads the info
 * characteristic; then RobotConnected is posted on the system bus. Commands and files are written
 * one at a time, each after the robot has acknowledged the previous write.
 * <p>
 * All GATT work and all GATT callbacks run on the main looper.
 */
public class RobotImpl implements Robot {
    private static final String TAG = RobotImpl.class.getSimpleName();

    /**
     * Used until the info characteristic reports a value, and again whenever the info leaves that
     * key out.
     */
    private static final int kDEFAULT_RECORDING_MAX_DURATION_MS = 10000;

    /**
     * One characteristic write waiting to be sent. fileBytes counts the file's own bytes in it; 0
     * for the file header and for commands.
     */
    private static class PendingWrite {
        /**
         * Which characteristic of the robot service receives the value; writeNext looks it up at
         * send time, so a lost service drops the write.
         */
        final UUID characteristic;
        final byte[] value;
        /**
         * Marks the header and chunks of a file, so writeFailed can purge the rest of a failed
         * transfer and acknowledgements can count toward progress.
         */
        final boolean fileWrite;
        final int fileBytes;

        PendingWrite(UUID characteristic, byte[] value, boolean fileWrite, int fileBytes) {
            this.characteristic = characteristic;
            this.value = value;
            this.fileWrite = fileWrite;
            this.fileBytes = fileBytes;
        }
    }

    private final RobotManagerImpl mManager;
    private final BluetoothDevice mDevice;
    private final String mAddress;
    /**
     * Keys this robot's internal event bus, and is the only thing isSameRobot compares.
     */
    private final int mRobotId;
    private final String mUUID;
    /**
     * Bound to the main looper; posting here runs caller requests and GATT callbacks one at a
     * time, in the order they were posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because getState and isConnected may read it from any thread; connect writes it
     * under the object lock, and everything else writes it on the main looper.
     */
    private volatile State mState = State.DISCONNECTED;
    /**
     * Replaced by each new advertisement, so it switches between the app and DFU variants as the
     * robot reboots.
     */
    private volatile RobotTypeInternal mRobotTypeInternal;
    private volatile boolean mUnconfigured;
    private volatile String mName;

    private volatile String mFirmwareVersion = "0.0.0";
    private volatile String mRobotLocale;
    private volatile int mResourceVersion;
    private volatile Integer mPersonalityColorIndex = 0;
    private volatile int mPersonalityAnimationIndex;
    private volatile int mBatteryLevel;
    private volatile int mRecordingMaxDuration = kDEFAULT_RECORDING_MAX_DURATION_MS;

    // Main looper only
    private BluetoothGatt mGatt;
    /**
     * Commands and file chunks wait here together in arrival order, so a command sent during a
     * transfer goes out after the chunks already queued.
     */
    private final LinkedList<PendingWrite> mWriteQueue = new LinkedList<PendingWrite>();
    /**
     * Non-null from a started writeCharacteristic until its callback is handled; while it is set,
     * writeNext sends nothing, so at most one GATT write is ever outstanding.
     */
    private PendingWrite mWriteInFlight;
    /**
     * True from sendFile's setup until the last byte is acknowledged, a file write fails, or the
     * link closes; it blocks a second transfer from starting.
     */
    private boolean mTransferring;
    /**
     * Transfer bookkeeping: the file's size in bytes (the header is not counted), bytes
     * acknowledged so far, the last percent posted, and the start time used for
     * FileTransferComplete.
     */
    private int mTransferSize;
    private int mTransferAcknowledged;
    private int mTransferPercent;
    private long mTransferStartMillis;

    /**
     * Called by RobotManagerImpl for a newly advertised device; the address must be non-null
     * because the id and UUID are derived from it once.
     */
    RobotImpl(RobotManagerImpl manager, BluetoothDevice device, RobotTypeInternal robotTypeInternal,
              boolean unconfigured, String name) {
        mManager = manager;
        mDevice = device;
        mAddress = device.getAddress();
        // String.hashCode is specified, so the id stays the same across app runs.
        mRobotId = mAddress.hashCode();
        // nameUUIDFromBytes builds a name-based UUID from the address bytes, so equal addresses
        // always give equal UUIDs, across scans and app runs.
        mUUID = UUID.nameUUIDFromBytes(mAddress.getBytes(StandardCharsets.UTF_8)).toString();
        mRobotTypeInternal = robotTypeInternal;
        mUnconfigured = unconfigured;
        mName = name;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Robot
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getRobotId() {
        return mRobotId;
    }

    @Override
    public RobotType getRobotType() {
        // The mode is dropped, so a robot in its bootloader reports the same model; for example,
        // DOT_DFU reports DOT.
        return mRobotTypeInternal.getRobotType();
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public boolean isConnected() {
        return mState == State.CONNECTED;
    }

    @Override
    public boolean isUnconfigured() {
        return mUnconfigured;
    }

    /**
     * Ignored unless the robot is disconnected. The result is posted on the system bus.
     */
    @Override
    public void connect(final Context context) {
        // The check and the switch to CONNECTING happen under one lock, so of two racing connect
        // calls only the first proceeds; because the state changes before posting, a second call
        // is ignored even before the posted task runs.
        synchronized (this) {
            if (mState != State.DISCONNECTED) {
                LoggingHelper.w(TAG, "connect(%s) ignored while %s", mName, mState);
                return;
            }
            mState = State.CONNECTING;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggingHelper.d(TAG, "Connecting to %s (%s)", mName, mAddress);
                // autoConnect is false, so this is a direct attempt. mGatt is assigned before any
                // callback is handled, because callbacks are posted to this same looper and run
                // after this task; that is what makes the gatt == mGatt checks work.
                mGatt = mDevice.connectGatt(context, false, mGattCallback);
                // A null handle fails at once; connectingFailed resets the state to DISCONNECTED,
                // so connect can be retried.
                if (mGatt == null) {
                    connectingFailed(new APIException(APIException.ErrorCode.CONNECTION_FAILED,
                                                      "Could not open a GATT connection to " + mAddress));
                }
            }
        });
    }

    /**
     * Closes the connection; RobotDisconnected follows. While still connecting, the attempt is
     * cancelled and RobotConnectionFailed follows.
     */
    @Override
    public void disconnect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // No handle means connect never reached connectGatt, or the connection is already
                // closed.
                if (mGatt == null) {
                    LoggingHelper.w(TAG, "disconnect(%s) ignored while %s", mName, mState);
                    return;
                }
                // DISCONNECTING marks a requested close; the stack's later STATE_DISCONNECTED
                // callback reaches linkClosed, which posts RobotDisconnected.
                if (mState == State.CONNECTED) {
                    mState = State.DISCONNECTING;
                    mGatt.disconnect();
                } else if (mState == State.CONNECTING) {
                    connectingFailed(new APIException(APIException.ErrorCode.CONNECTION_FAILED,
                                                      "Connecting cancelled by disconnect()"));
                }
            }
        });
    }

    @Override
    public void sendCommandSet(RobotCommandSet commandSet) {
        // The set is turned into JSON now, on the caller's thread; the write itself is queued on
        // the main looper.
        sendCommand(commandSet.toJson());
    }

    @Override
    public boolean isSameRobot(Robot other) {
        // Only ids are compared, and they come from the Bluetooth address hash, so the type or
        // name a robot currently advertises does not matter.
        return other != null && other.getRobotId() == mRobotId;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Engine members
    //------------------------------------------------------------------------------------------------------------------

    public RobotTypeInternal getRobotTypeInternal() {
        return mRobotTypeInternal;
    }

    /**
     * @return true while the robot runs its bootloader (firmware update mode).
     */
    public boolean isDFU() {
        return mRobotTypeInternal.isDFU();
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * @return the robot's Bluetooth address.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * @return "x.y.z" as the robot reported it (advertisement or info); "0.0.0" before either.
     */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public int getRobotFirmwareResourceVersion() {
        return mResourceVersion;
    }

    public String getRobotLocale() {
        return mRobotLocale;
    }

    public Integer getPersonalityColorIndex() {
        return mPersonalityColorIndex;
    }

    public int getPersonalityAnimationIndex() {
        return mPersonalityAnimationIndex;
    }

    /**
     * @return the battery level in percent, 0-100, as read when connecting.
     */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * @return the longest sound recording the robot stores, in milliseconds.
     */
    public int getRecordingMaxDuration() {
        return mRecordingMaxDuration;
    }

    public RobotManagerImpl getManager() {
        return mManager;
    }

    /**
     * Asks the robot to restart in its bootloader. It drops the connection and advertises again in
     * DFU mode. The flag has no effect in this protocol; the command is always sent.
     */
    public void rebootToFirmwareMode(boolean force) {
        sendCommand(rebootCommand(RobotProtocol.REBOOT_DFU));
    }

    /**
     * Asks the robot to restart its app firmware. It drops the connection and advertises again in
     * app mode. The flag has no effect in this protocol; the command is always sent.
     */
    public void rebootToAppMode(boolean force) {
        sendCommand(rebootCommand(RobotProtocol.REBOOT_APP));
    }

    /**
     * Streams a file to the robot: a header with name, destination and size, then the data in
     * chunks. FileTransferProgress, then FileTransferComplete or FileTransferFailed, follow on this
     * robot's internal bus. Only one transfer runs at a time; a second one fails at once.
     */
    public void sendFile(final byte[] data, final String name, final int destination) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A refused start is reported on the internal bus like any other failure; the
                // running transfer is left untouched.
                if (mTransferring) {
                    postInternal(new FileTransferFailed(new IllegalStateException("A file transfer is already running")));
                    return;
                }
                // Checked on the main looper; if the connection closes later, linkClosed reports
                // the failure instead.
                if (!isConnected()) {
                    postInternal(new FileTransferFailed(new IOException("Robot " + mName + " is not connected")));
                    return;
                }

                final JSONObject header = new JSONObject();
                try {
                    header.put(RobotProtocol.FILE_NAME, name);
                    header.put(RobotProtocol.FILE_DESTINATION, destination);
                    header.put(RobotProtocol.FILE_SIZE, data.length);
                } catch (JSONException e) {
                    postInternal(new FileTransferFailed(e));
                    return;
                }

                LoggingHelper.i(TAG, "Sending file %s (%d bytes) to %s", name, data.length, mName);
                // From here on the transfer counts as running, so a sendFile posted after this one
                // fails the check above.
                mTransferring = true;
                mTransferSize = data.length;
                mTransferAcknowledged = 0;
                mTransferPercent = 0;
                mTransferStartMillis = SystemClock.elapsedRealtime();

                // The header goes first with fileBytes 0, so its acknowledgement advances nothing,
                // except for an empty file, where it completes the transfer.
                mWriteQueue.add(new PendingWrite(RobotProtocol.FILE_CHARACTERISTIC_UUID,
                                                 header.toString().getBytes(StandardCharsets.UTF_8), true, 0));
                // Splits the data into FILE_CHUNK_SIZE chunks, the last one possibly shorter; with
                // a chunk size of 100, a 250-byte file gives chunks of 100, 100 and 50 bytes. An
                // empty file adds no chunks.
                for (int offset = 0; offset < data.length; offset += RobotProtocol.FILE_CHUNK_SIZE) {
                    final int end = Math.min(data.length, offset + RobotProtocol.FILE_CHUNK_SIZE);
                    mWriteQueue.add(new PendingWrite(RobotProtocol.FILE_CHARACTERISTIC_UUID,
                                                     Arrays.copyOfRange(data, offset, end), true, end - offset));
                }
                // Starts the queue; if a command is already in flight, the header waits for that
                // command's acknowledgement.
                writeNext();
            }
        });
    }

    /**
     * Sends each element of the sequence, a command-set JSON object, in order. null is ignored.
     */
    public void startCommandSetSequence(JSONArray sequence) {
        // Each element goes through sendCommand separately, so the robot receives them as
        // consecutive writes in array order; optJSONObject skips elements that are not objects.
        if (sequence == null) {
            return;
        }
        for (int i = 0; i < sequence.length(); i++) {
            final JSONObject commandSet = sequence.optJSONObject(i);
            if (commandSet != null) {
                sendCommand(commandSet);
            }
        }
    }

    /**
     * Same as {@link #isSameRobot(Robot)}.
     */
    public boolean sameRobot(Robot other) {
        return isSameRobot(other);
    }

    /**
     * Sends the new name and personality to the robot and keeps them here; the robot counts as
     * configured from now on.
     */
    public void configure(String name, int personalityColorIndex) {
        final JSONObject command = new JSONObject();
        try {
            command.put(RobotProtocol.CONFIGURE_NAME, name);
            command.put(RobotProtocol.CONFIGURE_PERSONALITY, personalityColorIndex);
        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Could not build the configure command");
            // When the command cannot be built, nothing is stored and nothing is sent.
            return;
        }
        // Stored before the write is even queued, and kept whether or not the write later
        // succeeds; a later parseInfo or advertisement can overwrite these values.
        mName = name;
        mPersonalityColorIndex = personalityColorIndex;
        mUnconfigured = false;
        sendCommand(command);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Called by RobotManagerImpl
    //------------------------------------------------------------------------------------------------------------------

    BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Takes type, flags and name from a new advertisement of this robot.
     */
    void updateFromAdvertisement(RobotTypeInternal robotTypeInternal, boolean unconfigured, String name) {
        // Replaced unconditionally, so a robot advertising in bootloader mode turns into the
        // matching DFU type here.
        mRobotTypeInternal = robotTypeInternal;
        mUnconfigured = unconfigured;
        // An advertisement without a name keeps the name already known.
        if (name != null) {
            mName = name;
        }
    }

    /**
     * Takes firmware version, resource version and locale from the advertisement's manufacturer
     * data, so that update needs are known before connecting; missing values are kept.
     */
    void updateVersionsFromAdvertisement(byte[] data) {
        // Null and negative results from RobotProtocol are treated as absent, so each value is
        // replaced only when the data carries it.
        final String firmwareVersion = RobotProtocol.firmwareVersionFromAdvertisement(data);
        if (firmwareVersion != null) {
            mFirmwareVersion = firmwareVersion;
        }
        final int resourceVersion = RobotProtocol.resourceVersionFromAdvertisement(data);
        if (resourceVersion >= 0) {
            mResourceVersion = resourceVersion;
        }
        final String locale = RobotProtocol.localeFromAdvertisement(data);
        if (locale != null) {
            mRobotLocale = locale;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // GATT
    //------------------------------------------------------------------------------------------------------------------

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // GATT callbacks may arrive on another thread, so each one only reposts its arguments
            // to mHandler, and all handling runs on the main looper in arrival order.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(gatt, status);
                }
            });
        }

        // Called below API 33.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            // Read now, on the callback thread, so the posted task gets the value of this read
            // even if the characteristic's value is replaced before the task runs.
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleCharacteristicRead(gatt, characteristic, value, status);
                }
            });
        }

        // Called from API 33 on.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final byte[] value, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleCharacteristicRead(gatt, characteristic, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The characteristic is not needed: with only one write outstanding,
                    // mWriteInFlight already identifies which write this was.
                    handleCharacteristicWrite(gatt, status);
                }
            });
        }
    };

    private void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The handle was already released by connectingFailed or linkClosed, or belongs to an
        // earlier attempt.
        if (gatt != mGatt) {
            // A connection this robot no longer uses.
            gatt.close();
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // A connected report outside CONNECTING is ignored, so a repeated callback cannot
            // restart discovery.
            if (mState != State.CONNECTING) {
                return;
            }
            LoggingHelper.d(TAG, "Connected to %s, discovering services", mName);
            // When discoverServices returns false, no onServicesDiscovered will follow, so the
            // attempt fails here.
            if (!gatt.discoverServices()) {
                connectingFailed(new APIException(APIException.ErrorCode.CONNECTION_FAILED,
                                                  "Could not start service discovery on " + mName));
            }
            return;
        }

        // Covers any error status or a clean disconnect. While CONNECTING, an error status fails
        // with a BluetoothGattAPIException naming the status, and a clean disconnect fails with a
        // plain APIException. In CONNECTED or DISCONNECTING, the link is closed. A success status
        // with any other new state falls through and does nothing.
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (mState == State.CONNECTING) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectingFailed(new BluetoothGattAPIException(String.format(
                            "GATT status %d while connecting to %s", status, mName)));
                } else {
                    connectingFailed(new APIException(APIException.ErrorCode.CONNECTION_FAILED,
                                                      "Disconnected while connecting to " + mName));
                }
            } else {
                linkClosed();
            }
        }
    }

    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only relevant during the connect sequence; a late result for an old handle, or for a
        // robot that is already connected, is dropped.
        if (gatt != mGatt || mState != State.CONNECTING) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectingFailed(new BluetoothGattAPIException(String.format(
                    "GATT status %d while discovering services of %s", status, mName)));
            return;
        }

        final BluetoothGattCharacteristic info = getCharacteristic(RobotProtocol.INFO_CHARACTERISTIC_UUID);
        if (info == null) {
            connectingFailed(new APIException(APIException.ErrorCode.CONNECTION_FAILED,
                                              "No robot service on " + mAddress));
            return;
        }
        // When readCharacteristic returns false, no read callback will follow, so the attempt
        // fails here.
        if (!gatt.readCharacteristic(info)) {
            connectingFailed(new APIException(APIException.ErrorCode.CONNECTION_FAILED,
                                              "Could not read the info of " + mName));
        }
    }

    private void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          byte[] value, int status) {
        // Reads for an old handle, reads outside the connect sequence, and reads of another
        // characteristic are all ignored.
        if (gatt != mGatt || mState != State.CONNECTING
                || !RobotProtocol.INFO_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectingFailed(new BluetoothGattAPIException(String.format(
                    "GATT status %d while reading the info of %s", status, mName)));
            return;
        }

        try {
            // A null value is parsed as an empty string, which JSONObject rejects, so it ends in
            // the failure branch below.
            parseInfo(new JSONObject(value == null ? "" : new String(value, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Unreadable info from %s", mAddress);
            connectingFailed(new APIException(APIException.ErrorCode.CONNECTION_FAILED,
                                              "Unreadable info from " + mAddress));
            return;
        }

        LoggingHelper.i(TAG, "Robot %s connected (%s, firmware %s)", mName, mRobotTypeInternal, mFirmwareVersion);
        // The state switches before the manager call and the event, so subscribers to
        // RobotConnected already see isConnected() as true.
        mState = State.CONNECTED;
        mManager.onRobotConnected(this);
        EventBusFactory.getSystemBus().post(new RobotConnected(this));
    }

    private void handleCharacteristicWrite(BluetoothGatt gatt, int status) {
        if (gatt != mGatt) {
            return;
        }
        final PendingWrite write = mWriteInFlight;
        mWriteInFlight = null;
        if (write == null) {
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeFailed(write, "GATT status " + status + " while writing to " + mName);
        } else if (write.fileWrite && mTransferring) {
            fileBytesAcknowledged(write.fileBytes);
        }
        // Called on success and on failure alike, so one failed write never stalls the queue.
        writeNext();
    }

    private void parseInfo(JSONObject info) {
        // Text fields fall back to their current values, but numeric fields fall back to fixed
        // defaults. For example, a resource version of 5 from the advertisement becomes 0 when the
        // info lacks that key, and the recording limit returns to 10000 ms.
        mName = info.optString(RobotProtocol.INFO_NAME, mName);
        mFirmwareVersion = info.optString(RobotProtocol.INFO_FIRMWARE_VERSION, mFirmwareVersion);
        mRobotLocale = info.optString(RobotProtocol.INFO_LOCALE, mRobotLocale);
        mResourceVersion = info.optInt(RobotProtocol.INFO_RESOURCE_VERSION, 0);
        mPersonalityColorIndex = info.optInt(RobotProtocol.INFO_PERSONALITY_COLOR, 0);
        mPersonalityAnimationIndex = info.optInt(RobotProtocol.INFO_PERSONALITY_ANIMATION, 0);
        mBatteryLevel = info.optInt(RobotProtocol.INFO_BATTERY, 0);
        mRecordingMaxDuration = info.optInt(RobotProtocol.INFO_RECORDING_MAX_DURATION, kDEFAULT_RECORDING_MAX_DURATION_MS);
    }

    private void connectingFailed(APIException cause) {
        LoggingHelper.w(TAG, "Connecting to %s failed: %s", mName, cause.getDescription());
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        // The state goes back to DISCONNECTED before the event is posted, so a subscriber can call
        // connect again.
        mState = State.DISCONNECTED;
        EventBusFactory.getSystemBus().post(new RobotConnectionFailed(this, cause));
    }

    /**
     * The connection of a connected robot has ended, by disconnect() or by link loss.
     */
    private void linkClosed() {
        LoggingHelper.i(TAG, "Robot %s disconnected", mName);
        // mGatt is non-null here because the only caller has just matched it against the
        // callback's handle.
        mGatt.close();
        mGatt = null;
        mState = State.DISCONNECTED;
        // Queued and in-flight writes are dropped silently; only a running transfer is reported,
        // through FileTransferFailed.
        mWriteQueue.clear();
        mWriteInFlight = null;
        // Captured before the flag is cleared, so the transfer failure is posted after
        // RobotDisconnected, once the manager already knows.
        final boolean transferring = mTransferring;
        mTransferring = false;

        mManager.onRobotDisconnected(this);
        EventBusFactory.getSystemBus().post(new RobotDisconnected(this));
        if (transferring) {
            postInternal(new FileTransferFailed(new IOException("Robot " + mName + " disconnected during the transfer")));
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // Null when there is no connection, no robot service, or no such characteristic; writeNext
        // treats all three as not connected.
        final BluetoothGattService service = mGatt == null ? null : mGatt.getService(RobotProtocol.SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Writes
    //------------------------------------------------------------------------------------------------------------------

    private static JSONObject rebootCommand(String mode) {
        final JSONObject command = new JSONObject();
        try {
            command.put(RobotProtocol.COMMAND_REBOOT, mode);
        } catch (JSONException e) {
            LoggingHelper.logException(e);
        }
        return command;
    }

    private void sendCommand(JSONObject command) {
        // Serialized on the caller's thread at call time, so later changes to the JSONObject do
        // not alter what is sent.
        final byte[] value = command.toString().getBytes(StandardCharsets.UTF_8);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWriteQueue.add(new PendingWrite(RobotProtocol.COMMAND_CHARACTERISTIC_UUID, value, false, 0));
                writeNext();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void writeNext() {
        // At most one write is outstanding; handleCharacteristicWrite calls this again once that
        // write is acknowledged.
        if (mWriteInFlight != null) {
            return;
        }
        final PendingWrite write = mWriteQueue.poll();
        if (write == null) {
            return;
        }

        // When the robot is not connected or the characteristic is missing, the write is failed
        // and the next one is tried at once, so a disconnected robot drains the whole queue.
        final BluetoothGattCharacteristic characteristic = isConnected() ? getCharacteristic(write.characteristic) : null;
        if (characteristic == null) {
            writeFailed(write, "Robot " + mName + " is not connected");
            writeNext();
            return;
        }

        // WRITE_TYPE_DEFAULT requests a write with response, which produces the
        // onCharacteristicWrite acknowledgement this queue waits for.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(write.value);
        mWriteInFlight = write;
        // When the stack refuses the write, the write is failed and the queue moves on.
        if (!mGatt.writeCharacteristic(characteristic)) {
            mWriteInFlight = null;
            writeFailed(write, "Could not write to " + mName);
            // Not called directly, so a run of failing writes does not nest.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    writeNext();
                }
            });
        }
    }

    private void writeFailed(PendingWrite write, String reason) {
        // A failed header or chunk ends the transfer. Only the remaining file writes are purged,
        // queued commands still go out, and FileTransferFailed carries the reason.
        if (write.fileWrite && mTransferring) {
            mTransferring = false;
            final Iterator<PendingWrite> iterator = mWriteQueue.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().fileWrite) {
                    iterator.remove();
                }
            }
            postInternal(new FileTransferFailed(new IOException(reason)));
        } else {
            // Commands, and file writes left over after a transfer has ended, are dropped with
            // only a log entry.
            LoggingHelper.e(TAG, "Dropped a write: %s", reason);
        }
    }

    private void fileBytesAcknowledged(int count) {
        // Worked example: a 250-byte file sent as 100, 100 and 50 bytes. The header posts nothing,
        // then 40, 80 and 100 percent follow, and the last acknowledgement completes the transfer.
        mTransferAcknowledged += count;
        // The product is computed as a long, so large files cannot overflow int; a zero-size file
        // counts as 100 percent at once.
        final int percent = mTransferSize == 0 ? 100 : (int) (mTransferAcknowledged * 100L / mTransferSize);
        // Posted only when the whole percent changes, so small chunks of a large file may post
        // nothing, while one chunk may jump several points.
        if (percent != mTransferPercent) {
            mTransferPercent = percent;
            postInternal(new FileTransferProgress(percent));
        }
        if (mTransferAcknowledged >= mTransferSize) {
            mTransferring = false;
            final long millis = SystemClock.elapsedRealtime() - mTransferStartMillis;
            LoggingHelper.i(TAG, "File transfer to %s complete in %d ms", mName, millis);
            postInternal(new FileTransferComplete(millis));
        }
    }

    private void postInternal(Object event) {
        EventBusFactoryInternal.getRobotInternalEventBus(mRobotId).post(event);
    }
}
