/*
 * Decides what to do with the Play in-app update info reported for the documents screen. A
 * finished download shows the activity's update snackbar. An available update that allows the
 * flexible type starts the flexible flow. An update already in progress registers
 * DocumentResultHandler on the activity's appUpdateTask, so the flow restarts on the main thread
 * once that task succeeds. The last two cases run only while the activity's appUpdateEnabled is
 * true.
 */
package ui.documents;

import com.obtemex.myvaultfree.DocumentsActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import app.logging.AppLogger;

public class ActivityResultHandler implements OnSuccessListener<AppUpdateInfo> {

    public final DocumentsActivity activity;

    @Override
    public void onSuccess(AppUpdateInfo info) {
        // Checked first and not gated by appUpdateEnabled, so a completed download is offered even
        // when updates are turned off.
        if(info.installStatus() == InstallStatus.DOWNLOADED) {
            this.activity.showUpdateSnackbar();
        } else if(this.activity.appUpdateEnabled && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))) {
            DocumentsActivity.startUpdateFlow(this.activity, info, AppUpdateType.FLEXIBLE);
        } else if(this.activity.appUpdateEnabled && info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // re-check the update info once the task succeeds
            try {
                Task<AppUpdateInfo> task = this.activity.appUpdateTask;
                DocumentResultHandler handler = new DocumentResultHandler(this);
                // Throws NullPointerException when appUpdateTask is null, and the catch below
                // records it in the crash log.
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
