/*
 * Registers a BLE scan that reports each match as a broadcast to SafeButtonScanReceiver through a
 * PendingIntent instead of an in-process callback. The scanning flag makes start a no-op while a
 * scan is registered. stop cancels the scan by rebuilding an equivalent PendingIntent with the
 * same request code, component and action.
 */
package com.calvatra;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

final class SafeButtonPendingIntentScanner {

    static final String ACTION_SCAN_RESULT = "com.calvatra.SCAN_RESULT";
    /**
     * Using the same request code in start and stop lets getBroadcast return a PendingIntent that
     * matches for stopScan.
     */
    private static final int REQUEST_CODE = 4_101;

    private final Context appContext;
    private boolean scanning;

    SafeButtonPendingIntentScanner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns true when a scan is already registered or registration returns status 0. It returns
     * false when permission is missing, no scanner exists, the adapter is off, the status is
     * nonzero or the call throws.
     */
    boolean start() {
        if (scanning) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        BluetoothManager manager = appContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || !adapter.isEnabled()) {
            return false;
        }

        // Every matching advertisement is reported immediately, with no batching delay, using
        // aggressive matching.
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setReportDelay(0L)
            .build();
        try {
            scanning = scanner.startScan(
                SafeButtonBleDriver.filters(),
                settings,
                pendingIntent()
            ) == 0;
        } catch (RuntimeException error) {
            scanning = false;
            SafeLogger.warn("PendingIntent scan failed", error);
        }
        return scanning;
    }

    void stop() {
        // If the BLUETOOTH_SCAN check fails, the method returns with scanning still true, so a
        // later stop tries again.
        if (!scanning) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        BluetoothManager manager = appContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(pendingIntent());
            } catch (RuntimeException error) {
                SafeLogger.warn("PendingIntent scan stop failed", error);
            }
        }
        scanning = false;
    }

    private PendingIntent pendingIntent() {
        // FLAG_MUTABLE on Android 12 and later lets the system add the scan result extras to the
        // delivered intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0);
        Intent intent = new Intent(appContext, SafeButtonScanReceiver.class)
            .setPackage(appContext.getPackageName())
            .setAction(ACTION_SCAN_RESULT);
        return PendingIntent.getBroadcast(appContext, REQUEST_CODE, intent, flags);
    }
}
