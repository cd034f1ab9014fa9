/*
 * A lazily created, process-wide EventBus singleton. getInstance is synchronized, so concurrent
 * first calls still share one instance that all posters and subscribers use.
 */
package com.w2.libraries.chrome.events;

import de.greenrobot.event.EventBus;

/**
 * The application-level UI event bus, separate from the engine's system bus.
 */
public class WWEventBus extends EventBus {

    private static WWEventBus sInstance;

    public static synchronized WWEventBus getInstance() {
        if (sInstance == null) {
            sInstance = new WWEventBus();
        }
        return sInstance;
    }
}
