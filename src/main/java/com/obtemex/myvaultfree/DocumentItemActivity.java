/*
 * Shows one stored document so it can be added, edited or deleted, with toolbar actions for
 * logout, copying the password, generating a password and showing edit history. The caller passes
 * the document as the serializable "doc" extra, its list position as "docId" and the button
 * caption as "buttonName". A caption containing "Add" makes a save append rather than replace.
 * Each save or delete reloads the whole list from documentStore, changes it, puts it into appState
 * and writes it back, while history rows are written or removed on short-lived background
 * executors. Storage is decrypted in onResume and encrypted again in onPause, and most user
 * actions restart the shared session timer.
 */
package com.obtemex.myvaultfree;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtemex.document.Document;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.auth.PrefsManager;
import app.backup.errors.ClubbedEncryptionException;
import app.files.AppUtils;
import app.history.HistoryDao;
import app.history.HistoryEntry;
import app.constants.AppConstants.ChangeType;
import app.backup.auto.AutomatedBackupThread;
import app.task.EncryptionTask;
import app.document.list.DocumentLoader;
import ui.documents.HistoryFragment;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import app.logging.AppLogger;

/*
 * Activity to add, remove or update document.
 * Objects of this class contains most of
 * Document fields and ui elements
 */
public class DocumentItemActivity extends ToolbarActivity {

    /**
     * The document on screen: read from the intent in onCreate, then changed in place by the
     * update listener before it is stored, so the list and this field share the same object after
     * a save.
     */
    public Document document;
    public EditText labelField;
    public EditText userNameField;
    public EditText passwordField;
    public EditText noteField;
    public Button viewFileButton;
    public Button updateButton;
    public Button deleteButton;
    public NestedScrollView scrollContainer;

    /**
     * Room DAO for edit history. It is fetched in onCreate and used by the update listener's
     * background insert.
     */
    public HistoryDao historyDao;

    @Override
    public void onBackPressed() {

        // With no session timer the screen simply closes: the pause flag is not set and the
        // superclass back handling is skipped.
        if (AppSession.timer == null){
            finish();
            return;
        }
        // Calling cancel() before start() resets the countdown, so leaving this screen begins a
        // full timeout period rather than continuing the old one.
        PrefsManager.setPausedOrExit(true);
        AppSession.timer.cancel();
        AppSession.timer.start();
        AppSession.timerReady = true;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_object_layout);
        // This runs before the session check, so DocumentStore.roomDatabase must already be set
        // even when the screen is about to close.
        historyDao = DocumentStore.roomDatabase.getHistoryDao();

        // Without an active session this screen closes and MainActivity opens instead.
        if (!session.active) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        loadBannerAd(null);

        Intent data = getIntent();

        // This is the document's position in the list from documentStore.getDocuments(), not its
        // UUID. It is the index for set() on update and remove() on delete. A missing extra gives
        // 0.
        final int docId = data.getIntExtra("docId",0);
        // Required extra: it is read with contains() here and again in the click handler, so a
        // missing caption would throw; its text alone decides add versus update mode.
        final String buttonName = data.getStringExtra("buttonName");

        refreshToolbar();

         labelField     = findViewById(R.id.documentLabel);
         userNameField  = findViewById(R.id.userName);
         passwordField  = findViewById(R.id.passwordToStore);
         noteField      = findViewById(R.id.optionalNote);
         updateButton   = findViewById(R.id.updateDocument);
         deleteButton   = findViewById(R.id.deleteDocument);
         viewFileButton = findViewById(R.id.viewFile);
         scrollContainer   = findViewById(R.id.nested01);
        // keep keypad hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // In add mode the delete button is hidden with INVISIBLE rather than GONE, so it still
        // takes up its layout space.
        if (buttonName.contains("Add")) {
            AppLogger.logDebug("ADD_DOCUMENT_EVENT");
            updateButton.setBackgroundColor(Color.parseColor("#33adff"));
            deleteButton. setVisibility(View.INVISIBLE);
        }

        updateButton.setText(buttonName);

        // The document always comes from the intent, including in add mode, so the caller must
        // supply one. Its documentId is "DOC" for text entries; otherwise it is used as the file
        // extension.
        document = (Document) getIntent().getSerializableExtra("doc");

        // A document counts as a file when its documentId is not "DOC" and its label is non-empty;
        // only the label and the view-file button stay visible for it. A non-"DOC" document with
        // an empty label gets the text layout instead.
        boolean nonStandard = !document.documentId.equals("DOC") && !document.documentLabel.isEmpty();

        if (nonStandard){
            viewFileButton.setVisibility(View.VISIBLE);
            userNameField.setVisibility(View.INVISIBLE);
            passwordField.setVisibility(View.INVISIBLE);
            noteField.setVisibility(View.INVISIBLE);
        }
        else {
            viewFileButton.setVisibility(View.INVISIBLE);
            userNameField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            noteField.setVisibility(View.VISIBLE);
            // updateButton is set visible only in this branch; in the file branch it keeps
            // whatever visibility the layout gives it.
            updateButton.setVisibility(View.VISIBLE);
        }

        // All four fields are filled even when hidden, so saving a file document reads the hidden
        // username and password fields back unchanged.
        labelField.setText(document.documentLabel);
        userNameField.setText(document.userName);
        passwordField.setText(document.passwordToStore);
        noteField.setText(document.optionalNote);

        updateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                AppSession.restartTimer();
                // The entry captures the encrypted form before any field changes, so oldEncrypted
                // always holds the previous version; newEncrypted is filled only after a
                // successful update.
                final HistoryEntry entry = new HistoryEntry();
                entry.docId = document.docUUID;
                entry.oldEncrypted = document.getEncryptedDocument();
                AppLogger.logDebug("UPDATE_DOCUMENT_EVENT");
                // The label is trimmed before the empty check, so "   " counts as empty and
                // nothing is saved.
                String label = labelField.getText().toString().trim();
                if (label.isEmpty()){
                    labelField.requestFocus();
                    labelField.setError("Title or Filename could not be empty");
                }
                else {
                    // For file documents the extension is appended only if the label does not
                    // already end with it. For example, label "report" with documentId "pdf"
                    // becomes "report.pdf".
                    if (!document.documentId.equals("DOC")){
                        if (!label.endsWith("." + document.documentId)){
                            label = label + "." + document.documentId;
                        }
                        // The stored file is renamed only when the final label differs, so saving
                        // with an unchanged name touches no file.
                        if (!document.documentLabel.equals(label)){
                            AppUtils.renameFile(DocumentItemActivity.this, document.documentLabel, label);
                        }
                        document.documentLabel = label;
                    } else {
                        // Only text documents take the note; a file document keeps its current
                        // note.
                        document.documentLabel = label;
                        document.optionalNote = noteField.getText().toString().trim();
                    }

                    // Username and password are read for both kinds of document, including from
                    // the hidden fields of a file document.
                    document.userName = userNameField.getText().toString().trim();
                    document.passwordToStore = passwordField.getText().toString().trim();
                    document.documentTimeStamp = AppUtils.currentTimestamp().trim();

                    // If loading throws, nothing is saved, a warning is shown and the screen
                    // stays open.
                    LinkedList<Document> documents = null;

                    try {
                        documents = documentStore.getDocuments();
                    } catch (ClubbedEncryptionException ex) {
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
                        AppUtils.showSnackbar(view.getContext(), ex.getMessage(), "warning", R.id.mainActivityToolbar);
                        return;
                    }

                    if (!document.documentLabel.isEmpty()) {

                        // Add appends the document to the end of the list. Update replaces the
                        // entry at docId, which must be a valid index in the freshly loaded list
                        // or set() throws IndexOutOfBoundsException.
                        if (isAdd(buttonName)) {

                            try {
                                documents.add(document);
                            } catch (NullPointerException npe) {
                                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(npe));
                            }

                        } else {
                            documents.set(docId, document);
                        }

                        // The in-memory state is updated before the list is persisted, so appState
                        // holds the new list even while the write runs.
                        appState.setDocuments(documents);
                        documentStore.updateDocuments(documents);

                        // After an add the screen closes and appState.status records the change as
                        // ADDED; the pause flag is set and then cleared straight away. After an
                        // update the screen stays open and shows a confirmation.
                        if (isAdd(buttonName)) {
                            finish();
                            appState.status = ChangeType.ADDED;
                            PrefsManager.setPausedOrExit(true);
                            PrefsManager.setPausedOrExit(false);
                        } else {
                            // Taken after all fields were changed, so the entry pairs the before
                            // and after versions of the same docUUID.
                            entry.newEncrypted = document.getEncryptedDocument();

                            // The insert runs off the main thread; shutdown() lets the queued task
                            // finish and then releases the pool's threads.
                            ExecutorService historyWriter = Executors.newFixedThreadPool(4);
                            historyWriter.execute(new Runnable() {
                                @Override
                                public void run() {
                                        historyDao.insertAll(entry);
                                }
                            });
                            historyWriter.shutdown();
                            AppUtils.showSnackbar(view.getContext(),  "Your document is successfully updated", "info", R.id.mainActivityToolbar);
                        }

                    } else {
                        labelField.requestFocus();
                        labelField.setError("Label can't be empty");
                    }
                }
            }

            private boolean isAdd(String buttonText) {
                return buttonText.contains("Add");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                AppSession.restartTimer();
                AppLogger.logDebug("DELETE_DOCUMENT_EVENT");
                // Nothing is removed until the user confirms; the negative button only closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("Confirm Delete?");
                builder.setMessage("This document will be deleted");
                builder.setIcon(R.drawable.delete_red_alert_icon_foreground);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        LinkedList<Document> documents = null;
                        // If loading fails, documents stays null, a warning is shown and the block
                        // below is skipped, so nothing changes and the screen stays open.
                        try {
                            documents = documentStore.getDocuments();
                        } catch (ClubbedEncryptionException ex) {
                            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
                            AppUtils.showSnackbar(getApplicationContext(), ex.getMessage(), "warning", R.id.mainActivityToolbar);
                        }

                        if (documents != null) {
                            // remove(int) removes by position, so docId must match the order of
                            // the list that getDocuments() returns; the document object itself is
                            // not compared.
                            documents.remove(docId);
                            // The list is assigned while holding the appState lock, so other code
                            // that synchronizes on appState sees a complete assignment.
                            synchronized (appState) {
                                appState.documents = documents;
                            }
                            documentStore.updateDocuments(documents);
                            // For a file document the private file named by its label is deleted
                            // with Context.deleteFile, and its file status entry is removed.
                            if (!document.documentId.equals("DOC")){
                                deleteFile(document.documentLabel);
                                DocumentStore.getInstance(view.getContext()).deleteFileStatus(document.documentLabel);
                            }

                            appState.status = ChangeType.DELETED;
                            PrefsManager.setPausedOrExit(true);
                            // Every history row with this document's docUUID is deleted on a
                            // single background thread after the list has been saved.
                            ExecutorService historyCleaner = Executors.newSingleThreadExecutor();
                            historyCleaner.execute(new Runnable() {
                                @Override
                                public void run() {
                                        DocumentStore.roomDatabase.getHistoryDao().deleteByDocId(DocumentItemActivity.this.document.docUUID);
                                }
                            });
                            historyCleaner.shutdown();
                            finish();
                        }

                    }
                });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
        });
        viewFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AppSession.restartTimer();
                String title = document.documentLabel;
                // Files live in the app's private files directory under their label. They are
                // exposed through the FileProvider authority with a read grant, so the viewer app
                // can open them.
                File file = new File(getFilesDir(), title);

                Uri path = FileProvider.getUriForFile(view.getContext(), "com.obtemex.myvaultfree.fileprovider", file );

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                String type = "*/*";
                if (title.contains(".doc") || title.contains(".docx")) {
                    // Word document
                    type = "application/msword";
                } else if (title.contains(".pdf")) {
                    // PDF file
                    type = "application/pdf";
                } else if (title.contains(".ppt") || title.contains(".pptx")) {
                    // Powerpoint file
                    type = "application/vnd.ms-powerpoint";
                } else if (title.contains(".xls") || title.contains(".xlsx")) {
                    // Excel file
                    type = "application/vnd.ms-excel";
                } else if (title.contains(".zip")) {
                    // ZIP file
                    type = "application/zip";
                } else if (title.contains(".rar")) {
                    // RAR file
                    type = "application/x-rar-compressed";
                } else if (title.contains(".rtf")) {
                    // RTF file
                    type = "application/rtf";
                } else if (title.contains(".wav") || title.contains(".mp3")) {
                    // WAV audio file
                    type = "audio/x-wav";
                } else if (title.contains(".gif")) {
                    // GIF file
                    type = "image/gif";
                } else if (title.contains(".jpg")
                        || title.contains(".jpeg") || title.contains(".png")) {
                    // JPG file
                    type = "image/jpeg";
                } else if (title.contains(".txt")) {
                    // Text file
                    type = "text/plain";
                } else if (title.contains(".3gp") || title.contains(".mpg")
                        || title.contains(".mpeg") || title.contains(".mpe")
                        || title.contains(".mp4") || title.contains(".avi")) {
                    // Video files
                    type = "video/*";
                }

                viewIntent.setDataAndType(path, type);
                try
                {
                    // The pause flag is set before the external viewer starts. If no app handles
                    // the type, the exception is only logged and the flag stays set.
                    PrefsManager.setPausedOrExit(true);
                    startActivity(viewIntent);
                }
                catch(ActivityNotFoundException e)
                {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                }
            }
        });
    }

    /**
     * Handles logout, copying the password, generating a password and showing history. Every
     * branch falls through to the superclass handler, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any menu selection restarts the session timer, when one is set.
        AppSession.restartTimer();
        if (id == R.id.action_logout) {
            // The backup thread starts as soon as logout is picked, before the user confirms or
            // cancels.
            new AutomatedBackupThread(getApplicationContext(), AppSession.getInstance().getPassword()).start();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm Logout?");
            builder.setMessage("Do you really want to logout?");
            builder.setIcon(R.drawable.logout_icon_red_foreground);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // The interstitial shows only when the counter is exactly 3 before this
                    // confirmed logout. The counter is then incremented, the logout flag is set
                    // and the encryption task is started.
                    if (PrefsManager.getAdsUsageCounter() == 3){
                        interstitialAd.show();
                    }
                    PrefsManager.incrementAdsUsageCounter();
                    PrefsManager.setPausedOrExit(false);
                    PrefsManager.setLogoutFlag(true);
                    encryptTask = new EncryptionTask(DocumentItemActivity.this, "encrypt");
                    encryptTask.execute("encrypt");
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
        else if (id == R.id.clipboard_menu_copy_password) {
            // The same isStandardDoc() rule as in onPrepareOptionsMenu; for other documents the
            // action does nothing.
            if (document.isStandardDoc()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Password To Clipboard", document.passwordToStore);
                clipboard.setPrimaryClip(clip);
                AppUtils.showToast(this, "Password copied to clipboard!", Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
        else if (id == R.id.clipboard_menu_generate_password) {

            final AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this);

            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout_generate_backup, null);

            passwordDialog.setView(dialogView);

            passwordDialog.setCancelable(true);

            Dialog dialog = passwordDialog.create();
            // requestFeature must be called before the dialog's content is shown, which is why it
            // sits between create() and show().
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.show();

            final CheckBox alphabetsCheckbox = dialogView.findViewById(R.id.includeAlphabetsCheckbox);
            final CheckBox numbersCheckbox = dialogView.findViewById(R.id.includeNumbers);
            final CheckBox specialCharsCheckbox = dialogView.findViewById(R.id.includeSpecialCharacters);

            final EditText customCharsField = dialogView.findViewById(R.id.includeCharactersTextFiled);
            final Button genPassword = dialogView.findViewById(R.id.generatePasswordButton);
            final TextView generatedPasswordText = dialogView.findViewById(R.id.generatedPasswordText);
            final TextView infoText = dialogView.findViewById(R.id.TextInfoPsw2);
            final SeekBar lengthBar = dialogView.findViewById(R.id.passwordLength);
            final ScrollView scrollView = dialogView.findViewById(R.id.dialogGeneratePassword);

            generatedPasswordText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Any "Your Password: \n" prefix in the shown text is removed, so the
                    // clipboard receives only the generated characters.
                    ClipData clip = ClipData.newPlainText("Copied Password To Clipboard", generatedPasswordText.getText().toString().replace("Your Password: \n", ""));
                    clipboard.setPrimaryClip(clip);
                    AppUtils.showToast(getApplicationContext(), "Password copied to clipboard!", Toast.LENGTH_LONG, Gravity.CENTER);

                }
            });

            // dialog is cancelable
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            genPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new password uses the current checkbox states, the trimmed custom
                    // characters and the slider position as its length.
                    generatedPasswordText.setText(AppUtils.generatePassword(alphabetsCheckbox.isChecked(),
                            numbersCheckbox.isChecked(), specialCharsCheckbox.isChecked(),
                            customCharsField.getText().toString().trim(), lengthBar.getProgress()));
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });

            lengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This runs on every progress change, so each slider step regenerates the
                    // password at the new length and updates the label.
                    infoText.setText(String.format("Slide to change password length: Current %d", seekBar.getProgress()));
                    generatedPasswordText.setText(AppUtils.generatePassword(
                            alphabetsCheckbox.isChecked(), numbersCheckbox.isChecked(), specialCharsCheckbox.isChecked(),
                            customCharsField.getText().toString().trim(), lengthBar.getProgress()));
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        else if (id == R.id.viewHistoryDIA) {

            String docIds[]={document.docUUID};

            FragmentManager fm = getSupportFragmentManager();

            // With no fragment attached yet, a HistoryFragment tagged "historyFragment" is added
            // and put on the back stack. If any fragment is already present, the tagged one is
            // looked up and reloaded through DocumentLoader instead.
            if(fm.getFragments().size()==0) {
                Bundle bundle = new Bundle();
                bundle.putStringArray("docIds", docIds);
                HistoryFragment fragment = new HistoryFragment(docIds);
                fragment.setArguments(bundle);
                FragmentTransaction fragTransaction = fm.beginTransaction();
                fragTransaction.replace(R.id.fragment_container_view, fragment, "historyFragment");
                fragTransaction.addToBackStack("historyFragment");
                fragTransaction.setReorderingAllowed(true);
                fragTransaction.commit();
            }

            else {

                HistoryFragment historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("historyFragment");
                DocumentLoader task = new DocumentLoader(historyFragment, this, docIds, this);
                task.start();

            }
            scrollContainer.fullScroll(View.FOCUS_DOWN);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // appState.activity records this screen as the current one. The timer restarts only with
        // an active session, and storage is decrypted each time the screen comes back, pairing
        // with the encryption in onPause.
        appState.activity = this;
        if (session.active) AppSession.restartTimer();
        AppUtils.decryptStorage(this);
        PrefsManager.setPausedOrExit(false);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.clipboard_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onPause() {
        // Storage is encrypted whenever the screen leaves the foreground, including before an
        // external viewer or the history screen opens.
        AppUtils.encryptStorage(documentStore, this);
        PrefsManager.setPausedOrExit(true);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The copy-password item is visible only for standard documents.
        menu.findItem(R.id.clipboard_menu_copy_password).setVisible(document.isStandardDoc());
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
