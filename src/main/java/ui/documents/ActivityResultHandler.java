package ui.documents;

import com.obtemex.document.Document;
import com.obtemex.myvaultfree.DocumentsActivity;

import d.c.b.d.a.h.o;

import java.util.LinkedList;
import java.util.Objects;

public class ActivityResultHandler implements d.c.b.d.a.h.b_2 {

    public final DocumentsActivity activity;

    @Override
    public void a(Object result) {
        d.c.b.d.a.a.a info = (d.c.b.d.a.a.a)result;
        if(info.l() == 11) {
            DocumentsActivity activity = this.activity;
            LinkedList<Document> documents = DocumentsActivity.documentList;
            activity.onUpdateDownloaded();
        } else if(this.activity.inAppUpdateEnabled && info.o() == 2 && info.j(d.c.b.d.a.a.c_2.c(0)) != null) {
            DocumentsActivity.startUpdateFlow(this.activity, info, 0);
        } else if(this.activity.inAppUpdateEnabled && info.o() == 3) {
            // re-check the update info once the task succeeds
            try {
                o<d.c.b.d.a.a.a> task = this.activity.appUpdateInfoTask;
                DocumentResultHandler handler = new DocumentResultHandler(this);
                Objects.requireNonNull(task);
                task.b(d.c.b.d.a.h.d_2.a, handler);
            } catch (Exception e) {
                d.d.a.a.a.c(k.a.a.a.b.a.a(e));
                d.d.a.a.a.c(k.a.a.a.b.a.a(e));
            }
        }

    }

    public ActivityResultHandler(DocumentsActivity documentsActivity) {
        this.activity = documentsActivity;
    }
}
