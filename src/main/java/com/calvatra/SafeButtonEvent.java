package com.calvatra;

/**
 * One press of the paired button, as SafeButtonBleDriver read it from an advertisement.
 */
final class SafeButtonEvent {
    final String buttonId;
    final long detectedAt;
    final String payloadHash;
    final String rawEventIdentifier;

    SafeButtonEvent(String buttonId, long detectedAt, String payloadHash, String rawEventIdentifier) {
        this.buttonId = buttonId;
        this.detectedAt = detectedAt;
        this.payloadHash = payloadHash;
        this.rawEventIdentifier = rawEventIdentifier;
    }
}
