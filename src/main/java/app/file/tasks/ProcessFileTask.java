/*
 * Copies a file selected by content Uri into app storage under the given name, on a background
 * AsyncTask. A progress dialog is shown before the copy and dismissed after it. Its static state
 * moves from STARTED at construction and in onPreExecute, to RUNNING during the copy, to FINISHED
 * afterwards. Unlike the backup tasks, it does not update FileEncryptionManager.state. Exceptions
 * are logged and shown in a snackbar.
 */
package app.file.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtemex.myvaultfree.R;

import app.constants.AppConstants;
import app.files.AppUtils;
import app.files.FileStorage;
import app.logging.AppLogger;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProcessFileTask extends AsyncTask<String, String, String> implements AppConstants {

    public Activity activity;
    public Context context;
    /**
     * Per task, like fileName, so each task copies its own file.
     */
    public Uri fileUri;

    public String fileName = "";

    public String message = "";

    public static TaskState state;

    public ProcessFileTask(Activity activity, Context context, String fileName, Uri fileUri) {
        synchronized (this) {
            this.activity = activity;
            this.fileUri = fileUri;
            this.fileName = fileName;
            this.context = context;
            activityRef = new WeakReference<>(activity);
            // state is static and shared by every instance. Constructing a new task sets it back
            // to STARTED even while another task is running.
            ProcessFileTask.state = TaskState.STARTED;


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
        // If the activity is gone or finishing, no dialog is created and the early return skips
        // super.onPreExecute.
        if (ProcessFileTask.state == TaskState.STARTED) {
            activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            progressDialog = ProgressDialog.show(this.activity, "Processing File", "Wait while we process your file");
        }
        ProcessFileTask.state = TaskState.STARTED;
        super.onPreExecute();
    }


    @Override
    public String doInBackground(String... params) {
        synchronized (this) {
            ProcessFileTask.state = TaskState.RUNNING;
            try {
                // copyUriToFile reports its own failures; anything else it throws is logged here.
                FileStorage.copyUriToFile(context, fileUri, fileName);
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                // The snackbar text is the exception's own message, which can be null, and it is
                // shown from the worker thread.
                AppUtils.showSnackbar(context, e.getMessage(), "warn", R.id.settingsActivityLayout);
            }
            // message is never changed, so onPostExecute always receives an empty string.
            return message;
        }
    }

    @Override
    public void onPostExecute(String s) {
        ProcessFileTask.state = TaskState.FINISHED;
        // progressDialog is null when onPreExecute returned early.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPostExecute(s);
    }


}
