/*
 * Lazily creates one process-wide EventBus for connection events.
 */
package com.w2.api.engine.events;

import de.greenrobot.event.EventBus;

/**
 * Holds the system bus, where the engine posts RobotConnected, RobotDisconnected and
 * RobotConnectionFailed.
 */
public class EventBusFactory {
    private static EventBus sSystemBus;

    /**
     * Synchronized so that two first callers cannot each create a separate bus.
     */
    public static synchronized EventBus getSystemBus() {
        if (sSystemBus == null) {
            sSystemBus = new EventBus();
        }
        return sSystemBus;
    }
}
