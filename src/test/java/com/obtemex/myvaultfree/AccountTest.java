/*
 * Robolectric tests of registration, login, session timeout, logout with encryption, the
 * back-press exit and the storage-permission screen. They drive the app through the VaultTest
 * helpers open, type, click, snackbar and nextScreen, then check both the visible messages and the
 * shared state in PrefsManager, AppSession and DocumentStore. Several tests chain registration,
 * login and a follow-up screen by opening each new activity from the intent the previous one
 * started.
 */
package com.obtemex.myvaultfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;

import com.obtemex.document.Document;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.auth.PrefsManager;
import app.constants.AppConstants;

public class AccountTest extends VaultTest {

    @Test
    public void registerRefusesBadInput() {
        // Passing null opens the screen without a start intent.
        RegisterActivity register = open(RegisterActivity.class, null);
        // With every field empty, the first click is refused before the passwords are compared.
        click(register, R.id.registerRegisterButton);
        assertEquals("Username or password can not be empty", snackbar(register));
        type(register, R.id.registerUsername, "alice");
        type(register, R.id.registerPassword, "secret1");
        type(register, R.id.cPassword, "secret2");
        click(register, R.id.registerRegisterButton);
        assertEquals("password and confirm password should match", snackbar(register));
        // The leading space makes the username invalid. That error appears on the field, not as a
        // snackbar, and no registration is stored.
        type(register, R.id.registerUsername, " alice");
        // The confirmation now matches, so the username is the only thing left to reject.
        type(register, R.id.cPassword, "secret1");
        click(register, R.id.registerRegisterButton);
        assertNotNull(((EditText) register.findViewById(R.id.registerUsername)).getError());
        assertFalse(PrefsManager.isRegistered());
    }

    @Test
    public void registrationOpensLoginAndClosesItself() {
        RegisterActivity register = open(RegisterActivity.class, null);
        type(register, R.id.registerUsername, "alice");
        type(register, R.id.registerPassword, "secret1");
        type(register, R.id.cPassword, "secret1");
        click(register, R.id.registerRegisterButton);
        assertEquals("Registration success", snackbar(register));
        assertTrue(PrefsManager.isRegistered());
        // Registration hands over to MainActivity. Once a user is registered, the login screen
        // hides its register button, and a newly opened register screen finishes itself at once.
        MainActivity main = open(MainActivity.class, nextScreen(register));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.registerButton).getVisibility());
        assertTrue(open(RegisterActivity.class, null).isFinishing());
    }

    @Test
    public void loginChecksRegistrationFieldsAndCredentials() {
        // This runs before any registration, so the login button only prompts the user to
        // register.
        MainActivity fresh = open(MainActivity.class, null);
        click(fresh, R.id.loginButton);
        assertEquals("You have not registered yet. Please register yourself to use the app.", snackbar(fresh));
        MainActivity main = register("alice", "secret1");
        // nextScreen returns null once its queue is empty, which ends this loop. The null and
        // class checks further down therefore see only intents started by the login clicks.
        while (nextScreen(main) != null) {
            // screens opened before this login
        }
        // With the username empty, the error is set on the field rather than shown in a snackbar.
        click(main, R.id.loginButton);
        assertNotNull(((EditText) main.findViewById(R.id.username)).getError());
        type(main, R.id.username, "alice");
        type(main, R.id.password, "wrong");
        click(main, R.id.loginButton);
        assertEquals("Incorrect username or password", snackbar(main));
        // A wrong password leaves the session inactive and starts no screen.
        assertFalse(AppSession.getInstance().active);
        assertNull(nextScreen(main));
        type(main, R.id.password, "secret1");
        click(main, R.id.loginButton);
        assertEquals("Login successful", snackbar(main));
        assertTrue(AppSession.getInstance().active);
        // A successful login activates the session and starts the documents list.
        assertEquals(DocumentsActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void sessionTimesOut() {
        DocumentsActivity documents = login(register("alice", "secret1"), "alice", "secret1");
        storeDocument(documents, "Bank");
        // The looper idles for 292 seconds, eight short of five minutes, by which point the
        // session warning dialog must be showing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5 * 60 - 8));
        assertTrue(dialogText().contains("Session TimeOut"));
        // Accepting the warning restarts the countdown. Another 60 seconds does not finish it, but
        // a further full five minutes does, which also sets the logout flag.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(PrefsManager.timerFinished);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5 * 60));
        assertTrue(PrefsManager.timerFinished);
        assertTrue(PrefsManager.logoutFlag);
        // The forced logout starts a screen whose intent carries FORCE_LOGGED_OUT.
        // InvalidPermissions shows that as the timed-out message.
        Intent expired = nextScreen(documents);
        assertTrue(expired.getBooleanExtra("FORCE_LOGGED_OUT", false));
        InvalidPermissions screen = open(InvalidPermissions.class, expired);
        assertTrue(texts(screen.findViewById(R.id.permissionRequired)).contains("Session Timed Out"));
        // The documents are encrypted by a background task, so the test waits for it to report
        // FINISHED before checking the store.
        waitFor(() -> PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.FINISHED);
        assertTrue(DocumentStore.getInstance(screen).isDocumentEncrypted());
    }

    @Test
    public void logoutEncryptsAndLoginDecrypts() throws Exception {
        DocumentsActivity documents = login(register("alice", "secret1"), "alice", "secret1");
        File notes = new File(documents.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes());
        // A text document and a file entry named after notes.txt are stored, so logout has both
        // the list and that file to encrypt.
        DocumentsTest.store(new Document("DOC", "Bank", "user", "pw", "note", null), new Document("txt", "notes.txt", "", "", "", null));
        shadowOf(documents).clickMenuItem(R.id.action_logout);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> documents.isFinishing());
        assertFalse(AppSession.getInstance().active);
        // Logout ends the session and drops the password it held.
        assertEquals("", AppSession.getInstance().getPassword());
        assertTrue(DocumentStore.getInstance(documents).isDocumentEncrypted());
        // Only the absence of the plain text is checked; the encrypted bytes themselves are not
        // inspected.
        assertFalse(new String(Files.readAllBytes(notes.toPath())).contains("hello"));

        // Logging in again from a fresh MainActivity decrypts both the list and the file,
        // restoring the original label and content.
        DocumentsActivity again = login(open(MainActivity.class, null), "alice", "secret1");
        assertFalse(DocumentStore.getInstance(again).isDocumentEncrypted());
        assertEquals("Bank", DocumentsActivity.documents.get(0).documentLabel);
        assertEquals("hello", new String(Files.readAllBytes(notes.toPath())));
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = register("alice", "secret1");
        // The first back press only shows the toast and keeps the screen open.
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The ads usage counter rises with these exits: it reads 2 after the two back presses and
        // 3 after the menu exit below.
        assertEquals(2, PrefsManager.getAdsUsageCounter());
        MainActivity other = open(MainActivity.class, null);
        shadowOf(other).clickMenuItem(R.id.action_exit_app);
        assertTrue(other.isFinishing());
        assertEquals(3, PrefsManager.getAdsUsageCounter());
    }

    @Test
    public void deniedStoragePermissionIsReported() {
        MainActivity main = open(MainActivity.class, null);
        // Request code 1 with a denied write permission sends the app to InvalidPermissions. Other
        // screens may be queued before it.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent intent = nextScreen(main);
        // Queued intents are skipped until the permission screen. If that intent were missing,
        // nextScreen would return null and the loop would throw.
        while (!intent.getComponent().getClassName().equals(InvalidPermissions.class.getName())) {
            intent = nextScreen(main);
        }
        InvalidPermissions screen = open(InvalidPermissions.class, intent);
        assertTrue(texts(screen.findViewById(R.id.permissionRequired)).startsWith("Permissions Required!"));
        // Once permission is granted, a newly opened permission screen finishes immediately.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(open(InvalidPermissions.class, null).isFinishing());
    }

    /**
     * Writes a one-document list straight through the store, bypassing the UI, so that
     * sessionTimesOut has something to encrypt.
     */
    static void storeDocument(DocumentsActivity documents, String label) {
        LinkedList<Document> list = new LinkedList<>();
        list.add(new Document("DOC", label, "user", "pw", "note", null));
        DocumentStore.getInstance(documents).updateDocuments(list);
    }
}
