/*
 * System companion service whose onDeviceAppeared sends the monitor service a start command tagged
 * with ACTION_COMPANION_APPEARED.
 */
package com.calvatra;

import android.companion.CompanionDeviceService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Bound by the system while SafeButtonCompanionDevice observes the button; its appearance wakes
 * SafeButtonMonitorService.
 */
public final class SafeButtonCompanionService extends CompanionDeviceService {
    @Override
    @SuppressWarnings("deprecation")
    public void onDeviceAppeared(String address) {
        Intent intent = new Intent(this, SafeButtonMonitorService.class)
                .setAction(SafeButtonMonitorService.ACTION_COMPANION_APPEARED);
        // A refused service start is logged so the failure does not propagate out of the system
        // callback.
        try {
            ContextCompat.startForegroundService(this, intent);
        } catch (RuntimeException error) {
            SafeLogger.warn("Companion wake dispatch failed", error);
        }
    }
}
