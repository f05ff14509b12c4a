/*
 * Stores and updates alarm dispatch events in the Room table alarm_events by implementing
 * AlarmEventDao: one insert, four UPDATE statements that move a row's state and timestamps, a full
 * delete, and three reads. Each write borrows its shared precompiled statement, binds arguments in
 * placeholder order, runs inside its own transaction and hands the statement back in a finally
 * block. Reads bind a pooled RoomSQLiteQuery, copy cursor columns onto AlarmEventEntity fields by
 * name, then close the cursor and release the query. States arrive as plain strings, so the guards
 * on `state = ?` match a row only when callers pass the same names that were stored at insert
 * time.
 */
package com.calvatra;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlarmEventDao_Impl implements AlarmEventDao {
  // Database that every statement below is compiled against and whose transactions wrap each call.
  private final RoomDatabase __db;

  // Writes a whole entity; because event_id is the primary key, INSERT OR ABORT makes a second
  // insert with the same id fail with a constraint error instead of replacing the row.
  private final EntityInsertionAdapter<AlarmEventEntity> __insertionAdapterOfAlarmEventEntity;

  // Reused conditional update that moves a row to the sending state only while it still holds the
  // expected pending state.
  private final SharedSQLiteStatement __preparedStmtOfMarkSending;

  // Reused update that bumps retry_count in SQL, so no read-modify-write race occurs between
  // threads.
  private final SharedSQLiteStatement __preparedStmtOfIncrementRetry;

  // Reused update that records a final state and response time whatever state the row was in.
  private final SharedSQLiteStatement __preparedStmtOfFinish;

  // Reused bulk update that relabels rows left too long in pending or sending.
  private final SharedSQLiteStatement __preparedStmtOfMarkStaleUncertain;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public AlarmEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlarmEventEntity = new EntityInsertionAdapter<AlarmEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list fixes the bind indexes used below: event_id is 1 and last_error is 13,
        // so adding a column means shifting every later index in bind().
        return "INSERT OR ABORT INTO `alarm_events` (`event_id`,`button_id`,`detected_at`,`payload_hash`,`raw_event_identifier`,`source`,`state`,`ajax_request_started_at`,`ajax_response_received_at`,`created_at`,`updated_at`,`retry_count`,`last_error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AlarmEventEntity entity) {
        // Reference fields bind SQL NULL when null; the primitive fields detectedAt, createdAt,
        // updatedAt and retryCount always bind a number.
        if (entity.eventId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.eventId);
        }
        if (entity.buttonId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.buttonId);
        }
        statement.bindLong(3, entity.detectedAt);
        if (entity.payloadHash == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.payloadHash);
        }
        if (entity.rawEventIdentifier == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.rawEventIdentifier);
        }
        if (entity.source == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.source);
        }
        if (entity.state == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.state);
        }
        // The request and response times are boxed Longs, so a row that has not been sent yet
        // stores NULL rather than 0.
        if (entity.ajaxRequestStartedAt == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.ajaxRequestStartedAt);
        }
        if (entity.ajaxResponseReceivedAt == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.ajaxResponseReceivedAt);
        }
        statement.bindLong(10, entity.createdAt);
        statement.bindLong(11, entity.updatedAt);
        statement.bindLong(12, entity.retryCount);
        if (entity.lastError == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.lastError);
        }
      }
    };
    this.__preparedStmtOfMarkSending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Works as a compare-and-set. With row E1 in pending, the first call changes one row and
        // the second changes none, because the state no longer equals the expected value.
        final String _query = "UPDATE alarm_events SET state = ?, ajax_request_started_at = ?, updated_at = ? WHERE event_id = ? AND state = ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementRetry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches only rows still in the given state, so a row that has already finished is left
        // unchanged.
        final String _query = "UPDATE alarm_events SET retry_count = retry_count + 1, updated_at = ? WHERE event_id = ? AND state = ?";
        return _query;
      }
    };
    this.__preparedStmtOfFinish = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no state condition, so it overwrites the outcome of a row that was already finished.
        final String _query = "UPDATE alarm_events SET state = ?, ajax_response_received_at = ?, updated_at = ?, last_error = ? WHERE event_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkStaleUncertain = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Example with cutoff 1000: a sending row with updated_at 900 is relabelled, and one with
        // updated_at 1000 is kept because the comparison is strict.
        final String _query = "UPDATE alarm_events SET state = ?, updated_at = ?, last_error = ? WHERE state IN (?, ?) AND updated_at < ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM alarm_events";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AlarmEventEntity event) {
    // Rejects calls made from within a Room suspending transaction, where this blocking
    // transaction would conflict.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws on a duplicate id, setTransactionSuccessful is skipped and
      // endTransaction rolls the transaction back before the exception reaches the caller.
      __insertionAdapterOfAlarmEventEntity.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed, 1 or 0, which tells the caller whether this call won the
  // move from pending to sending.
  @Override
  public int markSending(final String eventId, final String pendingState, final String sendingState,
      final long startedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSending.acquire();
    int _argIndex = 1;
    // Placeholder 1 is the new state, sendingState. Placeholders 4 and 5 are the row id and the
    // state the row must still have, pendingState.
    if (sendingState == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sendingState);
    }
    _argIndex = 2;
    // startedAt fills both ajax_request_started_at and updated_at, so the two always match after a
    // successful move.
    _stmt.bindLong(_argIndex, startedAt);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, startedAt);
    _argIndex = 4;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 5;
    if (pendingState == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, pendingState);
    }
    // Release sits in the outer finally, so the shared statement goes back for reuse even when the
    // update or the commit throws.
    try {
      __db.beginTransaction();
      try {
        // The count is read before the commit and returned only when nothing has thrown.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkSending.release(_stmt);
    }
  }

  // The row count is discarded, so a caller cannot tell whether the row was still in sendingState
  // and its counter actually changed.
  @Override
  public void incrementRetry(final String eventId, final String sendingState,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementRetry.acquire();
    int _argIndex = 1;
    // Only updated_at is bound here; retry_count is computed by the database from its stored
    // value.
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    if (sendingState == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sendingState);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfIncrementRetry.release(_stmt);
    }
  }

  // Sets state, response time, updated_at and last_error for one event id. Passing a null error
  // writes NULL and clears any earlier message.
  @Override
  public void finish(final String eventId, final String state, final long responseAt,
      final String lastError) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfFinish.acquire();
    int _argIndex = 1;
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 2;
    // responseAt is bound twice: once as ajax_response_received_at and once as updated_at.
    _stmt.bindLong(_argIndex, responseAt);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, responseAt);
    _argIndex = 4;
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 5;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfFinish.release(_stmt);
    }
  }

  // Returns how many rows were relabelled. failedState is the new state, now becomes updated_at,
  // and pendingState and sendingState fill the IN list.
  @Override
  public int markStaleUncertain(final String pendingState, final String sendingState,
      final String failedState, final long cutoff, final long now, final String lastError) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkStaleUncertain.acquire();
    int _argIndex = 1;
    if (failedState == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, failedState);
    }
    _argIndex = 2;
    // Stamping updated_at with now means a relabelled row also becomes newer than the same cutoff
    // in a later sweep.
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 4;
    if (pendingState == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, pendingState);
    }
    _argIndex = 5;
    if (sendingState == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sendingState);
    }
    _argIndex = 6;
    // Rows whose updated_at is strictly below this value are the only ones affected.
    _stmt.bindLong(_argIndex, cutoff);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkStaleUncertain.release(_stmt);
    }
  }

  // Deletes every row in one statement inside one transaction, so readers never see a partly
  // cleared table.
  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  // Lists one button's events detected at or after minimumDetectedAt, newest first. When nothing
  // matches, it returns an empty list rather than null.
  @Override
  @Nullable
  public List<AlarmEventEntity> recentForButton(final String buttonId,
      final long minimumDetectedAt) {
    final String _sql = "SELECT * FROM alarm_events WHERE button_id = ? AND detected_at >= ? ORDER BY detected_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (buttonId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, buttonId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, minimumDetectedAt);
    // Unlike the writes, the reads bind their arguments before the transaction check; the check
    // still runs before any database access.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the SELECT * column order does not matter,
      // and a missing column throws before any row is read.
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfButtonId = CursorUtil.getColumnIndexOrThrow(_cursor, "button_id");
      final int _cursorIndexOfDetectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "detected_at");
      final int _cursorIndexOfPayloadHash = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_hash");
      final int _cursorIndexOfRawEventIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_event_identifier");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAjaxRequestStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ajax_request_started_at");
      final int _cursorIndexOfAjaxResponseReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ajax_response_received_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      // The list is sized to the cursor's row count, so adding rows never grows the backing array.
      final List<AlarmEventEntity> _result = new ArrayList<AlarmEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AlarmEventEntity _item;
        _item = new AlarmEventEntity();
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _item.eventId = null;
        } else {
          _item.eventId = _cursor.getString(_cursorIndexOfEventId);
        }
        if (_cursor.isNull(_cursorIndexOfButtonId)) {
          _item.buttonId = null;
        } else {
          _item.buttonId = _cursor.getString(_cursorIndexOfButtonId);
        }
        // detected_at, created_at, updated_at and retry_count are read without a null check; a
        // NULL in them would read as 0 by the usual SQLite cursor rules.
        _item.detectedAt = _cursor.getLong(_cursorIndexOfDetectedAt);
        if (_cursor.isNull(_cursorIndexOfPayloadHash)) {
          _item.payloadHash = null;
        } else {
          _item.payloadHash = _cursor.getString(_cursorIndexOfPayloadHash);
        }
        if (_cursor.isNull(_cursorIndexOfRawEventIdentifier)) {
          _item.rawEventIdentifier = null;
        } else {
          _item.rawEventIdentifier = _cursor.getString(_cursorIndexOfRawEventIdentifier);
        }
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _item.source = null;
        } else {
          _item.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getString(_cursorIndexOfState);
        }
        if (_cursor.isNull(_cursorIndexOfAjaxRequestStartedAt)) {
          _item.ajaxRequestStartedAt = null;
        } else {
          _item.ajaxRequestStartedAt = _cursor.getLong(_cursorIndexOfAjaxRequestStartedAt);
        }
        if (_cursor.isNull(_cursorIndexOfAjaxResponseReceivedAt)) {
          _item.ajaxResponseReceivedAt = null;
        } else {
          _item.ajaxResponseReceivedAt = _cursor.getLong(_cursorIndexOfAjaxResponseReceivedAt);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item.retryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _item.lastError = null;
        } else {
          _item.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the query returns the pooled RoomSQLiteQuery only
      // after nothing reads from it any more.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the single row with this id, or null when none exists; LIMIT 1 stops the scan at the
  // first match.
  @Override
  @Nullable
  public AlarmEventEntity findById(final String eventId) {
    final String _sql = "SELECT * FROM alarm_events WHERE event_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (eventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfButtonId = CursorUtil.getColumnIndexOrThrow(_cursor, "button_id");
      final int _cursorIndexOfDetectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "detected_at");
      final int _cursorIndexOfPayloadHash = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_hash");
      final int _cursorIndexOfRawEventIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_event_identifier");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAjaxRequestStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ajax_request_started_at");
      final int _cursorIndexOfAjaxResponseReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ajax_response_received_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final AlarmEventEntity _result;
      // Only the first row is mapped. If moveToFirst fails, the result is null and the mapping
      // block is skipped.
      if (_cursor.moveToFirst()) {
        _result = new AlarmEventEntity();
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _result.eventId = null;
        } else {
          _result.eventId = _cursor.getString(_cursorIndexOfEventId);
        }
        if (_cursor.isNull(_cursorIndexOfButtonId)) {
          _result.buttonId = null;
        } else {
          _result.buttonId = _cursor.getString(_cursorIndexOfButtonId);
        }
        _result.detectedAt = _cursor.getLong(_cursorIndexOfDetectedAt);
        if (_cursor.isNull(_cursorIndexOfPayloadHash)) {
          _result.payloadHash = null;
        } else {
          _result.payloadHash = _cursor.getString(_cursorIndexOfPayloadHash);
        }
        if (_cursor.isNull(_cursorIndexOfRawEventIdentifier)) {
          _result.rawEventIdentifier = null;
        } else {
          _result.rawEventIdentifier = _cursor.getString(_cursorIndexOfRawEventIdentifier);
        }
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _result.source = null;
        } else {
          _result.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _result.state = null;
        } else {
          _result.state = _cursor.getString(_cursorIndexOfState);
        }
        if (_cursor.isNull(_cursorIndexOfAjaxRequestStartedAt)) {
          _result.ajaxRequestStartedAt = null;
        } else {
          _result.ajaxRequestStartedAt = _cursor.getLong(_cursorIndexOfAjaxRequestStartedAt);
        }
        if (_cursor.isNull(_cursorIndexOfAjaxResponseReceivedAt)) {
          _result.ajaxResponseReceivedAt = null;
        } else {
          _result.ajaxResponseReceivedAt = _cursor.getLong(_cursorIndexOfAjaxResponseReceivedAt);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.retryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _result.lastError = null;
        } else {
          _result.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts all rows in the table. If the aggregate returned no row, the method would fall back to
  // 0.
  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM alarm_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every mapped column is a plain string or number handled directly
  // by the cursor.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
