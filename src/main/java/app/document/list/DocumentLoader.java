/*
 * Runs on a background thread to load history entries for the given ids from the Room DAO. It
 * decrypts each entry's stored text with the session password and parses it as Document JSON. The
 * results go into the static documents list, and that list and the raw entries are also set on the
 * host fragment. A DocumentListUpdater is then posted to the main executor to fill the list view
 * from the loader's state. Because documents is static, every loader shares it and the updater
 * reads it from there.
 */
package app.document.list;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.obtemex.document.Document;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.files.CryptoUtils;
import app.history.DocumentsAdapter;
import app.history.HistoryDao;
import app.history.HistoryEntry;
import app.logging.AppLogger;
import ui.documents.HistoryFragment;

import java.util.LinkedList;
import java.util.List;

public class DocumentLoader extends Thread {
    public String[] docIds;
    public static LinkedList<Document> documents = new LinkedList<Document>();
    public HistoryFragment host;
    public Context context;
    public Activity activity;
    public HistoryDao historyDao;
    public List<HistoryEntry> historyEntries;
    public DocumentsAdapter adapter;
    public ListView listView;
    public String[] documentIds;
    public String[] documentLabels;
    public String[] documentTimestamps;
    public boolean[] checkedStatuses;

    public DocumentLoader(final HistoryFragment historyFragment, final Context context, String[] docIds, Activity activity) {
        this.host = historyFragment;
        this.context = context;
        this.docIds = docIds;
        this.activity = activity;
        this.historyDao = DocumentStore.roomDatabase.getHistoryDao();
    }

    public void run() {
        historyEntries = historyDao.findByDocIds(docIds);
        // This empties the old list object in place, including for the host fragment, which still
        // refers to it until it is reassigned below.
        documents.clear();
        LinkedList<Document> linkedList = null;
        try {
            linkedList = new LinkedList<>();
            for (HistoryEntry entity : historyEntries) {
                final String encryptedContent = entity.oldEncrypted;
                Document document = null;
                try {
                    // Entries that fail to decrypt or parse are logged and skipped, so documents
                    // can be shorter than historyEntries.
                    document = new Gson().fromJson(
                            CryptoUtils.decryptString(encryptedContent, AppSession.getInstance().getPassword())

                            , Document.class);
                } catch (Exception e) {
                    AppLogger.recordCrashLog(e.getMessage());
                }
                if (document != null)
                    linkedList.add(document);
            }
        } catch (Exception e) {
            AppLogger.sendLogToFirestore(e.getMessage());
        }
        documents = linkedList;
        host.documents = documents;
        host.items = historyEntries;
        // The updater touches views, so it is posted to the main thread rather than run here.
        ContextCompat.getMainExecutor(context).execute(new DocumentListUpdater(this));
    }

}
