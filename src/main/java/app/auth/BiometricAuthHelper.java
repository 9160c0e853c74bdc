/*
 * Shows the platform biometric prompt on API 28 and later, then uses the cipher held by
 * FingerprintHelper.instance to either encrypt the session password for storage or decrypt the
 * stored value into the session secret and open DocumentsActivity. The shared state all lives on
 * FingerprintHelper.instance: its context, cancellationSignal, cipher, encrypting flag, activity
 * and showResult. That cipher must already be initialized in the mode that matches encrypting,
 * because doFinal is called on it directly rather than on the CryptoObject. When doFinal fails,
 * the stored password is deleted, the fingerprint preference is turned off, the key is deleted and
 * the signal is cancelled.
 */
package app.auth;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.obtemex.myvaultfree.DocumentsActivity;

import security.fingerprint.FingerprintHelper;
import app.constants.AppConstants;
import app.logging.AppLogger;

import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class BiometricAuthHelper implements AppConstants {

    /**
     * Returns silently when USE_FINGERPRINT is not granted, so the caller gets no callback at all
     * in that case.
     */
    public void authenticate(BiometricPrompt.CryptoObject cryptoObject, Executor executor) {
        if (ContextCompat.checkSelfPermission(FingerprintHelper.instance.context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        BiometricPrompt prompt = null;
        // prompt stays null below API 28. The authenticate call further down uses the same
        // version check, so it is never reached with null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            prompt = new BiometricPrompt.Builder(FingerprintHelper.instance.context)
                    .setTitle("Authenticate With Fingerprint.")
                    .setDescription("Tap finger to authenticate").setNegativeButton("Cancel",
                            executor, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    // Cancelling the shared signal also ends the authenticate call
                                    // below, because the same signal is passed to it.
                                    FingerprintHelper.instance.cancellationSignal.cancel();
                                }
                            }).build();
        }
        // Blocks the calling thread for 500 ms between building the prompt and showing it. An
        // interrupt is only logged, and the prompt is still shown.
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            prompt.authenticate(cryptoObject, FingerprintHelper.instance.cancellationSignal, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(
                        int errorCode, CharSequence errString) {
                    // The system's error text is shown as a failure and the signal is cancelled.
                    // This is unlike FingerprintAuthCallback, which leaves the signal alone on
                    // errors.
                    FingerprintHelper.instance.showResult("" + errString, false);
                    FingerprintHelper.instance.cancellationSignal.cancel();
                    super.onAuthenticationError(errorCode, errString);

                }

                @Override
                public void onAuthenticationFailed() {
                    // Only a message is shown here. The prompt keeps listening, so the user can
                    // try another finger.
                    FingerprintHelper.instance.showResult("Fingerprint Authentication failed.", false);
                    super.onAuthenticationFailed();

                }

                @Override
                public void onAuthenticationHelp(
                        int helpCode, CharSequence helpString) {
                    FingerprintHelper.instance.showResult("Fingerprint Authentication Help: " + helpString, false);
                    super.onAuthenticationHelp(helpCode, helpString);

                }

                @Override
                public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                    // The usage counter and analytics event are recorded before any cipher work,
                    // so they count even when decryption then fails.
                    PrefsManager.incrementAppUsageCounter();
                    Bundle params = new Bundle();
                    params.putString("BIOMETRIC_LOGIN_EVENT", "BIOMETRIC_LOGIN_EVENT");
                    AppLogger.logEvent("BIOMETRIC_LOGIN_EVENT", params);

                    // Holds whichever cipher exception was caught, so the cancel-and-log step
                    // after the try runs once for either kind.
                    GeneralSecurityException error = null;
                    try {
                        // Enrollment path: getPassword yields secret if it is non-empty, else
                        // username plus password. The result is encrypted, Base64-encoded with
                        // URL_SAFE and stored with updatePassword(..., true), with no navigation
                        // afterwards.
                        if (FingerprintHelper.instance.encrypting) {
                            FingerprintHelper.instance.passwordBytes = FingerprintHelper.instance.cipher.doFinal(AppSession.getInstance().getPassword().getBytes());
                            String encryptedPassword = Base64.encodeToString(FingerprintHelper.instance.passwordBytes, Base64.URL_SAFE);
                            DocumentStore.getInstance(FingerprintHelper.instance.context).updatePassword(encryptedPassword, true);
                        } else {
                            // When isPasswordEnabled is true, the stored text is decoded with the
                            // same URL_SAFE flag used by the encrypt branch and then decrypted.
                            // Otherwise it is copied into secret unchanged.
                            if (DocumentStore.getInstance(FingerprintHelper.instance.context).isPasswordEnabled()) {
                                FingerprintHelper.instance.passwordBytes = Base64.decode(DocumentStore.getInstance(FingerprintHelper.instance.context).getPassword(), Base64.URL_SAFE);
                                FingerprintHelper.instance.passwordBytes = FingerprintHelper.instance.cipher.doFinal(FingerprintHelper.instance.passwordBytes);
                                String decryptedPassword = new String(FingerprintHelper.instance.passwordBytes);
                                // A non-empty secret makes AppSession.getPassword return it
                                // instead of username plus password.
                                AppSession.getInstance().secret = decryptedPassword;
                            } else {
                                AppSession.getInstance().secret = DocumentStore.getInstance(FingerprintHelper.instance.context).getPassword();
                            }
                            // Unlock sequence: clear the timer-finished flag and restart the
                            // session timer (which does nothing while AppSession.timer is null),
                            // then clear the logout and paused flags. After that, bump the rating
                            // counter (for example 1 to 3), and finally replace the current
                            // activity with DocumentsActivity.
                            PrefsManager.setTimerFinished(false);
                            AppSession.restartTimer();
                            PrefsManager.setLogoutFlag(false);
                            PrefsManager.setPausedOrExit(false);
                            AppSession.getInstance().updateRatingAttempts(true);
                            FingerprintHelper.instance.activity.finish();
                            FingerprintHelper.instance.activity.startActivity(new Intent(FingerprintHelper.instance.activity, DocumentsActivity.class));
                        }
                        // Reached by both branches once doFinal succeeds. In the decrypt branch,
                        // navigation has already been requested by this point.
                        FingerprintHelper.instance.showResult("Fingerprint Authentication succeeded.", true);
                    } catch (BadPaddingException e) {
                        error = e;
                        // Padding failure after decryption: the same cleanup as the block-size
                        // case below runs, in a different order.
                        FingerprintHelper.instance.showResult("We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.", false);
                        DocumentStore.getInstance(FingerprintHelper.instance.context).deletePassword();
                        PrefsManager.setFingerprintEnabled(false);
                        FingerprintHelper.instance.deleteKey();

                    } catch (IllegalBlockSizeException e) {
                        error = e;
                        FingerprintHelper.instance.showResult("We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.", false);
                        FingerprintHelper.instance.deleteKey();
                        PrefsManager.setFingerprintEnabled(false);
                        DocumentStore.getInstance(FingerprintHelper.instance.context).deletePassword();
                    }
                    // Only after a cipher failure
                    if (error != null) {
                        // Only a cipher failure cancels the signal here; a successful login leaves
                        // it as it is.
                        FingerprintHelper.instance.cancellationSignal.cancel();
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(error));
                    }
                    // The superclass is called on every path, including after a cipher failure.
                    super.onAuthenticationSucceeded(result);
                }

            });
        }
    }

    /**
     * Public and mutable; getInstance only creates a helper while this field is null.
     */
    public static BiometricAuthHelper instance;


    /**
     * Lazy creation with a double null check that locks AppSession.class, the same monitor
     * AppSession.getInstance uses.
     */
    public static BiometricAuthHelper getInstance() {
        if (instance == null) {
            synchronized (AppSession.class) {
                if (instance == null)
                    instance = new BiometricAuthHelper();
            }
        }
        return instance;
    }

}
