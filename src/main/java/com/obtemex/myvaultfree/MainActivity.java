/*
 * Runs the login screen: it checks storage permissions, sends an unregistered user to
 * RegisterActivity, and offers two ways in, password or fingerprint. A password login is checked
 * in order against PrefsManager, the session's empty checks and documentStore.isAuthValid. On
 * success it resets the session flags, restarts the session timer, finishes this screen and opens
 * DocumentsActivity. The fingerprint flow runs in onStart and again on each tap of the fingerprint
 * button. It uses BiometricPrompt on API 28 and up, and FingerprintManager with a custom dialog
 * below that. When the cipher can't be set up or biometrics are unavailable, the stored password
 * and the fingerprint flag are cleared. Exiting takes two back presses within two seconds.
 */
package com.obtemex.myvaultfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.auth.AppSession;
import app.auth.BiometricAuthHelper;
import app.auth.BiometricHelper;
import app.auth.DocumentStore;
import app.auth.FileEncryptionManager;
import app.auth.FingerprintAuthCallback;
import app.auth.PrefsManager;
import app.constants.AppConstants;
import app.files.AppUtils;
import app.logging.AppLogger;
import app.model.DocumentDetails;
import security.fingerprint.FingerprintHelper;

import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class MainActivity extends ToolbarActivity implements AppConstants {
    /**
     * Static, so it is shared by every instance; it copies session.active after each password
     * login attempt, true only after valid credentials.
     */
    public static boolean loggedIn;
    /**
     * True only during the two-second window after a first back press; a delayed Runnable posted
     * in onBackPressed sets it back to false.
     */
    public boolean backPressedOnce;
    /**
     * Main-thread executor that receives BiometricPrompt callbacks; it is assigned only on the API
     * 28+ fingerprint paths, so it stays null on older devices.
     */
    public Executor executor;
    public EditText usernameField;
    public EditText passwordField;
    public Button loginButton, registerButton, fingerprintButton;
    public TextView registerAccountText;

    public MainActivity() {
        super();
        this.backPressedOnce = false;
    }

    /**
     * Requests every entry of STORAGE_PERMISSIONS with request code 1 as soon as any one is not
     * granted. The answer arrives in onRequestPermissionsResult.
     */
    public final void checkPermissions() {
        // An empty STORAGE_PERMISSIONS array leaves this false, so no request is made.
        boolean permissionMissing = false;
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionMissing = true;
                break;
            }
        }
        if (permissionMissing) {
            requestPermissions(STORAGE_PERMISSIONS, 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs on every back press, so a denied permission is asked for again before the exit
        // logic runs.
        checkPermissions();
        // Second press inside the window: the ads-counter step of the app's other exits, then
        // close every activity in this task.
        if (this.backPressedOnce) {
            // Compares the counter before it is incremented, so the ad shows only when the value
            // is exactly 3; for example, 3 shows the ad and becomes 4, and later exits never show
            // it again through this check.
            if (PrefsManager.getAdsUsageCounter() == 3) {
                interstitialAd.show();
            }
            PrefsManager.incrementAdsUsageCounter();
            // Finishes this activity and every activity below it in the task.
            finishAffinity();
            return;
        }
        // First press: open the window and warn; the press itself does nothing else.
        this.backPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.refreshToolbar();
        this.usernameField = this.findViewById(R.id.username);
        this.passwordField = this.findViewById(R.id.password);
        this.loginButton = this.findViewById(R.id.loginButton);
        this.registerAccountText = this.findViewById(R.id.registerAccountText);
        this.registerButton = this.findViewById(R.id.registerButton);
        this.fingerprintButton = this.findViewById(R.id.useFingerprintButton);

        // Without registration, RegisterActivity is pushed on top; this activity stays underneath
        // it in the back stack.
        loadBannerAd(null);
        if (!PrefsManager.isRegistered()) {
            final Intent registerIntent = new Intent(this, RegisterActivity.class);
            // Flags the shared FileEncryptionManager singleton before the registration screen
            // starts.
            FileEncryptionManager.getInstance().registrationShown = true;
            startActivity(registerIntent);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent;
        // Request code 1 matches checkPermissions. An empty grantResults array, which Android
        // returns when the request is interrupted, takes the else branch and opens
        // InvalidPermissions.
        if (requestCode == 1 && grantResults.length > 0) {
            final int resultSum;
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only if every
            // entry was granted; {0, -1} sums to -1 and counts as a denial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resultSum = Arrays.stream(grantResults).sum();
            } else {
                int sum = 0;
                for (int grantResult : grantResults) {
                    sum += grantResult;
                }
                resultSum = sum;
            }
            // All granted: record it on the singleton and stay on this screen without starting
            // another activity.
            if (resultSum == 0) {
                FileEncryptionManager.getInstance().permissionsGranted = true;
                return;
            }
            FileEncryptionManager.getInstance().permissionsGranted = false;
            intent = new Intent(this, InvalidPermissions.class);
        } else {
            intent = new Intent(this, InvalidPermissions.class);
        }

        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Registers this screen as the current activity in the shared app state on every resume.
        appState.activity = this;
        // Clears both fields each time the screen comes back, so earlier input isn't left in the
        // form.
        usernameField.setText("");
        passwordField.setText("");
        // Once registered, the register button and its hint stay hidden; nothing here makes them
        // visible again.
        if (PrefsManager.isRegistered()) {
            registerButton.setVisibility(View.INVISIBLE);
            registerAccountText.setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        checkPermissions();
        // A fresh dialog is built on every start. Only the pre-API 28 path shows it; the API 28+
        // path just passes it to FingerprintHelper.getInstance.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.fingerprint_auth_ui, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        final AlertDialog dialog = dialogBuilder.create();
        // Window features must be requested before the dialog's content is set up, so this comes
        // before any show().
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Fingerprint login is offered only while PrefsManager.timerFinished is false and
        // documentStore holds a stored password; otherwise the button is hidden.
        if (!PrefsManager.timerFinished && documentStore.hasPassword()) {
            fingerprintButton.setVisibility(View.VISIBLE);
            final CancellationSignal cancellationSignal = new CancellationSignal();
            DocumentDetails availability = BiometricHelper.checkAvailability();
            // When available is false, the stored password, the fingerprint flag and the key are
            // removed, and availability.message is shown as the warning.
            if (availability.available) {
                // API 28 and up uses BiometricPrompt, which draws its own system UI. Older devices
                // use FingerprintManager with the custom dialog shown here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    executor = ContextCompat.getMainExecutor(this);
                    // FingerprintHelper is reached as a singleton; it gets this dialog, the
                    // signal, and this activity as both activity and context before initCipher is
                    // called.
                    FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance(dialog, cancellationSignal);
                    fingerprintHelper.activity = this;
                    fingerprintHelper.context = this;
                    // initCipher decides the path. A false result is handled as the key no longer
                    // being usable: fingerprint is disabled, the stored password is deleted, the
                    // signal is cancelled and a warning is shown.
                    if (fingerprintHelper.initCipher(Cipher.DECRYPT_MODE)) {
                        ((TextView) dialogView.findViewById(R.id.fingerPrintMessage)).setText("Please tap finger to login");
                        final BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(fingerprintHelper.cipher);
                        BiometricAuthHelper.getInstance().authenticate(cryptoObject, executor);
                        // Cancelling the helper's signal reports a cancellation through
                        // FingerprintHelper.instance.showResult with FALSE.
                        fingerprintHelper.cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                FingerprintHelper.instance.showResult("Finger print authentication cancelled by user", Boolean.FALSE);
                            }
                        });
                    } else {
                        PrefsManager.setFingerprintEnabled(false);
                        documentStore.deletePassword();
                        fingerprintHelper.cancellationSignal.cancel();
                        AppUtils.showSnackbar(this, "We have detected you recently changed screen lock or pin or password or added/removed fingerprint. " + "For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.", "warning", R.id.mainActivityToolbar);
                    }
                } else {
                    FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance(dialog, cancellationSignal);
                    fingerprintHelper.activity = this;
                    fingerprintHelper.context = this;
                    if (fingerprintHelper.initCipher(Cipher.DECRYPT_MODE)) {
                        dialog.show();
                        // On this path, dismissing the dialog cancels the helper's signal.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                fingerprintHelper.cancellationSignal.cancel();
                            }
                        });
                        ((TextView) dialogView.findViewById(R.id.fingerPrintMessage)).setText("Please tap finger to login");
                        // On this path BiometricHelper.biometricManager must be a
                        // FingerprintManager, or the cast throws.
                        FingerprintManager manager = (FingerprintManager) BiometricHelper.biometricManager;
                        final FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(fingerprintHelper.cipher);
                        // fingerprintCallback is an inherited field; it holds the shared
                        // FingerprintAuthCallback instance that drives the scan.
                        fingerprintCallback = FingerprintAuthCallback.getInstance();
                        fingerprintCallback.startAuthentication(manager, cryptoObject);
                    } else {
                        PrefsManager.setFingerprintEnabled(false);
                        documentStore.deletePassword();
                        fingerprintHelper.cancellationSignal.cancel();
                        AppUtils.showSnackbar(this,
                                "We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.",
                                "warning", R.id.mainActivityToolbar);
                    }
                }
            } else {
                // One try covers all three clean-up steps. An exception in any step skips the
                // steps after it and is logged as a crash. The warning snackbar is shown either
                // way.
                try {
                    DocumentStore.getInstance(this).deletePassword();
                    PrefsManager.setFingerprintEnabled(false);
                    FingerprintHelper.instance.deleteKey();
                } catch (Exception e) {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                }
                AppUtils.showSnackbar(this, availability.message, "warning", R.id.mainActivityToolbar);
            }
        } else {
            fingerprintButton.setVisibility(View.INVISIBLE);
        }

        // Tapping the button runs the fingerprint login flow again with a fresh dialog
        this.fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler builds its own dialog and re-checks the timer and
                // stored-password conditions at tap time, so the button hides itself if they no
                // longer hold.
                Context context = view.getContext();
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                final View dialogView = getLayoutInflater().inflate(R.layout.fingerprint_auth_ui, null);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setCancelable(true);
                final AlertDialog dialog = dialogBuilder.create();
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                if (!PrefsManager.timerFinished && documentStore.hasPassword()) {
                    fingerprintButton.setVisibility(View.VISIBLE);
                    final CancellationSignal cancellationSignal = new CancellationSignal();
                    DocumentDetails availability = BiometricHelper.checkAvailability();
                    if (availability.available) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            executor = ContextCompat.getMainExecutor(view.getContext());
                            FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance(dialog, cancellationSignal);
                            fingerprintHelper.activity = MainActivity.this;
                            // Here the context is the tapped view's context, while the activity is
                            // still this MainActivity.
                            fingerprintHelper.context = view.getContext();
                            if (fingerprintHelper.initCipher(Cipher.DECRYPT_MODE)) {
                                ((TextView) dialogView.findViewById(R.id.fingerPrintMessage)).setText("Please tap finger to login");
                                final BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(fingerprintHelper.cipher);
                                BiometricAuthHelper.getInstance().authenticate(cryptoObject, executor);
                                fingerprintHelper.cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        FingerprintHelper.instance.showResult("Finger print authentication cancelled by user", Boolean.FALSE);
                                    }
                                });
                            } else {
                                PrefsManager.setFingerprintEnabled(false);
                                documentStore.deletePassword();
                                fingerprintHelper.cancellationSignal.cancel();
                                AppUtils.showSnackbar(view.getContext(), "We have detected you recently changed screen lock or pin or password or added/removed fingerprint. " + "For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.", "warning", R.id.mainActivityToolbar);
                            }
                        } else {
                            FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance(dialog, cancellationSignal);
                            fingerprintHelper.activity = MainActivity.this;
                            fingerprintHelper.context = view.getContext();
                            if (fingerprintHelper.initCipher(Cipher.DECRYPT_MODE)) {
                                dialog.show();
                                // Cancels the signal built for this tap, then gives the helper a
                                // new signal, so the next attempt doesn't start on a cancelled
                                // one.
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        cancellationSignal.cancel();
                                        fingerprintHelper.cancellationSignal = new CancellationSignal();
                                    }
                                });
                                ((TextView) dialogView.findViewById(R.id.fingerPrintMessage)).setText("Please tap finger to login");
                                FingerprintManager manager = (FingerprintManager) BiometricHelper.biometricManager;
                                final FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(fingerprintHelper.cipher);
                                fingerprintCallback = FingerprintAuthCallback.getInstance();
                                fingerprintCallback.startAuthentication(manager, cryptoObject);
                                // A dialog keeps a single cancel listener, so this one replaces
                                // the listener set above; once the scan has started, a cancel only
                                // cancels the helper's current signal.
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        fingerprintHelper.cancellationSignal.cancel();
                                    }
                                });
                            } else {
                                PrefsManager.setFingerprintEnabled(false);
                                documentStore.deletePassword();
                                fingerprintHelper.cancellationSignal.cancel();
                                AppUtils.showSnackbar(view.getContext(),
                                        "We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.",
                                        "warning", R.id.mainActivityToolbar);
                            }
                        }
                    } else {
                        try {
                            DocumentStore.getInstance(view.getContext()).deletePassword();
                            PrefsManager.setFingerprintEnabled(false);
                            FingerprintHelper.instance.deleteKey();
                        } catch (Exception e) {
                            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                        }
                        AppUtils.showSnackbar(view.getContext(), availability.message, "warning", R.id.mainActivityToolbar);
                    }
                } else {
                    fingerprintButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order (registration, then username, then password), and the
                // first failure returns before session is touched.
                boolean loginStatus = false;
                if (!PrefsManager.isRegistered()) {
                    AppUtils.showSnackbar(view.getContext(), "You have not registered yet. Please register yourself to use the app.", "warning", R.id.mainActivityToolbar);
                    return;
                } else if (session.isUsernameEmpty(usernameField.getText().toString())) {
                    usernameField.requestFocus();
                    usernameField.setError("Username can't be empty");
                    return;
                } else if (session.isPasswordEmpty(passwordField.getText().toString())) {
                    passwordField.requestFocus();
                    passwordField.setError("password can't be empty");
                    return;
                }
                // The entered values are copied into the shared session before validation, so they
                // stay there even when the login fails.
                session.username = usernameField.getText().toString();
                session.password = passwordField.getText().toString();
                loginStatus = documentStore.isAuthValid(session.username, session.password);

                // On success: clear the logout flag, mark the session active, write
                // ENCRYPT_ON_PAUSE as false, and clear the static fingerprintEnabled field.
                if (loginStatus) {
                    PrefsManager.setLogoutFlag(false);
                    session.active = true;
                    PrefsManager.prefs.edit().putBoolean("ENCRYPT_ON_PAUSE", false).apply();
                    PrefsManager.fingerprintEnabled = false;
                } else {
                    session.active = false;
                }
                loggedIn = session.active;

                // Success path: reset the timer flag, count the use, log NORMAL_LOGIN_EVENT,
                // restart the session timer and clear the paused-or-exit flag before leaving.
                if (loggedIn) {
                    PrefsManager.setTimerFinished(false);
                    PrefsManager.incrementAppUsageCounter();

                    Bundle loginParams = new Bundle();
                    loginParams.putString("NORMAL_LOGIN_EVENT", "NORMAL_LOGIN_EVENT");
                    AppLogger.logEvent("NORMAL_LOGIN_EVENT", loginParams);


                    AppUtils.showSnackbar(view.getContext(), "Login successful", "info", R.id.mainActivityToolbar);
                    AppSession.restartTimer();
                    PrefsManager.setPausedOrExit(false);
                    // Finishing first takes this screen off the back stack, so Back from
                    // DocumentsActivity doesn't return to this login instance.
                    finish();
                    final Intent documentsIntent = new Intent(MainActivity.this, DocumentsActivity.class);
                    startActivity(documentsIntent);
                } else {
                    // A failed login leaves the session inactive and the typed text in place until
                    // the next onResume clears it.
                    AppUtils.showSnackbar(view.getContext(), "Incorrect username or password", "delete", R.id.mainActivityToolbar);
                }
            }
        });

        this.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the registration screen on top; RegisterActivity closes itself on resume
                // once registration is recorded.
                final Intent registerIntent = new Intent(MainActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
