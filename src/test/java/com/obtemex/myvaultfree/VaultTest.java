/*
 * Serves as the base of the app's Robolectric tests. freshApp() runs before each test and resets
 * the keystore, the permissions, two library caches and the app's static fields. The static
 * helpers drive screens as a user would, by typing, clicking and pressing dialog buttons, and they
 * follow the intents each screen starts. register() and login() chain these helpers. login() keeps
 * the documents screen's controller in documentsScreen, which openFromDocuments() and
 * backToDocuments() then use, so those two must follow a login() in the same test. Helpers that
 * touch the UI end by idling the main looper, so posted work has run before the test checks
 * anything.
 */
package com.obtemex.myvaultfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.auth.AppSession;
import app.auth.BiometricAuthHelper;
import app.auth.BiometricHelper;
import app.auth.DocumentStore;
import app.auth.FileEncryptionManager;
import app.auth.FingerprintAuthCallback;
import app.auth.PrefsManager;
import app.backup.auto.AutomatedBackupThread;
import app.backup.tasks.CreateBackupTask;
import app.backup.tasks.ImportBackupTask;
import app.file.tasks.ProcessFileTask;
import app.constants.AppConstants;
import app.logging.AppLogger;
import app.task.EncryptionTask;
import keystore.AndroidKeyStoreProvider;
import security.fingerprint.FingerprintHelper;

/**
 * Test helpers: the app keeps its state in static singletons, which outlive one test in
 * Robolectric's sandbox, so each test starts them afresh. The app itself is driven through its
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VaultTest {

    @Before
    public void freshApp() throws Exception {
        // The device's keystore, as the platform provides it before the app starts.
        AndroidKeyStoreProvider.install();
        // The user grants the storage permissions the login screen asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.STORAGE_PERMISSIONS);
        // FileProvider caches its roots per process; each test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so access has to be opened. It is static, so get(null) reads it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // An indefinite snackbar of an earlier test would hold back every new one.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        // With the static field null, the next snackbar is handled by a new, empty manager, not
        // one still queued behind an earlier test's snackbar.
        snackbars.set(null, null);
        ShadowSnackbar.shown.clear();
        // A timer left by an earlier test is cancelled before the field is dropped. Null only
        // means that no timer was set.
        if (AppSession.timer != null) {
            AppSession.timer.cancel();
        }
        AppSession.timer = null;
        AppSession.timerReady = true;
        AppSession.instance = null;
        PrefsManager.instance = null;
        PrefsManager.logoutFlag = false;
        PrefsManager.timerFinished = false;
        DocumentStore.instance = null;
        DocumentStore.roomDatabase = null;
        FileEncryptionManager.instance = null;
        FileEncryptionManager.screenSize = null;
        // Task states go back to their starting values. Two of them start at null rather than
        // NOT_STARTED.
        FileEncryptionManager.state = AppConstants.TaskState.NOT_STARTED;
        AppLogger.instance = null;
        BiometricHelper.instance = null;
        BiometricAuthHelper.instance = null;
        FingerprintHelper.instance = null;
        FingerprintAuthCallback.instance = null;
        EncryptionTask.pendingOperations.clear();
        AutomatedBackupThread.isRunning = false;
        CreateBackupTask.state = AppConstants.TaskState.NOT_STARTED;
        ImportBackupTask.state = null;
        ProcessFileTask.state = null;
        // A new list replaces the old one instead of clearing it, so a list an earlier screen
        // still holds is left as it was.
        DocumentsActivity.documents = new LinkedList<>();
        DocumentsActivity.selectedPositions = null;
    }

    static void idle() {
        // Runs only what is already posted to the main looper. Background threads are not waited
        // for.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    static void waitFor(BooleanSupplier condition) {
        // Each round runs posted work, then sleeps for 10 ms. So 1000 rounds give background tasks
        // at least about ten seconds to post their results.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short unnoticed.
                throw new AssertionError(e);
            }
        }
        // A last idle runs callbacks posted by the task's final step, so the final check sees
        // them.
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity activity) {
        idle();
        // Searching the decor view covers the whole window, where the snackbar is attached. The
        // result is null when no snackbar is shown.
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** All text the view and its children show, one line each. */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Buttons are TextViews too, and hidden views are not skipped. For example, a title
        // "Delete?" over an "OK" button gives "Delete?\nOK\n".
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The text of the dialog shown last. */
    static String dialogText() {
        idle();
        // The whole dialog window is read, so the title, message and button labels all appear in
        // the result.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void pressDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app may build either AppCompat's or the platform's AlertDialog, and each class has
        // its own getButton().
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    static Intent nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Skips intents with no component, as StartApp does. The result is null when the screen
        // started nothing more.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, postCreate, resume and visible, as a
        // device does when the screen opens.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Sets the text directly, without key events. Text watchers still fire, because setText()
     * notifies them.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The click listener runs at once, and the idle that follows runs what it posted.
        view.performClick();
        idle();
    }

    /** Registers through the register screen and returns the login screen it opens. */
    static MainActivity register(String username, String password) {
        RegisterActivity register = open(RegisterActivity.class, null);
        type(register, R.id.registerUsername, username);
        type(register, R.id.registerPassword, password);
        type(register, R.id.cPassword, password);
        click(register, R.id.registerRegisterButton);
        // The login screen is built from the intent the register screen started, so it gets
        // whatever extras registration put there.
        return open(MainActivity.class, nextScreen(register));
    }

    /**
     * The controller is kept, not just the activity, so later helpers can move the same screen
     * through its lifecycle.
     */
    static ActivityController<DocumentsActivity> documentsScreen;

    /** Logs in on the login screen and returns the documents screen it opens. */
    static DocumentsActivity login(MainActivity main, String username, String password) {
        type(main, R.id.username, username);
        type(main, R.id.password, password);
        click(main, R.id.loginButton);
        // The documents screen is built from the intent the login screen started and is brought up
        // to resumed.
        documentsScreen = Robolectric.buildActivity(DocumentsActivity.class, nextScreen(main)).setup();
        // The test waits until PrefsManager reports FINISHED, polling as waitFor() does.
        waitFor(() -> PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.FINISHED);
        return documentsScreen.get();
    }

    /** Opens the screen the documents screen started, which then leaves the front. */
    static <T extends Activity> T openFromDocuments(Class<T> screen) {
        T opened = open(screen, nextScreen(documentsScreen.get()));
        // Pausing and then stopping is what Android does to a screen that another full screen
        // covers.
        documentsScreen.pause().stop();
        return opened;
    }

    /** Brings the documents screen back to the front. */
    static DocumentsActivity backToDocuments() {
        // Android uses this same order to bring a stopped screen back to the front.
        documentsScreen.restart().start().resume();
        // The wait is the same as in login(). If the status is still FINISHED from before, it
        // returns at once.
        waitFor(() -> PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.FINISHED);
        return documentsScreen.get();
    }
}
