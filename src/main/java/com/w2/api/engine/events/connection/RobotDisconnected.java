/*
 * Event class carrying the robot whose connection has ended, inherited from RobotConnectionEvent.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;

/**
 * Posted after disconnect() or when the link to a connected robot is lost.
 */
public class RobotDisconnected extends RobotConnectionEvent {

    public RobotDisconnected(Robot robot) {
        super(robot);
    }
}
