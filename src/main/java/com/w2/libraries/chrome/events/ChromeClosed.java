package com.w2.libraries.chrome.events;

/**
 * Posted on WWEventBus: the last open chrome dialog has closed.
 */
public class ChromeClosed {
}
