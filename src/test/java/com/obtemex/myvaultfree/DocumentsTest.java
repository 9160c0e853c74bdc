/*
 * Robolectric tests of the documents list and the document screen: adding, editing with history,
 * deleting, selection, search and sort, password copying and generation, file import, sharing
 * behind the rewarded ad, the guard against saving while the list is locked, and JSON and CSV
 * import. The static helpers drive the UI through documentsScreen, the activity controller that
 * VaultTest keeps for the list, and read results back from DocumentStore rather than from the
 * views. Background work is observed by polling a task's static state or the history table with
 * waitFor. BackupsTest reuses loggedIn, store, stored, labels and picked.
 */
package com.obtemex.myvaultfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.obtemex.document.Document;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.constants.AppConstants;
import app.file.tasks.ProcessFileTask;
import app.files.AppUtils;
import app.files.CryptoUtils;
import app.history.HistoryEntry;

public class DocumentsTest extends VaultTest {

    /**
     * Registers one user and logs in, returning the documents list screen.
     */
    static DocumentsActivity loggedIn() {
        return login(register("alice", "secret1"), "alice", "secret1");
    }

    /** Adds a document through the add button and the document screen. */
    static DocumentsActivity add(String label, String user, String password) {
        // documentsScreen must already hold the list screen, so this helper is only usable after a
        // login.
        click(documentsScreen.get(), R.id.addDocument);
        DocumentItemActivity item = openFromDocuments(DocumentItemActivity.class);
        type(item, R.id.documentLabel, label);
        type(item, R.id.userName, user);
        type(item, R.id.passwordToStore, password);
        click(item, R.id.updateDocument);
        // A successful save finishes the document screen, and backToDocuments then resumes the
        // list.
        assertTrue(item.isFinishing());
        return backToDocuments();
    }

    /** Stores documents as the list holds them and reloads the screen. */
    static DocumentsActivity store(Document... documents) {
        // Documents are stored in argument order, bypassing the add screen, so no history rows are
        // written.
        LinkedList<Document> list = new LinkedList<>(java.util.Arrays.asList(documents));
        DocumentStore.getInstance(documentsScreen.get()).updateDocuments(list);
        documentsScreen.get().loadDocuments();
        return documentsScreen.get();
    }

    /**
     * Reads straight from the store. Any failure becomes an AssertionError, so callers need no
     * throws clause.
     */
    static LinkedList<Document> stored() {
        try {
            return DocumentStore.getInstance(documentsScreen.get()).getDocuments();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Label order follows the stored order, so sort and delete tests can compare whole lists.
     */
    static List<String> labels() {
        LinkedList<String> labels = new LinkedList<>();
        for (Document doc : stored()) {
            labels.add(doc.documentLabel);
        }
        return labels;
    }

    static Uri picked(Context context, String name, byte[] content) throws Exception {
        // Files to be picked live in a picked subfolder, kept apart from the files the app itself
        // stores.
        File dir = new File(context.getFilesDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The content URI comes from the app's FileProvider, so the app reads the file through its
        // content resolver just as it would a user's pick.
        return FileProvider.getUriForFile(context, "com.obtemex.myvaultfree.fileprovider", file);
    }

    static List<HistoryEntry> history(String docId) throws Exception {
        // Room refuses queries on the main thread by default, so the lookup runs on a separate
        // executor and get() blocks until the rows arrive.
        return Executors.newSingleThreadExecutor().submit(
                () -> DocumentStore.roomDatabase.getHistoryDao().findByDocIds(new String[]{docId})).get();
    }

    static void waitForHistory(String docId, int rows) {
        // Polls until the number of history rows equals rows. A failing lookup counts as not yet,
        // so the wait goes on.
        waitFor(() -> {
            try {
                return history(docId).size() == rows;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void longPress(DocumentsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.documentList);
        // Calls the list's long-click listener directly with a null view; position alone chooses
        // the row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        idle();
    }

    static void tap(DocumentsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.documentList);
        // Calls the click listener directly, then idles so the screen it starts is queued.
        list.getOnItemClickListener().onItemClick(list, list, position, 0);
        idle();
    }

    static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item in the primary clip.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void addShowsDocumentInList() {
        DocumentsActivity documents = loggedIn();
        ListView list = documents.findViewById(R.id.documentList);
        // Before anything is added, the empty view is visible.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        click(documents, R.id.addDocument);
        DocumentItemActivity item = openFromDocuments(DocumentItemActivity.class);
        assertEquals("Add Document", texts(item.findViewById(R.id.updateDocument)).trim());
        // An empty label sets a field error and keeps the document screen open.
        click(item, R.id.updateDocument);
        assertEquals("Title or Filename could not be empty", ((EditText) item.findViewById(R.id.documentLabel)).getError());
        type(item, R.id.documentLabel, "Bank");
        click(item, R.id.updateDocument);
        documents = backToDocuments();
        assertEquals("Your document is added successfully", snackbar(documents));
        // One row shows both the label and its type.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).contains("Bank"));
        assertTrue(texts(row).contains("DOC"));
    }

    @Test
    public void editRecordsHistoryThatCanBeViewedAndDeleted() throws Exception {
        DocumentsActivity documents = loggedIn();
        add("Bank", "alice", "old-pw");
        tap(documents, 0);
        DocumentItemActivity item = openFromDocuments(DocumentItemActivity.class);
        type(item, R.id.passwordToStore, "new-pw");
        click(item, R.id.updateDocument);
        assertEquals("Your document is successfully updated", snackbar(item));
        // The UUID is read from the screen's document, so the history lookup targets the edited
        // entry.
        String docId = item.document.docUUID;
        waitForHistory(docId, 1);
        HistoryEntry entry = history(docId).get(0);
        String key = AppSession.getInstance().getPassword();
        // History rows hold the old and new versions, each encrypted with the session password.
        // Decrypting both shows that the edit recorded the change.
        assertTrue(CryptoUtils.decryptString(entry.oldEncrypted, key).contains("old-pw"));
        assertTrue(CryptoUtils.decryptString(entry.newEncrypted, key).contains("new-pw"));
        assertEquals("new-pw", stored().get(0).passwordToStore);

        shadowOf(item).clickMenuItem(R.id.viewHistoryDIA);
        idle();
        ListView historyList = item.findViewById(R.id.documentListHISTORY);
        waitFor(() -> historyList.getAdapter() != null && historyList.getAdapter().getCount() == 1);
        // Tapping the row shows the old values in a dialog. The negative button deletes the entry,
        // which the wait for zero rows confirms.
        historyList.getOnItemClickListener().onItemClick(historyList, null, 0, 0);
        assertTrue(dialogText().contains("Password: old-pw"));
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        waitForHistory(docId, 0);
    }

    /** The file picker the documents screen opened returns uri, and the screen comes back. */
    static DocumentsActivity pickerReturns(Uri uri) {
        DocumentsActivity documents = documentsScreen.get();
        // The pending request must be a content picker; its intent is the one the result is sent
        // back for.
        Intent pick = shadowOf(documents).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The list is paused and stopped, as leaving for the picker would do, before the result
        // arrives.
        documentsScreen.pause().stop();
        shadowOf(documents).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return backToDocuments();
    }

    /** Picks a file for the add-file button (request 16) and waits for its copy. */
    static DocumentsActivity addFile(Uri uri) {
        click(documentsScreen.get(), R.id.addFile);
        DocumentsActivity documents = pickerReturns(uri);
        // The copy runs in ProcessFileTask, so the stored file exists only once its state reports
        // FINISHED.
        waitFor(() -> app.file.tasks.ProcessFileTask.state == app.constants.AppConstants.TaskState.FINISHED);
        return documents;
    }

    @Test
    public void deleteFromDocumentScreenRemovesEntryFileAndHistory() throws Exception {
        DocumentsActivity documents = loggedIn();
        // Picking copies notes.txt into the files directory.
        addFile(picked(documents, "notes.txt", "hello".getBytes()));
        File stored = new File(documents.getFilesDir(), "notes.txt");
        assertTrue(stored.exists());
        tap(documents, 0);
        DocumentItemActivity item = openFromDocuments(DocumentItemActivity.class);
        // Saving once, even without changes, records one history row, so the delete can be seen to
        // remove it.
        click(item, R.id.updateDocument);
        String docId = item.document.docUUID;
        waitForHistory(docId, 1);
        click(item, R.id.deleteDocument);
        assertTrue(dialogText().contains("This document will be deleted"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(item.isFinishing());
        // Deleting removes the stored file, the list entry and the history rows.
        assertFalse(stored.exists());
        assertTrue(stored().isEmpty());
        waitForHistory(docId, 0);
        assertEquals("Your document is deleted successfully", snackbar(backToDocuments()));
    }

    @Test
    public void deleteSelectedRemovesExactlyTheSelection() {
        DocumentsActivity documents = loggedIn();
        // Six documents labelled A to F, stored in that order.
        store(new Document("DOC", "A", "", "", "", null), new Document("DOC", "B", "", "", "", null),
                new Document("DOC", "C", "", "", "", null), new Document("DOC", "D", "", "", "", null),
                new Document("DOC", "E", "", "", "", null), new Document("DOC", "F", "", "", "", null));
        click(documents, R.id.selectAllImage);
        assertEquals("6 Selected", texts(documents.findViewById(R.id.selectedCount)).trim());
        click(documents, R.id.deselectAllImage);
        assertTrue(DocumentsActivity.selectedPositions.isEmpty());
        // Long presses on positions 4, 1 and 3 select E, B and D. Deleting them leaves A, C and F,
        // regardless of the order in which they were selected.
        longPress(documents, 4);
        longPress(documents, 1);
        longPress(documents, 3);
        assertEquals(View.VISIBLE, documents.findViewById(R.id.mySelectionToolbar).getVisibility());
        click(documents, R.id.deleteSelectedBUTTON);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Your 3 documents were successfully deleted.", snackbar(documents));
        assertEquals(java.util.Arrays.asList("A", "C", "F"), labels());
    }

    @Test
    public void searchFiltersAndSortsPersist() {
        DocumentsActivity documents = loggedIn();
        // The labels differ in case and the timestamps rise from the mail entry to the photo, so
        // each sort gives a different order.
        Document mail = new Document("DOC", "Mail", "bob", "", "", "01-01-2024 10:00:00");
        Document bank = new Document("DOC", "bank", "", "", "pin 1234", "02-01-2024 10:00:00");
        Document photo = new Document("png", "photo.png", "", "", "", "03-01-2024 10:00:00");
        store(mail, photo, bank);
        documents.onOptionsItemSelected(documents.menu.findItem(R.id.app_bar_search));
        SearchView search = DocumentsActivity.searchView;
        ListView list = documents.findViewById(R.id.documentList);
        // Search ignores case and also looks at notes: "PIN" matches only the bank entry's note.
        search.setQuery("PIN", false);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("bank"));
        search.setQuery("zzz", false);
        // With no match the adapter is removed and the empty view shows the search message
        // instead.
        assertNull(list.getAdapter());
        assertEquals("No documents found matching search criteria", texts(documents.findViewById(R.id.emptyElement)).trim());
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(documents).clickMenuItem(R.id.action_sort_by_alphabetically);
        // Alphabetical sorting ignores case, putting bank before Mail. The stored order changes as
        // well, since labels reads the store.
        assertEquals(java.util.Arrays.asList("bank", "Mail", "photo.png"), labels());
        shadowOf(documents).clickMenuItem(R.id.action_sort_by_date_modified);
        // Sorting by date puts the newest entry first.
        assertEquals(java.util.Arrays.asList("photo.png", "bank", "Mail"), labels());
        shadowOf(documents).clickMenuItem(R.id.action_sort_by_doc_type);
        // Sorting by type puts the png entry after the two DOC entries.
        assertEquals("photo.png", labels().get(2));
    }

    @Test
    public void passwordsAreCopiedAndGenerated() {
        DocumentsActivity documents = loggedIn();
        add("Bank", "alice", "s3cret");
        shadowOf(documents).clickMenuItem(R.id.clipboard_menu_generate_password02);
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((CheckBox) dialog.findViewById(R.id.includeNumbers)).setChecked(false);
        ((SeekBar) dialog.findViewById(R.id.passwordLength)).setProgress(12);
        dialog.findViewById(R.id.generatePasswordButton).performClick();
        String generated = texts(dialog.findViewById(R.id.generatedPasswordText)).trim();
        assertTrue(generated, generated.matches("Your Password: \\n[A-Za-z]{12}"));
        dialog.findViewById(R.id.generatedPasswordText).performClick();
        // Tapping the generated text copies only the password, without its prefix.
        assertEquals(generated.substring("Your Password: \n".length()), clipboard(documents));

        tap(documents, 0);
        DocumentItemActivity item = openFromDocuments(DocumentItemActivity.class);
        shadowOf(item).clickMenuItem(R.id.clipboard_menu_copy_password);
        assertEquals("s3cret", clipboard(item));
        shadowOf(item).clickMenuItem(R.id.clipboard_menu_generate_password);
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.includeCharactersTextFiled)).setText("ab");
        dialog.findViewById(R.id.generatePasswordButton).performClick();
        assertTrue(texts(dialog.findViewById(R.id.generatedPasswordText)).startsWith("Your Password: \nab"));
    }

    @Test
    public void filesAreAddedRefusedAndViewed() throws Exception {
        DocumentsActivity documents = loggedIn();
        // The document type is taken from the file's extension, and the content is copied byte for
        // byte.
        addFile(picked(documents, "report.pdf", "%PDF".getBytes()));
        assertEquals("File added successfully", snackbar(documents));
        assertEquals("pdf", stored().get(0).documentId);
        assertEquals("%PDF", new String(AppUtils.readStream(new java.io.FileInputStream(new File(documents.getFilesDir(), "report.pdf")))));
        // A second file with the same name is refused, and the first copy is kept.
        addFile(picked(documents, "report.pdf", "again".getBytes()));
        assertEquals("This file is already present. Please choose another file with different name", snackbar(documents));
        File big = new File(new File(documents.getFilesDir(), "picked"), "movie.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // This is a 16 MiB file, 16777216 bytes, just over the 15 Mb limit. It is refused and
            // the list still holds one entry.
            file.setLength(16L * 1024 * 1024);
        }
        addFile(FileProvider.getUriForFile(documents, "com.obtemex.myvaultfree.fileprovider", big));
        assertEquals("File size for free version is limited to 15 Mb.", snackbar(documents));
        assertEquals(1, stored().size());

        tap(documents, 0);
        DocumentItemActivity item = openFromDocuments(DocumentItemActivity.class);
        // Viewing the file opens it by content URI, with the MIME type derived from the extension.
        click(item, R.id.viewFile);
        Intent view = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void shareAsTextAtOnceAndAsFilesAfterTheReward() throws Exception {
        DocumentsActivity documents = loggedIn();
        store(new Document("DOC", "Bank", "alice", "pw", "", null), new Document("txt", "notes.txt", "", "", "", null));
        longPress(documents, 0);
        // Sharing as plain text needs no reward and starts at once.
        shadowOf(documents).clickMenuItem(R.id.action_share_as_plain);
        Intent text = shadowOf(documents).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Title: Bank"));

        longPress(documents, 0);
        longPress(documents, 1);
        // The ad is captured before the menu click, and firing its callback by hand grants the
        // reward.
        RewardedAd ad = ToolbarActivity.rewardedAd;
        shadowOf(documents).clickMenuItem(R.id.action_share_as_json);
        assertEquals("You need to see add in order to use this Pro Only feature", snackbar(documents));
        assertNull(shadowOf(documents).getNextStartedActivity());
        ad.callback.onUserEarnedReward(new RewardItem() { });
        // The JSON share keeps only DOC entries; the file entry is dropped with a toast.
        assertEquals("1 document contains file type as non 'DOC' and will be removed from sharing", ShadowToast.getTextOfLatestToast());
        Intent json = shadowOf(documents).getNextStartedActivity();
        Uri uri = json.getParcelableExtra(Intent.EXTRA_STREAM);
        String shared = new String(AppUtils.readStream(documents.getContentResolver().openInputStream(uri)));
        assertTrue(shared.contains("\"documentLabel\":\"Bank\""));
        assertFalse(shared.contains("notes.txt"));

        // A note containing a comma makes the CSV share refuse, which importCsv's quoted-field
        // parsing relies on.
        store(new Document("DOC", "Bank", "alice", "pw", "a, b", null));
        longPress(documents, 0);
        ad = ToolbarActivity.rewardedAd;
        shadowOf(documents).clickMenuItem(R.id.action_share_as_csv);
        ad.callback.onUserEarnedReward(new RewardItem() { });
        assertTrue(snackbar(documents).startsWith("One of your document contains  comma (,)"));
    }

    @Test
    public void documentScreenNeedsASessionAndSavesNothingWhileTheListIsLocked() {
        DocumentsActivity documents = loggedIn();
        add("Bank", "alice", "pw");
        tap(documents, 0);
        DocumentItemActivity item = openFromDocuments(DocumentItemActivity.class);
        // The store is encrypted while the document screen is open. The update then shows a
        // re-login message, and the add keeps the screen open. After decrypting, only the original
        // document with its original password remains.
        DocumentStore.getInstance(item).encryptDocuments();
        type(item, R.id.passwordToStore, "new-pw");
        click(item, R.id.updateDocument);
        assertEquals("Please re-login as documents are encrypted", snackbar(item));
        backToDocuments();
        click(documents, R.id.addDocument);
        item = openFromDocuments(DocumentItemActivity.class);
        DocumentStore.getInstance(item).encryptDocuments();
        type(item, R.id.documentLabel, "Mail");
        click(item, R.id.updateDocument);
        assertFalse(item.isFinishing());
        DocumentStore.getInstance(item).decryptDocuments();
        assertEquals(java.util.Arrays.asList("Bank"), labels());
        assertEquals("pw", stored().get(0).passwordToStore);

        // Without a session, the document screen finishes during create and sends the user to
        // MainActivity.
        AppSession.getInstance().clearSession();
        DocumentItemActivity closed = org.robolectric.Robolectric.buildActivity(DocumentItemActivity.class,
                new Intent().putExtra("buttonName", "Update Document")).create().get();
        assertTrue(closed.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(closed).getComponent().getClassName());
    }

    @Test
    public void eachFileTaskCopiesItsOwnFileAlsoWhenItsScreenClosed() throws Exception {
        DocumentsActivity documents = loggedIn();
        Uri first = picked(documents, "a.txt", "first".getBytes());
        Uri second = picked(documents, "b.txt", "second".getBytes());
        // The list screen is finished, and two tasks are built although only the first runs. Its
        // copy must hold its own content, not the second task's.
        documents.finish();
        ProcessFileTask copyFirst = new ProcessFileTask(documents, documents.getApplicationContext(), "a.txt", first);
        new ProcessFileTask(documents, documents.getApplicationContext(), "b.txt", second);
        copyFirst.execute("");
        waitFor(() -> ProcessFileTask.state == AppConstants.TaskState.FINISHED);
        assertEquals("first", new String(AppUtils.readStream(new java.io.FileInputStream(new File(documents.getFilesDir(), "a.txt")))));
    }

    @Test
    public void importWaitsForTheRewardThenAddsDocuments() throws Exception {
        DocumentsActivity documents = loggedIn();
        RewardedAd ad = ToolbarActivity.rewardedAd;
        // JSON import is gated by the rewarded ad; the picker opens only after the reward.
        shadowOf(documents).clickMenuItem(R.id.action_import_json);
        assertEquals("You need to see add in order to use this Pro Only feature", snackbar(documents));
        ad.callback.onUserEarnedReward(new RewardItem() { });
        String json = "[{\"documentId\":\"DOC\",\"documentLabel\":\"Bank\",\"userName\":\"al\",\"passwordToStore\":\"pw\","
                + "\"optionalNote\":\"\",\"docUUID\":\"u1\",\"documentTimeStamp\":\"01-01-2024 10:00:00\"}]";
        // The JSON supplies its own docUUID and timestamp, so the imported entry keeps them.
        pickerReturns(picked(documents, "docs.json", json.getBytes()));
        assertEquals("Documents Imported successfully", snackbar(documents));
        assertEquals(java.util.Arrays.asList("Bank"), labels());

        ad = ToolbarActivity.rewardedAd;
        shadowOf(documents).clickMenuItem(R.id.action_import_csv);
        ad.callback.onUserEarnedReward(new RewardItem() { });
        // Feeding the JSON text, named .txt, to the CSV import fails with the unsupported-format
        // message.
        pickerReturns(picked(documents, "docs.txt", json.getBytes()));
        assertEquals("This file format is not supported. Please try with File manager.", snackbar(documents));

        String csv = "ID,Title,Username,Password,Notes,TimeStamp,UUID\n\"DOC\",\"Mail\",\"bob\",\"x\",\"\",\"01-01-2024 10:00:00\",\"u2\"\n";
        // A CSV shared into the app with ACTION_SEND and type text/csv is imported when the list
        // opens.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, picked(documents, "docs.csv", csv.getBytes()));
        open(DocumentsActivity.class, send);
        waitFor(() -> labels().size() == 2);
        // The shared row is appended after the existing document, so it sits at index 1.
        assertEquals("bob", stored().get(1).userName);
    }
}
