/*
 * Immutable event that carries one robot. The constructor sets it once and subscribers read it
 * through getRobot.
 */
package com.w2.libraries.chrome.events;

import com.w2.api.engine.robots.Robot;

/**
 * Posted on WWEventBus for every robot that connects while AutoConnectManager runs.
 */
public class RobotAutoConnect {

    private final Robot robot;

    public RobotAutoConnect(Robot robot) {
        this.robot = robot;
    }

    public Robot getRobot() {
        return robot;
    }
}
