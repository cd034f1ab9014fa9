/*
 * Three plain enum values with no fields or behaviour, with ordinals 0 to 2 in the order listed.
 */
package com.w2.libraries.chrome.utils.autoConnect;

/**
 * States of AutoConnectManager's state machine.
 */
public enum AutoConnectState {
    Start,
    AutoSearching,
    AutoConnecting
}
