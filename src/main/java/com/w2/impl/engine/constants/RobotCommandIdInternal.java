/*
 * Fixed set of command kinds a RobotCommandSet can hold, one command per kind.
 */
package com.w2.impl.engine.constants;

/**
 * Ids of the commands in a command set. The name is the command's key in the command-set JSON.
 */
public enum RobotCommandIdInternal {
    EYE_RING,
    SPEAKER,
    POWER,
    LAUNCHER
}
