/*
 * Shows the user's stored documents and files as a list and runs the actions on them: search,
 * multi-select, delete, sort, share, import, adding a device file, password generation and logout.
 * loadDocuments fills the static documents list from documentStore. refreshList turns either
 * documents or searchResults into parallel arrays for a new DocumentsAdapter. Selection lives in
 * two places that handlers keep in step: selectedPositions, holding indexes into documents, and
 * each Document's checkedStatus. Edits are pushed to appState and documentStore. Storage is
 * decrypted in onResume and encrypted in onPause. A process-wide countdown timer forces logout
 * when the session expires, and install-state callbacks report in-app update progress.
 */
package com.obtemex.myvaultfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.obtemex.document.Document;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

import app.backup.errors.ClubbedEncryptionException;
import app.backup.errors.BackupFailureException;
import app.backup.errors.EncryptionException;
import app.history.DocumentsAdapter;
import app.auth.DocumentStore;
import app.auth.AppSession;
import app.auth.PrefsManager;
import ui.documents.DocumentsClickListener;
import ui.documents.ActivityResultHandler;
import app.constants.AppConstants.ChangeType;
import app.constants.AppConstants.TaskState;
import app.backup.auto.AutomatedBackupThread;
import app.file.tasks.ProcessFileTask;
import app.task.EncryptionTask;
import app.files.DocumentDateComparator;
import app.files.DocumentIdComparator;
import app.files.AppUtils;
import app.files.FileStorage;

import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import static app.logging.AppLogger.logDebug;
import static app.logging.AppLogger.logEvent;
import static app.logging.AppLogger.recordCrashLog;
import static app.logging.AppLogger.sendLogToFirestore;
import static app.auth.AppSession.getInstance;
import static app.auth.AppSession.restartTimer;
import static app.auth.AppSession.timer;
import static app.auth.AppSession.timerReady;
import static app.auth.FileEncryptionManager.state;
import static app.auth.PrefsManager.getAdsUsageCounter;
import static app.auth.PrefsManager.getAppUsageCounter;
import static app.auth.PrefsManager.getSessionTimeout;
import static app.auth.PrefsManager.getUserId;
import static app.auth.PrefsManager.incrementAdsUsageCounter;
import static app.auth.PrefsManager.prefs;
import static app.auth.PrefsManager.setLogoutFlag;
import static app.auth.PrefsManager.setPausedOrExit;
import static app.auth.PrefsManager.setRateUsAsked;
import static app.auth.PrefsManager.setTimerFinished;
import static app.auth.PrefsManager.setUiSet;
import static app.files.AppUtils.cleanUpFiles;
import static app.files.AppUtils.currentTimestamp;
import static app.files.AppUtils.decryptStorage;
import static app.files.AppUtils.containsLabel;
import static app.files.AppUtils.generatePassword;
import static app.files.AppUtils.getFileExtension;
import static app.files.AppUtils.readText;
import static app.files.AppUtils.encryptStorage;
import static app.files.AppUtils.showSnackbar;
import static app.files.AppUtils.showToast;
import static app.files.BackupUtils.listBackupFileNames;
import static app.files.BackupUtils.openFeedbackForm;
import static app.files.BackupUtils.openPlayStoreListing;
import static app.files.BackupUtils.shareSelectedAsCsv;
import static app.files.BackupUtils.shareSelectedAsJson;
import static app.files.BackupUtils.shareSelectedAsText;
import static app.files.FileStorage.detectFileExtension;
import static app.transfer.ImportExporter.importCsv;
import static app.transfer.ImportExporter.importJson;

/**
 * Relies on inherited members such as appState, documentStore, session, toolbar, currentMenu and
 * the ad objects. It implements InstallStateUpdatedListener so onCreate can register it with the
 * update manager, and onDestroy unregisters it.
 */
public class DocumentsActivity extends ToolbarActivity implements InstallStateUpdatedListener {
    /**
     * Static and shared between instances. Every change to it is followed by appState.setDocuments
     * and documentStore.updateDocuments.
     */
    public static LinkedList<Document> documents = new LinkedList<>();
    /**
     * Filled by searchDocuments. refreshList shows it only while searchQuery equals SEARCH, and
     * item clicks in that mode index into this list rather than documents.
     */
    public LinkedList<Document> searchResults = new LinkedList<>();
    /**
     * Holds a mode flag, not the typed text. It is "" for the full list and SEARCH while a
     * non-empty query is active; refreshList and onItemClick switch on it.
     */
    public String searchQuery = "";
    /**
     * Indexes into documents, not into the rows shown during a search. It starts null and each
     * loadDocuments call replaces it with a new empty list. The click, delete and select handlers
     * dereference it, so they depend on onResume having run loadDocuments.
     */
    public static LinkedList<Integer> selectedPositions = null;
    /**
     * Set from the action view of the selected menu item in onOptionsItemSelected. The query
     * listener is attached to it only when the search item is chosen.
     */
    public static SearchView searchView;
    public ListView listView;
    public DocumentsAdapter adapter;
    public Toolbar selectionToolbar;
    public ImageView deleteSelectedButton;
    public ImageView deselectAllButton;
    public ImageView selectAllButton;
    public FloatingActionButton addDocumentButton;
    public FloatingActionButton addFileButton;
    public TextView selectedCountView;
    /**
     * ids, labels, dates and checkedStates are parallel arrays with one slot per row shown.
     * refreshList rebuilds them and passes them to the adapter.
     */
    public String[] ids;
    public String[] labels;
    public String[] dates;
    /**
     * syncCheckedStatus also hands this array to the adapter as hiddenFlags, so its length must
     * cover every position of documents it copies.
     */
    public boolean[] checkedStates;
    /**
     * True while the selection toolbar and menu are shown. The toggle paths, setAllChecked and the
     * back handler all reset it once selectedPositions is empty.
     */
    public boolean selectionMode;
    /**
     * Captured before delete and menu actions and restored with setSelection afterwards.
     * refreshList installs a new adapter, which would otherwise reset the scroll position.
     */
    public int firstVisiblePosition;
    public View contentView;
    /**
     * Request codes passed to startActivityForResult or the update flow. onActivityResult uses
     * them to tell the imports, the added file and the update result apart.
     */
    private static final int REQ_CODE_IMPORT_JSON = 11;
    private static final int REQ_CODE_IMPORT_CSV = 12;
    private static final int REQ_CODE_UPDATE = 17;
    private static final int ADD_FILE_TO_CIPHERPAD = 16;
    private static final String UPDATE_SNACK_BAR = "An update has just been downloaded.";
    /**
     * This text and SUCCESSFULLY_DELETED_SELECTED follow "Your " plus the count. For example, 3
     * deletions read "Your 3 documents were successfully deleted."
     */
    private static final String ONLY_ONE_SELECTED = " document was successfully deleted.";
    private static final String NO_DOCUMENTS_MATCH_SEARCH = "No documents found matching search criteria";
    private static final String SUCCESSFULLY_DELETED_SELECTED = " documents were successfully deleted.";
    private static final String NO_DOCUMENT_TO_DELETE = "No documents to delete";
    /**
     * Marker stored in searchQuery during an active search; refreshList and onItemClick compare
     * against it.
     */
    private static final String SEARCH = "search";
    private static final String RATE_ME_TITLE = "Enjoying My Vault?";

    /**
     * Created in onCreate only when appUpdateEnabled is true. appUpdateTask is the pending
     * update-info request that onResume and the RESULT_FIRST_USER branch attach
     * ActivityResultHandler to.
     */
    public AppUpdateManager appUpdateManager;
    public Task<AppUpdateInfo> appUpdateTask;
    /**
     * Cleared when startUpdateFlow cannot launch the flow. Only onCreate reads it, before creating
     * the manager.
     */
    public boolean appUpdateEnabled = true;

    /**
     * Rebuilds searchResults from scratch on every call, so matches from an earlier query never
     * pile up. For a "DOC" entry the match text joins label, note, stored password and user name
     * with "::". Any other entry matches on its label alone. The content is lowercased but the
     * query is not, so the caller must pass a lowercased query. For example, "bank" finds a label
     * "My Bank" because it becomes "my bank".
     */
    public static void searchDocuments(DocumentsActivity activity, String query) {
        activity.searchResults.clear();
        // The mode is switched to SEARCH first and set back to "" for an empty query, which
        // returns the list to all documents.
        activity.searchQuery = SEARCH;
        if (query.isEmpty()) {
            activity.searchQuery = "";
        } else {
            for (Document doc : documents) {
                String docContent = doc.documentId.equals("DOC") ? doc.documentLabel + "::" + doc.optionalNote + "::" + doc.passwordToStore + "::" + doc.userName : doc.documentLabel;
                if (docContent.toLowerCase().contains(query)) {
                    activity.searchResults.add(doc);
                }
            }
        }
        // Rebuilds the adapter from whichever list the mode now selects.
        activity.refreshList();
    }

    /**
     * Launches the update flow with REQ_CODE_UPDATE, so its outcome arrives in the update branch
     * of onActivityResult. If the intent cannot be sent, the stack trace is recorded, a warning is
     * shown and appUpdateEnabled is cleared.
     */
    public static void startUpdateFlow(DocumentsActivity activity, AppUpdateInfo appUpdateInfo, int updateType) {
        try {
            activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, activity, REQ_CODE_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            recordCrashLog(ExceptionUtils.getStackTrace(e));
            showSnackbar(activity, "Updating an app lets you use new features", "warning", R.id.mainActivityToolbar);
            activity.appUpdateEnabled = false;
        }
    }

    /**
     * Offers three non-cancelable choices: the store listing, a feedback form or dismissal. The
     * finally block records that the prompt was asked even if building or showing the dialog
     * threw. The back and logout paths check RATE_US_ASKED_FLAG together with a usage count of at
     * least 5 before calling this.
     */
    public void showRateDialog() {
        try {
            new MaterialAlertDialogBuilder(this, R.style.MaterialDesignDialogTheme)
                    .setTitle(RATE_ME_TITLE)
                    .setMessage(getResources().getString(R.string.RATE_US_TEXT))
                    .setPositiveButton("Rate!", (d, w) ->
                    {
                        openPlayStoreListing(this, this);
                        d.dismiss();
                    })
                    .setNegativeButton("Feedback", (d, w) -> {
                        openFeedbackForm(this);
                        d.dismiss();
                    })
                    .setNeutralButton("Cancel", (d, w) ->
                    {
                        d.dismiss();
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            recordCrashLog(ExceptionUtils.getStackTrace(e));
        } finally {
            setRateUsAsked(true);
        }
    }

    /**
     * Called for each install-state change of a running update. Only DOWNLOADED leads to the
     * install action, through showUpdateSnackbar.
     */
    @Override
    public void onStateUpdate(InstallState state) {
        String msg;
        switch (state.installStatus()) {
            // Unknown and failed share the failure message, and downloaded offers the install
            // snackbar. Every status not listed here returns without showing anything.
            case InstallStatus.UNKNOWN:
            case InstallStatus.FAILED:
                msg = "Update failed. We will try next time! No worries.";
                break;
            case InstallStatus.PENDING:
                msg = "We are downloading app in background. We will notify once download is complete";
                break;
            case InstallStatus.DOWNLOADING:
                // Progress updates return here, so a download in progress produces no message.
                return;
            case InstallStatus.CANCELED:
                msg = "Updating an app lets you use new features";
                break;
            case InstallStatus.DOWNLOADED:
                showUpdateSnackbar();
                return;
            default:
                return;
        }
        // Reached only by the statuses that set msg, namely UNKNOWN, FAILED, PENDING and CANCELED,
        // and all of them show a warning snackbar.
        showSnackbar(this, msg, "warning", R.id.mainActivityToolbar);
    }

    /**
     * The snackbar uses indefinite length, so it stays until the user presses Install or it is
     * dismissed. DocumentsClickListener, built with this activity, handles the Install action.
     */
    public final void showUpdateSnackbar() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.mainActivityToolbar),
                        UPDATE_SNACK_BAR,
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", new DocumentsClickListener(this));
        // The cast chain assumes the snackbar's root view has a SnackbarContentLayout as its first
        // child. It reaches the action button that way to color its text white.
        int color = getResources().getColor(R.color.pure_white);
        ((SnackbarContentLayout) ((android.view.ViewGroup) snackbar.getView()).getChildAt(0))
                .getActionView()
                .setTextColor(color);
        snackbar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a picker or the update screen counts as user activity, so the session
        // countdown starts over before any result is handled.
        restartTimer();
        if (requestCode == REQ_CODE_UPDATE) {
            // Only RESULT_FIRST_USER, reported when the update fails, attaches
            // ActivityResultHandler to appUpdateTask's success. Other result codes only show a
            // message.
            switch (resultCode) {
                case RESULT_OK:
                    showSnackbar(this, "Update success.", "info", R.id.mainActivityToolbar);
                    break;
                case RESULT_CANCELED:
                    showSnackbar(this, "Updating an app lets you use new features", "warning", R.id.mainActivityToolbar);
                    break;
                case RESULT_FIRST_USER:
                    showSnackbar(this, "Update failed. We will try next time! No worries.", "warning", R.id.mainActivityToolbar);
                    ActivityResultHandler activityResultHandler =
                            new ActivityResultHandler(this);
                    appUpdateTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, activityResultHandler);
                    break;
            }
        } else if (resultCode == RESULT_OK) {
            String SNACK_BAR_TYPE = "warning";
            String msg;
            try {
                InputStream inputStream;
                switch (requestCode) {
                    case REQ_CODE_IMPORT_JSON: {
                        Uri uri = data.getData();
                        // The extension comes from the uri's path as getFileExtension reports it.
                        // Only "json" is read; anything else gets the unsupported-format message.
                        String ext = getFileExtension(uri.getPath());
                        if (ext.equals("json")) {
                            ParcelFileDescriptor parcelFileDescriptor =
                                    getContentResolver().openFileDescriptor(uri, "r");
                            // The stream is opened from a read-only descriptor, and the whole text
                            // is read into memory before importJson parses it.
                            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                            String jsonText = readText(inputStream);
                            importJson(jsonText, getApplicationContext());
                            inputStream.close();
                            parcelFileDescriptor.close();
                            SNACK_BAR_TYPE = "info";
                            msg = "Documents Imported successfully";
                        } else {
                            msg = "This file format is not supported. Please try with File manager.";
                            SNACK_BAR_TYPE = "warning";
                        }
                        showSnackbar(this, msg, SNACK_BAR_TYPE, R.id.mainDocumentActivityView);
                        break;
                    }
                    case REQ_CODE_IMPORT_CSV: {
                        Uri uri = data.getData();
                        String ext = getFileExtension(uri.getPath());
                        // Same flow as the JSON import but for "csv". Here the snackbar type is
                        // set to info before reading, and an exception thrown afterwards still
                        // ends in the catch's warning.
                        if (ext.equals("csv")) {
                            SNACK_BAR_TYPE = "info";
                            ParcelFileDescriptor parcelFileDescriptor =
                                    getContentResolver().openFileDescriptor(uri, "r");
                            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                            String csvText = readText(inputStream);
                            importCsv(csvText, getApplicationContext());
                            inputStream.close();
                            parcelFileDescriptor.close();
                            msg = "Documents Imported successfully";
                        } else {
                            msg = "This file format is not supported. Please try with File manager.";
                        }
                        showSnackbar(this, msg, SNACK_BAR_TYPE, R.id.mainDocumentActivityView);
                        break;
                    }
                    case ADD_FILE_TO_CIPHERPAD: {
                        Uri uri = data.getData();
                        String documentUri = uri.getPath();
                        // Reads the provider's metadata row for the picked uri. moveToNext moves
                        // the cursor onto its first row, and the name, mime type and size are read
                        // from named columns.
                        Cursor uriCursor = getContentResolver().query(uri, null, null, null, null);
                        uriCursor.moveToNext();
                        String displayFileName;
                        String fileExtension;
                        int nameIndex = uriCursor.getColumnIndex("_display_name");
                        int mimeTypeIndex = uriCursor.getColumnIndex("mime_type");
                        int docSizeIndex = uriCursor.getColumnIndex("_size");
                        // When the provider reports a mime type, detectFileExtension gets both the
                        // name and the type. Otherwise the extension is taken from the name alone.
                        if (mimeTypeIndex != -1) {
                            String mimeType = uriCursor.getString(mimeTypeIndex);
                            displayFileName = uriCursor.getString(nameIndex);
                            fileExtension = detectFileExtension(displayFileName, mimeType);
                        } else {
                            displayFileName = uriCursor.getString(nameIndex);
                            fileExtension = FileStorage.getFileExtension(displayFileName);
                        }

                        long fileLen = uriCursor.getLong(docSizeIndex);
                        // Bytes converted to mebibytes. For example, 20,971,520 bytes / 1024 /
                        // 1024 = 20.0, which is above the limit of 15 and is rejected below.
                        float fileSize = fileLen / 1024.0f / 1024.0f;

                        uriCursor.close();
                        // Keeps only the last path segment of the display name, so the label is a
                        // bare file name. The share and delete code later resolve that same name
                        // inside getFilesDir().
                        displayFileName = new File(displayFileName).getName();
                        // Appends the extension only when it appears nowhere in the name. "scan"
                        // with "pdf" becomes "scan.pdf", while "pdf_notes.txt" with "pdf" stays
                        // unchanged because it already contains "pdf".
                        displayFileName = (!displayFileName.contains(fileExtension)) ? displayFileName + "." + fileExtension : displayFileName;

                        // Labels double as file names in app storage, so a second file with the
                        // same label is refused before any work starts.
                        if (containsLabel(documents, displayFileName)) {
                            showSnackbar(this, "This file is already present. Please choose another file with different name", "warning", R.id.mainDocumentActivityView);
                            return;
                        }
                        int maxFileSize = 15;
                        if (fileSize > maxFileSize) {
                            showSnackbar(this, "File size for free version is limited to " + maxFileSize + " Mb.", "warning", R.id.mainDocumentActivityView);
                            return;
                        }
                        // The task receives the final name and the source uri and runs
                        // asynchronously. The list entry below is added and saved without waiting
                        // for it to finish.
                        ProcessFileTask processFileTask = new ProcessFileTask(this, this.getApplicationContext(), displayFileName, uri);
                        processFileTask.execute("");
                        // The extension is stored as the documentId. Search and sharing treat any
                        // documentId other than "DOC" as a file entry, and the uri's path is kept
                        // alongside the label and the current timestamp.
                        Document doc = new Document(fileExtension, displayFileName, "", "", documentUri, currentTimestamp());
                        documents.add(doc);
                        appState.setDocuments(documents);
                        documentStore.updateDocuments(appState.documents);
                        showSnackbar(this, "File added successfully", "info", R.id.mainDocumentActivityView);
                        logDebug("ADD_FILE_DOCUMENT_EVENT");
                        break;
                    }
                }
            } catch (Exception e) {
                recordCrashLog(ExceptionUtils.getStackTrace(e));
                showSnackbar(this, "Please try with File manager or other option", "warning", R.id.mainDocumentActivityView);
            }
        }
        // Runs for every request code unless one of the file checks above returned early.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back has three outcomes in priority order. In selection mode it clears the selection.
     * Otherwise, once the usage count reaches 5, it shows the rating prompt until that prompt has
     * been asked. Otherwise it confirms logout.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            restartTimer();
            selectionMode = false;
            selectedPositions.clear();
            setAllChecked(false);
            refreshAdapter();
            refreshToolbar();
        } else if (getAppUsageCounter() >= 5 && !prefs.getBoolean("RATE_US_ASKED_FLAG", false)) {
            showRateDialog();
        } else {
            // The automated backup starts with the session password before the logout dialog
            // appears, so it runs whether the user answers yes or no.
            AutomatedBackupThread automatedBackupThread = new AutomatedBackupThread(getApplicationContext(), getInstance().getPassword());
            automatedBackupThread.start();
            new AlertDialog.Builder(this)
                    .setTitle("Confirm Logout?")
                    .setMessage("Do you really want to logout?")
                    .setIcon(R.drawable.logout_icon_red_foreground)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                        setPausedOrExit(false);
                        Bundle bundle = new Bundle();
                        bundle.putString("NORMAL_LOGOUT_EVENT", "NORMAL_LOGOUT_EVENT");
                        logEvent("NORMAL_LOGOUT_EVENT", bundle);
                        setLogoutFlag(true);
                        // EncryptionTask is stored in the inherited encryptTask field and runs the
                        // "encrypt" action after the logout flags are set.
                        encryptTask = new EncryptionTask(this, "encrypt");
                        encryptTask.execute("encrypt");
                        // The interstitial is shown only when the counter reads exactly 3 before
                        // it is incremented. For example, counts 1 and 2 show nothing, count 3
                        // shows the ad and becomes 4.
                        if (getAdsUsageCounter() == 3) {
                            interstitialAd.show();
                        }
                        incrementAdsUsageCounter();
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: layout, banner, session check, shared timer, cleanup of old
        // files, toolbars, list listeners and finally the update manager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        contentView = findViewById(R.id.includeContentDocuments);
        loadBannerAd(null);

        selectionMode = false;


        // Without an active session the screen finishes. finish() does not return from onCreate,
        // so the rest of the setup below still runs on this instance.
        if (!session.active) {
            finish();
            // The login reminder appears only when the screen was opened by a share (ACTION_SEND)
            // intent.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
                AppUtils.showToast(this, "You should be logged in to import files", Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
        // The timer is static and created only while it is null, so one countdown is shared by
        // every later instance in the process. Its length comes from the saved session timeout,
        // and it ticks once a second.
        if (timer == null) {
            timerReady = true;
            timer = new CountDownTimer(PrefsManager.getSessionTimeout(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The warning needs an active session, at least one tick elapsed (remaining
                    // below the full timeout), 10 seconds or less remaining, and timerReady set.
                    // With a 300000 ms timeout, the first tick at 10000 ms or less shows the
                    // dialog once, because timerReady is cleared right away.
                    if (getInstance().active && (getSessionTimeout() > millisUntilFinished) &&
                            (millisUntilFinished <= 10000L) && timerReady) {
                        // While an encryption task is running (state neither FINISHED nor
                        // NOT_STARTED), the countdown is restarted instead of warning the user.
                        if (state == TaskState.FINISHED || state == TaskState.NOT_STARTED) {
                            timerReady = false;
                            // Built on appState.activity, the screen last resumed, because the
                            // timer can outlive the instance that created it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(appState.activity)
                                    .setTitle("Session TimeOut")
                                    .setMessage("Press Ok to continue session")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, (dialog, which) ->
                                    {
                                        // Yes extends the session only if it is still active. No
                                        // does nothing, so the countdown runs on to onFinish.
                                        if (session.active)
                                            restartTimer();
                                    })
                                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                                    });

                            builder.show();
                        } else
                            restartTimer();
                    }
                }

                @Override
                public void onFinish() {
                    // A forced logout leads to InvalidPermissions with FORCE_LOGGED_OUT. The
                    // logout and timer-finished flags are set so that a later onResume also
                    // redirects there.
                    Intent intent = new Intent(appState.activity, InvalidPermissions.class);
                    intent.putExtra("FORCE_LOGGED_OUT", true);
                    setLogoutFlag(true);
                    setTimerFinished(true);
                    // When another screen is in front, the whole task stack is finished. Otherwise
                    // finishing the documents screen in front is enough.
                    if (!(appState.activity instanceof DocumentsActivity)) {
                        appState.activity.finishAffinity();
                    }
                    appState.activity.finish();
                    // selectionMode and setAllChecked belong to the instance that created the
                    // timer, not necessarily to appState.activity.
                    selectionMode = false;
                    setAllChecked(false);
                    appState.activity.startActivity(intent);
                }
            };
            timer.start();

        }


        String exportDir = "exported_json";
        // Empties exported_json of earlier export files. list() returns null when the folder does
        // not exist, hence the check. Only direct entries are deleted, and File.delete does not
        // remove a folder that still has contents.
        File dir = new File(getFilesDir(), exportDir);
        try {
            if (dir.list() != null) {
                for (String fileName : dir.list()) {
                    new File(dir, fileName).delete();
                }
            }
        } catch (Exception e) {
            recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
        invalidateOptionsMenu();
        selectionToolbar = (Toolbar) findViewById(R.id.mySelectionToolbar);
        // The selection toolbar is installed first, then the parent's refreshToolbar runs (super,
        // not this class's override).
        setSupportActionBar(selectionToolbar);
        selectedCountView = (TextView) findViewById(R.id.selectedCount);
        deleteSelectedButton = (ImageView) findViewById(R.id.deleteSelectedBUTTON);
        deselectAllButton = (ImageView) findViewById(R.id.deselectAllImage);
        selectAllButton = (ImageView) findViewById(R.id.selectAllImage);
        super.refreshToolbar();

        listView = findViewById(R.id.documentList);
        addDocumentButton = findViewById(R.id.addDocument);
        addFileButton = findViewById(R.id.addFile);
        // Delete automated backups older than the retention period, always keeping the newest.
        Context context = getApplicationContext();
        // Number of days an automated backup is kept, 7 when the preference is unset.
        long retentionPeriodDays = PrefsManager.prefs.getLong("MAX_DAYS_AUTOMATED_BACKUP", 7);
        try {
            LinkedList<String> paths = listBackupFileNames(context, "zip");
            // A folder lists its files in no set order: oldest first, so the last one is the newest.
            final File zipDir = new File(context.getFilesDir(), "zip_files");
            // Sorted oldest first by lastModified, so the last entry is the newest backup.
            paths.sort(Comparator.comparingLong(name -> new File(zipDir, name).lastModified()));
            if (paths.size() > 0) {
                // The newest backup is taken out of the candidates and so is never deleted,
                // however old it is.
                paths.remove(paths.size() - 1);
            }
            Date currentDate = Calendar.getInstance().getTime();
            for (String path : paths) {
                File zipFileDir = new File(context.getFilesDir(), "zip_files");
                File file = new File(zipFileDir, path);
                long fileCreationTimeMillis = file.lastModified();
                Date fileCreationDate = new Date(fileCreationTimeMillis);
                long timeDiff = currentDate.getTime() - fileCreationDate.getTime();
                // Whole days, truncated. 7 days 23 hours gives 7 and is deleted with a 7-day
                // retention, while 6 days 23 hours gives 6 and is kept. The divisor is 86,400,000,
                // which fits in an int.
                int daysDiff = (int) (timeDiff / (1000 * 60 * 60 * 24));
                if (daysDiff >= retentionPeriodDays) {
                    file.delete();
                    sendLogToFirestore("File Automated backup deleted: " + getUserId() + " :: " + path);
                }
            }
        } catch (Exception exc) {
            sendLogToFirestore(exc.getMessage());
        }
        // A long press works only outside search, because i indexes documents. It toggles that
        // position into or out of the selection and opens selection mode. Returning true consumes
        // the gesture, so no regular click follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String query = searchQuery;
                if (query.isEmpty()) {
                    restartTimer();
                    timerReady = true;
                    // The touched row's document. Its checkedStatus flag is flipped below together
                    // with the position list.
                    Document doc = documents.get(i);
                    if (selectedPositions.contains(i)) {
                        LinkedList<Integer> positions = selectedPositions;
                        // removeSelectedPosition changes the list in place and returns it, so the
                        // reassignment keeps the same list.
                        removeSelectedPosition(DocumentsActivity.this, i, positions);
                        selectedPositions = positions;
                        doc.checkedStatus = false;

                    } else {
                        selectionMode = true;
                        doc.checkedStatus = true;
                        selectedPositions.add(i);
                    }
                    if (selectedPositions.isEmpty()) {
                        selectionMode = false;
                    }
                    refreshToolbar();
                    // The changed document is written back and saved. syncCheckedStatus then
                    // updates the checkboxes without rebuilding the adapter.
                    documents.set(i, doc);
                    appState.setDocuments(documents);
                    documentStore.updateDocuments(documents);
                    syncCheckedStatus(DocumentsActivity.this);
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Any row tap counts as activity and restarts the session countdown.
                restartTimer();

                Document doc;
                String query = searchQuery.toLowerCase();
                switch (query) {
                    case SEARCH: {
                        // In search mode i indexes searchResults. The editor needs the position in
                        // documents, so it is found by matching docUUID, and it stays -1 if no
                        // document matches.
                        doc = searchResults.get(i);
                        Intent intent = new Intent(view.getContext(), DocumentItemActivity.class);

                        int id = -1;
                        LinkedList<Document> list = documents;
                        for (int index = 0; index < list.size(); index++) {
                            if (list.get(index).docUUID.equals(doc.docUUID)) {
                                id = index;
                                break;
                            }
                        }

                        intent.putExtra("docId", id);
                        intent.putExtra("buttonName", "Update Document");
                        intent.putExtra("doc", doc);
                        PrefsManager.setPausedOrExit(true);
                        startActivity(intent);
                        break;
                    }
                    default: {
                        doc = documents.get(i);
                        // In selection mode a tap toggles the row just like a long press.
                        // Otherwise it opens the editor for documents[i].
                        if (selectionMode) {
                            if (selectedPositions.contains(i)) {
                                LinkedList<Integer> positions = selectedPositions;
                                removeSelectedPosition(DocumentsActivity.this, i, positions);
                                selectedPositions = positions;
                                doc.checkedStatus = false;
                            } else {
                                doc.checkedStatus = true;
                                selectedPositions.add(i);
                            }
                            documents.set(i, doc);
                            appState.setDocuments(documents);
                            documentStore.updateDocuments(documents);
                            syncCheckedStatus(DocumentsActivity.this);
                        } else {
                            Intent intent = new Intent(view.getContext(), DocumentItemActivity.class);
                            intent.putExtra("docId", i);
                            intent.putExtra("buttonName", "Update Document");
                            intent.putExtra("doc", doc);
                            PrefsManager.setPausedOrExit(true);
                            startActivity(intent);
                        }
                        // Leaves selection mode once the last selected row has been toggled off.
                        if (selectedPositions.isEmpty()) {
                            selectionMode = false;
                        }
                        break;
                    }
                }
                refreshToolbar();
            }
        });

        addDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsManager.setPausedOrExit(true);
                restartTimer();

                // A blank "DOC" entry with only a timestamp. It is passed to the editor and is not
                // added to documents here.
                Document newDocument = new Document("DOC", "", "", "", "", currentTimestamp());
                Intent intent = new Intent(view.getContext(), DocumentItemActivity.class);
                // The position passed is the current last index, for example 3 with four documents
                // or -1 with none.
                intent.putExtra("docId", documents.size() - 1);
                intent.putExtra("buttonName", "Add Document");
                intent.putExtra("doc", newDocument);
                // Any selection is cleared before the editor opens.
                selectedPositions.clear();
                setAllChecked(false);
                refreshAdapter();
                refreshToolbar();
                startActivity(intent);
            }
        });

        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                restartTimer();
                final Context context = getApplicationContext();
                restartTimer();

                // Opens the system picker for any openable file; its result is handled in the
                // ADD_FILE_TO_CIPHERPAD branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                setPausedOrExit(true);
                try {
                    startActivityForResult(intent, ADD_FILE_TO_CIPHERPAD);
                } catch (Exception e) {
                    recordCrashLog(ExceptionUtils.getStackTrace(e));
                    recordCrashLog(ExceptionUtils.getStackTrace(e));
                    showSnackbar(context, "This file format is not supported. Please try with File manager.", "warning", R.id.mainDocumentActivityView);
                }
            }
        });

        deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartTimer();
                // The scroll position is saved before the confirm dialog so it can be restored
                // after the list is rebuilt.
                firstVisiblePosition = listView.getFirstVisiblePosition();
                confirmDelete();
            }
        });

        deleteSelectedButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                restartTimer();
                Toast toast = Toast.makeText(v.getContext(), "Delete Selected", Toast.LENGTH_SHORT);
                // Shows a tooltip-like toast at the top right, offset by the button's x position.
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, (int) deleteSelectedButton.getX(), 1);
                toast.show();
                return true;
            }
        });
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartTimer();
                selectedPositions.clear();
                setAllChecked(false);
                refreshAdapter();
                refreshToolbar();
                // Restores the scroll position saved by the last delete or menu action.
                listView.setSelection(firstVisiblePosition);
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartTimer();

                // selectionMode is set before setAllChecked, which clears it again when there are
                // no documents to select.
                selectionMode = true;
                setAllChecked(true);
                refreshAdapter();
                refreshToolbar();
                currentMenu = "SELECTION_MENU";
                listView.setSelection(firstVisiblePosition);
            }
        });
        if (appUpdateEnabled) {
            // The application context is preferred, with this activity as the fallback.
            Context appContext = getApplicationContext();
            // Created from the application context, with this activity as the fallback. The info
            // request made here is the appUpdateTask that onResume attaches its handler to.
            appUpdateManager = AppUpdateManagerFactory.create(appContext == null ? this : appContext);
            appUpdateTask = appUpdateManager.getAppUpdateInfo();
            appUpdateManager.registerListener(this);
        }
    }

    /**
     * Removes by list position, through the int overload of remove, not by value. Positions at or
     * past the end are ignored. confirmDelete calls it with 0 to drop the head entry on each pass.
     */
    public final void deselectPosition(int i) {
        if (selectedPositions.size() > 0 && i < selectedPositions.size()) {
            selectedPositions.remove(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int itemId = mi.getItemId();

        boolean isActionHandled = false;

        // Every menu action first saves the scroll position, restarts the session countdown and
        // re-arms the timeout warning.
        firstVisiblePosition = listView.getFirstVisiblePosition();

        restartTimer();
        timerReady = true;
        searchView = (SearchView) mi.getActionView();
        // The shares behind a rewarded ad clear the selection once the ad is shown, so the reward
        // shares this copy.
        final LinkedList<Integer> selection = new LinkedList<>(selectedPositions);

        // Only select-all and deselect-all return true directly. Every other case falls through to
        // the parent's handler.
        switch (itemId) {
            case R.id.action_settings_delete_selected:
                confirmDelete();
                break;
            case R.id.action_settings_select_all:
                selectionMode = true;
                setAllChecked(true);
                refreshAdapter();
                refreshToolbar();
                currentMenu = "SELECTION_MENU";
                listView.setSelection(firstVisiblePosition);

                isActionHandled = true;
                break;
            case R.id.action_settings_deselect_all:
                selectedPositions.clear();
                setAllChecked(false);
                refreshAdapter();
                refreshToolbar();
                listView.setSelection(firstVisiblePosition);

                isActionHandled = true;
                break;
            case R.id.app_bar_search:
                searchView = (SearchView) mi.getActionView();
                // Collapsing the search item returns to the full list. The listeners are attached
                // when the item is selected.
                MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        // Leave search mode and show all documents again
                        searchQuery = "";
                        refreshList();

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }
                };
                mi.setOnActionExpandListener(expandListener);

                SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The text is lowercased here because searchDocuments lowercases only the
                        // document side.
                        searchDocuments(DocumentsActivity.this, newText.toLowerCase());
                        return true;
                    }
                };
                searchView.setOnQueryTextListener(queryListener);
                break;
            // File sharing is unlocked by watching a rewarded ad. The share runs inside
            // onUserEarnedReward, after the code below has already cleared the live selection,
            // which is why it reads the copied selection.
            case R.id.action_share_file: {
                logDebug("FILE_SHARE_DOCUMENT_EVENT");
                setPausedOrExit(true);
                try {
                    RewardedAdCallback rewardCallback = new RewardedAdCallback()
                    {
                        // Tells a close after a reward apart from a close before it, so the
                        // warning appears only when no reward was earned.
                        boolean adShown = false;

                        @Override
                        public void onRewardedAdClosed() {
                            if (!adShown) {
                                showSnackbar(appState.activity, "You need to see add in order to use this Pro Only feature", "warning", R.id.mainDocumentActivityView);
                            }
                            loadRewardedAd();
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            showSnackbar(appState.activity, "You need to see add in order to use this Pro Only feature", "warning", R.id.mainDocumentActivityView);
                            loadRewardedAd();
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            adShown = true;
                            String msgShown;
                            Context context = getApplicationContext();
                            LinkedList<Integer> positions = selection;
                            LinkedList<Document> docList = documents;
                            Activity activity = DocumentsActivity.this;
                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("*/*");
                            ArrayList<Uri> fileUris = new ArrayList<>();

                            int docIndex = 0; // number of selected "DOC" entries that cannot be shared as files
                            // Each selected file entry is resolved to a file in getFilesDir()
                            // named by its label and exposed through the FileProvider authority,
                            // so the receiving app can read it.
                            for (int position : positions) {
                                if (!docList.get(position).documentId.equals("DOC")) {
                                    String fileName = docList.get(position).documentLabel;
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.obtemex.myvaultfree.fileprovider", new File(context.getFilesDir(), fileName));
                                    fileUris.add(contentUri);
                                } else {
                                    docIndex++;
                                }
                            }
                            // With 2 files and 1 "DOC" selected, the toast reports 1 excluded and
                            // 2 files are shared. With only "DOC" entries selected, nothing is
                            // shared and the toast's count is that number.
                            if (docIndex > 0 && fileUris.size() > 0) {
                                msgShown = "document contains file type as 'DOC' and will be removed from sharing";
                                showToast(context, docIndex + " " + msgShown, Toast.LENGTH_LONG, Gravity.CENTER);
                            } else if (fileUris.size() == 0) {
                                msgShown = "Selected documents does not contain shareable file.";
                                showToast(context, docIndex + " " + msgShown, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                            if (fileUris.size() > 0) {
                                intent.putExtra(Intent.EXTRA_STREAM, fileUris);
                                // NEW_TASK is added to the chooser intent before it is started.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                            loadRewardedAd();
                        }

                        @Override
                        public void onRewardedAdOpened() {

                        }
                    };
                    rewardedAd.show(this, rewardCallback);
                } catch (Exception e) {
                    recordCrashLog(ExceptionUtils.getStackTrace(e));
                    showSnackbar(appState.activity, "Unable to load the add on your device. Operation could not be completed or not supported.", "warning", R.id.mainDocumentActivityView);
                }
                // Runs as soon as show() returns or throws, without waiting for the ad's outcome.
                selectionMode = false;
                setAllChecked(false);
                refreshAdapter();
                refreshToolbar();
                break;
            }
            case R.id.action_share_as_plain:
                logDebug("DOC_SHARE_DOCUMENT_EVENT");
                try {
                    setPausedOrExit(true);
                    // Plain-text sharing has no ad gate and runs synchronously, so it can use the
                    // live selectedPositions before the selection is cleared below.
                    shareSelectedAsText(this, selectedPositions, documents, this);
                } catch (BackupFailureException e) {
                    showSnackbar(this, e.getMessage(), "warning", R.id.mainDocumentActivityView);
                }
                selectionMode = false;
                setAllChecked(false);
                refreshAdapter();
                refreshToolbar();
                break;
            // JSON sharing follows the rewarded-ad pattern of file sharing. The copied selection
            // is passed because the live one is cleared right after show().
            case R.id.action_share_as_json: {
                logDebug("DOC_SHARE_DOCUMENT_EVENT");
                setPausedOrExit(true);
                try {
                    RewardedAdCallback rewardCallback = new RewardedAdCallback()
                    {
                        boolean adShown = false;

                        @Override
                        public void onRewardedAdClosed() {
                            if (!adShown) {
                                showSnackbar(appState.activity, "You need to see add in order to use this Pro Only feature", "warning", R.id.mainDocumentActivityView);
                            }
                            loadRewardedAd();
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            showSnackbar(appState.activity, "You need to see add in order to use this Pro Only feature", "warning", R.id.mainDocumentActivityView);
                            loadRewardedAd();
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            adShown = true;
                            shareSelectedAsJson(DocumentsActivity.this, selection, documents, DocumentsActivity.this);
                            loadRewardedAd();
                        }

                        @Override
                        public void onRewardedAdOpened() {

                        }
                    };
                    rewardedAd.show(this, rewardCallback);
                } catch (Exception e) {
                    recordCrashLog(ExceptionUtils.getStackTrace(e));
                    showSnackbar(appState.activity, "Unable to load the add on your device. Operation could not be completed or not supported.", "warning", R.id.mainDocumentActivityView);
                }
                selectionMode = false;
                setAllChecked(false);
                refreshAdapter();
                refreshToolbar();
                break;
            }

            // CSV sharing follows the same pattern. An EncryptionException from the export is
            // shown as a warning instead of ending the callback.
            case R.id.action_share_as_csv: {
                logDebug("DOC_SHARE_DOCUMENT_EVENT");
                setPausedOrExit(true);
                try {
                    RewardedAdCallback rewardCallback = new RewardedAdCallback()
                    {
                        boolean adShown = false;

                        @Override
                        public void onRewardedAdClosed() {
                            if (!adShown) {
                                showSnackbar(appState.activity, "You need to see add in order to use this Pro Only feature", "warning", R.id.mainDocumentActivityView);
                            }
                            loadRewardedAd();
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            showSnackbar(appState.activity, "You need to see add in order to use this Pro Only feature", "warning", R.id.mainDocumentActivityView);
                            loadRewardedAd();
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            adShown = true;
                            try {
                                shareSelectedAsCsv(DocumentsActivity.this, selection, documents, DocumentsActivity.this);
                            } catch (EncryptionException e) {
                                recordCrashLog(ExceptionUtils.getStackTrace(e));
                                showSnackbar(appState.activity, e.getMessage(), "warning", R.id.mainDocumentActivityView);
                            }
                            loadRewardedAd();
                        }

                        @Override
                        public void onRewardedAdOpened() {

                        }
                    };
                    rewardedAd.show(this, rewardCallback);
                } catch (Exception e) {
                    recordCrashLog(ExceptionUtils.getStackTrace(e));
                    showSnackbar(appState.activity, "Unable to load the add on your device. Operation could not be completed or not supported.", "warning", R.id.mainDocumentActivityView);
                }
                selectionMode = false;
                setAllChecked(false);
                refreshAdapter();
                refreshToolbar();
                break;
            }

            case R.id.clipboard_menu_generate_password02:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View layout = getLayoutInflater().inflate(R.layout.dialog_layout_generate_backup, null);
                builder.setView(layout);
                builder.setCancelable(true);
                final Dialog dialog = builder.create();

                // Dialog without a title bar
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.show();

                final CheckBox useAlphabets = (CheckBox) layout.findViewById(R.id.includeAlphabetsCheckbox);
                final CheckBox useNumbers = (CheckBox) layout.findViewById(R.id.includeNumbers);
                final CheckBox useSymbols = (CheckBox) layout.findViewById(R.id.includeSpecialCharacters);
                final EditText useCharacters = layout.findViewById(R.id.includeCharactersTextFiled);
                final Button generatePassword = layout.findViewById(R.id.generatePasswordButton);
                final TextView generatedPassword = layout.findViewById(R.id.generatedPasswordText);
                final TextView infoPsw = layout.findViewById(R.id.TextInfoPsw2);
                final SeekBar seekBarLength = (SeekBar) layout.findViewById(R.id.passwordLength);
                final ScrollView scrollView = layout.findViewById(R.id.dialogGeneratePassword);
                generatedPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard =
                                (ClipboardManager) getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                        // Removes the "Your Password: " prefix and newline if present, so only the
                        // password itself is copied.
                        ClipData clipData = ClipData.newPlainText("Copied Password To Clipboard",
                                generatedPassword.getText().toString().replace("Your Password: " + "\n", ""));
                        clipboard.setPrimaryClip(clipData);
                        AppUtils.showToast(getApplicationContext(), "Password copied to clipboard!", Toast.LENGTH_LONG,
                                Gravity.CENTER);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                generatePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean alphabetsRequired = useAlphabets.isChecked();
                        boolean numbersRequired = useNumbers.isChecked();
                        boolean symbolsRequired = useSymbols.isChecked();
                        String charactersToUse = useCharacters.getText().toString().trim();
                        // Length is the slider's current progress. The same options regenerate a
                        // password on each button press and on every slider move.
                        int pwdLength = seekBarLength.getProgress();
                        String pwd = generatePassword(alphabetsRequired, numbersRequired, symbolsRequired, charactersToUse, pwdLength);
                        generatedPassword.setText(pwd);
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                seekBarLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // The slider text shows the current length and is formatted in the default
                        // locale.
                        String display = String.format("Slide to change password length: Current %d", seekBar.getProgress());
                        infoPsw.setText(display);
                        boolean alphabetsRequired = useAlphabets.isChecked();
                        boolean numbersRequired = useNumbers.isChecked();
                        boolean symbolsRequired = useSymbols.isChecked();
                        String charactersToUse = useCharacters.getText().toString().trim();
                        int pwdLength = seekBarLength.getProgress();
                        String pwd = generatePassword(alphabetsRequired, numbersRequired, symbolsRequired, charactersToUse, pwdLength);
                        generatedPassword.setText(pwd);
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                break;

            case R.id.action_sort_by_date_modified:
                // Each sort reorders the shared documents list in place, saves it to appState and
                // documentStore, then rebuilds the rows.
                Collections.sort(documents, new DocumentDateComparator()); //sorting by modification date
                appState.setDocuments(documents);
                documentStore.updateDocuments(documents);
                refreshAdapter();
                break;
            case R.id.action_sort_by_alphabetically:
                // Natural order of Document, by label.
                Collections.sort(documents); //sorting in natural order, according to the label of document
                appState.setDocuments(documents);
                documentStore.updateDocuments(documents);
                refreshAdapter();
                break;
            case R.id.action_sort_by_doc_type:
                Collections.sort(documents, new DocumentIdComparator()); //sorting by document type
                appState.setDocuments(documents);
                documentStore.updateDocuments(documents);
                refreshAdapter();
                break;
            case R.id.action_logout:
                // The backup starts before the rating check, so it runs even when the rating
                // prompt is shown instead of the logout dialog.
                AutomatedBackupThread automatedBackupThread = new AutomatedBackupThread(getApplicationContext(), getInstance().getPassword());
                automatedBackupThread.start();

                if (getAppUsageCounter() >= 5 && !prefs.getBoolean("RATE_US_ASKED_FLAG", false)) {
                    showRateDialog();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Confirm Logout?")
                            .setMessage("Do you really want to logout?")
                            .setIcon(R.drawable.logout_icon_red_foreground)
                            .setPositiveButton(android.R.string.yes, (di, which) -> {
                                // Same logout as the back button, except the ad counter is handled
                                // before the flags are set and the event is logged.
                                if (getAdsUsageCounter() == 3) {
                                    interstitialAd.show();
                                }
                                incrementAdsUsageCounter();
                                setPausedOrExit(false);
                                setLogoutFlag(true);
                                Bundle bundle = new Bundle();
                                bundle.putString("NORMAL_LOGOUT_EVENT", "NORMAL_LOGOUT_EVENT");
                                logEvent("NORMAL_LOGOUT_EVENT", bundle);

                                encryptTask = new EncryptionTask(this, "encrypt");
                                encryptTask.execute("encrypt");
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
                break;
        }

        if (isActionHandled) {
            return true;
        }

        // return the super implementation if we haven't handled the event
        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onResume() {
        // Records this screen as the current one, which the shared timer uses as the host for its
        // dialog and its forced-logout navigation.
        appState.activity = this;
        PrefsManager.timerFinished = prefs.getBoolean("IS_TIMER_FINISHED", false);
        // A timer that finished while the app was away redirects straight to the forced-logout
        // screen.
        if (PrefsManager.timerFinished) {
            Intent intent = new Intent(appState.activity, InvalidPermissions.class);
            intent.putExtra("FORCE_LOGGED_OUT", true);
            finish();
            startActivity(intent);
        }
        if (!session.active) {
            finish();
            finishAffinity();
        }
        if (session.active) {
            restartTimer();
        }
        // Documents load before decryptStorage runs, and setAllChecked(false) then clears any
        // checkmarks stored with them.
        loadDocuments();
        decryptStorage(this);
        setUiSet(true);
        setAllChecked(false);

        setPausedOrExit(false);
        ActivityResultHandler activityResultHandler = new ActivityResultHandler(this);
        // The handler is attached again on every resume, so each resume reacts to the update info.
        appUpdateTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, activityResultHandler);
        super.onResume();
    }

    @Override
    public void onStart() {
        if (!session.active) {
            finish();
            finishAffinity();
        }
        String message = "";
        String SNACK_BAR_TYPE = "info";
        // The ordinal of the status left by another screen picks the message: 0 added, 1 updated,
        // 2 deleted, following ChangeType's declared order. Any other value shows nothing.
        switch (appState.status.ordinal()) {
            case 0:
                message = "Your document is added successfully";
                break;
            case 1:
                message = "Your document is successfully updated";
                break;
            case 2:
                message = "Your document is deleted successfully";
                SNACK_BAR_TYPE = "delete";
                break;
            default:

        }
        if (!message.isEmpty()) {
            showSnackbar(this, message, SNACK_BAR_TYPE, R.id.mainDocumentActivityView);
        }
        // Reset to NONE so each message is shown only once.
        appState.status = ChangeType.NONE;
        super.onStart();
    }

    /**
     * Copies checkedStatus from documents into checkedStates by position and hands the array to
     * the existing adapter. This refreshes the checkboxes without building a new adapter.
     */
    public static void syncCheckedStatus(DocumentsActivity activity) {
        if (activity.adapter != null && activity.listView != null) {
            int index = 0;
            for (Document doc : documents) {
                activity.checkedStates[index] = doc.checkedStatus;
                index++;
            }
            DocumentsAdapter docAdapter = activity.adapter;
            docAdapter.hiddenFlags = activity.checkedStates;
            docAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Notifies the current adapter, then refreshList replaces it with one built from fresh arrays.
     */
    public final void refreshAdapter() {
        if (adapter != null && listView != null) {
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            refreshList();
        }
    }

    public final void refreshToolbar() {
        // currentMenu decides which menu onCreateOptionsMenu inflates. The selection toolbar also
        // shows the count of selected positions.
        if (selectionMode) {
            invalidateOptionsMenu();
            toolbar.setVisibility(View.GONE);
            selectionToolbar.setVisibility(View.VISIBLE);
            currentMenu = "SELECTION_MENU";
            setSupportActionBar(selectionToolbar);
            String selected = selectedPositions.size() + " Selected";
            selectedCountView.setText(selected);
        } else {
            currentMenu = "MAIN_MENU";
            toolbar.setVisibility(View.VISIBLE);
            selectionToolbar.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Skipped when the list is empty or storage is still encrypted. Selecting adds each index
     * once. Deselecting removes by value through Integer.valueOf, not by position. For example,
     * three documents with selection [1] become [1, 0, 2] after select all.
     */
    public final synchronized void setAllChecked(boolean checked) {
        if (documents != null && documents.size() != 0 && !documentStore.isDocumentEncrypted()) {
            for (int index = 0; index < documents.size(); index++) {
                Document doc = documents.get(index);
                if (checked) {
                    doc.checkedStatus = true;
                    if (!selectedPositions.contains(index))
                        selectedPositions.add(index);
                } else {
                    doc.checkedStatus = false;
                    selectedPositions.remove(Integer.valueOf(index));
                }
                documents.set(index, doc);
            }
            appState.setDocuments(documents);
            documentStore.updateDocuments(documents);
            String selected = selectedPositions.size() + " Selected";
            selectedCountView.setText(selected);
        }
        // Runs even when the loop was skipped, so an empty selection always leaves selection mode.
        if (selectedPositions.isEmpty()) {
            selectionMode = false;
        }
    }

    /**
     * With nothing selected, the same dialog shows a hint, and its Yes button does nothing.
     */
    public void confirmDelete() {
        String title = (selectedPositions.size() == 0) ? NO_DOCUMENT_TO_DELETE : "Confirm Delete";
        String message = (selectedPositions.size() == 0) ? "Please select document to delete" : "Selected documents will be deleted";
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.delete_red_alert_icon_foreground)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (selectedPositions.size() > 0) {
                            // The ascending order is required by the shift arithmetic below, and
                            // the snackbar is shown before any removal.
                            Collections.sort(selectedPositions);
                            String SNACK_BAR_TYPE = "delete";
                            String snackbarMsg = (selectedPositions.size() > 1) ? "Your " + selectedPositions.size() + SUCCESSFULLY_DELETED_SELECTED : "Your " + selectedPositions.size() + ONLY_ONE_SELECTED;
                            showSnackbar(DocumentsActivity.this, snackbarMsg, SNACK_BAR_TYPE, R.id.mainDocumentActivityView);
                            Object[] selPos = selectedPositions.toArray();
                            // When every document is selected, the list is emptied in one step and
                            // cleanUpFiles runs instead of deleting entries one by one.
                            if (selPos.length == documents.size()) {
                                documents.clear();
                                selectedPositions.clear();
                                cleanUpFiles(DocumentsActivity.this);
                            } else {
                                // Indexes in selPos are ascending and refer to positions before
                                // any removal, and each removal moves every later document down by
                                // one. So after `shift` removals the original index minus `shift` is
                                // the current one. Example with 6 documents and selection [1, 3,
                                // 4]: remove 1; then 3 - 1 = 2 removes the original 3; then 4 - 2
                                // = 2 removes the original 4.
                                int shift = 0;
                                for (Object ob : selPos) {
                                    int index = (int) ob;
                                    // earlier removals shift the remaining indexes down
                                    if (shift > 0) {
                                        index = index - shift;
                                    }
                                    // When one selection or one document is left, a negative
                                    // adjusted index is clamped to 0.
                                    if (selectedPositions.size() == 1 || documents.size() == 1) {
                                        if (index < 1) {
                                            shift = 0;
                                            index = 0;
                                        }
                                    }
                                    LinkedList<Document> list = documents;
                                    // Removing the last remaining document clears the list and
                                    // runs cleanUpFiles.
                                    if (list.size() == 1) {
                                        list.clear();
                                        cleanUpFiles(DocumentsActivity.this);
                                    } else if (list.size() != 0 && index >= 0) {
                                        Document doc = list.get(index);
                                        Context context = DocumentsActivity.this;
                                        /*Cleaning up of local stored file*/
                                        context.deleteFile(doc.documentLabel);
                                        DocumentStore fileStatusManager = DocumentStore.getInstance(context);
                                        fileStatusManager.deleteFileStatus(doc.documentLabel);
                                        list.remove(index);
                                    }
                                    documents = list;
                                    // Drops the head of selectedPositions on each pass, so its
                                    // size shrinks with every removal, which the size check above
                                    // reads.
                                    deselectPosition(0);
                                    shift++;
                                }
                            }
                            logDebug("DELETE_DOCUMENT_EVENT");
                            // The result is saved, then setAllChecked(false) clears the flags and
                            // leaves selection mode because the selection is now empty.
                            documentStore.updateDocuments(documents);
                            appState.setDocuments(documents);
                            setAllChecked(false);
                            refreshAdapter();
                            refreshToolbar();
                            listView.setSelection(firstVisiblePosition);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * A list with one element is cleared whatever index is given. Otherwise the index is removed
     * by value, and the same list is returned.
     */
    public static LinkedList removeSelectedPosition(DocumentsActivity activity, int index, LinkedList selectedPositions) {

        if (selectedPositions.size() == 1) {
            selectedPositions.clear();
        } else {
            selectedPositions.remove(Integer.valueOf(index));
        }
        return selectedPositions;
    }

    /**
     * Builds one set of parallel arrays from searchResults in search mode or from documents
     * otherwise. It then installs a new multi-choice adapter with non-focusable items.
     */
    public final synchronized void refreshList() {
        switch (searchQuery) {
            case SEARCH:
                if (searchResults != null && searchResults.size() != 0) {
                    int size = searchResults.size();
                    ids = new String[size];
                    labels = new String[size];
                    dates = new String[size];
                    checkedStates = new boolean[size];
                    int index = 0;
                    for (Document doc : searchResults) {
                        ids[index] = doc.documentId;
                        labels[index] = doc.documentLabel;
                        checkedStates[index] = doc.checkedStatus;
                        try {
                            // A stamp stored as dd-MM-yyyy HH:mm:ss is shown as the day plus a
                            // short month name, in the device's default locale. If parsing fails,
                            // that row's date stays null.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
                            SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                            dates[index] = sdf.format(inputFormat.parse(doc.getDocumentTimeStamp()));
                        } catch (ParseException e) {
                            // On a parse failure the list is emptied, but the loop goes on and the
                            // new adapter below is still installed.
                            recordCrashLog(ExceptionUtils.getStackTrace(e));
                            listView.setEmptyView(findViewById(R.id.emptyElement));
                            listView.clearChoices();
                            listView.setAdapter(null);
                        }
                        index++;
                    }
                    adapter = new DocumentsAdapter(this, ids, labels, dates, checkedStates);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setItemsCanFocus(false);
                    listView.setAdapter(adapter);

                } else {
                    // An empty search result shows the empty view, with its text set to the
                    // no-match message.
                    listView.setEmptyView(findViewById(R.id.emptyElement));
                    listView.clearChoices();
                    listView.setAdapter(null);
                    TextView text = (TextView) findViewById(R.id.emptyElement);
                    text.setText(NO_DOCUMENTS_MATCH_SEARCH);
                }
                break;
            default:
                // Encrypted storage is treated as an empty list: documents is replaced by a new
                // empty list and the empty view is shown.
                if (documents == null || documents.size() == 0 || documentStore.isDocumentEncrypted()) {
                    documents = new LinkedList<>();
                    listView.setEmptyView(findViewById(R.id.emptyElement));
                    listView.clearChoices();
                    listView.setAdapter(null);
                } else {
                    int size = documents.size();
                    ids = new String[size];
                    labels = new String[size];
                    dates = new String[size];
                    checkedStates = new boolean[size];
                    int index = 0;
                    for (Document doc : documents) {
                        ids[index] = doc.documentId;
                        labels[index] = doc.documentLabel;
                        checkedStates[index] = doc.checkedStatus;

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
                            SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                            // Same conversion as in the search branch. A row whose stamp fails to
                            // parse keeps a null date.
                            dates[index] = sdf.format(inputFormat.parse(doc.getDocumentTimeStamp()));
                        } catch (ParseException e) {
                            recordCrashLog(ExceptionUtils.getStackTrace(e));
                        }

                        index++;
                    }
                    adapter = new DocumentsAdapter(this, ids, labels, dates, checkedStates);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setItemsCanFocus(false);
                    listView.setAdapter(adapter);
                }
        }
    }

    /**
     * Reads from storage only when it is not encrypted, making sure the DOCS table exists first.
     * If reading fails, documents keeps its previous contents. A new selection list is created in
     * every case before the rows and toolbar are rebuilt.
     */
    public synchronized void loadDocuments() {
        if (!documentStore.isDocumentEncrypted())
        {
            documentStore.ensureTable("DOCS", true);
            try {
                documents = documentStore.getDocuments();
            } catch (ClubbedEncryptionException e) {
                recordCrashLog(ExceptionUtils.getStackTrace(e));
                showSnackbar(DocumentsActivity.this, e.getMessage(), "warning", R.id.mainDocumentActivityView);
            }
        }

        selectedPositions = new LinkedList<>();
        refreshList();
        refreshToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        int menuRes;

        // The menu is kept in the inherited menu field, and currentMenu, set by refreshToolbar,
        // picks the resource.
        this.menu = m;

        // Any other currentMenu value inflates no menu.
        switch (currentMenu) {
            case "MAIN_MENU":
                menuRes = R.menu.menu_main;
                getMenuInflater().inflate(menuRes, m);
                break;
            case "SELECTION_MENU":
                menuRes = R.menu.menu_selection;
                getMenuInflater().inflate(menuRes, m);
                break;
        }

        return true;
    }

    @Override
    public synchronized void onPause() {
        // Storage is encrypted on every pause, including when the editor or a picker opens.
        // onResume decrypts it again.
        encryptStorage(documentStore, this);
        setUiSet(true);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerListener call in onCreate.
        appUpdateManager.unregisterListener(this);
    }

}
