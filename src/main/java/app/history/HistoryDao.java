/*
 * Declares finding entries by document IDs, deleting by document or entry ID, and batch inserts.
 */
package app.history;

import java.util.List;

public interface HistoryDao {
    List<HistoryEntry> findByDocIds(String[] docId);

    public void deleteByDocId(String docId);

    public void deleteById(long histId);

    public void insertAll(HistoryEntry... histories);
}
