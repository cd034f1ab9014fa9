/*
 * Common parent of the connection events; it holds the robot each event concerns, so subscribers
 * can tell robots apart.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;

/**
 * Base of the connection events posted on the system bus; subscribing to it receives all of them.
 */
public abstract class RobotConnectionEvent {
    private final Robot mRobot;

    protected RobotConnectionEvent(Robot robot) {
        mRobot = robot;
    }

    public Robot getRobot() {
        return mRobot;
    }
}
