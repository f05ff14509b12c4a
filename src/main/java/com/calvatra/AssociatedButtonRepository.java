/*
 * Stores and clears the single paired button's record as ten config keys, written as one batch per
 * change. An association counts as present only when both namespace and instance prefix are
 * non-blank, so clear, which writes empty strings, ends it. save and clear are synchronized on the
 * instance so their batches don't interleave.
 */
package com.calvatra;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class AssociatedButtonRepository {
    private final SecureStore store;

    AssociatedButtonRepository(SecureStore store) {
        this.store = store;
    }

    boolean hasAssociation() {
        return nonBlank(store.readConfig("buttonNamespace"))
                && nonBlank(store.readConfig("buttonInstancePrefix"));
    }

    synchronized boolean save(PairingCandidate candidate, boolean authenticated) {
        // A first pairing needs no authentication, but replacing an existing one does; both
        // refused cases return false without writing.
        if (candidate == null || (hasAssociation() && !authenticated)) return false;
        long now = System.currentTimeMillis();
        Map<String, String> updates = new LinkedHashMap<>();
        // A new internal id on every save, even for the same candidate; the paired and last-seen
        // times share the same wall-clock value.
        updates.put("buttonInternalId", UUID.randomUUID().toString());
        updates.put("buttonBleIdentifier", candidate.stableIdentifier());
        updates.put("buttonAddress", candidate.address);
        updates.put("buttonNamespace", candidate.namespace);
        updates.put("buttonInstancePrefix", candidate.instancePrefix);
        updates.put("buttonLastInstance", candidate.instanceId);
        updates.put("buttonPairedAt", Long.toString(now));
        updates.put("buttonPairingMethod", "physical_press_user_confirmation");
        updates.put("buttonLastSeenAt", Long.toString(now));
        updates.put("buttonAssociationVersion", "2");
        return store.writeConfigBatch(updates);
    }

    synchronized boolean clear(boolean authenticated) {
        if (!authenticated) return false;
        Map<String, String> updates = new LinkedHashMap<>();
        updates.put("buttonInternalId", "");
        updates.put("buttonBleIdentifier", "");
        updates.put("buttonAddress", "");
        updates.put("buttonNamespace", "");
        updates.put("buttonInstancePrefix", "");
        updates.put("buttonLastInstance", "");
        updates.put("buttonPairedAt", "");
        updates.put("buttonPairingMethod", "");
        updates.put("buttonLastSeenAt", "");
        updates.put("buttonAssociationVersion", "");
        return store.writeConfigBatch(updates);
    }

    private boolean nonBlank(String value) {
        return value != null && !value.isBlank();
    }
}
