package app.logging;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ConfigFetchListener implements OnCompleteListener<Boolean> {
    @Override
    public void onComplete(Task<Boolean> task) {
        String str;
        boolean successful = task.isSuccessful();
        Context context = AppLogger.appContext;
        if (successful) {
            task.getResult().booleanValue();
            str = "Fetch and activate succeeded";
        } else {
            str = "Fetch failed";
        }
        Toast.makeText(context, str, 0).show();
    }

    public ConfigFetchListener(AppLogger appLogger) {
    }
}
