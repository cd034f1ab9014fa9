/*
 * APIException subtype that always uses CONNECTION_FAILED, so subscribers can tell GATT-stack
 * failures apart by their type.
 */
package com.w2.api.engine.errorhandling;

/**
 * A connection failure reported by the Bluetooth GATT stack; the description names its GATT status.
 */
public class BluetoothGattAPIException extends APIException {

    public BluetoothGattAPIException(String description) {
        super(ErrorCode.CONNECTION_FAILED, description);
    }
}
