/*
 * Declares blocking operations, marked @WorkerThread, for recording alarm events and moving them
 * through dispatch states. CreateResult tells the caller whether a request produced a new row or
 * matched an existing one.
 */
package com.calvatra;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

interface AlarmEventRepository {
    final class CreateResult {
        final boolean created;
        final @NonNull String eventId;

        /**
         * The private constructor limits construction to the two factories, so created is true
         * exactly when eventId names a newly stored row.
         */
        private CreateResult(boolean created, @NonNull String eventId) {
            this.created = created;
            this.eventId = eventId;
        }

        static @NonNull CreateResult created(@NonNull String eventId) {
            return new CreateResult(true, eventId);
        }

        /**
         * Carries the id of the event already stored, which may differ from the id in the rejected
         * request.
         */
        static @NonNull CreateResult duplicate(@NonNull String existingEventId) {
            return new CreateResult(false, existingEventId);
        }
    }

    @WorkerThread @NonNull CreateResult createIfNotDuplicate(@NonNull AlarmRequest request);

    /**
     * The boolean result reports whether this call was the one that claimed the event for sending.
     */
    @WorkerThread boolean markSending(@NonNull String eventId, long startedAt);

    @WorkerThread void finish(
        @NonNull String eventId,
        @NonNull AlarmDispatchState state,
        long responseAt,
        @Nullable String error
    );

    @WorkerThread void incrementRetry(@NonNull String eventId, long updatedAt);

    @WorkerThread void recoverStaleEvents(long recoveredAt, long uncertaintyThresholdMs);

    @WorkerThread @Nullable AlarmEventEntity findById(@NonNull String eventId);

    @WorkerThread int count();
}
