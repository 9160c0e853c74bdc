/*
 * Robolectric tests of the disaster recovery settings: creating, restoring, sharing and deleting
 * backup zips, importing one from a picked file, the automated backup written at logout and the
 * pruning of automated backups by age. openBackups logs in with one document and one data file and
 * puts the settings activity and its fragment into static fields, which every other helper reads,
 * so each test calls it first. createBackup and restore click a preference, fill the password
 * dialog and then poll the task class's static state until it reports FINISHED.
 */
package com.obtemex.myvaultfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.obtemex.document.Document;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.auth.DocumentStore;
import app.auth.PrefsManager;
import app.backup.auto.AutomatedBackupThread;
import app.backup.tasks.CreateBackupTask;
import app.backup.tasks.ImportBackupTask;
import app.constants.AppConstants;
import app.files.AppUtils;
import app.files.FileStorage;

public class BackupsTest extends VaultTest {
    /**
     * Set by openBackups and read by every helper below; a helper called before openBackups has no
     * screen to work on.
     */
    static DisasterRecoverySettingsActivity backups;
    static DisasterRecoverySettingsActivity.BackupSettingsFragment preferences;

    /** Logs in with one document and one file, and opens Settings > disaster recovery. */
    static DocumentsActivity openBackups() throws Exception {
        // Writes notes.txt into the files directory and stores a matching file entry, so a backup
        // carries both a text document and a data file.
        DocumentsActivity documents = DocumentsTest.loggedIn();
        try (FileOutputStream out = new FileOutputStream(new File(documents.getFilesDir(), "notes.txt"))) {
            out.write("hello".getBytes());
        }
        DocumentsTest.store(new Document("DOC", "Bank", "alice", "pw", "", null),
                new Document("txt", "notes.txt", "", "", "", null));
        // Each screen is opened from the intent its predecessor started: the settings menu, then
        // the disaster recovery preference.
        shadowOf(documents).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = open(SettingsActivity.class, nextScreen(documents));
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.findPreference("DISASTER_RECOVERY_OPTION").performClick();
        backups = open(DisasterRecoverySettingsActivity.class, nextScreen(settings));
        preferences = (DisasterRecoverySettingsActivity.BackupSettingsFragment)
                backups.getSupportFragmentManager().findFragmentById(R.id.disaster_recover_settings_frame_layout);
        return documents;
    }

    /** Fills the password dialog shown last (null: use the login password) and presses its button. */
    static void passwordDialog(String password) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // null ticks the checkbox that reuses the login password instead of typing one.
        if (password == null) {
            ((CheckBox) dialog.findViewById(R.id.useLoginPassword)).setChecked(true);
        } else {
            ((EditText) dialog.findViewById(R.id.cbPassword)).setText(password);
        }
        // idle runs the main looper work that the click posted.
        dialog.findViewById(R.id.createBackupButton).performClick();
        idle();
    }

    static String createBackup(String password) {
        preferences.findPreference("CREATE_BACKUP").performClick();
        passwordDialog(password);
        waitFor(() -> CreateBackupTask.state == AppConstants.TaskState.FINISHED);
        // Returns the first name in the zip folder, so callers depend on it holding only the
        // backup just made.
        return FileStorage.getZipDir(backups).list()[0];
    }

    /** Opens a list preference, which fills its choices, and picks value. */
    static ListPreference choose(String key, String value) {
        ListPreference list = preferences.findPreference(key);
        // Opening the preference fills its entries. The dialog is then dismissed and the choice is
        // delivered by calling the change listener directly.
        list.performClick();
        idle();
        // The value must be one of the offered entries, otherwise the test fails here rather than
        // at the listener.
        assertTrue(java.util.Arrays.asList(list.getEntries()).contains(value));
        ShadowDialog.getLatestDialog().dismiss();
        list.callChangeListener(value);
        idle();
        return list;
    }

    static String restore(String name, String password) {
        choose("IMPORT_FROM_BACKUP", name);
        passwordDialog(password);
        waitFor(() -> ImportBackupTask.state == AppConstants.TaskState.FINISHED);
        return snackbar(backups);
    }

    static void forgetEverything() {
        // Empties the stored list and deletes notes.txt, so a later restore can be seen to bring
        // both back.
        DocumentStore.getInstance(backups).updateDocuments(new java.util.LinkedList<>());
        new File(backups.getFilesDir(), "notes.txt").delete();
    }

    @Test
    public void createBackupAsksForAPassword() throws Exception {
        openBackups();
        preferences.findPreference("CREATE_BACKUP").performClick();
        // An empty password only sets a field error and leaves the dialog open. The same dialog is
        // filled again next, this time with the login-password option.
        passwordDialog("");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Password should not be empty", ((EditText) dialog.findViewById(R.id.cbPassword)).getError());
        passwordDialog(null);
        waitFor(() -> CreateBackupTask.state == AppConstants.TaskState.FINISHED);
        String name = FileStorage.getZipDir(backups).list()[0];
        // Manual backups are named with this suffix, which sets them apart from the automated
        // ones.
        assertTrue(name.endsWith("-MyVaultBackup.zip"));
        assertEquals("Backup Created successfully: " + name, snackbar(backups));
    }

    @Test
    public void restoreBringsDocumentsAndFilesBackOnlyWithItsPassword() throws Exception {
        openBackups();
        // Before any backup exists, the import list offers only the placeholder entry.
        choose("IMPORT_FROM_BACKUP", "No Files Found");
        String name = createBackup("backup-pw");
        forgetEverything();
        // A wrong password leaves both the stored list and the files directory untouched.
        assertEquals("Incorrect password or corrupt backup file.", restore(name, "wrong"));
        assertTrue(DocumentsTest.stored().isEmpty());
        assertFalse(new File(backups.getFilesDir(), "notes.txt").exists());
        assertEquals("Import Successful: " + name, restore(name, "backup-pw"));
        // Both the text document and the file entry return in their original order, along with the
        // file's content.
        assertEquals(java.util.Arrays.asList("Bank", "notes.txt"), DocumentsTest.labels());
        assertEquals("hello", new String(AppUtils.readStream(new FileInputStream(new File(backups.getFilesDir(), "notes.txt")))));
    }

    @Test
    public void backupsAreSharedAndDeleted() throws Exception {
        openBackups();
        String name = createBackup(null);
        // Sharing sends the zip with ACTION_SEND_MULTIPLE as a content URI, not as a file path.
        choose("SHARE_BACKUP", name);
        Intent sent = shadowOf(backups).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", streams.get(0).getScheme());
        // Deleting asks for confirmation first; the file goes only after the positive button.
        choose("DELETE_BACKUP", name);
        assertTrue(dialogText().contains("Selected Backup will be deleted permanently"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, FileStorage.getZipDir(backups).list().length);
        assertEquals("Backup " + name + " delete successfully: ", snackbar(backups));
    }

    @Test
    public void backupImportedFromAFile() throws Exception {
        openBackups();
        String name = createBackup("backup-pw");
        // The zip is copied into a picked file served through the FileProvider and the original is
        // deleted, so the import can only use the picked copy.
        Uri picked = DocumentsTest.picked(backups, "old.zip",
                AppUtils.readStream(new FileInputStream(new File(FileStorage.getZipDir(backups), name))));
        new File(FileStorage.getZipDir(backups), name).delete();
        forgetEverything();
        preferences.findPreference("IMPORT_BACKUP_FROM_FILE").performClick();
        Intent pick = shadowOf(backups).getNextStartedActivityForResult().intent;
        // The picked file is copied into the zip folder under its own name before the password is
        // asked.
        shadowOf(backups).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(new File(FileStorage.getZipDir(backups), "old.zip").exists());
        passwordDialog("backup-pw");
        waitFor(() -> ImportBackupTask.state == AppConstants.TaskState.FINISHED);
        assertEquals("Import Successful: old.zip", snackbar(backups));
        assertEquals(2, DocumentsTest.stored().size());
    }

    @Test
    public void backupTasksStartedAsTheScreenClosesStillFinish() throws Exception {
        openBackups();
        // The screen is finished before either task starts, so both must finish without a live
        // activity.
        backups.finish();
        new CreateBackupTask(backups, backups, "backup-pw").execute("");
        waitFor(() -> CreateBackupTask.state == AppConstants.TaskState.FINISHED);
        String name = FileStorage.getZipDir(backups).list()[0];
        new ImportBackupTask(backups, backups, name, "backup-pw").execute("");
        waitFor(() -> ImportBackupTask.state == AppConstants.TaskState.FINISHED);
        assertEquals(2, DocumentsTest.stored().size());
    }

    @Test
    public void logoutWritesTheDaysAutomatedBackup() throws Exception {
        DocumentsActivity documents = openBackups();
        // Logging out twice on the same day still leaves only one automated backup. Waiting
        // between the two logouts lets the first backup thread end.
        shadowOf(documents).clickMenuItem(R.id.action_logout);
        waitFor(() -> !AutomatedBackupThread.isRunning);
        shadowOf(documents).clickMenuItem(R.id.action_logout);
        waitFor(() -> !AutomatedBackupThread.isRunning);
        String[] names = FileStorage.getZipDir(documents).list();
        assertEquals(1, names.length);
        assertTrue(names[0].endsWith("-AutomatedBackup.zip"));
        forgetEverything();
        // The automated backup is encrypted with the username and password joined together, so
        // restoring with that key brings both documents back.
        app.transfer.ImportExporter.restoreZipFile(new File(FileStorage.getZipDir(documents), names[0]), documents, "alice" + "secret1");
        assertEquals(2, DocumentsTest.stored().size());
    }

    @Test
    public void automatedBackupsAreKeptForMaxDaysAndCleared() throws Exception {
        openBackups();
        File zips = FileStorage.getZipDir(backups);
        long day = 24L * 60 * 60 * 1000;
        // Three empty automated backup files aged 10, 3 and 9 days. Their age comes only from
        // setLastModified; the name is just a label here.
        for (int age : new int[]{10, 3, 9}) {
            File old = new File(zips, "0" + age + "-01-2024-AutomatedBackup.zip");
            old.createNewFile();
            // age * day multiplies an int by a long, so the result is a long and cannot overflow
            // for these ages.
            old.setLastModified(System.currentTimeMillis() - age * day);
        }
        Preference maxDays = preferences.findPreference("MAX_DAYS_AUTOMATED_BACKUP");
        // The listener refuses values outside 1 to 100 and shows a snackbar. 8 is accepted and
        // stored as a long.
        assertFalse(maxDays.callChangeListener("0"));
        assertEquals("Max days can be minimum 1 and max 100", snackbar(backups));
        assertFalse(maxDays.callChangeListener("101"));
        assertTrue(maxDays.callChangeListener("8"));
        assertEquals(8L, PrefsManager.prefs.getLong("MAX_DAYS_AUTOMATED_BACKUP", 7));
        // Opening the documents screen prunes automated backups older than the maximum. With 8,
        // the 10- and 9-day files are removed and only the 3-day file remains.
        open(DocumentsActivity.class, null);
        assertArrayEquals(new String[]{"03-01-2024-AutomatedBackup.zip"}, zips.list());

        // An extra file brings the count to two, which the confirmation text must report before
        // everything is cleared.
        new File(zips, "04-01-2024-AutomatedBackup.zip").createNewFile();
        preferences.findPreference("CLEAR_ALL_AUTOMATED_BACKUPS").performClick();
        assertTrue(dialogText().contains("This will delete 2 backup files which are generated automatically"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, zips.list().length);
        assertNotNull(snackbar(backups));
    }
}
