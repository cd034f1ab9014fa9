/*
 * Connection event that also carries the APIException explaining why connecting failed.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;

/**
 * Posted when a connect attempt fails. The cause is a BluetoothGattAPIException when the GATT
 * stack reported an error status.
 */
public class RobotConnectionFailed extends RobotConnectionEvent {
    private final APIException mCause;

    public RobotConnectionFailed(Robot robot, APIException cause) {
        super(robot);
        mCause = cause;
    }

    public APIException.ErrorCode getErrorCode() {
        // Delegates to the cause, so the cause must not be null; RobotImpl always passes one.
        return mCause.getErrorCode();
    }

    public APIException getCause() {
        return mCause;
    }
}
