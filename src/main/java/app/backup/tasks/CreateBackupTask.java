/*
 * Builds a backup zip on a background AsyncTask while a progress dialog is shown, then reports the
 * outcome in a snackbar. Its state is kept in a static field that is mirrored into
 * FileEncryptionManager.state. The constructor sets it to STARTED, doInBackground sets it to
 * RUNNING and onPostExecute sets it to FINISHED. The value returned by BackupUtils.createBackupZip
 * is stored in the static result and checked afterwards to pick one of three messages. The
 * skipped-file list on the FileEncryptionManager instance is read there and then replaced with an
 * empty list.
 */
package app.backup.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obtemex.myvaultfree.R;

import app.auth.FileEncryptionManager;
import app.constants.AppConstants;
import app.files.AppUtils;
import app.files.BackupUtils;
import app.util.StringHelper;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class CreateBackupTask extends AsyncTask<String, String, String> implements AppConstants {

    public Activity activity;
    public Context context;


    /**
     * This field is static, so constructing another task replaces the path that any earlier task
     * will read in doInBackground.
     */
    public static String backupPath;
    public static String result = "";

    public String message = "";

    public static TaskState state = TaskState.NOT_STARTED;

    public CreateBackupTask(Activity activity, Context context, String backupPath) {
        synchronized (this) {
            this.activity = activity;
            this.context = context;
            this.backupPath = backupPath;
            // A weak reference keeps the task from holding the activity alive. onPreExecute reads
            // it back before showing the dialog.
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
        // The constructor has already set STARTED, so the dialog is normally shown. If the
        // activity is gone or finishing, the early return also skips the state lines and
        // super.onPreExecute below, and progressDialog stays null.
        if (CreateBackupTask.state == TaskState.STARTED) {
            activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            progressDialog = ProgressDialog.show(this.activity, "Create Backup", "Wait while we are creating backup");
        }
        CreateBackupTask.state = TaskState.STARTED;
        FileEncryptionManager.state = TaskState.STARTED;
        super.onPreExecute();
    }


    @Override
    public String doInBackground(String... params) {
        synchronized (this) {
            FileEncryptionManager.state = state = TaskState.RUNNING;
            // onPostExecute treats a result that contains the word Exception as a failure. Any
            // other result is appended to the success message.
            result = BackupUtils.createBackupZip(activity, context, backupPath);
            // message is never changed, so onPostExecute always receives an empty string.
            return message;
        }
    }

    @Override
    public void onPostExecute(String s) {
        FileEncryptionManager.state = state = TaskState.FINISHED;
        final LinkedList<String> pendingFiles = FileEncryptionManager.getInstance().pendingFiles;
        // Skipped files take priority over the result check. For example, with 2 pending files the
        // text reads "Few (2) large files…" followed by the list's toString, and it is shown as
        // info even if result reports an exception.
        if (pendingFiles != null && pendingFiles.size() > 0) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Backup Created successfully");
            stringBuilder.append("\n");
            stringBuilder.append("Few (").append(pendingFiles.size()).append(") large files have to be skipped");
            stringBuilder.append("\n");
            stringBuilder.append("as backup format is not supported on this device.");
            stringBuilder.append("\n");
            stringBuilder.append(pendingFiles);
            AppUtils.showSnackbar(context, stringBuilder.toString(), "info", R.id.settingsActivityLayout);
        } else if (result.contains("Exception")) {
            AppUtils.showSnackbar(context, StringHelper.newBuilder("Backup creation failed ").append(result).toString(), "warning", R.id.settingsActivityLayout);
        } else {

            AppUtils.showSnackbar(context, StringHelper.newBuilder("Backup Created successfully: ").append(result).toString(), "info", R.id.settingsActivityLayout);
        }
        // The list is reset so that the next backup starts with no skipped files carried over.
        FileEncryptionManager.getInstance().pendingFiles = new LinkedList<>();
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPostExecute(s);

    }

}
