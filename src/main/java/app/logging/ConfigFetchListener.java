/*
 * Receives the result of the remote config fetchAndActivate started in AppLogger.run() and shows a
 * short toast saying whether it succeeded.
 */
package app.logging;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ConfigFetchListener implements OnCompleteListener<Boolean> {
    @Override
    public void onComplete(Task<Boolean> task) {
        String message;
        boolean successful = task.isSuccessful();
        // The toast uses the context stored by the first AppLogger constructor.
        Context context = AppLogger.appContext;
        if (successful) {
            task.getResult().booleanValue();
            message = "Fetch and activate succeeded";
        } else {
            message = "Fetch failed";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public ConfigFetchListener(AppLogger appLogger) {
    }
}
