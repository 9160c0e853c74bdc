package app.logging;

import android.content.Context;
import android.widget.Toast;

import d.c.b.b.o.d_2;
import d.c.b.b.o.i_2;

public class ConfigFetchListener implements d_2<Boolean> {
    @Override
    public void a(i_2<Boolean> task) {
        String str;
        boolean successful = task.m();
        Context context = AppLogger.appContext;
        if (successful) {
            task.i().booleanValue();
            str = "Fetch and activate succeeded";
        } else {
            str = "Fetch failed";
        }
        Toast.makeText(context, str, 0).show();
    }

    public ConfigFetchListener(AppLogger appLogger) {
    }
}
