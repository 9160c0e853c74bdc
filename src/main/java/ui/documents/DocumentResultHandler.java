package ui.documents;

import com.obtemex.myvaultfree.DocumentsActivity;

public class DocumentResultHandler implements d.c.b.d.a.h.b_2 {

    public final ActivityResultHandler parent;

    @Override
    public void a(Object result) {
        d.c.b.d.a.a.a info = (d.c.b.d.a.a.a)result;
        if(info.o() == 3) {
            DocumentsActivity.startUpdateFlow(this.parent.activity, info, 0);
        }

    }

    public DocumentResultHandler(ActivityResultHandler parent) {
        this.parent = parent;
    }
}
