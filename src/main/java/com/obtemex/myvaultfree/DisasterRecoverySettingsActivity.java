/*
 * Runs the disaster-recovery backup screen: the activity inflates its layout, places
 * BackupSettingsFragment in it and receives the result of the file picker that the fragment
 * launches. The fragment loads its preferences from an XML resource and looks up seven of them by
 * key. It attaches listeners that create, share, delete and import password-protected zip backups,
 * set how many days automated backups are kept, and delete every automated backup. The list
 * preferences are refilled with the current zip file names on each tap, and the chosen name is
 * acted on in their change listeners. The create and import dialogs write the chosen password into
 * the static backupPassword before they start their background task, and most handlers restart the
 * session timer first.
 */
package com.obtemex.myvaultfree;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.auth.AppSession;
import app.auth.PrefsManager;
import app.backup.tasks.CreateBackupTask;
import app.backup.tasks.ImportBackupTask;
import app.constants.AppConstants;
import app.files.AppUtils;
import app.files.BackupUtils;
import app.files.FileStorage;
import app.logging.AppLogger;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DisasterRecoverySettingsActivity extends AppCompatActivity  {

    /**
     * Holds the password of the latest create or import request. Both dialogs in the fragment
     * assign it just before they pass it to their task. Because it is static, the value stays
     * after the dialog and this activity instance are gone.
     */
    public static String backupPassword;

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * The backup file picker (request code 17) is started from this screen; its result is imported
     * as on the settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        AppSession.restartTimer();
        if (resultCode == Activity.RESULT_OK && requestCode == 17) {
            SettingsActivity.importBackupFile(this, resultData);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disaster_recovery_settings_activity);
        // Cleared when the screen is created. The import-from-file handler sets it to true just
        // before it leaves for the picker.
        PrefsManager.setPausedOrExit(false);
        // The fragment fills the frame layout. replace removes any fragment already in that
        // container, such as one the framework restored after the activity was recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.disaster_recover_settings_frame_layout, new BackupSettingsFragment())
                .commit();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, hence the check. When
        // the bar is present, no up arrow is shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Keeps the looked-up preferences in fields so the anonymous listeners can refresh their own
     * entries and text.
     */
    public static class BackupSettingsFragment extends PreferenceFragmentCompat implements AppConstants {

        public Preference createBackupPreference;
        public ListPreference shareBackupPreference;
        public ListPreference deleteBackupPreference;
        public ListPreference importBackupPreference;
        public Preference importBackupFromFilePreference;
        public EditTextPreference maxDaysPreference;
        public Preference clearAllBackupsPreference;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager preferenceManager = getPreferenceManager();
            // The name is set before the resource is loaded, so these preferences read and persist
            // their values in the shared preferences file named "A" rather than in the default
            // file.
            preferenceManager.setSharedPreferencesName("A");
            addPreferencesFromResource(R.xml.disaster_recovery_preferences);
            setPreferencesFromResource(R.xml.disaster_recovery_preferences, rootKey);
            // Each findPreference returns null if its key is missing from the XML, and the
            // listener setup below would then throw. The keys here must match the resource.
            createBackupPreference = findPreference("CREATE_BACKUP");
            shareBackupPreference = findPreference("SHARE_BACKUP");
            deleteBackupPreference = findPreference("DELETE_BACKUP");
            importBackupPreference = findPreference("IMPORT_FROM_BACKUP");
            importBackupFromFilePreference = findPreference("IMPORT_BACKUP_FROM_FILE");
            maxDaysPreference = findPreference("MAX_DAYS_AUTOMATED_BACKUP");
            clearAllBackupsPreference = findPreference("CLEAR_ALL_AUTOMATED_BACKUPS");


            // Create backup: ask for a password and run the backup task.
            createBackupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The event is recorded before the try block, so the tap is logged even if
                    // building the dialog fails.
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("SETTINGS_BACKUP_CREATE_EVENT", "SETTINGS_BACKUP_CREATE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_CREATE_EVENT", eventBundle);
                    try {
                        AppSession.restartTimer();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        // The dialog uses a custom layout with a password field, an info text, a
                        // checkbox to reuse the login password and a create button. The builder's
                        // own buttons are not used.
                        View view = getLayoutInflater().inflate(R.layout.create_backup_layout, null);
                        EditText passwordInput = view.findViewById(R.id.cbPassword);
                        TextView infoText = view.findViewById(R.id.cbTextInfo);
                        CheckBox useLoginPasswordCheckBox = view.findViewById(R.id.useLoginPassword);
                        Button createButton = view.findViewById(R.id.createBackupButton);

                        builder.setView(view);
                        builder.setCancelable(true);
                        final AlertDialog dialog = builder.create();
                        // requestFeature must run before the window gets its content, which show
                        // adds. Calling it after show makes the window throw, so the order of
                        // these two lines matters.
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();

                        useLoginPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                // INVISIBLE hides the field and the text but keeps their space, so
                                // the dialog does not change size when the box is toggled.
                                int visibility = isChecked ? View.INVISIBLE : View.VISIBLE;
                                passwordInput.setVisibility(visibility);
                                infoText.setVisibility(visibility);
                            }
                        });

                        createButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With the box checked, the session's login password is used and
                                // the typed text is ignored. For example, a checked box and an
                                // empty field still yield the login password.
                                backupPassword = useLoginPasswordCheckBox.isChecked() ? AppSession.getInstance().getPassword() : passwordInput.getText().toString();
                                // An empty password leaves the dialog open with an error on the
                                // field. Only a non-empty password starts the task and dismisses
                                // the dialog.
                                if (backupPassword.isEmpty()) {
                                    passwordInput.setError("Password should not be empty");
                                } else {
                                    CreateBackupTask task = new CreateBackupTask(getActivity(), getContext(), backupPassword);
                                    task.execute("");
                                    dialog.dismiss();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions thrown while building or showing the dialog are logged with
                        // their full stack trace and shown as a warning snackbar. Returning true
                        // still marks the click as handled.
                        AppLogger.sendLogToFirestore("create_backup_preference.setOnPreferenceClickListener:onPreferenceClick:" + ExceptionUtils.getStackTrace(e));
                        AppUtils.showSnackbar(getContext(), "Error creating backup: " + e.getMessage(), "warning", R.id.settingsActivityLayout);
                    }
                    return true;
                }
            });
            shareBackupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_SHARE_EVENT", "SETTINGS_BACKUP_SHARE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_SHARE_EVENT", bundle);

                    AppSession.restartTimer();
                    // Rebuilt on each tap so the list matches the zip files present at that
                    // moment. Entries and values hold the same names, so the change listener
                    // receives a file name.
                    String[] backupNames = BackupUtils.listFileNamesOrPlaceholder(getContext(), "zip");
                    shareBackupPreference.setEntries(backupNames);
                    shareBackupPreference.setEntryValues(backupNames);
                    return true;
                }
            });
            shareBackupPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_SHARE_EVENT", "SETTINGS_BACKUP_SHARE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_SHARE_EVENT", bundle);

                    // A value that contains "No Files Found" is skipped, so picking that entry
                    // shares nothing. Returning true still stores the selection.
                    if (!String.valueOf(newValue).contains("No Files Found")) {
                        File backupFile = BackupUtils.findFileByName(String.valueOf(newValue), getContext(), "zip");
                        Activity activity = getActivity();
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("*/*");
                        // An ArrayList of Uri objects,
                        // so we can pass it to android.intent.extra.STREAM
                        final ArrayList<Uri> files = new ArrayList<>();
                        // FileProvider turns the private file into a content URI that can be
                        // handed to another app. The authority must match the provider declared
                        // for the app, or getUriForFile throws IllegalArgumentException.
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "com.obtemex.myvaultfree.fileprovider", backupFile);
                        files.add(contentUri);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, files);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(shareIntent);
                    }
                    return true;
                }
            });

            deleteBackupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_DELETE_EVENT", "SETTINGS_BACKUP_DELETE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_DELETE_EVENT", bundle);

                    // Refreshed on each tap in the same way as the share list, so only zips that
                    // exist at that moment can be chosen for deletion.
                    String[] backupNames = BackupUtils.listFileNamesOrPlaceholder(getContext(), "zip");
                    deleteBackupPreference.setEntries(backupNames);
                    deleteBackupPreference.setEntryValues(backupNames);
                    return true;
                }
            });
            deleteBackupPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_DELETE_EVENT", "SETTINGS_BACKUP_DELETE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_DELETE_EVENT", bundle);

                    if (!String.valueOf(newValue).contains("No Files Found")) {
                        // The unzip directory is emptied as soon as a real backup is chosen,
                        // before the confirmation, so it is cleared even if the user then answers
                        // no.
                        FileStorage.clearUnzipDir(getContext());
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Confirm Delete Backup?");
                        builder.setMessage("Selected Backup will be deleted permanently");
                        builder.setIcon(R.drawable.delete_red_alert_icon_foreground);
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The file is looked up again by name only when the user
                                    // confirms. Any exception from the lookup or the delete is
                                    // logged and shown as a warning instead of leaving the click
                                    // handler.
                                    File backupFile = BackupUtils.findFileByName(String.valueOf(newValue), getContext(), "zip");
                                    backupFile.delete();
                                    AppUtils.showSnackbar(getContext(), "Backup " + backupFile.getName() + " delete successfully: ", "info", R.id.settingsActivityLayout);
                                } catch (Exception e) {
                                    AppLogger.sendLogToFirestore("delete_backup_list_preference.setOnPreferenceChangeListener:onPreferenceChange: " + ExceptionUtils.getStackTrace(e));
                                    AppUtils.showSnackbar(getContext(), "Error deleting Backup." , "warning", R.id.settingsActivityLayout);
                                }
                            }
                        });
                        // A null listener makes the no button just close the dialog and leave the
                        // file in place.
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.show();
                    }
                    return true;
                }
            });
            importBackupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_IMPORT_EVENT", "SETTINGS_BACKUP_IMPORT_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_IMPORT_EVENT", bundle);

                    // The unzip directory is emptied on the tap and again on selection, so each
                    // import starts without files left from an earlier extraction.
                    FileStorage.clearUnzipDir(getContext());
                    String[] backupNames = BackupUtils.listFileNamesOrPlaceholder(getContext(), "zip");
                    importBackupPreference.setEntries(backupNames);
                    importBackupPreference.setEntryValues(backupNames);
                    return true;
                }
            });
            importBackupPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_IMPORT_EVENT", "SETTINGS_BACKUP_IMPORT_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_IMPORT_EVENT", bundle);
                    try {
                        FileStorage.clearUnzipDir(getContext());

                        if (!String.valueOf(newValue).contains("No Files Found")) {
                            String selectedBackup = String.valueOf(newValue);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                            // Reuses the create-backup layout, so the same ids are read. The text
                            // and the button label are changed below to fit an import.
                            View view = getLayoutInflater().inflate(R.layout.create_backup_layout, null);
                            EditText passwordInput = view.findViewById(R.id.cbPassword);
                            TextView infoText = view.findViewById(R.id.cbTextInfo);
                            CheckBox useLoginPasswordCheckBox = view.findViewById(R.id.useLoginPassword);
                            Button importButton = view.findViewById(R.id.createBackupButton);

                            builder.setView(view);
                            builder.setCancelable(true);
                            final AlertDialog dialog = builder.create();
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.show();

                            infoText.setText("Enter password to import and decrypt backup.");
                            importButton.setText("Import");

                            useLoginPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                    // Same visibility rule as the create dialog: checking the box
                                    // hides the field and the hint but keeps their space.
                                    if (isChecked) {
                                        passwordInput.setVisibility(View.INVISIBLE);
                                        infoText.setVisibility(View.INVISIBLE);
                                    } else {
                                        infoText.setVisibility(View.VISIBLE);
                                        passwordInput.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            importButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Same password rule as the create dialog: a checked box takes
                                    // the session's login password, otherwise the typed text is
                                    // used, and an empty result keeps the dialog open with an
                                    // error.
                                    backupPassword = useLoginPasswordCheckBox.isChecked() ? AppSession.getInstance().getPassword() : passwordInput.getText().toString();
                                    if (backupPassword.isEmpty()) {
                                        passwordInput.setError("Password should not be empty");
                                    } else {
                                        // The selected name, captured in a final local, tells the
                                        // task which zip to import and decrypt with the chosen
                                        // password.
                                        ImportBackupTask task = new ImportBackupTask(getActivity(), getContext(), selectedBackup, backupPassword);
                                        task.execute("");
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Exceptions thrown while clearing the directory or building the dialog
                        // are logged with their stack trace and reported in a warning snackbar.
                        // The selection is still stored because the method returns true.
                        AppLogger.sendLogToFirestore("import_from_existing_backup.setOnPreferenceChangeListener:onPreferenceChange: " + ExceptionUtils.getStackTrace(e));
                        AppUtils.showSnackbar(getContext(), "Error in Importing backup: " + e.getMessage(), "warning", R.id.settingsActivityLayout);
                    }


                    return true;
                }
            });

            importBackupFromFilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSession.restartTimer();
                    AppLogger.logDebug("SETTINGS_BACKUP_IMPORT_FROM_FILE_EVENT");
                    Activity activity = getActivity();
                    Context context = getContext();

                    AppSession.restartTimer();
                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.setType("*/*");
                    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

                    // Set to true just before the app leaves for the picker. The activity's
                    // onCreate sets it back to false.
                    PrefsManager.setPausedOrExit(true);

                    try {
                        // Started through the activity rather than the fragment, so the result
                        // reaches the activity's onActivityResult with request code 17 unchanged.
                        activity.startActivityForResult(fileIntent, 17);
                    } catch (Exception e) {
                        // If no app can handle the intent, startActivityForResult throws
                        // ActivityNotFoundException, which is caught here. The stack trace is
                        // recorded and a snackbar suggests using a file manager.
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                        AppUtils.showSnackbar(context, "This file format is not supported. Please try with File manager.", "warning", R.id.mainDocumentActivityView);
                    }
                    return true;
                }
            });

            maxDaysPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AppSession.restartTimer();
                    long days = PrefsManager.prefs.getLong("MAX_DAYS_AUTOMATED_BACKUP", 7L);
                    return true;
                }
            });

            maxDaysPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    // days starts at 0, so input that cannot be parsed falls through to the range
                    // check and is rejected there.
                    long days = 0;


                    try {
                        days = Long.parseLong(String.valueOf(newValue));
                    } catch (Exception e) {
                        AppUtils.showSnackbar(getContext(), "Max days can be minimum 1 and max 100", "warning", R.id.settingsActivityLayout);
                    }
                    // Only 1 to 100 is accepted. For example, "7" is saved, while "0", "150" or
                    // "abc" (which leaves days at 0) return false, so the preference keeps its
                    // previous text.
                    if (days <= 0 || days > 100) {
                        AppUtils.showSnackbar(getContext(), "Max days can be minimum 1 and max 100", "warning", R.id.settingsActivityLayout);
                        return false;
                    } else {
                        maxDaysPreference.setText(String.valueOf(days));
                    }
                    // The value is also stored as a long in PrefsManager.prefs under the same key.
                    // This is the form the click listener above reads, with a default of 7.
                    PrefsManager.prefs.edit().putLong("MAX_DAYS_AUTOMATED_BACKUP", days).apply();

                    return true;
                }
            });

            clearAllBackupsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Counts only names that contain "-AutomatedBackup.zip", so manual backups in
                    // the same directory are left out. For example, three automated and two manual
                    // zips give "This will delete 3 backup files…".
                    File zipDir = FileStorage.getZipDir(getContext());

                    File[] files = zipDir.listFiles();
                    long number = 0;
                    // listFiles returns null when the directory does not exist or cannot be read,
                    // and the count then stays at 0.
                    if (files != null) {
                        for (File inFile : files) {
                            if (inFile.getName().contains("-AutomatedBackup.zip")) {
                                number++;
                            }
                        }
                    }

                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDesignDialogTheme);

                    builder.setTitle("Do you really want to delete all automated backups?");

                    String message = "This will delete " + number + " backup files which are generated automatically";
                    builder.setMessage(message);


                    DialogInterface.OnClickListener  okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The directory is listed again on confirm, so the files deleted are
                            // those present at that time, which can differ from the count in the
                            // message.
                            File zipDir = FileStorage.getZipDir(getContext());
                            File[] files = zipDir.listFiles();
                            if (files != null) {
                                for (File inFile : files) {
                                    if (inFile.getName().contains("-AutomatedBackup.zip")) {
                                        inFile.delete();
                                    }
                                }
                            }
                            AppUtils.showSnackbar(getContext(), "Cleared all automated backups", "info", R.id.settingsActivityLayout);
                            dialogInterface.dismiss();
                        }
                    };
                    builder.setPositiveButton("Delete", okListener);

                    // below line is used to dismiss dialog on clicking cancel button.
                    DialogInterface.OnClickListener  cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel only shows a snackbar and closes the dialog. Because the
                            // dialog is not cancelable, its two buttons are the only way to close
                            // it.
                            AppUtils.showSnackbar(getContext(), "Cleaning cancelled", "warning", R.id.settingsActivityLayout);
                            dialogInterface.dismiss();
                        }
                    };
                    builder.setNegativeButton("Cancel", cancelListener);

                    // below lins is used to set cancelable to false.
                    builder.setCancelable(false);



                    // below line is used to show our dialog.
                    builder.show();

                    return true;
                }
            });
        }

        /**
         * Defers every tree click to the base class. The per-preference listeners set in
         * onCreatePreferences carry out the actions.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Handle preference clicks
            return super.onPreferenceTreeClick(preference);
        }

    }
}
