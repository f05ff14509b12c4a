/*
 * Keeps a process-wide deadline on the monotonic elapsedRealtime clock. activate sets the deadline
 * 120 seconds ahead, and a repeat call pushes it further out. deactivate clears it, and isActive
 * is true only before the deadline.
 */
package com.calvatra;

import android.os.SystemClock;

final class PairingSecurityGate {
    private static final long MAX_GATE_DURATION_MS = 120_000L;
    private static volatile long activeUntilElapsedRealtime;

    private PairingSecurityGate() {
    }

    static void activate() {
        activeUntilElapsedRealtime = SystemClock.elapsedRealtime() + MAX_GATE_DURATION_MS;
    }

    static void deactivate() {
        activeUntilElapsedRealtime = 0L;
    }

    static boolean isActive() {
        return SystemClock.elapsedRealtime() < activeUntilElapsedRealtime;
    }
}
