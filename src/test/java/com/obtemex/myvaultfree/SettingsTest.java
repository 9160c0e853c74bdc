/*
 * Drives the settings screen, fingerprint login, FAQ, in-app update, analytics logging and rate
 * prompt through Robolectric, starting from a logged-in or freshly registered user. openSettings
 * stores the SettingsActivity it launches in the static settings field, which clicked and the
 * snackbar checks then read, so it must run before either. device sets the lock-screen and
 * biometric state that the fingerprint switch depends on. Screen launching, waiting and dialog
 * handling come from the VaultTest helpers.
 */
package com.obtemex.myvaultfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.auth.PrefsManager;

public class SettingsTest extends VaultTest {

    /**
     * The last settings screen opened by openSettings; it is shared so that helpers can read the
     * activities it starts.
     */
    static SettingsActivity settings;

    /**
     * Clicks the settings menu item, launches the intent that click started and returns the
     * fragment hosted in R.id.settings, where preference lookups run.
     */
    static SettingsActivity.SettingsFragment openSettings(DocumentsActivity documents) {
        shadowOf(documents).clickMenuItem(R.id.action_settings);
        settings = open(SettingsActivity.class, nextScreen(documents));
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Performs the preference's click and returns the next intent the settings activity started,
     * or null if the click started none.
     */
    static Intent clicked(SettingsActivity.SettingsFragment fragment, String key) {
        fragment.findPreference(key).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** The device: a secure lock screen (or not) and a usable fingerprint sensor. */
    static void device(boolean secureLockScreen) {
        Context context = RuntimeEnvironment.getApplication();
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Sets both the keyguard-secure and the device-secure flags so either check sees the same
        // answer, then reports biometrics as usable and grants the fingerprint permission.
        shadowOf(keyguard).setIsKeyguardSecure(secureLockScreen);
        shadowOf(keyguard).setIsDeviceSecure(secureLockScreen);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @Test
    public void settingsShowTheUserIdCheckTheTimeoutAndStartTheirIntents() {
        SettingsActivity.SettingsFragment fragment = openSettings(DocumentsTest.loggedIn());
        Preference userId = fragment.findPreference("USER_ID");
        // The summary shows the user id, and clicking it copies the same id to the clipboard.
        assertEquals(PrefsManager.getUserId(), userId.getSummary());
        userId.performClick();
        assertEquals(PrefsManager.getUserId(), DocumentsTest.clipboard(settings));

        EditTextPreference timeout = fragment.findPreference("SESSION_TIMEOUT");
        timeout.performClick();
        // Lets the click's dialog settle before values are fed to the change listener.
        idle();
        // 61 is above the allowed 1 to 60 range, so the listener refuses it and shows a snackbar,
        // and the text keeps its value of 5.
        assertFalse(timeout.callChangeListener("61"));
        assertEquals("Session timeout must be valid value between 1 to 60", snackbar(settings));
        assertEquals("5", timeout.getText());
        // A fraction is refused as well; a whole 10 is accepted and becomes a 600000 ms timeout.
        assertFalse(timeout.callChangeListener("2.5"));
        assertTrue(timeout.callChangeListener("10"));
        assertEquals(10 * 60 * 1000L, (long) PrefsManager.getSessionTimeout());

        // Each link preference is checked by the intent it starts: a feedback form, a share
        // chooser, the store pages of this app and of the paid one, and the disaster-recovery
        // screen.
        assertTrue(clicked(fragment, "FEEDBACK_APP").getData().toString().startsWith("https://docs.google.com/forms/"));
        assertEquals(Intent.ACTION_CHOOSER, clicked(fragment, "SHARE_APP").getAction());
        assertEquals("market://details?id=com.obtemex.myvaultfree", clicked(fragment, "RATE_US").getData().toString());
        assertEquals("market://details?id=com.obtemex.myvaultpaid", clicked(fragment, "PRO_APP").getData().toString());
        assertEquals(DisasterRecoverySettingsActivity.class.getName(),
                clicked(fragment, "DISASTER_RECOVERY_OPTION").getComponent().getClassName());
    }

    @Test
    public void fingerprintTurnedOnLogsInAndTurnedOffForgets() {
        DocumentsActivity documents = DocumentsTest.loggedIn();
        // A secure lock screen is what lets the switch turn on, and it is set here before the
        // settings screen opens.
        device(true);
        SettingsActivity.SettingsFragment fragment = openSettings(documents);
        SwitchPreference fingerprint = fragment.findPreference("ENABLE_FINGER_PRINT");
        fingerprint.performClick();
        // The switch turns on only after the biometric prompt succeeds.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("Finger print authentication enabled", snackbar(settings));
        assertTrue(fingerprint.isChecked());
        // The stored password must not contain the plain login password.
        assertFalse(DocumentStore.getInstance(settings).getPassword().contains("secret1"));

        // Confirming logout finishes the documents screen, so MainActivity can be opened fresh.
        shadowOf(documents).clickMenuItem(R.id.action_logout);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> documents.isFinishing());
        MainActivity main = open(MainActivity.class, null);
        // With a stored password, the login screen shows the fingerprint button and starts the
        // prompt itself, so only a successful scan is needed.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.useFingerprintButton).getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(AppSession.getInstance().active);
        // The session password is the user name joined to the password, here alice followed by
        // secret1.
        assertEquals("alice" + "secret1", AppSession.getInstance().getPassword());
        assertEquals(DocumentsActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        // Clicking the same switch again turns fingerprint off and removes the stored password.
        fingerprint.performClick();
        assertEquals("Finger print authentication disabled", snackbar(settings));
        assertFalse(DocumentStore.getInstance(settings).hasPassword());
    }

    @Test
    public void fingerprintNeedsASecureLockScreen() {
        DocumentsActivity documents = DocumentsTest.loggedIn();
        // Without a secure lock screen the switch stays off and the snackbar asks for one.
        device(false);
        SwitchPreference fingerprint = openSettings(documents).findPreference("ENABLE_FINGER_PRINT");
        fingerprint.performClick();
        assertFalse(fingerprint.isChecked());
        assertTrue(snackbar(settings).startsWith("Please enable  secure lock screen type"));
    }

    @Test
    public void faqListsQuestionsAndOpensAnswers() {
        MainActivity main = register("alice", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_faq);
        FAQ faq = open(FAQ.class, nextScreen(main));
        ListView questions = faq.findViewById(R.id.faqList);
        String[] answers = faq.getResources().getStringArray(R.array.faq_answer_list);
        // The list has one row per entry in the question array.
        assertEquals(faq.getResources().getStringArray(R.array.faq_question_list).length, questions.getAdapter().getCount());
        // Clicking row 1 opens the answer screen, which must show the answer at the same index.
        questions.performItemClick(questions.getAdapter().getView(1, null, questions), 1, 1);
        faqAnswer answer = open(faqAnswer.class, nextScreen(faq));
        assertEquals(answers[1], texts(answer.findViewById(R.id.faqAnswerTextView)).trim());
    }

    @Test
    public void inAppUpdateIsOfferedDownloadedAndInstalled() {
        DocumentsActivity documents = DocumentsTest.loggedIn();
        // FakeAppUpdateManager reports an update with version code 2 and replaces the activity's
        // own manager and task, with the activity registered as its install-state listener.
        FakeAppUpdateManager updates = new FakeAppUpdateManager(documents);
        updates.setUpdateAvailable(2);
        documents.appUpdateManager = updates;
        updates.registerListener(documents);
        documents.appUpdateTask = updates.getAppUpdateInfo();
        // The pause and resume cycle makes the activity read the replaced task, after which the
        // update confirmation must be showing.
        documentsScreen.pause().resume();
        idle();
        assertTrue(updates.isConfirmationDialogVisible());
        // Accepting, downloading and completing the update lead to the snackbar offering
        // installation; a failed install then shows the retry message.
        updates.userAcceptsUpdate();
        updates.downloadStarts();
        updates.downloadCompletes();
        idle();
        assertEquals("An update has just been downloaded.", snackbar(documents));
        documents.findViewById(R.id.snackbar_action).performClick();
        assertTrue(updates.isInstallSplashScreenVisible());
        updates.installFails();
        idle();
        assertEquals("Update failed. We will try next time! No worries.", snackbar(documents));
    }

    @Test
    public void eventsAndCrashLogsReachTheStandIns() {
        MainActivity main = register("alice", "secret1");
        // Waits for the fetch started by registration to report failure, so the analytics checks
        // run after registration's work has finished.
        waitFor(() -> ShadowToast.showedToast("Fetch failed"));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(main);
        assertEquals(PrefsManager.getUserId(), analytics.userId);
        type(main, R.id.username, "alice");
        type(main, R.id.password, "wrong");
        // A wrong password makes decryption fail, which writes a crash log tagged with
        // CryptoUtil.decrypt and a Firestore log entry carrying the user id.
        click(main, R.id.loginButton);
        String crash = FirebaseCrashlytics.getInstance().logs.get(FirebaseCrashlytics.getInstance().logs.size() - 1);
        assertTrue(crash.startsWith("CRASH_ANALYTICS_LOG_TAG: CryptoUtil.decrypt:"));
        java.util.List<Map<String, Object>> logs = FirebaseFirestore.getInstance().collection("myvaultlogsprod").documents;
        assertEquals(PrefsManager.getUserId(), logs.get(logs.size() - 1).get("userid"));
        type(main, R.id.password, "secret1");
        click(main, R.id.loginButton);
        // A successful password login records the normal-login event.
        assertTrue(analytics.eventNames.contains("NORMAL_LOGIN_EVENT"));
    }

    @Test
    public void rateDialogIsOfferedOnceAfterFiveUses() {
        MainActivity main = register("alice", "secret1");
        // Four logins here plus the one through login make five uses, the point at which logout
        // offers the rate dialog in place of the logout confirmation.
        for (int use = 1; use < 5; use++) {
            type(main, R.id.username, "alice");
            type(main, R.id.password, "secret1");
            click(main, R.id.loginButton);
        }
        DocumentsActivity documents = login(main, "alice", "secret1");
        shadowOf(documents).clickMenuItem(R.id.action_logout);
        String rate = dialogText();
        assertTrue(rate.contains("Enjoying My Vault?") && rate.contains("Rate!") && rate.contains("Feedback"));
        // After the dialog is dismissed with the neutral button, the next logout shows the plain
        // confirmation, so the rate dialog is offered only once.
        pressDialog(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(documents).clickMenuItem(R.id.action_logout);
        assertTrue(dialogText().contains("Confirm Logout?"));
    }
}
