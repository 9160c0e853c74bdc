/*
 * Runs the settings screen. The activity puts a preference fragment into its layout, and each
 * preference handler restarts the session timer, logs an event, or opens another screen. A picked
 * backup file comes in through onActivityResult and the static importBackupFile. That method
 * copies the file into the zip directory and asks for a password before starting ImportBackupTask.
 * Turning on fingerprint login stores the session password in DocumentStore and then starts a
 * cipher-backed scan, using either the FingerprintManager dialog or BiometricPrompt. The static
 * fields are shared between these callbacks, and onPause and onResume encrypt and decrypt storage
 * around the time the screen is visible.
 */
package com.obtemex.myvaultfree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.auth.AppSession;
import app.auth.BiometricAuthHelper;
import app.auth.BiometricHelper;
import app.auth.DocumentStore;
import app.auth.FingerprintAuthCallback;
import app.auth.PrefsManager;
import security.fingerprint.FingerprintHelper;
import app.backup.tasks.ImportBackupTask;
import app.constants.AppConstants;
import ui.documents.FingerprintCancelListener;
import app.model.DocumentDetails;
import app.files.AppUtils;
import app.files.BackupUtils;
import app.files.FileStorage;
import app.logging.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Its static fields are written by dialog and preference callbacks and read back by later
 * callbacks, so they outlive any single dialog.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Replaced each time a fingerprint dialog is built, so it holds the helper from the most
     * recent dialog; it stays null until one has been built in this process.
     */
    public static FingerprintHelper fingerprintAuth;
    /**
     * Set by the import button's click handler, from either the session's login password or the
     * typed text, and then handed to ImportBackupTask.
     */
    public static String password;
    /**
     * Snapshot of the stored timeout, taken when the timeout preference is clicked and before its
     * edit dialog opens; a rejected edit writes this value back.
     */
    public static String sessionTimeout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any returning result counts as user activity, so the session timer restarts before the
        // result is looked at.
        AppSession.restartTimer();
        // Only a successful result for request code 17 is imported; cancelled picks and other
        // codes just go to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 17) {
            importBackupFile(this, resultData);
        }
        // Called in every case, so fragments hosted here still get results for their own requests.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Copies the backup file picked for request code 17 into the zip directory and asks for its
     * password. Both this screen and DisasterRecoverySettingsActivity, which starts the picker,
     * hand their result here.
     */
    public static void importBackupFile(AppCompatActivity activity, Intent resultData) {
            try {
                Uri uri = resultData.getData();
                String uriPath = uri.getPath();
                ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
                String type = activity.getContentResolver().getType(uri);
                // Queries the picked document only to learn its display name; moveToNext places
                // the cursor on the first row before the name column is read.
                Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
                String authority = uri.getAuthority();
                List<String> columns = Arrays.asList(cursor.getColumnNames());
                cursor.moveToNext();
                int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                String fileName = cursor.getString(nameIndex);
                cursor.close();
                FileStorage.getFileExtension(fileName);
                // Reads the whole document into memory, and only then writes the copy.
                byte[] bytes = AppUtils.readStream(new FileInputStream(pfd.getFileDescriptor()));
                File fileDirectory = FileStorage.getZipDir(activity.getApplicationContext());
                // getName keeps only the last path segment of the display name, so
                // "a/b/backup.zip" becomes "backup.zip" inside the zip directory.
                File backupFile = new File(fileDirectory, new File(fileName).getName());
                // Resolves the target and requires that its real parent is the zip directory. For
                // a name of "..", the canonical file is the directory above the zip directory, its
                // parent is one level higher still, and the name is rejected at 107.
                File parentDirectory = backupFile.getCanonicalFile().getParentFile();
                if (parentDirectory == null || !parentDirectory.equals(fileDirectory.getCanonicalFile())) {
                    throw new IllegalArgumentException("Invalid file name: " + fileName);
                }
                // Overwrites any earlier file with the same name in the zip directory.
                FileOutputStream fileOutputStream = new FileOutputStream(backupFile);
                fileOutputStream.write(bytes);
                fileOutputStream.close();
                // Reuses the create-backup layout and relabels its text and button for import at
                // 122 and 123.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                View customView = activity.getLayoutInflater().inflate(R.layout.create_backup_layout, null);
                EditText passwordInput = customView.findViewById(R.id.cbPassword);
                TextView textInfo = customView.findViewById(R.id.cbTextInfo);
                CheckBox useLoginPassword = customView.findViewById(R.id.useLoginPassword);
                Button importButton = customView.findViewById(R.id.createBackupButton);
                dialogBuilder.setView(customView);
                dialogBuilder.setCancelable(true);
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                textInfo.setText("Enter password to import and decrypt backup.");
                importButton.setText("Import");
                // Checking "use login password" hides the password field and its hint; INVISIBLE
                // keeps their space so the dialog does not resize.
                useLoginPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            passwordInput.setVisibility(View.INVISIBLE);
                            textInfo.setVisibility(View.INVISIBLE);
                        } else {
                            textInfo.setVisibility(View.VISIBLE);
                            passwordInput.setVisibility(View.VISIBLE);
                        }
                    }
                });
                importButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The password source is decided at click time from the checkbox's current
                        // state, not when the box is toggled.
                        if (useLoginPassword.isChecked()) {
                            password = AppSession.getInstance().getPassword();
                        } else {
                            password = passwordInput.getText().toString();
                        }
                        // On an empty password the dialog stays open with an error on the field;
                        // the task starts and the dialog closes only for a non-empty password.
                        if (password.isEmpty()) {
                            passwordInput.setError("Password should not be empty");
                        } else {
                            // The task gets the bare file name, matching the copy just written
                            // into the zip directory, together with the chosen password.
                            new ImportBackupTask(activity, activity.getApplicationContext(), backupFile.getName(), password).execute("");
                            dialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showSnackbar(activity, "This file format is not supported. Please try with File manager.", "warning", R.id.settingsActivityLayout);
            }
    }

    @Override
    public void onBackPressed() {
        // Marks the app as paused or exiting before the dispatcher handles back; onCreate clears
        // this flag at 169 when the screen is built.
        PrefsManager.setPausedOrExit(true);
        getOnBackPressedDispatcher().onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        PrefsManager.setPausedOrExit(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace, not add, so a restored fragment in the container is swapped out rather than
        // stacked under a second copy.
        transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onPause() {
        DocumentStore documentStore = DocumentStore.getInstance(getApplicationContext());

        // Storage is encrypted as the screen leaves the foreground, and decrypted again in
        // onResume before the superclass resumes.
        AppUtils.encryptStorage(documentStore, this);
        super.onPause();
    }

    @Override
    public void onResume() {
        DocumentStore documentStore = DocumentStore.getInstance(getApplicationContext());
        AppUtils.decryptStorage(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the preference tree from root_preferences, backed by the named SharedPreferences
     * file, and attaches one listener per preference.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements AppConstants {

        public Preference userIdPreference;
        public Preference feedbackPreference;
        public Preference ratePreference;
        public Preference sharePreference;
        public EditTextPreference sessionTimeoutPreference;
        public Preference proAppPreference;
        public SwitchPreference fingerprintPreference;
        public Preference disasterRecoveryPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager preferenceManager = getPreferenceManager();
            // The file name is set before preferences are inflated, so their values load from and
            // persist to that file.
            preferenceManager.setSharedPreferencesName("com.obtemex.myvaultfree");
            addPreferencesFromResource(R.xml.root_preferences);
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Each key must exist in root_preferences; findPreference returns null for a missing
            // key, and the listener setup below would then throw.
            userIdPreference = findPreference("USER_ID");
            sharePreference = findPreference("SHARE_APP");
            feedbackPreference = findPreference("FEEDBACK_APP");
            ratePreference = findPreference("RATE_US");
            sessionTimeoutPreference = findPreference("SESSION_TIMEOUT");
            proAppPreference = findPreference("PRO_APP");
            fingerprintPreference = findPreference("ENABLE_FINGER_PRINT");
            disasterRecoveryPreference = findPreference("DISASTER_RECOVERY_OPTION");

            // The user id is shown as the summary, and a click copies the same value to the
            // clipboard.
            userIdPreference.setSummary(PrefsManager.getUserId());
            userIdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied UserId to clipboard", PrefsManager.getUserId());
                    clipboard.setPrimaryClip(clip);
                    AppUtils.showToast(getContext(), "Copied UserId to clipboard", Toast.LENGTH_LONG, Gravity.CENTER);
                    return true;
                }
            });

            feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    BackupUtils.openFeedbackForm(getContext());
                    Bundle params = new Bundle();
                    params.putString("SETTINGS_FEEDBACK_EVENT", "SETTINGS_FEEDBACK_EVENT");
                    AppLogger.logEvent("SETTINGS_FEEDBACK_EVENT", params);
                    return true;
                }
            });

            sessionTimeoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    // Reads the current value before the user edits it; "5" is used when nothing
                    // is stored yet.
                    sessionTimeout = PrefsManager.prefs.getString("SESSION_TIMEOUT", "5");
                    AppSession.restartTimer();
                    return true;
                }
            });

            sessionTimeoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    AppSession.restartTimer();
                    // Only whole numbers from 1 to 60 inclusive pass. For example, "60" passes,
                    // "0" and "61" fail the range, and "abc" throws NumberFormatException, which
                    // is logged and treated as invalid.
                    boolean isValid = false;
                    String value = String.valueOf(newValue);
                    try {
                        long parsedTimeOut = Long.parseLong(value);
                        if (parsedTimeOut > 0 && parsedTimeOut <= 60) {
                            isValid = true;
                        }
                    } catch (Exception e) {
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                    }
                    if (!isValid) {
                        AppUtils.showSnackbar(getContext(), "Session timeout must be valid value between 1 to 60",
                                "warning", R.id.settingsActivityLayout);
                        // On rejection the field and the stored value both go back to the snapshot
                        // taken at 256, and returning false stops the preference from saving
                        // newValue.
                        sessionTimeoutPreference.setText(sessionTimeout);
                        PrefsManager.prefs.edit().putString("SESSION_TIMEOUT", sessionTimeout).apply();
                        return false;
                    }
                    String newSessionTimeout = String.valueOf(newValue);
                    // Writes the accepted value directly as well; the new timeout is applied only
                    // at the next login, as the snackbar says.
                    PrefsManager.prefs.edit().putString("SESSION_TIMEOUT", newSessionTimeout).apply();
                    AppUtils.showSnackbar(getContext(), "Session Timeout will reflect on next login",
                            "info", R.id.settingsActivityLayout);
                    return true;
                }
            });

            sharePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    Bundle params = new Bundle();
                    params.putString("SETTINGS_SHARE_EVENT", "SETTINGS_SHARE_EVENT");
                    AppLogger.logEvent("SETTINGS_SHARE_EVENT", params);
                    // Set before leaving the app for the share chooser, as the rate and pro
                    // handlers also do.
                    PrefsManager.setPausedOrExit(true);
                    Activity activity = getActivity();
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "My Vault");
                        String appName = "com.obtemex.myvaultfree";
                        // The store link is built from the package id hard-coded on the line
                        // above.
                        String appLink = "https://play.google.com/store/apps/details?id=" + appName;
                        String message = "\nLet me recommend you this application\n\n" + appLink + "\n\n";
                        share.putExtra(Intent.EXTRA_TEXT, message);
                        activity.startActivity(Intent.createChooser(share, "choose one"));
                    } catch (Exception e) {
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                    }
                    return true;
                }
            });

            ratePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    Bundle params = new Bundle();
                    params.putString("SETTINGS_RATE_EVENT", "SETTINGS_RATE_EVENT");
                    AppLogger.logEvent("SETTINGS_RATE_EVENT", params);
                    PrefsManager.setPausedOrExit(true);
                    BackupUtils.openPlayStoreListing(getActivity(), getContext());
                    return true;
                }
            });


            proAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    PrefsManager.setPausedOrExit(true);
                    Activity activity = getActivity();
                    // Tries the market scheme first; if no app handles it, the catch opens the
                    // same listing as a web URL.
                    Uri uri = Uri.parse("market://details?id=com.obtemex.myvaultpaid");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // These flags open the store page in its own task, which is not kept in this
                    // app's history.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.obtemex.myvaultpaid"));
                        activity.startActivity(marketIntent);
                    }
                    return true;
                }
            });

            // A FingerprintPreferenceListener is used rather than a plain listener, so the
            // BiometricPrompt path can pass this same object to FingerprintCancelListener.
            fingerprintPreference.setOnPreferenceChangeListener(new FingerprintPreferenceListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    // newValue is turned into a string and parsed, so only "true", in any letter
                    // case, turns the feature on.
                    boolean fingerPrintAuthEnabled = Boolean.parseBoolean(String.valueOf(newValue));
                    if (fingerPrintAuthEnabled) {
                        // checkAvailability reports an API level, whether biometrics can be used,
                        // and a message that is shown when they cannot.
                        DocumentDetails availability = BiometricHelper.checkAvailability();
                        int apiVersion = availability.apiLevel;
                        if (availability.available) {
                            // Levels 23 to 27 take the FingerprintManager dialog, and everything
                            // else goes to BiometricPrompt.
                            if (apiVersion >= 23 && apiVersion <= 27) {// API 23 to 27 use FingerprintManager
                                CancellationSignal cancellationSignal = new CancellationSignal();
                                FingerprintManager fingerprintManager = (FingerprintManager) BiometricHelper.biometricManager;
                                // The session password is stored before the scan starts; if the
                                // dialog is cancelled or the cipher cannot start, it is deleted
                                // again.
                                DocumentStore.getInstance(SettingsFragment.this.getContext()).insertPassword(AppSession.getInstance().getPassword(), false);
                                showFingerPrintAuthDialog(fingerprintManager, cancellationSignal);
                            } else {
                                // Reached when the reported level is outside 23 to 27 but the
                                // device runs below API 28, where BiometricPrompt is not
                                // available. The switch is turned off, the stored password and key
                                // are removed, a new encrypt cipher is set up, and false leaves
                                // the preference unchanged.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    PrefsManager.setFingerprintEnabled(false);
                                    fingerprintPreference.setChecked(false);
                                    DocumentStore.getInstance(SettingsFragment.this.getContext()).deletePassword();
                                    fingerprintAuth.deleteKey();
                                    fingerprintAuth.initCipher(Cipher.ENCRYPT_MODE);
                                    AppUtils.showSnackbar(SettingsFragment.this.getContext(), "Finger print authentication not supported ", "warning", R.id.settingsActivityLayout);
                                    return false;
                                }

                                // The main executor delivers BiometricPrompt callbacks on the UI
                                // thread.
                                Executor executor = ContextCompat.getMainExecutor(getContext());
                                CancellationSignal cancellationSignal = new CancellationSignal();
                                DocumentStore.getInstance(SettingsFragment.this.getContext()).insertPassword(AppSession.getInstance().getPassword(), false);
                                showFingerPrintAuthDialog(executor, cancellationSignal, this);
                            }
                        } else {
                            // When biometrics are unavailable, the feature is switched off, any
                            // stored password is removed, and the reason from checkAvailability is
                            // shown.
                            PrefsManager.setFingerprintEnabled(false);
                            fingerprintPreference.setChecked(false);
                            DocumentStore.getInstance(SettingsFragment.this.getContext()).deletePassword();
                            AppUtils.showSnackbar(SettingsFragment.this.getContext(), availability.message, "warning", R.id.settingsActivityLayout);
                            return false;
                        }

                    } else {
                        // Turning the switch off deletes the stored password, so fingerprint login
                        // has nothing to unlock.
                        DocumentStore.getInstance(SettingsFragment.this.getContext()).deletePassword();
                        fingerprintPreference.setChecked(false);
                        AppUtils.showSnackbar(SettingsFragment.this.getContext(), "Finger print authentication disabled",
                                "info", R.id.settingsActivityLayout);
                    }
                    // Returning true saves the switch's new value; on the enable path, a later
                    // cancel or cipher failure unchecks it again.
                    return true;
                }
            });
            openDisasterRecoveryPreference();
        }

        /**
         * The fingerprint switch's change listener. A cancelled scan reaches its owner through
         * FingerprintCancelListener.
         */
        public abstract class FingerprintPreferenceListener implements Preference.OnPreferenceChangeListener {
            /**
             * Lets code that holds only this listener reach the enclosing fragment, for example
             * the cancel handler built at 489.
             */
            public final SettingsFragment owner = SettingsFragment.this;
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            return super.onPreferenceTreeClick(preference);
        }

        private void openDisasterRecoveryPreference() {
            disasterRecoveryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent myIntent = new Intent(getContext(), DisasterRecoverySettingsActivity.class);
                    // Throws if the fragment is no longer attached rather than starting the
                    // activity without a host.
                    startActivity(myIntent);
                    return true;
                }
            });
        }

        /**
         * FingerprintManager path: shows this app's own dialog and starts authentication with a
         * cipher ready for encryption.
         */
        private void showFingerPrintAuthDialog(FingerprintManager fingerprintManager,
                                               CancellationSignal cancellationSignal) {
            Activity activity = getActivity();
            Context context = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View layout = activity.getLayoutInflater().inflate(R.layout.fingerprint_auth_ui, null);
            builder.setView(layout);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            // The no-title feature must be requested before the dialog's content is shown, so it
            // is requested right after create.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            // The helper is bound to this dialog and cancellation signal and stored in the shared
            // static field, replacing any earlier helper.
            fingerprintAuth = FingerprintHelper.getInstance(dialog, cancellationSignal);
            fingerprintAuth.activity = getActivity();
            fingerprintAuth.context = getContext();
            final FingerprintAuthCallback fingerprintAuthCallback = FingerprintAuthCallback.getInstance();

            TextView fingerPrintMessage = layout.findViewById(R.id.fingerPrintMessage);
            fingerPrintMessage.setText("Please authenticate using finger print to enable the feature.");

            // If initCipher fails, the key is treated as invalidated by a lock or enrolment
            // change: no dialog is shown, and the stored password and the switch are cleared.
            if (fingerprintAuth.initCipher(Cipher.ENCRYPT_MODE)) {
                dialog.show();
                // The cipher is wrapped in a CryptoObject, so it is only usable once
                // authentication succeeds.
                fingerprintAuthCallback.startAuthentication(fingerprintManager, new FingerprintManager.CryptoObject(fingerprintAuth.cipher));
            } else {
                DocumentStore.getInstance(SettingsFragment.this.getContext()).deletePassword();
                fingerprintPreference.setChecked(false);
                AppUtils.showSnackbar(SettingsFragment.this.getContext(), "We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.",
                        "warning", R.id.settingsActivityLayout);
            }
            // A back press or an outside tap cancels the dialog; that cancel disables the feature,
            // stops the scan through the signal, and deletes the stored password.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PrefsManager.setFingerprintEnabled(false);
                    fingerprintPreference.setChecked(false);
                    fingerprintAuth.cancellationSignal.cancel();
                    DocumentStore.getInstance(SettingsFragment.this.getContext()).deletePassword();
                }
            });
        }

        /**
         * BiometricPrompt path: the AlertDialog is built and given to the helper but never shown
         * here, because BiometricAuthHelper runs the system prompt on the given executor.
         */
        private void showFingerPrintAuthDialog(Executor executor,
                                               CancellationSignal cancellationSignal,
                                               FingerprintPreferenceListener changeListener) {
            Activity activity = getActivity();
            Context context = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View layout = activity.getLayoutInflater().inflate(R.layout.fingerprint_auth_ui, null);
            builder.setView(layout);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            fingerprintAuth = FingerprintHelper.getInstance(dialog, cancellationSignal);
            fingerprintAuth.activity = getActivity();
            fingerprintAuth.context = getContext();
            if (fingerprintAuth.initCipher(Cipher.ENCRYPT_MODE)) {
                BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(fingerprintAuth.cipher);
                BiometricAuthHelper.getInstance().authenticate(cryptoObject, executor);
                // A cancelled scan signal is routed to FingerprintCancelListener together with the
                // change listener, which carries its owning fragment.
                fingerprintAuth.cancellationSignal.setOnCancelListener(new FingerprintCancelListener(changeListener));
            } else {
                // Same cipher-failure handling as the older path: the stored password is deleted,
                // the switch is unchecked, and the user is warned.
                DocumentStore.getInstance(SettingsFragment.this.getContext()).deletePassword();
                fingerprintPreference.setChecked(false);
                AppUtils.showSnackbar(SettingsFragment.this.getContext(), "We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.",
                        "warning", R.id.settingsActivityLayout);
            }
        }
    }
}
