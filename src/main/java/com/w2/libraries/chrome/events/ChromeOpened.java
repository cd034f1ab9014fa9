package com.w2.libraries.chrome.events;

/**
 * Posted on WWEventBus: the first chrome dialog has opened.
 */
public class ChromeOpened {
}
