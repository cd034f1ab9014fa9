/*
 * Immutable event that stores the list reference passed to its constructor. getSlots returns that
 * same list object to every subscriber.
 */
package com.w2.libraries.chrome.events;

import java.util.List;

/**
 * Posted on WWEventBus when the voice recorder closes: the slots whose recordings were
 * transferred to the robot.
 */
public class SoundRecordedSlot {

    private final List<Integer> slots;

    public SoundRecordedSlot(List<Integer> slots) {
        this.slots = slots;
    }

    public List<Integer> getSlots() {
        return slots;
    }
}
