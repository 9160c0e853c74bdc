/*
 * Restores app data from a backup file on a background AsyncTask while a progress dialog is shown.
 * It chooses between restoreBackup and restoreZipBackup from the text of the path. It shows a
 * success or failure snackbar from doInBackground itself, not from onPostExecute. Its static state
 * is mirrored into FileEncryptionManager.state, moving through STARTED, RUNNING and FINISHED.
 * backupPath and password are static, so any running instance uses the values given to the most
 * recently constructed task.
 */
package app.backup.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obtemex.myvaultfree.R;

import app.auth.AppSession;
import app.auth.FileEncryptionManager;
import app.constants.AppConstants;
import app.files.AppUtils;
import app.files.BackupUtils;
import app.logging.AppLogger;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ImportBackupTask extends AsyncTask<String, String, String> implements AppConstants {

    public Activity activity;

    public static String backupPath = "";

    public static String password;

    public String message = "";

    public static TaskState state;

    public ImportBackupTask(Activity activity, Context context, String backupPath, String password) {
        synchronized (this) {
            this.activity = activity;
            this.backupPath = backupPath;
            this.password = password;
            activityRef = new WeakReference<>(activity);
            FileEncryptionManager.state = state = TaskState.STARTED;

        }
    }

    public ProgressDialog progressDialog;
    public WeakReference<Activity> activityRef;

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate();
    }

    @Override
    public void onPreExecute() {
        // If the activity is gone or finishing, the return skips the state updates and super call
        // below, and no dialog is shown.
        if (ImportBackupTask.state == TaskState.STARTED) {
            activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            progressDialog = ProgressDialog.show(this.activity, "Importing", "Wait while we import from backup");
        }
        ImportBackupTask.state = TaskState.STARTED;
        FileEncryptionManager.state = TaskState.STARTED;
        super.onPreExecute();
    }


    @Override
    public String doInBackground(String... params) {
        synchronized (this) {
            AppSession.restartTimer();
            ImportBackupTask.state = FileEncryptionManager.state = TaskState.RUNNING;
            try {
                // A path containing the .mvbackup marker goes to restoreBackup. Any other path,
                // including a null or empty one, goes to restoreZipBackup with the same arguments.
                if (backupPath != null && !backupPath.isEmpty()) {
                    if (backupPath.contains("-MyVaultBackup.mvbackup")) {
                        BackupUtils.restoreBackup(this.activity, backupPath, password);
                    } else {
                        BackupUtils.restoreZipBackup(this.activity, backupPath, password);
                    }
                } else {
                    BackupUtils.restoreZipBackup(this.activity, backupPath, password);
                }
                // This is reached only when the chosen restore call returns without throwing. It
                // runs on the worker thread.
                AppUtils.showSnackbar(this.activity, "Import Successful: " + backupPath, "info", R.id.settingsActivityLayout);

            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                // The snackbar text is the exception's own message, which can be null.
                AppUtils.showSnackbar(this.activity, e.getMessage(), "warning", R.id.settingsActivityLayout);
            }
            return message;
        }
    }

    @Override
    public void onPostExecute(String s) {
        ImportBackupTask.state = FileEncryptionManager.state = TaskState.FINISHED;
        // progressDialog is null when onPreExecute returned early.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPostExecute(s);
    }


}
