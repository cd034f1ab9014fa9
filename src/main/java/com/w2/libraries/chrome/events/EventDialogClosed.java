package com.w2.libraries.chrome.events;

/**
 * Posted on WWEventBus: the robot discovery or update dialog was dismissed.
 */
public class EventDialogClosed {
}
