package app.history;

/**
 * histId 0 is inserted as NULL through nullif, so the database may pick the key.
 */
public class HistoryEntry {

    public HistoryEntry() {
    }

    public long histId;

    /**
     * Id of document associated with History
     **/
    public String docId;

    /**
     * old Encrypted document
     **/
    public String oldEncrypted;

    /**
     * new Encrypted document
     **/
    public String newEncrypted;

}
