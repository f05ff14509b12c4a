/*
 * Receives the PendingIntent scan broadcasts and passes them on to SafeButtonMonitorService as
 * start commands. Result lists are sent with ACTION_HANDLE_SCAN_RESULT, and a nonzero error code
 * becomes ACTION_HANDLE_SCAN_ERROR with no results attached.
 */
package com.calvatra;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public final class SafeButtonScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent == null
                || !SafeButtonPendingIntentScanner.ACTION_SCAN_RESULT.equals(intent.getAction())) {
            return;
        }

        // A missing error extra reads as 0 and is treated as a result delivery.
        int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        Intent service = new Intent(context, SafeButtonMonitorService.class);
        if (errorCode == 0) {
            service.setAction(SafeButtonMonitorService.ACTION_HANDLE_SCAN_RESULT)
                .putParcelableArrayListExtra(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                    scanResults(intent)
                );
        } else {
            service.setAction(SafeButtonMonitorService.ACTION_HANDLE_SCAN_ERROR);
        }

        try {
            // A plain start can throw while the app is in the background. The fallback starts the
            // service as a foreground service, and it calls startForeground in onCreate.
            context.startService(service);
        } catch (RuntimeException ignored) {
            try {
                ContextCompat.startForegroundService(context, service);
            } catch (RuntimeException error) {
                SafeLogger.warn("Scan dispatch failed", error);
            }
        }
    }

    /**
     * Returns an empty list rather than null, and below API 33 skips any element that is not a
     * ScanResult.
     */
    private ArrayList<ScanResult> scanResults(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ArrayList<ScanResult> results =
                intent.getParcelableArrayListExtra(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                    ScanResult.class
                );
            return results == null ? new ArrayList<>() : results;
        }

        @SuppressWarnings("deprecation")
        ArrayList<Parcelable> rawResults =
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        ArrayList<ScanResult> results = new ArrayList<>();
        if (rawResults == null) {
            return results;
        }
        for (Parcelable parcelable : rawResults) {
            if (parcelable instanceof ScanResult) {
                results.add((ScanResult) parcelable);
            }
        }
        return results;
    }
}
