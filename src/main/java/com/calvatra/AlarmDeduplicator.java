/*
 * Decides whether a new alarm repeats a recent event: it must be for the same button, detected
 * within 20 seconds either way, and share a non-blank raw identifier or payload hash. It keeps no
 * state and checks only the candidates it is given.
 */
package com.calvatra;

import java.util.List;

/** Pure deduplication policy for alarm requests. */
final class AlarmDeduplicator {
    static final long DEDUPLICATION_WINDOW_MS = 20_000L;

    private AlarmDeduplicator() {}

    static AlarmEventEntity findDuplicate(AlarmRequest request, List<AlarmEventEntity> recent) {
        // Manual tests are never duplicates, and a null request or list means no duplicate.
        if (request == null || request.source == AlarmSource.MANUAL_TEST || recent == null) return null;
        for (AlarmEventEntity candidate : recent) {
            if (!request.buttonId.equals(candidate.buttonId)) continue;
            // Uses the absolute difference, so a candidate detected 20 000 ms after or before the
            // request still matches, while one 20 001 ms apart does not.
            if (Math.abs(request.detectedAt - candidate.detectedAt) > DEDUPLICATION_WINDOW_MS) continue;
            // Blank identifiers never match, so two events that both lack a raw id are not merged
            // on that basis.
            boolean sameRaw = nonBlank(request.rawEventIdentifier)
                    && request.rawEventIdentifier.equals(candidate.rawEventIdentifier);
            boolean samePayload = nonBlank(request.payloadHash)
                    && request.payloadHash.equals(candidate.payloadHash);
            // Returns the first match in list order.
            if (sameRaw || samePayload) return candidate;
        }
        return null;
    }

    private static boolean nonBlank(String value) {
        return value != null && !value.isBlank();
    }
}
