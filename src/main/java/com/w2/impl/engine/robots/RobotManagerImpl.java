/*
 * Tracks robots found by Bluetooth LE scanning. The scan callback hands each advertisement to
 * handleScanResult, which filters it through RobotProtocol. The first time an address is seen it
 * creates a RobotImpl; when a lost robot advertises again it moves back to the discovered list.
 * startScan demotes every discovered robot to lost, so after a scan only robots heard during it
 * stay discovered. RobotImpl reports connection changes through onRobotConnected and
 * onRobotDisconnected, which move the robot between lists. The instance lock guards all lists and
 * the scanning flag, and every getter hands out a copy.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for robot advertisements with the BluetoothLeScanner and keeps one RobotImpl per robot
 * address in exactly one of three lists:
 * <ul>
 * <li>connected: robots with an open connection;</li>
 * <li>discovered: robots seen advertising during the current or the last scan;</li>
 * <li>lost: robots seen before but not since the current scan started, and robots whose
 * connection ended and that have not advertised since.</li>
 * </ul>
 */
public class RobotManagerImpl implements RobotManager {
    private static final String TAG = RobotManagerImpl.class.getSimpleName();

    private final Context mContext;
    private final BluetoothAdapter mAdapter;

    private final List<RobotImpl> mConnectedRobots = new ArrayList<RobotImpl>();
    private final List<RobotImpl> mDiscoveredRobots = new ArrayList<RobotImpl>();
    private final List<RobotImpl> mLostRobots = new ArrayList<RobotImpl>();

    private BluetoothLeScanner mScanner;
    private boolean mScanning;

    /**
     * Scanner callbacks take the manager's lock through handleScanResult or the synchronized
     * block. onScanFailed clears mScanning so that a later startScan is not refused as already
     * running.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LoggingHelper.e(TAG, "Scan failed with error %d", errorCode);
            synchronized (RobotManagerImpl.this) {
                mScanning = false;
            }
        }
    };

    public RobotManagerImpl(Context context, BluetoothAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    public Context getContext() {
        return mContext;
    }

    public BluetoothAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Starts a scan unless one runs. Every discovered robot counts as lost until it advertises
     * again.
     */
    @Override
    public synchronized void startScan() {
        if (mScanning) {
            return;
        }
        // The scanner is fetched again for every scan because the adapter gives null while
        // Bluetooth is off. Keeping it in mScanner lets stopScan stop the same scanner with the
        // same callback.
        mScanner = mAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            LoggingHelper.w(TAG, "No LE scanner; is Bluetooth off?");
            return;
        }

        // Demotion happens before the scan starts, so early results find the robot in the lost
        // list and promote it again. Example: robots A and B are discovered and only A advertises;
        // A ends discovered and B ends lost.
        mLostRobots.addAll(mDiscoveredRobots);
        mDiscoveredRobots.clear();

        LoggingHelper.d(TAG, "Start scan");
        mScanning = true;
        mScanner.startScan(mScanCallback);
    }

    @Override
    public synchronized void stopScan() {
        if (!mScanning) {
            return;
        }
        LoggingHelper.d(TAG, "Stop scan");
        mScanning = false;
        // The scanner refuses to stop while the adapter is off; the scan has ended anyway then.
        if (mAdapter.isEnabled()) {
            mScanner.stopScan(mScanCallback);
        }
        mScanner = null;
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }

    @Override
    public synchronized List<Robot> getAllDiscoveredRobots() {
        return new ArrayList<Robot>(mDiscoveredRobots);
    }

    public synchronized List<Robot> getAllConnectedRobots() {
        return new ArrayList<Robot>(mConnectedRobots);
    }

    public synchronized List<Robot> getAllLostRobots() {
        return new ArrayList<Robot>(mLostRobots);
    }

    /**
     * @return the known robot with this UUID (RobotImpl.getUUID()), or null.
     */
    public synchronized Robot getRobotByUUID(String uuid) {
        // Searches the connected, discovered and lost lists in that order and returns the first
        // robot whose UUID equals the argument.
        for (List<RobotImpl> robots : allLists()) {
            for (RobotImpl robot : robots) {
                if (robot.getUUID().equals(uuid)) {
                    return robot;
                }
            }
        }
        return null;
    }

    /**
     * Forgets every robot, e.g. before Bluetooth is switched back on.
     */
    public synchronized void clearRobotLists() {
        // Only the lists are cleared; a running scan keeps running and refills the discovered list
        // with new RobotImpl objects as advertisements arrive.
        mConnectedRobots.clear();
        mDiscoveredRobots.clear();
        mLostRobots.clear();
    }

    synchronized void onRobotConnected(RobotImpl robot) {
        // Removing the robot from both other lists keeps it in exactly one list. The contains
        // check stops a repeated notification from adding it twice.
        mDiscoveredRobots.remove(robot);
        mLostRobots.remove(robot);
        if (!mConnectedRobots.contains(robot)) {
            mConnectedRobots.add(robot);
        }
    }

    synchronized void onRobotDisconnected(RobotImpl robot) {
        // A disconnected robot goes to lost, not discovered, so it counts as discovered again only
        // after a new advertisement arrives.
        mConnectedRobots.remove(robot);
        mDiscoveredRobots.remove(robot);
        if (!mLostRobots.contains(robot)) {
            mLostRobots.add(robot);
        }
    }

    private synchronized void handleScanResult(ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        // Advertisements without a scan record, without manufacturer data or with an unknown type
        // code are dropped, so only robots ever enter the lists.
        if (record == null) {
            return;
        }
        final byte[] data = record.getManufacturerSpecificData(RobotProtocol.MANUFACTURER_ID);
        final RobotTypeInternal type = RobotProtocol.typeFromAdvertisement(data);
        if (type == RobotTypeInternal.UNKNOWN) {
            return;
        }
        final boolean unconfigured = RobotProtocol.isUnconfigured(data);
        final BluetoothDevice device = result.getDevice();
        final String name = record.getDeviceName();

        // Robots are keyed by Bluetooth address, so a robot seen again under a new name or type
        // updates the same RobotImpl.
        RobotImpl robot = findByAddress(device.getAddress());
        if (robot == null) {
            robot = new RobotImpl(this, device, type, unconfigured, name);
            robot.updateVersionsFromAdvertisement(data);
            LoggingHelper.d(TAG, "Discovered %s %s (%s)", type, name, device.getAddress());
            mDiscoveredRobots.add(robot);
            return;
        }

        // A robot with an open connection does not advertise; an advertisement still on its way
        // is ignored.
        if (robot.isConnected()) {
            return;
        }
        robot.updateFromAdvertisement(type, unconfigured, name);
        robot.updateVersionsFromAdvertisement(data);
        // remove returns true only when the robot was lost, so a robot that is already discovered
        // is not added a second time.
        if (mLostRobots.remove(robot)) {
            mDiscoveredRobots.add(robot);
        }
    }

    private RobotImpl findByAddress(String address) {
        for (List<RobotImpl> robots : allLists()) {
            for (RobotImpl robot : robots) {
                if (robot.getAddress().equals(address)) {
                    return robot;
                }
            }
        }
        return null;
    }

    private List<List<RobotImpl>> allLists() {
        // Builds a new outer list on each call that holds the live lists, not copies, so callers
        // iterate while holding the lock.
        final List<List<RobotImpl>> lists = new ArrayList<List<RobotImpl>>(3);
        lists.add(mConnectedRobots);
        lists.add(mDiscoveredRobots);
        lists.add(mLostRobots);
        return lists;
    }
}
