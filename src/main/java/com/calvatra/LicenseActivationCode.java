/*
 * Turns a pasted activation code into its device id and credential, returning null for any
 * malformed input instead of throwing.
 */
package com.calvatra;

import java.util.regex.Pattern;

/** Parse le code d'activation : SB1.<deviceExternalId>.<licenseCredential>. */
final class LicenseActivationCode {
    static final class Parsed {
        final String deviceExternalId;
        final String credential;

        Parsed(String deviceExternalId, String credential) {
            this.deviceExternalId = deviceExternalId;
            this.credential = credential;
        }
    }

    private static final Pattern DEVICE_ID = Pattern.compile("^[A-Za-z0-9_-]{1,160}$");
    /**
     * The credential is sbd_ followed by 28 to 196 letters, digits, underscores or hyphens.
     */
    private static final Pattern CREDENTIAL = Pattern.compile("^sbd_[A-Za-z0-9_-]{28,196}$");

    private LicenseActivationCode() {
    }

    static Parsed parse(String raw) {
        if (raw == null) {
            return null;
        }
        // Limit -1 keeps trailing empty pieces, so "SB1.a.b." gives four parts and fails; only the
        // whole string is trimmed, not each part.
        String[] parts = raw.trim().split("\\.", -1);
        if (parts.length != 3 || !"SB1".equals(parts[0])) {
            return null;
        }
        if (!DEVICE_ID.matcher(parts[1]).matches()) {
            return null;
        }
        if (!CREDENTIAL.matcher(parts[2]).matches()) {
            return null;
        }
        return new Parsed(parts[1], parts[2]);
    }
}
