/*
 * Shows the registration form only while no account is registered. Tapping Register checks for
 * empty fields, matching passwords, and leading or trailing spaces. It then calls
 * documentStore.addUser; on success it sets the isRegisteredFlag preference, logs the event,
 * finishes and opens MainActivity. Failures that don't just mark a field end in a snackbar and a
 * Firestore log message. onResume finishes the screen whenever PrefsManager reports a
 * registration.
 */
package com.obtemex.myvaultfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.auth.PrefsManager;
import app.logging.AppLogger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class RegisterActivity extends ToolbarActivity {
    public EditText usernameField;
    public EditText confirmPasswordField;
    public EditText passwordField;
    public TextView registerInfoText;
    public Button registerButton;

    public RegisterActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);
        // When already registered, no views are bound and no listener is attached; onResume then
        // finishes the screen.
        if (!PrefsManager.isRegistered()) {
            this.refreshToolbar();
            this.registerInfoText = this.findViewById(R.id.registerInfoTxt1);
            this.registerButton = this.findViewById(R.id.registerRegisterButton);
            this.usernameField = this.findViewById(R.id.registerUsername);
            this.passwordField = this.findViewById(R.id.registerPassword);
            this.confirmPasswordField = this.findViewById(R.id.cPassword);
            // Ensures the USERS table exists before any addUser call can run.
            this.documentStore.ensureTable("USERS", true);
            this.registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String username = usernameField.getText().toString();
                    final String password = passwordField.getText().toString();
                    final String confirmPassword = confirmPasswordField.getText().toString();
                    final String message;
                    // The non-short-circuit | still evaluates both password checks. The branch is
                    // taken only when all three fields are non-empty; for example, username "a",
                    // password "" and confirm "x" give "Username or password can not be empty".
                    if (!username.isEmpty() && !(password.isEmpty() | confirmPassword.isEmpty())) {
                        // Mismatch is checked before the space checks, so password "ab " with
                        // confirm "ab" reports the mismatch rather than the trailing space.
                        if (!password.equals(confirmPassword)) {
                            message = "password and confirm password should match";
                        }
                        else {
                            // Only the space character counts, not tabs or other whitespace. The
                            // first field that fails gets focus and an inline error, logs its
                            // event, and returns without a snackbar.
                            if (username.startsWith(" ") || username.endsWith(" ")) {
                                usernameField.requestFocus();
                                usernameField.setError("Username contains whitespace at start or end. Please remove leading or trailing white spaces if any.");

                                Bundle usernameRegistrationParam = new Bundle();
                                usernameRegistrationParam.putString("REGISTRATION_USERNAME_TRIM_SPACE_VALIDATION_EVENT", "REGISTRATION_USERNAME_TRIM_SPACE_VALIDATION_EVENT");
                                AppLogger.logEvent("REGISTRATION_USERNAME_TRIM_SPACE_VALIDATION_EVENT", usernameRegistrationParam);

                                return;
                            } else if (password.startsWith(" ") || password.endsWith(" ")) {
                                passwordField.requestFocus();
                                passwordField.setError("Password contains whitespace at start or end. Please remove leading or trailing white spaces if any.");

                                Bundle passwordRegistrationTrim = new Bundle();
                                passwordRegistrationTrim.putString("REGISTRATION_PASSWORD_TRIM_SPACE_VALIDATION_EVENT", "REGISTRATION_PASSWORD_TRIM_SPACE_VALIDATION_EVENT");
                                AppLogger.logEvent("REGISTRATION_PASSWORD_TRIM_SPACE_VALIDATION_EVENT", passwordRegistrationTrim);

                                return;
                            } else if (confirmPassword.startsWith(" ") || confirmPassword.endsWith(" ")) {
                                confirmPasswordField.requestFocus();
                                confirmPasswordField.setError("Confirm Password contains whitespace at start or end. Please remove leading or trailing white spaces if any.");

                                Bundle cPasswordRegistrationTrim = new Bundle();
                                cPasswordRegistrationTrim.putString("REGISTRATION_C_PASSWORD_TRIM_SPACE_VALIDATION_EVENT", "REGISTRATION_C_PASSWORD_TRIM_SPACE_VALIDATION_EVENT");
                                AppLogger.logEvent("REGISTRATION_C_PASSWORD_TRIM_SPACE_VALIDATION_EVENT", cPasswordRegistrationTrim);

                                return;
                            }
                            // An exception from addUser is logged and treated as a false result,
                            // so the user sees the "already registered" message.
                            boolean addUserStatus;
                            try {
                                addUserStatus = documentStore.addUser(username, password);
                            } catch (Exception e) {
                                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                                addUserStatus = false;
                            }
                            if (addUserStatus) {
                                Snackbar snackbar = Snackbar.make(view, "Registration success", Snackbar.LENGTH_LONG);
                                snackbar.setAction("Discard", null);
                                snackbar.show();
                                // Records the registration in the shared preferences; later
                                // registration checks read it, so from then on this form is
                                // skipped.
                                PrefsManager.prefs.edit().putBoolean("isRegisteredFlag", true).apply();

                                Bundle successRegistration = new Bundle();
                                successRegistration.putString("REGISTRATION_SUCCESS_EVENT", "REGISTRATION_SUCCESS_EVENT");
                                AppLogger.logEvent("REGISTRATION_SUCCESS_EVENT", successRegistration);

                                // Finishes this screen before starting a new MainActivity.
                                finish();
                                final Intent loginIntent = new Intent(view.getContext(), MainActivity.class);
                                startActivity(loginIntent);
                                return;
                            } else {
                                message = "User already registered. Please try logging in.";
                            }
                        }
                    } else {
                        message = "Username or password can not be empty";
                    }
                    // Every failure that reaches here shows the same text as a snackbar and sends
                    // it to the Firestore log.
                    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
                    snackbar.setAction("Discard", null);
                    snackbar.show();
                    AppLogger.sendLogToFirestore(message);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // After a registration this finishes the screen, but it still sets appState.activity and
        // calls super.onResume.
        if (PrefsManager.isRegistered()) {
            finish();
        }
        appState.activity = this;
        super.onResume();
    }
}
