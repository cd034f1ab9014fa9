/*
 * Public interface for one robot: its identity, type and connection state, plus the calls that
 * connect it and send it commands.
 */
package com.w2.api.engine.robots;

import android.content.Context;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.operators.RobotCommandSet;

/**
 * One robot. connect and disconnect are asynchronous; their results arrive as events on the
 * system bus (EventBusFactory.getSystemBus()).
 */
public interface Robot {

    /**
     * RobotImpl moves from DISCONNECTED through CONNECTING, CONNECTED and DISCONNECTING back to
     * DISCONNECTED; a failed connect goes straight from CONNECTING back to DISCONNECTED.
     */
    enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    String getName();

    int getRobotId();

    RobotType getRobotType();

    State getState();

    boolean isConnected();

    boolean isUnconfigured();

    void connect(Context context);

    void disconnect();

    void sendCommandSet(RobotCommandSet commandSet);

    /**
     * @return true if other is this same physical robot; false for null.
     */
    boolean isSameRobot(Robot other);
}
