/*
 * Internal robot type that pairs each public model with a bootloader flag; RobotType supplies the
 * reverse mapping.
 */
package com.w2.impl.engine.constants;

import com.w2.api.engine.constants.RobotType;

/**
 * The robot model together with its mode: app firmware or bootloader (DFU).
 */
public enum RobotTypeInternal {
    DASH(RobotType.DASH, false),
    DOT(RobotType.DOT, false),
    CUE(RobotType.CUE, false),
    DASH_DFU(RobotType.DASH, true),
    DOT_DFU(RobotType.DOT, true),
    CUE_DFU(RobotType.CUE, true),
    UNKNOWN(RobotType.UNKNOWN, false);

    private final RobotType mRobotType;
    private final boolean mDFU;

    RobotTypeInternal(RobotType robotType, boolean dfu) {
        mRobotType = robotType;
        mDFU = dfu;
    }

    public RobotType getRobotType() {
        return mRobotType;
    }

    public boolean isDFU() {
        return mDFU;
    }

    public static RobotTypeInternal from(RobotType robotType, boolean dfu) {
        // Delegates to RobotType. For example, from(DOT, true) gives DOT_DFU, but from(UNKNOWN,
        // true) gives UNKNOWN, which is not a DFU type.
        return dfu ? robotType.toDFUType() : robotType.toAppType();
    }
}
