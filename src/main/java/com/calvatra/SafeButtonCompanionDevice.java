/*
 * Starts the system's presence observation for the stored button address, only on API 31 and later
 * and only when that address matches one of the app's companion associations, ignoring letter
 * case. Without a manager, an address or a match it returns silently, and any exception from the
 * manager is logged, not thrown.
 */
package com.calvatra;

import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.os.Build;

/**
 * Asks the system to report the paired button's presence through SafeButtonCompanionService,
 * where the system holds a companion association for its address.
 */
final class SafeButtonCompanionDevice {
    private SafeButtonCompanionDevice() {
    }

    @SuppressWarnings("deprecation")
    static void startObserving(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        String address = new SecureStore(context).readConfig("buttonAddress");
        CompanionDeviceManager manager = context.getSystemService(CompanionDeviceManager.class);
        if (manager == null || address == null || address.isBlank()) {
            return;
        }
        try {
            for (String associated : manager.getAssociations()) {
                if (associated.equalsIgnoreCase(address)) {
                    manager.startObservingDevicePresence(associated);
                    // Only the first matching association is observed.
                    return;
                }
            }
        } catch (Exception error) {
            SafeLogger.warn("Companion presence observation failed", error);
        }
    }
}
