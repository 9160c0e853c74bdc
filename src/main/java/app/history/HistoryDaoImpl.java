/*
 * Implements HistoryDao over a Room database, mapping HistoryEntry fields to the History table's
 * columns. Inserts go through one insertion adapter and each delete through its own shared
 * statement; all are built once in the constructor and acquired and released around each call, so
 * one compiled statement is reused. Every write runs in its own transaction, which is marked
 * successful only after the statement finishes, and every method asserts it is not on the main
 * thread. findByDocIds builds its SQL on each call because the number of placeholders follows the
 * number of IDs.
 */
package app.history;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDaoImpl implements HistoryDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<HistoryEntry> __insertionAdapterOfHistoryEntry;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByDocId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public HistoryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoryEntry = new EntityInsertionAdapter<HistoryEntry>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) inserts NULL for histId when the entry holds 0, and the given value
                // otherwise. INSERT OR ABORT makes a constraint conflict abort the statement and
                // throw.
                return "INSERT OR ABORT INTO `History` (`histId`,`docId`,`documentOldEncrypted`,`documentNewEncrypted`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HistoryEntry value) {
                // Parameter indexes follow the column list above: oldEncrypted fills
                // documentOldEncrypted and newEncrypted fills documentNewEncrypted. Null strings
                // become SQL NULL.
                stmt.bindLong(1, value.histId);
                if (value.docId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.docId);
                }
                if (value.oldEncrypted == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.oldEncrypted);
                }
                if (value.newEncrypted == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.newEncrypted);
                }
            }
        };
        new AtomicBoolean(false);
        this.__preparedStmtOfDeleteByDocId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A single placeholder makes IN act as equality on one docId. Binding null matches
                // no rows, since a comparison with NULL is never true.
                final String _query = "DELETE FROM history WHERE docId IN (?)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM history WHERE histId IN (?)";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(HistoryEntry... histories) {
        // All entries share one transaction, so when any entry fails, ending the transaction
        // without marking it successful rolls back the entries already inserted in this call.
        __db.assertNotMainThread();
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // One statement is bound and executed per entry, and released even when an entry
            // throws. A null entry throws when histId is read, and an empty call inserts nothing.
            __insertionAdapterOfHistoryEntry.insert(histories);
            // Reached only after every entry has been inserted; endTransaction() in the finally
            // below runs either way.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByDocId(String docId) {
        __db.assertNotMainThread();
        // The statement is acquired and bound before the transaction opens. It is released only in
        // the finally block after endTransaction, so it returns for reuse even when the delete
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDocId.acquire();
        if (docId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, docId);
        }
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The affected-row count is discarded; a docId with no rows still commits an empty
            // delete.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByDocId.release(_stmt);
        }
    }

    @Override
    public void deleteById(long histId) {
        __db.assertNotMainThread();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        _stmt.bindLong(1, histId);
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public List<HistoryEntry> findByDocIds(String[] docId) {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("SELECT * FROM history WHERE docId IN (");
        // A null array throws here, before any query is acquired. For three IDs the SQL becomes
        // SELECT * FROM history WHERE docId IN (?,?,?), so the statement text varies with the
        // array length.
        final int _inputSize = docId.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        // A pooled query object sized for _argCount bound arguments; release() below returns it to
        // the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : docId) {
            // IDs bind in array order starting at index 1. A null ID binds NULL, which the IN list
            // never matches, so it adds no rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        __db.assertNotMainThread();
        // Runs the query without asking for a copied cursor and with no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are resolved once, before the loop. A missing column throws instead
            // of reading a wrong index.
            final int _cursorIndexOfHistId = CursorUtil.getColumnIndexOrThrow(_cursor, "histId");
            final int _cursorIndexOfDocId = CursorUtil.getColumnIndexOrThrow(_cursor, "docId");
            final int _cursorIndexOfOldEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "documentOldEncrypted");
            final int _cursorIndexOfNewEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "documentNewEncrypted");
            // No matching rows yields an empty list, never null.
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
            // The cursor is closed on both success and exception, before the statement is released.
            _cursor.close();
            _statement.release();
        }
    }
}
