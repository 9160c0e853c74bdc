/*
 * Handles legacy FingerprintManager authentication, with this object as its own callback. On
 * success it runs the same encrypt-or-unlock logic as BiometricAuthHelper, using
 * FingerprintHelper.instance's cipher, encrypting flag and activity. startAuthentication must be
 * called with a CryptoObject whose cipher matches FingerprintHelper.instance.cipher's mode for
 * doFinal to succeed. On a cipher failure it wipes the stored password, disables the fingerprint
 * preference and deletes the key. It then cancels the shared signal and dismisses
 * FingerprintHelper.instance.dialog, which must be non-null then.
 */
package app.auth;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Base64;

import com.obtemex.myvaultfree.DocumentsActivity;

import security.fingerprint.FingerprintHelper;
import app.constants.AppConstants;
import app.logging.AppLogger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback implements AppConstants {

    public static FingerprintAuthCallback instance;


    /**
     * Without USE_FINGERPRINT it returns and no callback ever fires. Otherwise it authenticates
     * with flags 0 and no handler, and results arrive on this instance.
     */
    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        if (ContextCompat.checkSelfPermission(FingerprintHelper.instance.context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, FingerprintHelper.instance.cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Only the message is shown; the signal is not cancelled and the dialog is not dismissed
        // here.
        FingerprintHelper.instance.showResult("" + errString, false);

    }

    @Override
    public void onAuthenticationFailed() {
        // A non-matching finger only produces a message, and scanning continues.
        FingerprintHelper.instance.showResult("Fingerprint Authentication failed.", false);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        FingerprintHelper.instance.showResult("Fingerprint Authentication Help: " + helpString, false);

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The counter and event are recorded before the cipher runs, so a later decryption failure
        // still counts as a usage.
        PrefsManager.incrementAppUsageCounter();
        Bundle params = new Bundle();
        params.putString("BIOMETRIC_LOGIN_EVENT", "BIOMETRIC_LOGIN_EVENT");
        AppLogger.logEvent("BIOMETRIC_LOGIN_EVENT", params);
        try {
            if (FingerprintHelper.instance.encrypting) {
                // getBytes uses the platform default charset, and the decrypt branch rebuilds the
                // text with new String using the same default, so both sides must stay matched.
                // The ciphertext is kept in passwordBytes; iv stays the cipher's IV.
                FingerprintHelper.instance.passwordBytes = FingerprintHelper.instance.cipher.doFinal(AppSession.getInstance().getPassword().getBytes());
                // The URL_SAFE flag must match the decode call in the branch below, or the stored
                // text cannot be read back.
                String encryptedPassword = Base64.encodeToString(FingerprintHelper.instance.passwordBytes, Base64.URL_SAFE);
                DocumentStore.getInstance(FingerprintHelper.instance.context).updatePassword(encryptedPassword, true);
            } else {
                // isPasswordEnabled decides whether the stored value is ciphertext to decode and
                // decrypt, or a value to copy into secret as-is.
                if (DocumentStore.getInstance(FingerprintHelper.instance.context).isPasswordEnabled()) {
                    FingerprintHelper.instance.passwordBytes = Base64.decode(DocumentStore.getInstance(FingerprintHelper.instance.context).getPassword(), Base64.URL_SAFE);
                    FingerprintHelper.instance.passwordBytes = FingerprintHelper.instance.cipher.doFinal(FingerprintHelper.instance.passwordBytes);
                    String decryptedPassword = new String(FingerprintHelper.instance.passwordBytes);
                    AppSession.getInstance().secret = decryptedPassword;
                } else {
                    AppSession.getInstance().secret = DocumentStore.getInstance(FingerprintHelper.instance.context).getPassword();
                }
                // This order mirrors BiometricAuthHelper: first reset the timer and the logout and
                // paused flags, then bump the rating counter, then swap to DocumentsActivity.
                PrefsManager.setTimerFinished(false);
                AppSession.restartTimer();
                PrefsManager.setLogoutFlag(false);
                PrefsManager.setPausedOrExit(false);
                AppSession.getInstance().updateRatingAttempts(true);
                FingerprintHelper.instance.activity.finish();
                FingerprintHelper.instance.activity.startActivity(new Intent(FingerprintHelper.instance.activity, DocumentsActivity.class));
            }
            FingerprintHelper.instance.showResult("Fingerprint Authentication succeeded.", true);
            // This early return keeps the cancel and dismiss steps at the end of the method for
            // the failure paths only.
            return;
        } catch (BadPaddingException e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            // BadPaddingException and IllegalBlockSizeException lead to the same end state: stored
            // password deleted, preference off, key deleted.
            FingerprintHelper.instance.showResult("We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.", false);
            DocumentStore.getInstance(FingerprintHelper.instance.context).deletePassword();
            PrefsManager.setFingerprintEnabled(false);
            FingerprintHelper.instance.deleteKey();

        } catch (IllegalBlockSizeException e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            FingerprintHelper.instance.showResult("We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.", false);
            FingerprintHelper.instance.deleteKey();
            PrefsManager.setFingerprintEnabled(false);
            DocumentStore.getInstance(FingerprintHelper.instance.context).deletePassword();
        }
        // Reached only when the cipher failed
        FingerprintHelper.instance.cancellationSignal.cancel();
        FingerprintHelper.instance.dialog.dismiss();
    }

    /**
     * Lazy double-checked creation that locks this class's own monitor.
     */
    public static FingerprintAuthCallback getInstance() {
        if (instance == null) {
            synchronized (FingerprintAuthCallback.class) {
                if (instance == null)
                    instance = new FingerprintAuthCallback();
            }
        }
        return instance;
    }


}
