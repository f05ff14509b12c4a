/*
 * Picks the one new device a pairing session should pair with, using a caller-supplied clock value
 * on every call. start opens a 30-second window. Sightings in its first 2 seconds form a baseline
 * of devices already present, and a later unseen instance becomes the candidate. That candidate is
 * released by candidateForConfirmation once it has settled for 2 seconds, and markPaired then
 * closes the session. Every non-private method is synchronized on the instance, so the private
 * helpers always run under that lock.
 */
package com.calvatra;

import java.util.LinkedHashMap;
import java.util.Map;

final class PairingCoordinator {
    static final long PAIRING_WINDOW_MS = 30_000L;
    static final long BASELINE_COLLECTION_MS = 2_000L;
    static final long CANDIDATE_SETTLE_MS = 2_000L;

    enum ObservationResult { IGNORED, BASELINE, CANDIDATE, MULTIPLE, EXPIRED }

    /**
     * Maps stableIdentifier to the instanceId seen during the baseline phase; a later sighting
     * with the same identifier and the same instance counts as already present.
     */
    private final Map<String, String> baselineInstances = new LinkedHashMap<>();
    /**
     * Keyed by stableIdentifier, so repeat sightings of one device replace its entry and the size
     * stays 1.
     */
    private final Map<String, PairingCandidate> candidates = new LinkedHashMap<>();
    private long startedAt;
    private long candidateDetectedAt;
    private PairingState state = PairingState.IDLE;

    synchronized void start(long now) {
        baselineInstances.clear(); candidates.clear(); startedAt = now; candidateDetectedAt = 0; state = PairingState.WAITING_FOR_BUTTON;
    }
    synchronized ObservationResult observe(PairingCandidate candidate, long now) {
        if (candidate == null || !acceptsObservations()) return ObservationResult.IGNORED;
        if (isExpired(now)) { state = PairingState.EXPIRED; clearTemporaryCandidates(); return ObservationResult.EXPIRED; }
        String identifier = candidate.stableIdentifier();
        // Example: started at 0, a sighting at 1500 is baseline, but one at 2000 is not, because
        // the test is strictly less than 2000.
        if (now - startedAt < BASELINE_COLLECTION_MS) { baselineInstances.put(identifier, candidate.instanceId); return ObservationResult.BASELINE; }
        String baseline = baselineInstances.get(identifier);
        if (baseline != null && baseline.equals(candidate.instanceId)) return ObservationResult.IGNORED;
        candidates.put(identifier, candidate);
        // FAILED is not an accepting state, so every later observe returns IGNORED until start is
        // called again.
        if (candidates.size() > 1) { state = PairingState.FAILED; return ObservationResult.MULTIPLE; }
        // Only the first candidate sets the timestamp, so repeat sightings do not restart the
        // settle delay.
        if (state == PairingState.WAITING_FOR_BUTTON) { state = PairingState.CANDIDATE_DETECTED; candidateDetectedAt = now; }
        return ObservationResult.CANDIDATE;
    }
    synchronized PairingCandidate candidateForConfirmation(long now) {
        if (state != PairingState.CANDIDATE_DETECTED || candidates.size() != 1) return null;
        if (isExpired(now)) { state = PairingState.EXPIRED; clearTemporaryCandidates(); return null; }
        // Example: candidate first seen at 3000 returns null until now reaches 5000; expiry at
        // 30000 is checked first.
        if (now - candidateDetectedAt < CANDIDATE_SETTLE_MS) return null;
        state = PairingState.CONFIRMATION_REQUIRED; return candidates.values().iterator().next();
    }
    synchronized boolean expire(long now) {
        // Returns true only when this call moves the state to EXPIRED; a finished pairing or an
        // idle coordinator is left as it is.
        if (!isExpired(now) || state == PairingState.PAIRED || state == PairingState.IDLE) return false;
        state = PairingState.EXPIRED; clearTemporaryCandidates(); return true;
    }
    synchronized void markPaired() {
        if (state != PairingState.CONFIRMATION_REQUIRED) throw new IllegalStateException("Pairing confirmation required");
        state = PairingState.PAIRED; clearTemporaryCandidates();
    }
    synchronized void cancel() { state = PairingState.IDLE; clearTemporaryCandidates(); }
    synchronized PairingState state() { return state; }
    private boolean acceptsObservations() { return state == PairingState.WAITING_FOR_BUTTON || state == PairingState.CANDIDATE_DETECTED; }
    /**
     * startedAt is 0 until start runs, so before that any large now already counts as expired.
     */
    private boolean isExpired(long now) { return now - startedAt >= PAIRING_WINDOW_MS; }
    private void clearTemporaryCandidates() { baselineInstances.clear(); candidates.clear(); candidateDetectedAt = 0; }
}
