/*
 * Maps one alarm_events row, keyed by event_id, with detection data, dispatch state, request and
 * response times, retry count and last error. pending() builds the first row for a new
 * AlarmRequest, which the DAO then inserts.
 */
package com.calvatra;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "alarm_events")
final class AlarmEventEntity {
    @PrimaryKey
    @ColumnInfo(name = "event_id")
    @NonNull String eventId;

    @ColumnInfo(name = "button_id")
    @NonNull String buttonId;

    @ColumnInfo(name = "detected_at")
    long detectedAt;

    @ColumnInfo(name = "payload_hash")
    @NonNull String payloadHash;

    @ColumnInfo(name = "raw_event_identifier")
    @Nullable String rawEventIdentifier;

    @ColumnInfo(name = "source")
    @NonNull String source;

    @ColumnInfo(name = "state")
    @NonNull String state;

    @ColumnInfo(name = "ajax_request_started_at")
    @Nullable Long ajaxRequestStartedAt;

    @ColumnInfo(name = "ajax_response_received_at")
    @Nullable Long ajaxResponseReceivedAt;

    @ColumnInfo(name = "created_at")
    long createdAt;

    @ColumnInfo(name = "updated_at")
    long updatedAt;

    @ColumnInfo(name = "retry_count")
    int retryCount;

    @ColumnInfo(name = "last_error")
    @Nullable String lastError;

    /**
     * Sets createdAt and updatedAt to the same now, sets retryCount to 0, and leaves both request
     * times and lastError null until later updates. Source and state are stored as enum names, so
     * later string comparisons in SQL depend on those names not changing.
     */
    static @NonNull AlarmEventEntity pending(@NonNull AlarmRequest request, long now) {
        AlarmEventEntity entity = new AlarmEventEntity();
        entity.eventId = request.eventId;
        entity.buttonId = request.buttonId;
        entity.detectedAt = request.detectedAt;
        entity.payloadHash = request.payloadHash;
        entity.rawEventIdentifier = request.rawEventIdentifier;
        entity.source = request.source.name();
        entity.state = AlarmDispatchState.PENDING.name();
        entity.createdAt = now;
        entity.updatedAt = now;
        entity.retryCount = 0;
        return entity;
    }
}
