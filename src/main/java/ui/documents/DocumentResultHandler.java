package ui.documents;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.obtemex.myvaultfree.DocumentsActivity;

public class DocumentResultHandler implements OnSuccessListener<AppUpdateInfo> {

    public final ActivityResultHandler parent;

    @Override
    public void onSuccess(AppUpdateInfo result) {
        AppUpdateInfo info = result;
        if(info.updateAvailability() == 3) {
            DocumentsActivity.startUpdateFlow(this.parent.activity, info, 0);
        }

    }

    public DocumentResultHandler(ActivityResultHandler parent) {
        this.parent = parent;
    }
}
