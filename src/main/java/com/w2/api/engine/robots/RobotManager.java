/*
 * Scans for nearby robots and exposes the robots found so far.
 */
package com.w2.api.engine.robots;

import java.util.List;

/**
 * Bluetooth LE scanning for robots and the list of robots found.
 */
public interface RobotManager {

    void startScan();

    void stopScan();

    List<Robot> getAllDiscoveredRobots();
}
