/*
 * Public robot model enum; each model maps to its internal app-mode or bootloader-mode variant in
 * RobotTypeInternal.
 */
package com.w2.api.engine.constants;

import com.w2.impl.engine.constants.RobotTypeInternal;

/**
 * The public robot model.
 */
public enum RobotType {
    DASH,
    DOT,
    CUE,
    UNKNOWN;

    /**
     * @return the internal type of this model while its bootloader (DFU mode) runs.
     */
    public RobotTypeInternal toDFUType() {
        switch (this) {
            case DASH:
                return RobotTypeInternal.DASH_DFU;
            case DOT:
                return RobotTypeInternal.DOT_DFU;
            case CUE:
                return RobotTypeInternal.CUE_DFU;
            // UNKNOWN has no bootloader variant and maps to RobotTypeInternal.UNKNOWN, whose isDFU
            // is false, so toDFUType().isDFU() is not always true.
            default:
                return RobotTypeInternal.UNKNOWN;
        }
    }

    /**
     * @return the internal type of this model in app mode.
     */
    public RobotTypeInternal toAppType() {
        switch (this) {
            case DASH:
                return RobotTypeInternal.DASH;
            case DOT:
                return RobotTypeInternal.DOT;
            case CUE:
                return RobotTypeInternal.CUE;
            // UNKNOWN maps to RobotTypeInternal.UNKNOWN in app mode as well.
            default:
                return RobotTypeInternal.UNKNOWN;
        }
    }
}
