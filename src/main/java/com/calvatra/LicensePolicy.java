/*
 * Decides from cached license state whether alarms may still run.
 */
package com.calvatra;

final class LicensePolicy {
    static final long OFFLINE_GRACE_MS = 7L * 24L * 60L * 60L * 1000L;
    static final long CLOCK_ROLLBACK_TOLERANCE_MS = 5L * 60L * 1000L;

    private LicensePolicy() {
    }

    static boolean isUsable(String status, long expiresAt, long checkedAt, long now) {
        if (!"ACTIVE".equals(status) && !"TRIAL".equals(status)) {
            return false;
        }
        if (expiresAt <= now || checkedAt <= 0L) {
            return false;
        }
        // Une horloge qui recule au-delà de la tolérance invalide l'état local.
        if (now + CLOCK_ROLLBACK_TOLERANCE_MS < checkedAt) {
            return false;
        }
        // Usable up to exactly 7 days after the last check: checked at T, now T + 604800000 passes
        // and one ms later fails; a clock up to 5 min behind T also passes.
        return now - checkedAt <= OFFLINE_GRACE_MS;
    }
}
