/*
 * Immutable record of one alarm trigger, built through two factories that each assign a fresh
 * random UUID as eventId, so one button event turned into two requests yields two distinct ids.
 */
package com.calvatra;

import java.util.UUID;

final class AlarmRequest {
    final String eventId;
    final String buttonId;
    final AlarmSource source;
    final long detectedAt;
    final String payloadHash;
    final String rawEventIdentifier;

    AlarmRequest(String eventId, String buttonId, AlarmSource source, long detectedAt, String payloadHash, String rawEventIdentifier) {
        this.eventId = eventId;
        this.buttonId = buttonId;
        this.source = source;
        this.detectedAt = detectedAt;
        this.payloadHash = payloadHash;
        this.rawEventIdentifier = rawEventIdentifier;
    }

    static AlarmRequest bluetooth(SafeButtonEvent event, AlarmSource source) {
        // Only Bluetooth sources are accepted; a null event or source, or MANUAL_TEST, throws
        // rather than returning.
        if (event == null || source == null || !source.isBluetooth()) {
            throw new IllegalArgumentException("Bluetooth alarm input required");
        }
        return new AlarmRequest(UUID.randomUUID().toString(), event.buttonId, source,
                event.detectedAt, event.payloadHash, event.rawEventIdentifier);
    }

    static AlarmRequest manualTest(String buttonId, long detectedAt) {
        // Manual tests carry no payload hash and no raw event identifier.
        return new AlarmRequest(UUID.randomUUID().toString(), buttonId,
                AlarmSource.MANUAL_TEST, detectedAt, null, null);
    }
}
