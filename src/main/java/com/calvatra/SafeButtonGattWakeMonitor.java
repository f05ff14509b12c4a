/*
 * Holds at most one auto-connect GATT handle to the stored button address: ensureArmed creates it,
 * stop disconnects and closes it, and both, like isCurrent, take the object's lock. Each connected
 * state change reported for the current handle runs onWake. ensureArmed does nothing while a
 * handle exists, without BLUETOOTH_CONNECT on API 31 and later, or when the address is missing or
 * not a valid Bluetooth address.
 */
package com.calvatra;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Keeps one auto-connect GATT connection to the stored button. The system reconnects when the
 * button wakes, and each connection runs onWake, so the scans restart even with the screen off.
 */
final class SafeButtonGattWakeMonitor {
    private final Context context;
    private final Runnable onWake;
    private BluetoothGatt gatt;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            // A report for a connection that stop() already closed is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED && isCurrent(changed)) {
                onWake.run();
            }
        }
    };

    SafeButtonGattWakeMonitor(Context context, Runnable onWake) {
        // The application context keeps this long-lived connection from holding on to whichever
        // component created the monitor.
        this.context = context.getApplicationContext();
        this.onWake = onWake;
    }

    synchronized void ensureArmed() {
        if (gatt != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String address = new SecureStore(context).readConfig("buttonAddress");
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // With autoConnect true the connection request stays pending and completes when the
            // device is in range; if connectGatt throws, gatt stays null and a later ensureArmed
            // can try again.
            gatt = device.connectGatt(context, true, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException error) {
            SafeLogger.warn("GATT wake monitor failed", error);
        }
    }

    synchronized void stop() {
        if (gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (RuntimeException error) {
            SafeLogger.warn("GATT wake monitor stop failed", error);
        }
        // Cleared even when disconnect or close threw, so the next ensureArmed can arm a fresh
        // handle.
        gatt = null;
    }

    private synchronized boolean isCurrent(BluetoothGatt changed) {
        // Identity comparison: a callback from a handle closed by stop no longer matches.
        return gatt != null && gatt == changed;
    }
}
