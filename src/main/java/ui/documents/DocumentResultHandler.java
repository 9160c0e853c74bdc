/*
 * Second-stage listener on the activity's update task: when the refreshed info still reports a
 * developer-triggered update in progress, it restarts the flexible update flow on the parent's
 * activity, and it ignores every other state.
 */
package ui.documents;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.obtemex.myvaultfree.DocumentsActivity;

public class DocumentResultHandler implements OnSuccessListener<AppUpdateInfo> {

    public final ActivityResultHandler parent;

    @Override
    public void onSuccess(AppUpdateInfo info) {
        if(info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            DocumentsActivity.startUpdateFlow(this.parent.activity, info, AppUpdateType.FLEXIBLE);
        }

    }

    public DocumentResultHandler(ActivityResultHandler parent) {
        this.parent = parent;
    }
}
