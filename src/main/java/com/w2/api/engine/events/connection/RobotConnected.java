/*
 * Event class whose only payload, inherited from RobotConnectionEvent, is the robot that just
 * finished connecting.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;

/**
 * Posted when Robot.connect has succeeded and the robot's info has been read.
 */
public class RobotConnected extends RobotConnectionEvent {

    public RobotConnected(Robot robot) {
        super(robot);
    }
}
