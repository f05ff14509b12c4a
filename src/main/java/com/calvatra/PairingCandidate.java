/*
 * A button seen during pairing, with helpers for its stored identifier and a masked display form.
 */
package com.calvatra;

final class PairingCandidate {
    final String address;
    final String namespace;
    final String instanceId;
    final String instancePrefix;

    PairingCandidate(String address, String namespace, String instanceId, String instancePrefix) {
        this.address = address;
        this.namespace = namespace;
        this.instanceId = instanceId;
        this.instancePrefix = instancePrefix;
    }

    String stableIdentifier() {
        // Leaves out instanceId, so candidates that differ only in instance id share one
        // identifier.
        return address + ":" + namespace + ":" + instancePrefix;
    }

    String maskedIdentifier() {
        // E.g. the prefix A1B2C3 shows as •••• B2C3.
        String suffix = instancePrefix.length() <= 4
                ? instancePrefix
                : instancePrefix.substring(instancePrefix.length() - 4);
        return "•••• " + suffix;
    }
}
