/*
 * On any click, asks the activity's Play app update manager to complete a downloaded flexible
 * update, which installs it and restarts the app.
 */
package ui.documents;

import android.view.View;

import com.obtemex.myvaultfree.DocumentsActivity;

public final class DocumentsClickListener implements View.OnClickListener {

    public final DocumentsActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.appUpdateManager.completeUpdate();
    }

    public DocumentsClickListener(DocumentsActivity activity) {
        this.activity = activity;
    }
}
