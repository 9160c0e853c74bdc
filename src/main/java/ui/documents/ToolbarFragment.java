package ui.documents;

import com.obtemex.myvaultfree.ToolbarActivity;

public class ToolbarFragment extends d.c.b.b.a.b0.d_2 {

    @Override
    public void b() {

    }

    @Override
    public void a(int code){
    }

    public ToolbarFragment(ToolbarActivity activity){
    }
}
