/*
 * Stores alarm events through the Room DAO, with dispatch states stored as enum names.
 * createIfNotDuplicate runs the duplicate check and the insert of a pending row inside one
 * database transaction. The later calls move an event through sending, retries and a final state.
 */
package com.calvatra;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

final class RoomAlarmEventRepository implements AlarmEventRepository {
    private final SafeBridgeDatabase database;
    private final AlarmEventDao dao;

    RoomAlarmEventRepository(SafeBridgeDatabase database) {
        this.database = database; this.dao = database.alarmEventDao();
    }

    @Override
    public CreateResult createIfNotDuplicate(AlarmRequest request) {
        // The transaction body is a lambda, so its outcome comes back through this holder.
        AtomicReference<CreateResult> result = new AtomicReference<>();
        // Lookup and insert share one transaction, so no other writer can add a matching event
        // between the check and the insert.
        database.runInTransaction(() -> {
            // Only events for the same button detected at or after this point are offered to the
            // deduplicator.
            long windowStart = request.detectedAt - AlarmDeduplicator.DEDUPLICATION_WINDOW_MS;
            List<AlarmEventEntity> recentEvents = dao.recentForButton(request.buttonId, windowStart);
            AlarmEventEntity duplicate = AlarmDeduplicator.findDuplicate(request, recentEvents);
            if (duplicate != null) { result.set(CreateResult.duplicate(duplicate.eventId)); return; }
            // The row's creation time comes from the wall clock, not from the request's
            // detectedAt.
            dao.insert(AlarmEventEntity.pending(request, System.currentTimeMillis()));
            result.set(CreateResult.created(request.eventId));
        });
        return result.get();
    }

    @Override public boolean markSending(String eventId, long startedEpochMs) {
        // True only when the DAO reports exactly one changed row; any other count gives false.
        return dao.markSending(eventId, AlarmDispatchState.PENDING.name(), AlarmDispatchState.SENDING.name(), startedEpochMs) == 1;
    }
    @Override public void incrementRetry(String eventId, long updatedAtEpochMs) {
        dao.incrementRetry(eventId, AlarmDispatchState.SENDING.name(), updatedAtEpochMs);
    }
    @Override public void finish(String eventId, AlarmDispatchState state, long completedAtEpochMs, String errorCode) {
        dao.finish(eventId, state.name(), completedAtEpochMs, errorCode);
    }
    @Override public void recoverStaleEvents(long recoveredAtEpochMs, long uncertaintyThresholdMs) {
        // Leftover PENDING or SENDING rows go to FAILED_REQUIRES_REVIEW and are not retried. The
        // cutoff is recoveredAt minus the threshold: 600000 with 60000 gives 540000.
        dao.markStaleUncertain(AlarmDispatchState.PENDING.name(), AlarmDispatchState.SENDING.name(),
                AlarmDispatchState.FAILED_REQUIRES_REVIEW.name(), recoveredAtEpochMs - uncertaintyThresholdMs,
                recoveredAtEpochMs, "delivery_state_uncertain_after_restart");
    }
    @Override public AlarmEventEntity findById(String eventId) { return dao.findById(eventId); }
    @Override public int count() { return dao.count(); }
}
