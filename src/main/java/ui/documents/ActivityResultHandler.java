package ui.documents;

import com.obtemex.document.Document;
import com.obtemex.myvaultfree.DocumentsActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;

import java.util.LinkedList;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import app.logging.AppLogger;

public class ActivityResultHandler implements OnSuccessListener<AppUpdateInfo> {

    public final DocumentsActivity activity;

    @Override
    public void onSuccess(AppUpdateInfo result) {
        AppUpdateInfo info = result;
        if(info.installStatus() == 11) {
            DocumentsActivity activity = this.activity;
            LinkedList<Document> documents = DocumentsActivity.documents;
            activity.showUpdateSnackbar();
        } else if(this.activity.appUpdateEnabled && info.updateAvailability() == 2 && info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(0))) {
            DocumentsActivity.startUpdateFlow(this.activity, info, 0);
        } else if(this.activity.appUpdateEnabled && info.updateAvailability() == 3) {
            // re-check the update info once the task succeeds
            try {
                Task<AppUpdateInfo> task = this.activity.appUpdateTask;
                DocumentResultHandler handler = new DocumentResultHandler(this);
                Objects.requireNonNull(task);
                task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, handler);
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            }
        }

    }

    public ActivityResultHandler(DocumentsActivity documentsActivity) {
        this.activity = documentsActivity;
    }
}
