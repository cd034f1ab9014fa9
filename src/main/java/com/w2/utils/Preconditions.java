/*
 * Throws IllegalArgumentException carrying msg when the condition is false; otherwise returns
 * without effect.
 */
package com.w2.utils;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public class Preconditions {

    public static void checkArgument(boolean ok, String msg) {
        if (!ok) {
            throw new IllegalArgumentException(msg);
        }
    }
}
