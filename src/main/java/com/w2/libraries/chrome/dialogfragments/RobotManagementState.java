/*
 * The states the robot discovery dialog's state machine moves through, from the start through
 * searching, selecting and connecting to disconnecting or finding no robots.
 */
package com.w2.libraries.chrome.dialogfragments;

/**
 * States of the robot discovery dialog's state machine.
 */
public enum RobotManagementState {
    Start,
    BluetoothOff,
    Searching,
    Selection,
    Connecting,
    Connected,
    FailedConnection,
    ConfirmDisconnect,
    Disconnecting,
    NoRobotsFound
}
