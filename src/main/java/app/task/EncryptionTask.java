/*
 * Runs storage encryption or decryption on an AsyncTask: onPreExecute shows a progress dialog on
 * the UI thread, doInBackground calls FileEncryptionManager and DocumentStore, and onPostExecute
 * either logs out after encryption or reloads documents after decryption. The run is recorded as a
 * task status in PrefsManager, moving through NOT_STARTED, STARTED, RUNNING and FINISHED, and
 * AppUtils reads that status to decide whether a new task may start. Mode, dialog texts, the
 * resolved activity and the operation queue are static, so every instance shares them and the most
 * recently constructed task sets them.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.obtemex.myvaultfree.DocumentsActivity;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.auth.FileEncryptionManager;
import app.auth.PrefsManager;
import app.backup.auto.AutomatedBackupThread;
import app.constants.AppConstants;
import app.files.BackupUtils;
import app.logging.AppLogger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * EncryptionTask is an AsyncTask that encrypts/decrypts files in the app.
 */
public class EncryptionTask extends AsyncTask<String, String, String> implements AppConstants {
    // mode encrypt/decrypt
    public static String mode;
    /**
     * Dialog texts set by the constructor; an unrecognised mode leaves the previous values in
     * place.
     */
    public static String progressTitle;
    public static String progressMessage;
    /**
     * Set in onPreExecute from activityRef and used by the background and post-execute steps; it
     * is null if the activity was already gone.
     */
    public static Activity currentActivity;
    /**
     * Operations waiting for enqueue to execute, shared by all instances.
     */
    public static Queue<String> pendingOperations = new LinkedList<>();
    public ProgressDialog progressDialog;
    public WeakReference<Activity> activityRef;
    public String errorMessage;

    /**
     * EncryptionTask constructor.
     *
     * @param activity Activity to show progress.
     * @param mode     encryption/decryption mode.
     */
    public EncryptionTask(Activity activity, String mode) {
        synchronized (this) {
            // Resetting the status here is what lets enqueue and onPreExecute proceed with this
            // new task.
            PrefsManager.setAsyncTaskStatus(AppConstants.TaskState.NOT_STARTED);
            activityRef = new WeakReference<>(activity);
            // Mode is static and read later by onPostExecute, so the mode of the latest
            // constructed task applies.
            EncryptionTask.mode = mode;

            switch (mode.toLowerCase()) {
                case "encrypt":
                    progressTitle = "Encrypting your storage";
                    progressMessage = "Wait while we encrypt your storage";
                    break;

                case "decrypt":
                    progressTitle = "Decrypting your storage";
                    progressMessage = "Wait while we decrypt your storage";
                    break;

                default:
                    // DO nothing
                    break;
            }
        }
    }

    /**
     * Adds the operation to the queue and executes the task
     * once no other task is started or running.
     */
    public synchronized void enqueue(String operation) {
        pendingOperations.add(operation);
        // Loops until the queue is empty, re-reading the task status on each pass and executing
        // the head only while the status is FINISHED or NOT_STARTED; right after construction the
        // status is NOT_STARTED, so the first pass executes.
        while (pendingOperations.size() != 0) {
            if (PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.FINISHED || PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.NOT_STARTED) {
                execute(pendingOperations.poll());
            }
        }
    }

    /**
     * Get activity from weak reference.
     * Create progressDialog with proper message based on task.
     */
    @Override
    public void onPreExecute() {
        // Only a task whose status is still NOT_STARTED claims the run and shows the dialog; no
        // dialog appears if the activity is gone or finishing.
        if (PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.NOT_STARTED) {
            PrefsManager.setAsyncTaskStatus(AppConstants.TaskState.STARTED);
            currentActivity = activityRef.get();
            if ((currentActivity == null) || currentActivity.isFinishing()) {
                return;
            }
            progressDialog = ProgressDialog.show(currentActivity, progressTitle, progressMessage);
        }
        super.onPreExecute();
    }

    /**
     * Performs the requested operation ("encrypt" or "decrypt").
     *
     * @param params the operation to perform.
     * @return error message, if any.
     */

    @Override
    public String doInBackground(String... params) {
        synchronized (this) {
            // Runs on a background thread; errorMessage stays null on success, so a null result
            // means no exception was caught.
            PrefsManager.setAsyncTaskStatus(AppConstants.TaskState.RUNNING);
            publishProgress("Sleeping...");
            try {
                switch (params[0]) {
                    case "encrypt":
                        // Encryption handles files first, then documents unless the store already
                        // reports them encrypted; decryption runs the same steps in reverse order.
                        FileEncryptionManager.getInstance().encryptFiles(currentActivity);
                        if (!DocumentStore.getInstance(null).isDocumentEncrypted()) {
                            DocumentStore.getInstance(currentActivity).encryptDocuments();
                        }
                        break;
                    case "decrypt":
                        DocumentStore.getInstance(currentActivity).decryptDocuments();
                        FileEncryptionManager.getInstance().decryptFiles(currentActivity);
                        break;
                    default:
                        // Not supported
                        break;
                }
            } catch (Exception err) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(err));
                errorMessage = err.getMessage();
            }
            return errorMessage;
        }
    }

    /**
     * Logs out after encryption if requested, or imports shared files after decryption.
     *
     * @param errorMessage error message.
     */
    @Override
    public void onPostExecute(String errorMessage) {
        // FINISHED is set first so a following encryptStorage or decryptStorage call can start a
        // new task.
        PrefsManager.setAsyncTaskStatus(AppConstants.TaskState.FINISHED);
        switch (mode.toLowerCase()) {
            case "encrypt":
                // The logout flag is refreshed from the stored LOGOUT_FLAG preference before it is
                // checked.
                PrefsManager.setLogoutFlag(PrefsManager.prefs.getBoolean("LOGOUT_FLAG", false));
                if (PrefsManager.logoutFlag) {
                    AppSession.getInstance().clearSession();
                    PrefsManager.setPausedOrExit(false);
                    FileEncryptionManager.getInstance().registrationShown = false;
                    int i = 0;
                    // Waits for a running automated backup in 100 ms steps, at most 100 times, so
                    // logout is delayed by up to 10 seconds.
                    while (AutomatedBackupThread.isRunning && i < 100) {
                        try {
                            // while a backup is running, wait up to 10 seconds
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // Do nothing
                        }
                        i++;
                    }
                    boolean isDocumentsActivity = false;
                    if (currentActivity instanceof DocumentsActivity) {
                        isDocumentsActivity = true;
                    }
                    currentActivity.finish();
                    // Outside DocumentsActivity, finishAffinity also closes the activities below
                    // it in the same task.
                    if (!isDocumentsActivity) {
                        currentActivity.finishAffinity();
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            case "decrypt":
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // After decryption only DocumentsActivity imports a shared file and reloads
                    // its list; errors here are logged and otherwise ignored.
                    if (currentActivity instanceof DocumentsActivity) {
                        BackupUtils.importSharedFile(currentActivity, null);
                        ((DocumentsActivity) currentActivity).loadDocuments();
                    }

                } catch (Exception err) {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(err));
                }
                break;
            default:
                // Not supported
                break;
        }
        super.onPostExecute(errorMessage);
    }

    @Override
    public void onProgressUpdate(String... values) {
        // This message is never shown to the user
        super.onProgressUpdate();
    }

}
