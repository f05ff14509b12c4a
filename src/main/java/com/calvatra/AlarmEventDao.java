/*
 * Persistence operations for alarm event records, with dispatch states passed as strings.
 * markSending and incrementRetry are given the state the record is expected to be in, and
 * markSending and markStaleUncertain return counts.
 */
package com.calvatra;

import java.util.List;

interface AlarmEventDao {
    void insert(AlarmEventEntity event);

    AlarmEventEntity findById(String eventId);

    List<AlarmEventEntity> recentForButton(String buttonId, long sinceAt);

    int markSending(String eventId, String fromState, String toState, long startedAt);

    void finish(String eventId, String toState, long finishedAt, String failureReason);

    void incrementRetry(String eventId, String expectedState, long updatedAt);

    /**
     * Returns how many records were moved to failedState.
     */
    int markStaleUncertain(String pendingState, String sendingState, String failedState, long cutoff,
                           long now, String lastError);

    int count();

    void clearAll();
}
