package app.history;

import android.database.Cursor;

import c.v.i_2;
import c.v.k_2;
import c.v.m;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDaoImpl implements HistoryDao {
    private final i_2 __db;

    private final c.v.e_2<HistoryEntry> __insertionAdapterOfHistoryEntry;

    private final m __preparedStmtOfDeleteByDocId;

    private final m __preparedStmtOfDeleteById;

    public HistoryDaoImpl(i_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoryEntry = new c.v.e_2<HistoryEntry>(__db) {
            @Override
            public String c() {
                // nullif turns a histId of 0 into NULL, which lets an INTEGER PRIMARY KEY column
                // assign the id. OR ABORT makes a constraint conflict fail that statement.
                return "INSERT OR ABORT INTO `History` (`histId`,`docId`,`documentOldEncrypted`,`documentNewEncrypted`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void e(c.x.a.f_2 stmt, HistoryEntry value) {
                // Bind positions are 1-based and follow the column order in the INSERT above.
                stmt.t0(1, value.histId);
                if (value.docId == null) {
                    stmt.S(2);
                } else {
                    stmt.x(2, value.docId);
                }
                if (value.oldEncrypted == null) {
                    stmt.S(3);
                } else {
                    stmt.x(3, value.oldEncrypted);
                }
                if (value.newEncrypted == null) {
                    stmt.S(4);
                } else {
                    stmt.x(4, value.newEncrypted);
                }
            }
        };
        new AtomicBoolean(false);
        this.__preparedStmtOfDeleteByDocId = new m(__db) {
            @Override
            public String c() {
                // With a single placeholder, IN (?) behaves as docId = ?, so it removes every
                // history row for that document.
                final String _query = "DELETE FROM history WHERE docId IN (?)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new m(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM history WHERE histId IN (?)";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(HistoryEntry... histories) {
        __db.b();
        __db.a();
        __db.g();
        try {
            final c.x.a.f_2 _stmt = __insertionAdapterOfHistoryEntry.a();
            try {
                // The same statement is bound and executed once per entry. A null entry throws
                // when histId is read, and an empty call inserts nothing.
                for (HistoryEntry _entry : histories) {
                    __insertionAdapterOfHistoryEntry.e(_stmt, _entry);
                    _stmt.J0();
                }
            } finally {
                // This runs in finally, so it happens even when binding or executing an entry
                // throws.
                __insertionAdapterOfHistoryEntry.d(_stmt);
            }
            // Reached only after every entry has been inserted; h() in the finally below runs
            // either way.
            __db.l();
        } finally {
            __db.h();
        }
    }

    @Override
    public void deleteByDocId(String docId) {
        __db.b();
        final c.x.a.f_2 _stmt = __preparedStmtOfDeleteByDocId.a();
        if (docId == null) {
            // Binding NULL means docId IN (NULL), which matches no row, so nothing is deleted.
            _stmt.S(1);
        } else {
            _stmt.x(1, docId);
        }
        __db.a();
        __db.g();
        try {
            _stmt.F();
            __db.l();
        } finally {
            __db.h();
            __preparedStmtOfDeleteByDocId.d(_stmt);
        }
    }

    @Override
    public void deleteById(long histId) {
        __db.b();
        final c.x.a.f_2 _stmt = __preparedStmtOfDeleteById.a();
        _stmt.t0(1, histId);
        __db.a();
        __db.g();
        try {
            _stmt.F();
            __db.l();
        } finally {
            __db.h();
            __preparedStmtOfDeleteById.d(_stmt);
        }
    }

    @Override
    public List<HistoryEntry> findByDocIds(String[] docId) {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("SELECT * FROM history WHERE docId IN (");
        // A null array throws here. The argument count must equal the number of placeholders
        // generated for the IN list.
        final int _inputSize = docId.length;
        c.v.o.c_2.a(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final k_2 _statement = k_2.c(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : docId) {
            // Null ids are bound as SQL NULL, and a NULL never matches IN, so they contribute no
            // rows.
            if (_item == null) {
                _statement.S(_argIndex);
            } else {
                _statement.x(_argIndex, _item);
            }
            // Arguments are bound from index 1 in array order, one per placeholder.
            _argIndex ++;
        }
        __db.b();
        final Cursor _cursor = c.v.o.b_2.c(__db, _statement, false, null);
        try {
            // Columns are located by name, so the mapping does not depend on the column order of
            // SELECT *.
            final int _cursorIndexOfHistId = c.t.m.l(_cursor, "histId");
            final int _cursorIndexOfDocId = c.t.m.l(_cursor, "docId");
            final int _cursorIndexOfOldEncrypted = c.t.m.l(_cursor, "documentOldEncrypted");
            final int _cursorIndexOfNewEncrypted = c.t.m.l(_cursor, "documentNewEncrypted");
            // The list is presized to the row count, so no resizing happens while rows are read.
            final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoryEntry _item_1;
                _item_1 = new HistoryEntry();
                _item_1.histId = _cursor.getLong(_cursorIndexOfHistId);
                if (_cursor.isNull(_cursorIndexOfDocId)) {
                    _item_1.docId = null;
                } else {
                    _item_1.docId = _cursor.getString(_cursorIndexOfDocId);
                }
                if (_cursor.isNull(_cursorIndexOfOldEncrypted)) {
                    _item_1.oldEncrypted = null;
                } else {
                    _item_1.oldEncrypted = _cursor.getString(_cursorIndexOfOldEncrypted);
                }
                if (_cursor.isNull(_cursorIndexOfNewEncrypted)) {
                    _item_1.newEncrypted = null;
                } else {
                    _item_1.newEncrypted = _cursor.getString(_cursorIndexOfNewEncrypted);
                }
                _result.add(_item_1);
            }
            return _result;
        } finally {
            // The cursor is closed on both success and exception, before the statement's e() is
            // called.
            _cursor.close();
            _statement.e();
        }
    }
}
