package com.w2.api.engine.errorhandling;

/**
 * A connection failure reported by the Bluetooth GATT stack, with the GATT status it gave.
 */
public class BluetoothGattAPIException extends APIException {
    private final int mGattStatus;

    public BluetoothGattAPIException(int gattStatus, String description) {
        super(ErrorCode.CONNECTION_FAILED, description);
        mGattStatus = gattStatus;
    }

    public int getGattStatus() {
        return mGattStatus;
    }
}
