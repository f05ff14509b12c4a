/*
 * Concrete database for the single alarm_events table at schema version 1. createOpenHelper builds
 * the callback Room uses while opening the file. On first creation it makes the table and its
 * indexes. On every open it forwards events to registered callbacks and checks that the table on
 * disk matches the expected columns and indexes. alarmEventDao creates one DAO per database
 * instance on first use, and clearAllTables empties the table and compacts the file.
 */
package com.calvatra;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SafeBridgeDatabase_Impl extends SafeBridgeDatabase {
  // Volatile so a DAO published inside the synchronized block is seen by threads reading it
  // without the lock.
  private volatile AlarmEventDao _alarmEventDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to the delegate is the schema version this database expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // event_id is the primary key, so inserting a second row with the same id fails; the
        // request and response timestamps, payload_hash, raw_event_identifier and last_error may
        // be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `alarm_events` (`event_id` TEXT NOT NULL, `button_id` TEXT NOT NULL, `detected_at` INTEGER NOT NULL, `payload_hash` TEXT, `raw_event_identifier` TEXT, `source` TEXT NOT NULL, `state` TEXT NOT NULL, `ajax_request_started_at` INTEGER, `ajax_response_received_at` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `last_error` TEXT, PRIMARY KEY(`event_id`))");
        // The composite index covers lookups by button and detection time, such as the
        // recent-events query used for deduplication.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_alarm_events_button_id_detected_at` ON `alarm_events` (`button_id`, `detected_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_alarm_events_state` ON `alarm_events` (`state`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room compares this stored identity hash with the one given to the open helper, so both
        // strings must stay equal.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '761c21340769855572be1500995da93a')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when Room rebuilds the schema destructively, after which every registered callback
        // is told; all stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS `alarm_events`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database must be stored and the invalidation tracker set up before user callbacks
        // run, so those callbacks can already issue queries.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each expected column records its name, SQL type, whether it is NOT NULL, and its
        // position in the primary key, where 0 means not part of the key.
        final HashMap<String, TableInfo.Column> _columnsAlarmEvents = new HashMap<String, TableInfo.Column>(13);
        // Position 1 marks event_id as the first and only primary-key column, matching the CREATE
        // TABLE statement.
        _columnsAlarmEvents.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("button_id", new TableInfo.Column("button_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("detected_at", new TableInfo.Column("detected_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("payload_hash", new TableInfo.Column("payload_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("raw_event_identifier", new TableInfo.Column("raw_event_identifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("ajax_request_started_at", new TableInfo.Column("ajax_request_started_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("ajax_response_received_at", new TableInfo.Column("ajax_response_received_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("retry_count", new TableInfo.Column("retry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarmEvents.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlarmEvents = new HashSet<TableInfo.ForeignKey>(0);
        // Both index entries must match the CREATE INDEX statements, including the name,
        // uniqueness, columns and sort order, or validation fails.
        final HashSet<TableInfo.Index> _indicesAlarmEvents = new HashSet<TableInfo.Index>(2);
        _indicesAlarmEvents.add(new TableInfo.Index("index_alarm_events_button_id_detected_at", false, Arrays.asList("button_id", "detected_at"), Arrays.asList("ASC", "ASC")));
        _indicesAlarmEvents.add(new TableInfo.Index("index_alarm_events_state", false, Arrays.asList("state"), Arrays.asList("ASC")));
        final TableInfo _infoAlarmEvents = new TableInfo("alarm_events", _columnsAlarmEvents, _foreignKeysAlarmEvents, _indicesAlarmEvents);
        // Reads the live table definition from the opened file, so a table changed outside this
        // schema is caught here.
        final TableInfo _existingAlarmEvents = TableInfo.read(db, "alarm_events");
        if (!_infoAlarmEvents.equals(_existingAlarmEvents)) {
          // A false result makes Room refuse to open the database, and the message shows the
          // expected and the found definitions.
          return new RoomOpenHelper.ValidationResult(false, "alarm_events(com.calvatra.AlarmEventEntity).\n"
                  + " Expected:\n" + _infoAlarmEvents + "\n"
                  + " Found:\n" + _existingAlarmEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "761c21340769855572be1500995da93a", "5bbad1e581fe30803d69e755ed078d95");
    // Name and callback come from the Room configuration, so the file opened is the one named in
    // getInstance.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so change tracking watches only alarm_events.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "alarm_events");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming block on disk I/O, so a call on the main thread is rejected.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `alarm_events`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even when the delete throws, so the transaction is never left open.
      super.endTransaction();
      // The full checkpoint moves write-ahead log pages into the main file before it is compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction; when the caller already holds an outer one, the
      // rows are deleted but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the type converters the DAO needs, as reported by its implementation class.
    _typeConvertersMap.put(AlarmEventDao.class, AlarmEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Empty because there are no automatic migrations.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  AlarmEventDao alarmEventDao() {
    // A fast path without the lock once the DAO exists; the synchronized check below stops two
    // threads from each creating one.
    if (_alarmEventDao != null) {
      return _alarmEventDao;
    } else {
      synchronized(this) {
        if(_alarmEventDao == null) {
          _alarmEventDao = new AlarmEventDao_Impl(this);
        }
        return _alarmEventDao;
      }
    }
  }
}
