/*
 * Implements the database with a single History table at schema version 1. createOpenHelper wraps
 * a delegate that creates, drops, validates and opens that table in a RoomOpenHelper, then passes
 * it to the configured SQLite helper factory. An identity hash stored in room_master_table lets
 * later opens detect a changed schema. The invalidation tracker watches History, clearAllTables
 * empties it inside a transaction, and getHistoryDao hands out one shared DAO that is created
 * lazily.
 */
package com.obtemex.managers;

import android.content.Context;

import app.history.HistoryDao;
import app.history.HistoryDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that a DAO published under the lock in getHistoryDao is seen by threads that read
   * it without locking.
   */
  public volatile HistoryDao historyDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version; the two trailing strings are the identity hash and the legacy
    // hash that RoomOpenHelper compares with the stored value.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // History is dropped before the entries of mCallbacks are walked, and that loop only
        // rejects null entries.
        _db.execSQL("DROP TABLE IF EXISTS `History`");
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Objects.requireNonNull(mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a new database file; here it only rejects null callback
        // entries.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Objects.requireNonNull(mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the invalidation tracker starts and before each callback receives the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These columns must match the ones rebuilt in onValidateSchema(): histId is the non-null primary key,
        // and the other three are nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `History` (`histId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `docId` TEXT, `documentOldEncrypted` TEXT, `documentNewEncrypted` TEXT)");
        // The row id is fixed at 42, so the INSERT OR REPLACE below keeps a single row instead of
        // adding one each time.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first string passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '796f6b54fe01e2ae0cf63960f648e472')");
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step and drops FTS sync triggers from the database.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are the name, type, not-null flag, primary key position (1 for histId,
        // 0 for the rest), default value and a created-from marker.
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(4);
        _columnsHistory.put("histId", new TableInfo.Column("histId", "INTEGER", true, 1, null, 1));
        _columnsHistory.put("docId", new TableInfo.Column("docId", "TEXT", false, 0, null, 1));
        _columnsHistory.put("documentOldEncrypted", new TableInfo.Column("documentOldEncrypted", "TEXT", false, 0, null, 1));
        _columnsHistory.put("documentNewEncrypted", new TableInfo.Column("documentNewEncrypted", "TEXT", false, 0, null, 1));
        // The expected table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistory = new TableInfo("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        // Reads the live table; if it differs from the expected schema, the failed result's
        // message shows both versions.
        final TableInfo _existingHistory = TableInfo.read(_db, "History");
        if (! _infoHistory.equals(_existingHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "History(com.obtemex.document.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "796f6b54fe01e2ae0cf63960f648e472", "25fedd52a1f978756063d30807dd2000");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // Opening the file through this helper runs the delegate above under the configured database
    // name.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context)
        .name(_name).callback(_openCallback).build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no FTS shadow tables and no views that map onto History.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // History is the only table name given to the tracker.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "History");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // HistoryDao needs no type converters, so its list is empty.
    _typeConvertersMap.put(HistoryDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the delete below runs synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Removes every row but keeps the table, so the AUTOINCREMENT counter is not reset.
      _db.execSQL("DELETE FROM `History`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction commits only if setTransactionSuccessful was reached; an exception from
      // the delete rolls it back.
      super.endTransaction();
    }
  }

  @Override
  public HistoryDao getHistoryDao() {
    // The unlocked read handles the common case; the second null check inside the lock stops two
    // threads from each building a HistoryDaoImpl.
    if (historyDao != null) {
      return historyDao;
    } else {
      synchronized(this) {
        if(historyDao == null) {
          historyDao = new HistoryDaoImpl(this);
        }
        return historyDao;
      }
    }
  }
}
