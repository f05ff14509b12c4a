/*
 * Alarm origins; isBluetooth is true for the two BLE ones only.
 */
package com.calvatra;

enum AlarmSource {
    BLE_CALLBACK,
    BLE_PENDING_INTENT,
    MANUAL_TEST;

    boolean isBluetooth() {
        return this == BLE_CALLBACK || this == BLE_PENDING_INTENT;
    }
}
