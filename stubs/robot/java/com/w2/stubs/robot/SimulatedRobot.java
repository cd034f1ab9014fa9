/*
 * STAND-IN for the robot device (a Bluetooth LE peripheral). It is not part of the app: tests and
 * the launcher use it to put simulated robots in the Bluetooth of a Robolectric run.
 */
package com.w2.stubs.robot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.robots.RobotProtocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A simulated robot, driven through Robolectric's Bluetooth shadows and the app's own protocol
 * ({@link RobotProtocol}).
 * <ul>
 * <li>While advertising it hands its advertisement (name, type, DFU and unconfigured flags,
 * versions and locale) to every running LE scan, every {@link #ADVERTISING_INTERVAL_MS} on the
 * main looper.</li>
 * <li>It accepts BluetoothDevice.connectGatt on its device while advertising, offers the
 * robot service and stops advertising; it advertises again when the connection ends.</li>
 * <li>It answers info reads, and records command writes ({@link #getReceivedCommands()}) and
 * files ({@link #getReceivedFiles()}).</li>
 * <li>On {"reboot":"dfu"|"app"} it drops the connection, switches mode and advertises again after
 * {@link #REBOOT_DELAY_MS}. On a configure command it takes the new name and personality.</li>
 * </ul>
 * Everything runs on the main looper, which Robolectric keeps paused: tests advance it, e.g. with
 * {@code shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))}. Turn the adapter on with
 * {@link SimulatedBluetooth#setEnabled(boolean)} first, and call {@link #releaseAll()} after each
 * test.
 */
public class SimulatedRobot {

    public static final long ADVERTISING_INTERVAL_MS = 200;
    public static final long REBOOT_DELAY_MS = 1000;
    /** How long a connection attempt to a robot that does not answer takes to fail. */
    public static final long CONNECT_TIMEOUT_MS = 1000;
    /** GATT_ERROR, the status Android reports for a connection attempt that timed out. */
    public static final int GATT_ERROR = 133;

    private static final List<SimulatedRobot> sRobots = new ArrayList<SimulatedRobot>();

    /** A file the robot received over the file characteristic. */
    public static class ReceivedFile {
        public final String name;
        public final int destination;
        public final byte[] data;

        ReceivedFile(String name, int destination, byte[] data) {
            this.name = name;
            this.destination = destination;
            this.data = data;
        }
    }

    /** Called on the main looper when a file has arrived completely. */
    public interface FileListener {
        void onFileReceived(SimulatedRobot robot, ReceivedFile file);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAddress;
    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mInfoCharacteristic;

    private RobotType mType;
    private String mName;
    private boolean mDFU = false;
    private boolean mUnconfigured = false;
    private String mFirmwareVersion = "1.0.0";
    private String mLocale = "en";
    private int mResourceVersion = 1;
    private int mPersonalityColor = 0;
    private int mPersonalityAnimation = 0;
    private int mBattery = 100;
    private Integer mRecordingMaxDuration = null;
    private int mConnectionFailureStatus = 0;
    private FileListener mFileListener;

    private boolean mAdvertising = false;
    private boolean mRebooting = false;
    private BluetoothGatt mGatt;

    private final List<JSONObject> mReceivedCommands = new ArrayList<JSONObject>();
    private final List<ReceivedFile> mReceivedFiles = new ArrayList<ReceivedFile>();
    private JSONObject mFileHeader;
    private ByteArrayOutputStream mFileData;

    private final Runnable mAdvertiseTick = new Runnable() {
        @Override
        public void run() {
            checkConnectionClosedByApp();
            if (mAdvertising) {
                advertiseOnce();
                mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }
    };

    /**
     * @param address a Bluetooth address, e.g. "AA:BB:CC:00:00:01"
     */
    public SimulatedRobot(String address, RobotType type, String name) {
        mAddress = address;
        mType = type;
        mName = name;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        mService = new BluetoothGattService(RobotProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mInfoCharacteristic = new BluetoothGattCharacteristic(RobotProtocol.INFO_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        mService.addCharacteristic(mInfoCharacteristic);
        mService.addCharacteristic(new BluetoothGattCharacteristic(RobotProtocol.COMMAND_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mService.addCharacteristic(new BluetoothGattCharacteristic(RobotProtocol.FILE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        updateInfo();

        final ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                acceptConnection(gatt);
            }
        });

        synchronized (sRobots) {
            sRobots.add(this);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Test API
    //------------------------------------------------------------------------------------------------------------------

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public boolean isDFU() {
        return mDFU;
    }

    public boolean isUnconfigured() {
        return mUnconfigured;
    }

    public int getPersonalityColor() {
        return mPersonalityColor;
    }

    public void setDFU(boolean dfu) {
        mDFU = dfu;
    }

    public void setUnconfigured(boolean unconfigured) {
        mUnconfigured = unconfigured;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
        updateInfo();
    }

    public void setLocale(String locale) {
        mLocale = locale;
        updateInfo();
    }

    public void setResourceVersion(int resourceVersion) {
        mResourceVersion = resourceVersion;
        updateInfo();
    }

    /** null leaves the key out of the info. */
    public void setRecordingMaxDuration(Integer recordingMaxDuration) {
        mRecordingMaxDuration = recordingMaxDuration;
        updateInfo();
    }

    /**
     * A GATT status other than 0 makes every connection attempt fail with that status after
     * {@link #CONNECT_TIMEOUT_MS}; 0 accepts connections again.
     */
    public void setConnectionFailureStatus(int gattStatus) {
        mConnectionFailureStatus = gattStatus;
    }

    public void setFileListener(FileListener listener) {
        mFileListener = listener;
    }

    public void startAdvertising() {
        if (mAdvertising) {
            return;
        }
        mAdvertising = true;
        mHandler.removeCallbacks(mAdvertiseTick);
        mHandler.post(mAdvertiseTick);
    }

    public void stopAdvertising() {
        mAdvertising = false;
        mHandler.removeCallbacks(mAdvertiseTick);
    }

    public boolean isConnected() {
        checkConnectionClosedByApp();
        return mGatt != null;
    }

    /**
     * The robot ends the connection (e.g. it went out of range); it advertises again.
     */
    public void dropConnection() {
        if (mGatt != null) {
            final ShadowBluetoothGatt shadowGatt = Shadow.extract(mGatt);
            shadowGatt.notifyDisconnection(mAddress);
        }
    }

    /** Every JSON object written to the command characteristic, oldest first. */
    public List<JSONObject> getReceivedCommands() {
        return new ArrayList<JSONObject>(mReceivedCommands);
    }

    /** Every file received completely, oldest first. */
    public List<ReceivedFile> getReceivedFiles() {
        return new ArrayList<ReceivedFile>(mReceivedFiles);
    }

    public void clearReceived() {
        mReceivedCommands.clear();
        mReceivedFiles.clear();
    }

    /** Stops advertising, drops the connection and stops answering connection attempts. */
    public void release() {
        stopAdvertising();
        dropConnection();
        mHandler.removeCallbacksAndMessages(null);
        final ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setGattConnectionInterceptor(null);
        synchronized (sRobots) {
            sRobots.remove(this);
        }
    }

    /** Releases every simulated robot; call it after each test. */
    public static void releaseAll() {
        for (SimulatedRobot robot : allRobots()) {
            robot.release();
        }
    }

    static List<SimulatedRobot> allRobots() {
        synchronized (sRobots) {
            return new ArrayList<SimulatedRobot>(sRobots);
        }
    }

    /** Called by SimulatedBluetooth when the adapter goes off: the link is gone. */
    void onAdapterOff() {
        dropConnection();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Radio
    //------------------------------------------------------------------------------------------------------------------

    private void advertiseOnce() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        final ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        // The signal strength is fixed at -50, while a real scan reports the strength it measures
        // for each advertisement.
        final ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()), -50,
                                                 SystemClock.elapsedRealtimeNanos());
        // Every registered scan callback gets the result, whatever filters or settings its scan
        // was started with, unlike a real scanner, which reports only matching devices; the
        // callback type is always CALLBACK_TYPE_ALL_MATCHES.
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Flags, complete local name, and manufacturer data [type code, flags, firmware major, minor,
     * patch, resource version, locale...].
     */
    private byte[] advertisement() {
        final byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        final byte[] locale = mLocale.getBytes(StandardCharsets.UTF_8);
        final String[] version = mFirmwareVersion.split("\\.");
        // A real legacy advertisement is limited to 31 bytes, but this one has no length limit, so
        // a long name or locale still comes through whole.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(9 + locale.length);
        out.write(0xFF);
        out.write(RobotProtocol.MANUFACTURER_ID & 0xFF);
        out.write((RobotProtocol.MANUFACTURER_ID >> 8) & 0xFF);
        out.write(RobotProtocol.typeCode(mType));
        out.write((mDFU ? RobotProtocol.FLAG_DFU : 0) | (mUnconfigured ? RobotProtocol.FLAG_UNCONFIGURED : 0));
        for (int i = 0; i < 3; i++) {
            out.write(i < version.length ? Integer.parseInt(version[i]) : 0);
        }
        out.write(mResourceVersion);
        out.write(locale, 0, locale.length);
        return out.toByteArray();
    }

    private void acceptConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        final RobotSideCallback callback = new RobotSideCallback(shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(callback);
        shadowGatt.addDiscoverableService(mService);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkConnectionClosedByApp();
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!mAdvertising || mGatt != null || mConnectionFailureStatus != 0 || !adapter.isEnabled()) {
                    final int status = mConnectionFailureStatus != 0 ? mConnectionFailureStatus : GATT_ERROR;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                        }
                    }, CONNECT_TIMEOUT_MS);
                    return;
                }
                stopAdvertising();
                mGatt = gatt;
                shadowGatt.notifyConnection(mAddress);
            }
        });
    }

    /** The app may close its connection without disconnecting first; then the link has ended. */
    private void checkConnectionClosedByApp() {
        // A connection the app closes is noticed only when this runs (from isConnected, a new
        // connection attempt or an advertising tick). Until then the robot still counts as
        // connected, while a real link would drop when the app closes it.
        if (mGatt != null) {
            final ShadowBluetoothGatt shadowGatt = Shadow.extract(mGatt);
            if (shadowGatt.isClosed()) {
                linkEnded();
            }
        }
    }

    private void linkEnded() {
        mGatt = null;
        mFileHeader = null;
        mFileData = null;
        if (!mRebooting) {
            startAdvertising();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // GATT server side
    //------------------------------------------------------------------------------------------------------------------

    private void updateInfo() {
        final JSONObject info = new JSONObject();
        try {
            info.put(RobotProtocol.INFO_NAME, mName);
            info.put(RobotProtocol.INFO_FIRMWARE_VERSION, mFirmwareVersion);
            info.put(RobotProtocol.INFO_LOCALE, mLocale);
            info.put(RobotProtocol.INFO_RESOURCE_VERSION, mResourceVersion);
            info.put(RobotProtocol.INFO_PERSONALITY_COLOR, mPersonalityColor);
            info.put(RobotProtocol.INFO_PERSONALITY_ANIMATION, mPersonalityAnimation);
            info.put(RobotProtocol.INFO_BATTERY, mBattery);
            if (mRecordingMaxDuration != null) {
                info.put(RobotProtocol.INFO_RECORDING_MAX_DURATION, mRecordingMaxDuration.intValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mInfoCharacteristic.setValue(info.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs after the app's callback has seen the write's acknowledgement, so replies such as a
     * reboot happen after the write has completed on the app side.
     */
    private void onWrite(BluetoothGatt gatt, java.util.UUID characteristic, byte[] value) {
        if (gatt != mGatt || value == null) {
            return;
        }
        if (RobotProtocol.COMMAND_CHARACTERISTIC_UUID.equals(characteristic)) {
            onCommand(value);
        } else if (RobotProtocol.FILE_CHARACTERISTIC_UUID.equals(characteristic)) {
            onFileWrite(value);
        }
    }

    private void onCommand(byte[] value) {
        final JSONObject command;
        try {
            command = new JSONObject(new String(value, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException("The robot received a command that is not JSON", e);
        }
        mReceivedCommands.add(command);

        if (command.has(RobotProtocol.COMMAND_REBOOT)) {
            reboot(RobotProtocol.REBOOT_DFU.equals(command.optString(RobotProtocol.COMMAND_REBOOT)));
        } else if (command.has(RobotProtocol.CONFIGURE_PERSONALITY)) {
            mName = command.optString(RobotProtocol.CONFIGURE_NAME, mName);
            mPersonalityColor = command.optInt(RobotProtocol.CONFIGURE_PERSONALITY, mPersonalityColor);
            mUnconfigured = false;
            updateInfo();
        }
    }

    private void reboot(final boolean dfu) {
        mRebooting = true;
        stopAdvertising();
        dropConnection();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRebooting = false;
                mDFU = dfu;
                updateInfo();
                startAdvertising();
            }
        }, REBOOT_DELAY_MS);
    }

    private void onFileWrite(byte[] value) {
        if (mFileHeader == null) {
            try {
                mFileHeader = new JSONObject(new String(value, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IllegalStateException("The robot received a file header that is not JSON", e);
            }
            mFileData = new ByteArrayOutputStream();
        } else {
            mFileData.write(value, 0, value.length);
        }

        if (mFileData.size() >= mFileHeader.optInt(RobotProtocol.FILE_SIZE)) {
            final ReceivedFile file = new ReceivedFile(mFileHeader.optString(RobotProtocol.FILE_NAME),
                    mFileHeader.optInt(RobotProtocol.FILE_DESTINATION), mFileData.toByteArray());
            mFileHeader = null;
            mFileData = null;
            mReceivedFiles.add(file);
            if (mFileListener != null) {
                mFileListener.onFileReceived(this, file);
            }
        }
    }

    /**
     * Sits between the shadow GATT connection and the app's callback: it sees every write the app
     * makes and notices when the connection ends.
     */
    private class RobotSideCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback mAppCallback;

        RobotSideCallback(BluetoothGattCallback appCallback) {
            mAppCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                linkEnded();
            }
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mAppCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                         int status) {
            mAppCallback.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          int status) {
            final byte[] value = characteristic.getValue();
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onWrite(gatt, characteristic.getUuid(), value);
                }
            });
        }
    }
}
