package com.obtemex.managers;

import android.content.Context;

import app.history.HistoryDao;
import app.history.HistoryDaoImpl;

import c.v.h_2;
import c.v.j_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  public volatile HistoryDao historyDao;

  @Override
  public c.x.a.c_2 d(c.v.c_2 configuration) {
    final j_2 _openCallback = new j_2(configuration, new j_2.a(1) {
      @Override
      public void b(c.x.a.b_2 _db) {
        // History is dropped before the entries of g are walked, and that loop only rejects null
        // entries.
        _db.w("DROP TABLE IF EXISTS `History`");
        if (AppDatabase_Impl.this.g != null) {
          int _size = AppDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            Objects.requireNonNull(AppDatabase_Impl.this.g.get(_i));
          }
        }
      }

      @Override
      public void c(c.x.a.b_2 _db) {
        if (AppDatabase_Impl.this.g != null) {
          int _size = AppDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            Objects.requireNonNull(AppDatabase_Impl.this.g.get(_i));
          }
        }
      }

      @Override
      public void d(c.x.a.b_2 _db) {
        // a_4 is assigned before i(_db) runs and before each entry of g receives the database.
        AppDatabase_Impl.this.a_4 = _db;
        AppDatabase_Impl.this.i(_db);
        if (AppDatabase_Impl.this.g != null) {
          int _size = AppDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.g.get(_i).a(_db);
          }
        }
      }

      @Override
      public void a(c.x.a.b_2 _db) {
        // These columns must match the ones rebuilt in g(): histId is the non-null primary key,
        // and the other three are nullable TEXT.
        _db.w("CREATE TABLE IF NOT EXISTS `History` (`histId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `docId` TEXT, `documentOldEncrypted` TEXT, `documentNewEncrypted` TEXT)");
        _db.w("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first string passed to j_2 below.
        _db.w("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '796f6b54fe01e2ae0cf63960f648e472')");
      }

      @Override
      public void e(c.x.a.b_2 _db) {
      }

      @Override
      public void f(c.x.a.b_2 _db) {
        c.v.o.b_2.a(_db);
      }

      @Override
      public j_2.b_2 g(c.x.a.b_2 _db) {
        final HashMap<String, c.v.o.d_2.a> _columnsHistory = new HashMap<String, c.v.o.d_2.a>(4);
        _columnsHistory.put("histId", new c.v.o.d_2.a("histId", "INTEGER", true, 1, null, 1));
        _columnsHistory.put("docId", new c.v.o.d_2.a("docId", "TEXT", false, 0, null, 1));
        _columnsHistory.put("documentOldEncrypted", new c.v.o.d_2.a("documentOldEncrypted", "TEXT", false, 0, null, 1));
        _columnsHistory.put("documentNewEncrypted", new c.v.o.d_2.a("documentNewEncrypted", "TEXT", false, 0, null, 1));
        final HashSet<c.v.o.d_2.b_2> _foreignKeysHistory = new HashSet<c.v.o.d_2.b_2>(0);
        final HashSet<c.v.o.d_2.d_3> _indicesHistory = new HashSet<c.v.o.d_2.d_3>(0);
        final c.v.o.d_2 _infoHistory = new c.v.o.d_2("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final c.v.o.d_2 _existingHistory = c.v.o.d_2.a(_db, "History");
        // Any difference between the expected and the on-disk History table yields false, with
        // both descriptions in the message.
        if (! _infoHistory.equals(_existingHistory)) {
          return new j_2.b_2(false, "History(com.obtemex.document.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        return new j_2.b_2(true, null);
      }
    }, "796f6b54fe01e2ae0cf63960f648e472", "25fedd52a1f978756063d30807dd2000");
    final Context _context = configuration.b;
    final String _name = configuration.c;
    // Only the context is required, and a null name is passed on unchanged.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final c.x.a.g.c_2 _factory = (c.x.a.g.c_2) configuration.a;
    return new c.x.a.g.b_2(_context, _name, _openCallback, false);
  }

  @Override
  public h_2 c() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // History is the only table name given to h_2.
    return new h_2(this, _shadowTablesMap, _viewTables, "History");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> e() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // HistoryDao is registered with an empty converter list.
    _typeConvertersMap.put(HistoryDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public HistoryDao getHistoryDao() {
    // The volatile field makes the unlocked read valid, and the recheck under the lock keeps a
    // second HistoryDaoImpl from being created.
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
