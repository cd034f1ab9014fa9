/*
 * Exposes one constant version label for other code to read.
 */
package com.w2.libraries.chrome.utils;

public class wwVersion {
    public final static String version = "latest";
}
