/*
 * Keeps one EventBus per robot id for the life of the process, so the file-transfer events of
 * different robots never mix.
 */
package com.w2.impl.engine.events;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * One internal bus per robot id; it carries that robot's FileTransfer* events.
 */
public class EventBusFactoryInternal {
    private static final Map<Integer, EventBus> sRobotBuses = new HashMap<Integer, EventBus>();

    /**
     * Synchronized so that concurrent first calls for the same id share one bus; buses are never
     * removed.
     */
    public static synchronized EventBus getRobotInternalEventBus(int robotId) {
        EventBus bus = sRobotBuses.get(robotId);
        if (bus == null) {
            bus = new EventBus();
            sRobotBuses.put(robotId, bus);
        }
        return bus;
    }
}
