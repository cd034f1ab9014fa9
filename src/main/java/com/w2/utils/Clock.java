/*
 * Instance wrapper over System.nanoTime; its values mean something only as the difference between
 * two calls.
 */
package com.w2.utils;

/**
 * Time source for code that measures durations; tests can pass a subclass.
 */
public class Clock {

    public long nanoTime() {
        return System.nanoTime();
    }
}
