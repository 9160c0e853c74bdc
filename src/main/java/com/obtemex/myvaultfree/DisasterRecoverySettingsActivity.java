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

import androidx.appcompat.app.AlertController;
import androidx.core.content.FileProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.auth.AppSession;
import app.auth.PrefsManager;
import app.backup.tasks.CreateBackupTask;
import app.backup.tasks.ImportBackupTask;
import app.constants.AppConstants;
import app.files.AppUtils;
import app.files.BackupUtils;
import app.files.FileStorage;
import app.logging.AppLogger;
import app.logging.backup.AutomatedBackupUtils;

import c.b.c.g_2;
import c.m.b.b0;
import c.m.b.j0;
import c.t.f_2;
import c.t.j_2;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings screen for backups. On creation it places BackupSettingsFragment into the frame layout.
 */
public class DisasterRecoverySettingsActivity extends g_2  {

    /**
     * Both the create and import dialogs write this just before starting their task. It keeps the
     * last value afterwards.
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
    @Override
    public void onBackPressed() {
        j.b();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disaster_recovery_settings_activity);
        // Cleared on every creation. The file-import click sets it to true before leaving for the
        // picker.
        PrefsManager.setPausedOrExit(false);
        b0 fragmentManager = n();
        j0 transaction = new c.m.b.a(fragmentManager);
        transaction.f(R.id.disaster_recover_settings_frame_layout, new BackupSettingsFragment());
        transaction.d();

        c.b.c.a actionBar = s();
        if (actionBar != null) {
            actionBar.m(false);
        }
    }

    /**
     * Each list preference refreshes its choices from the zip backups when clicked, and then acts
     * on the chosen file name when the value changes.
     */
    public static class BackupSettingsFragment extends f_2 implements AppConstants {

        public Preference createBackupPreference;
        public ListPreference shareBackupPreference;
        public ListPreference deleteBackupPreference;
        public ListPreference importBackupPreference;
        public Preference importBackupFromFilePreference;
        public EditTextPreference maxDaysPreference;
        public Preference clearAllBackupsPreference;


        @Override
        public void D0(Bundle savedInstanceState, String rootKey) {
            j_2 preferenceManager = Y;
            preferenceManager.f = "A";
            preferenceManager.c = null;
            C0(com.obtemex.myvaultfree.R.xml.disaster_recovery_preferences);
            G0(com.obtemex.myvaultfree.R.xml.disaster_recovery_preferences, rootKey);
            createBackupPreference = d("CREATE_BACKUP");
            shareBackupPreference = (ListPreference) d("SHARE_BACKUP");
            deleteBackupPreference = (ListPreference) d("DELETE_BACKUP");
            importBackupPreference = (ListPreference) d("IMPORT_FROM_BACKUP");
            importBackupFromFilePreference = d("IMPORT_BACKUP_FROM_FILE");
            maxDaysPreference = (EditTextPreference) d("MAX_DAYS_AUTOMATED_BACKUP");
            clearAllBackupsPreference = d("CLEAR_ALL_AUTOMATED_BACKUPS");


            // Create backup: ask for a password and run the backup task.
            createBackupPreference.j = new Preference.e_2() {
                @Override
                public boolean a(Preference preference) {
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("SETTINGS_BACKUP_CREATE_EVENT", "SETTINGS_BACKUP_CREATE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_CREATE_EVENT", eventBundle);
                    try {
                        // Every backup handler restarts the session timer first, so working on
                        // this screen counts as activity.
                        AppSession.restartTimer();
                        final c.b.c.f_2.a builder = new c.b.c.f_2.a(m());

                        View view = t().inflate(R.layout.create_backup_layout, null);
                        EditText passwordInput = (EditText) view.findViewById(R.id.cbPassword);
                        TextView infoText = view.findViewById(R.id.cbTextInfo);
                        CheckBox useLoginPasswordCheckBox = (CheckBox) view.findViewById(R.id.useLoginPassword);
                        Button createButton = (Button) view.findViewById(R.id.createBackupButton);

                        AlertController.b_2 alertDialogParams = builder.a_4;
                        alertDialogParams.s = view;
                        alertDialogParams.n = true;
                        final c.b.c.f_2 dialog = builder.a();
                        // The no-title feature has to be requested before the dialog is shown,
                        // because Android rejects requestFeature once the window content exists.
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();

                        useLoginPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                // INVISIBLE rather than GONE keeps the space taken by the hidden
                                // fields, so the dialog does not change size when the box is
                                // toggled.
                                int visibility = isChecked ? View.INVISIBLE : View.VISIBLE;
                                passwordInput.setVisibility(visibility);
                                infoText.setVisibility(visibility);
                            }
                        });

                        createButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With the box checked, the session's login password is used
                                // instead of the typed text. The empty check applies to either
                                // source, and the dialog stays open so the user can try again.
                                backupPassword = useLoginPasswordCheckBox.isChecked() ? AppSession.getInstance().getPassword() : passwordInput.getText().toString();
                                if (backupPassword.isEmpty()) {
                                    passwordInput.setError("Password should not be empty");
                                } else {
                                    // The dialog is dismissed only after the task has been
                                    // started. An empty password never reaches this point.
                                    CreateBackupTask task = new CreateBackupTask(j(), m(), backupPassword);
                                    task.execute("");
                                    dialog.dismiss();
                                }
                            }
                        });
                    } catch (Exception e) {
                        AppLogger.sendLogToFirestore("create_backup_preference.setOnPreferenceClickListener:onPreferenceClick:" + k.a.a.a.b.a.a(e));
                        AppUtils.showSnackbar(m(), "Error creating backup: " + e.getMessage(), "warning", R.id.settingsActivityLayout);
                    }
                    return true;
                }
            };
            shareBackupPreference.j = new Preference.e_2() {
                @Override
                public boolean a(Preference preference) {
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_SHARE_EVENT", "SETTINGS_BACKUP_SHARE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_SHARE_EVENT", bundle);

                    AppSession.restartTimer();
                    // The list is rebuilt from the current zip files on every click, so backups
                    // created or deleted since the screen opened are shown correctly.
                    String[] value = BackupUtils.listFileNamesOrPlaceholder(m(), "zip");
                    shareBackupPreference.k0(value);
                    shareBackupPreference.Y = value;
                    return true;
                }
            };
            shareBackupPreference.i = new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_SHARE_EVENT", "SETTINGS_BACKUP_SHARE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_SHARE_EVENT", bundle);

                    // Any value containing "No Files Found" is treated as the empty-list entry and
                    // nothing is shared. A backup whose file name contains that text would also be
                    // skipped.
                    if (!String.valueOf(newValue).contains("No Files Found")) {
                        File backupFile = BackupUtils.findFileByName(String.valueOf(newValue), m(), "zip");
                        Activity context = j();
                        // SEND_MULTIPLE takes EXTRA_STREAM as a list, so even one backup is sent
                        // inside a one-element list.
                        Intent whatsAppIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        whatsAppIntent.setType("*/*");
                        // An ArrayList of Uri objects,
                        // so we can pass it to android.intent.extra.STREAM
                        final ArrayList<Uri> files = new ArrayList<>();
                        // The authority string must match the FileProvider declared in the
                        // manifest. Otherwise no content URI can be built for the backup file.
                        Uri contentUri = FileProvider.b(m(), "com.obtemex.myvaultfree.fileprovider", backupFile);
                        files.add(contentUri);
                        whatsAppIntent.putExtra(android.content.Intent.EXTRA_STREAM, files);
                        whatsAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(whatsAppIntent);
                    }
                    return true;
                }
            };

            deleteBackupPreference.j = new Preference.e_2() {
                @Override
                public boolean a(Preference preference) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_DELETE_EVENT", "SETTINGS_BACKUP_DELETE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_DELETE_EVENT", bundle);

                    String[] value = BackupUtils.listFileNamesOrPlaceholder(m(), "zip");
                    deleteBackupPreference.k0(value);
                    deleteBackupPreference.Y = value;
                    return true;
                }
            };
            deleteBackupPreference.i = new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_DELETE_EVENT", "SETTINGS_BACKUP_DELETE_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_DELETE_EVENT", bundle);

                    // Same empty-list test as sharing. The unzip folder is emptied as soon as a
                    // real file is picked, even if the user then answers No.
                    if (!String.valueOf(newValue).contains("No Files Found")) {
                        FileStorage.clearUnzipDir(m());
                        final c.b.c.f_2.a builder = new c.b.c.f_2.a(m());
                        AlertController.b_2 alertDialogParams = builder.a_4;
                        alertDialogParams.e = "Confirm Delete Backup?";
                        alertDialogParams.g = "Selected Backup will be deleted permanently";
                        alertDialogParams.c = R.drawable.delete_red_alert_icon_foreground;
                        builder.g(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    File backupFile = BackupUtils.findFileByName(String.valueOf(newValue), m(), "zip");
                                    // If the lookup or the delete throws, the error is logged and
                                    // a warning shown instead of the success message.
                                    backupFile.delete();
                                    AppUtils.showSnackbar(m(), "Backup " + backupFile.getName() + " delete successfully: ", "info", R.id.settingsActivityLayout);
                                } catch (Exception e) {
                                    AppLogger.sendLogToFirestore("delete_backup_list_preference.setOnPreferenceChangeListener:onPreferenceChange: " + k.a.a.a.b.a.a(e));
                                    AppUtils.showSnackbar(m(), "Error deleting Backup." , "warning", R.id.settingsActivityLayout);
                                }
                            }
                        });
                        // A null listener means No just closes the dialog and leaves the file
                        // alone.
                        builder.e(android.R.string.no, null);
                        builder.k();
                    }
                    return true;
                }
            };
            importBackupPreference.j = new Preference.e_2() {
                @Override
                public boolean a(Preference preference) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_IMPORT_EVENT", "SETTINGS_BACKUP_IMPORT_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_IMPORT_EVENT", bundle);

                    // The unzip folder is emptied before the list is rebuilt, and again on
                    // selection. Each import therefore starts without files left from an earlier
                    // one.
                    FileStorage.clearUnzipDir(m());
                    String[] value = BackupUtils.listFileNamesOrPlaceholder(m(), "zip");
                    importBackupPreference.k0(value);
                    importBackupPreference.Y = value;
                    return true;
                }
            };
            importBackupPreference.i = new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("SETTINGS_BACKUP_IMPORT_EVENT", "SETTINGS_BACKUP_IMPORT_EVENT");
                    AppLogger.logEvent("SETTINGS_BACKUP_IMPORT_EVENT", bundle);
                    try {
                        FileStorage.clearUnzipDir(m());

                        if (!String.valueOf(newValue).contains("No Files Found")) {
                            // The chosen name is captured here so the Import button uses the
                            // selection made when this dialog opened.
                            String selectedBackup = String.valueOf(newValue);
                            final c.b.c.f_2.a builder = new c.b.c.f_2.a(m());

                            View view = t().inflate(R.layout.create_backup_layout, null);
                            EditText passwordInput = (EditText) view.findViewById(R.id.cbPassword);
                            TextView infoText = view.findViewById(R.id.cbTextInfo);
                            CheckBox useLoginPasswordCheckBox = (CheckBox) view.findViewById(R.id.useLoginPassword);
                            Button importButton = (Button) view.findViewById(R.id.createBackupButton);

                            AlertController.b_2 alertDialogParams = builder.a_4;
                            alertDialogParams.s = view;
                            alertDialogParams.n = true;
                            final c.b.c.f_2 dialog = builder.a();
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.show();

                            // This reuses the create-backup layout and only retexts the info line
                            // and the button for importing.
                            infoText.setText("Enter password to import and decrypt backup.");
                            importButton.setText("Import");

                            useLoginPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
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

                                    // Same rule as creating: the login password when the box is
                                    // checked, otherwise the typed text, and never an empty value.
                                    backupPassword = useLoginPasswordCheckBox.isChecked() ? AppSession.getInstance().getPassword() : passwordInput.getText().toString();
                                    if (backupPassword.isEmpty()) {
                                        passwordInput.setError("Password should not be empty");
                                    } else {
                                        ImportBackupTask task = new ImportBackupTask(j(), m(), selectedBackup, backupPassword);
                                        task.execute("");
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        AppLogger.sendLogToFirestore("import_from_existing_backup.setOnPreferenceChangeListener:onPreferenceChange: " + k.a.a.a.b.a.a(e));
                        AppUtils.showSnackbar(m(), "Error in Importing backup: " + e.getMessage(), "warning", R.id.settingsActivityLayout);
                    }


                    return true;
                }
            };

            importBackupFromFilePreference.j = new Preference.e_2() {

                @Override
                public boolean a(Preference preference) {
                    AppSession.restartTimer();
                    AppLogger.logDebug("SETTINGS_BACKUP_IMPORT_FROM_FILE_EVENT");
                    Activity context = j();
                    Context mContext = m();

                    AppSession.restartTimer();
                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.setType("*/*");
                    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

                    // Set to true just before leaving for the external file picker. onCreate of
                    // this activity sets it back to false.
                    PrefsManager.setPausedOrExit(true);

                    try {
                        // The picker result comes back tagged with request code 17, so whatever
                        // handles the result must check that same number.
                        context.startActivityForResult(fileIntent, 17);
                    } catch (Exception e) {
                        AppLogger.recordCrashLog(k.a.a.a.b.a.a(e));
                        AppLogger.recordCrashLog(k.a.a.a.b.a.a(e));
                        // Reached when the picker cannot be started, for example when no installed
                        // app handles ACTION_GET_CONTENT.
                        AppUtils.showSnackbar(mContext, "This file format is not supported. Please try with File manager.", "warning", R.id.mainDocumentActivityView);
                    }
                    return true;
                }
            };

            maxDaysPreference.j = new Preference.e_2() {
                @Override
                public boolean a(Preference preference) {

                    AppSession.restartTimer();
                    // 7 is the default when no value has been saved yet. The same key is written
                    // as a long when a change is accepted.
                    long days = PrefsManager.storedPreferences.getLong("MAX_DAYS_AUTOMATED_BACKUP", 7L);
                    AutomatedBackupUtils.getBackupStatus();
                    return true;
                }
            };

            maxDaysPreference.i = new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    AppSession.restartTimer();
                    long days = 0;

                    AutomatedBackupUtils.getBackupStatus();

                    try {
                        days = Long.parseLong(String.valueOf(newValue));
                    } catch (Exception e) {
                        AppUtils.showSnackbar(m(), "Max days can be minimum 1 and max 100", "warning", R.id.settingsActivityLayout);
                    }
                    // A failed parse leaves days at 0, so it is rejected here too. For example,
                    // "abc" and "0" are refused, "1" and "100" are accepted, and "101" is refused.
                    // Returning false happens before putLong, so the stored value stays as it was.
                    if (days <= 0 || days > 100) {
                        AppUtils.showSnackbar(m(), "Max days can be minimum 1 and max 100", "warning", R.id.settingsActivityLayout);
                        return false;
                    } else {
                        maxDaysPreference.i0(String.valueOf(days));
                    }
                    // Only values from 1 to 100 reach this line, because anything else returned
                    // false above.
                    PrefsManager.storedPreferences.edit().putLong("MAX_DAYS_AUTOMATED_BACKUP", days).apply();

                    return true;
                }
            };

            clearAllBackupsPreference.j = new Preference.e_2() {
                @Override
                public boolean a(final Preference preference) {
                    File f = FileStorage.getZipDir(m());

                    // listFiles returns null if the folder is missing or cannot be read. Both
                    // loops then do nothing.
                    File[] files = f.listFiles();
                    long number = 0;
                    if (files != null) {
                        for (File inFile : files) {
                            // Counting uses the same name test as the delete loop below. A file
                            // counts if its name contains "-AutomatedBackup.zip" anywhere, not
                            // only at the end.
                            if (inFile.getName().contains("-AutomatedBackup.zip")) {
                                number++;
                            }
                        }
                    }

                    c.b.c.f_2.a builder = new d.c.b.c.n.b_2(m(), R.style.MaterialDesignDialogTheme);

                    builder.a_4.e = "Do you really want to delete all automated backups?";

                    // With three matching files the message reads "This will delete 3 backup files
                    // which are generated automatically". If listFiles returns null, the count
                    // stays 0.
                    String message = "This will delete " + number + " backup files which are generated automatically";
                    AlertController.b_2 alertDialogParams = builder.a_4;
                    alertDialogParams.g = message;


                    DialogInterface.OnClickListener  okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            File f = FileStorage.getZipDir(m());
                            File[] files = f.listFiles();
                            if (files != null) {
                                for (File inFile : files) {
                                    // The folder is listed again when Delete is pressed, so the
                                    // files removed are those matching at that moment. This can
                                    // differ from the count shown in the message if files changed
                                    // while the dialog was open.
                                    if (inFile.getName().contains("-AutomatedBackup.zip")) {
                                        inFile.delete();
                                    }
                                }
                            }
                            AppUtils.showSnackbar(m(), "Cleared all automated backups", "info", R.id.settingsActivityLayout);
                            dialogInterface.dismiss();
                        }
                    };
                    alertDialogParams.h = "Delete";
                    alertDialogParams.i = okListener;

                    // below line is used to dismiss dialog on clicking cancel button.
                    DialogInterface.OnClickListener  cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppUtils.showSnackbar(m(), "Cleaning cancelled", "warning", R.id.settingsActivityLayout);
                            dialogInterface.dismiss();
                        }
                    };
                    alertDialogParams.j = "Cancel";
                    alertDialogParams.k = cancelListener;

                    // below lins is used to set cancelable to false.
                    alertDialogParams.n = false;



                    // below line is used to show our dialog.
                    builder.k();

                    return true;
                }
            };
        }

        @Override
        public boolean e(Preference preference) {
            // Handle preference clicks
            return super.e(preference);
        }

    }
}
