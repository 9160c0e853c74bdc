/*
 * Keeps one AES key that requires user authentication in the Android keystore under a fixed alias,
 * builds a CBC/PKCS7 Cipher from it for encrypting or decrypting, and reports the outcome of the
 * fingerprint prompt as a snackbar. getInstance hands out one shared helper and, on repeat calls,
 * replaces only its dialog and cancellation signal. initCipher calls initKeyStore, which generates
 * the key if the alias is missing and then loads secretKey, before it initializes cipher. The
 * cipher, encrypting and iv fields are shared state for other code to read afterwards. showResult
 * reads the activity field, which neither the constructor nor getInstance sets.
 */
package security.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.appcompat.app.AlertDialog;

import app.auth.AppSession;
import app.auth.PrefsManager;
import app.constants.AppConstants;
import app.files.AppUtils;

import com.obtemex.myvaultfree.R;
import com.obtemex.myvaultfree.SettingsActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FingerprintHelper implements AppConstants {

    /**
     * Shared helper created on the first getInstance call and returned by every later call.
     */
    public static FingerprintHelper instance;
    public KeyStore keyStore;
    public Cipher cipher;
    public Context context;

    public Activity activity;
    public AlertDialog dialog;

    public CancellationSignal cancellationSignal;

    public SecretKey secretKey;

    /**
     * Length 16 equals the AES block size, which CBC requires for an IV.
     */
    public byte[] iv = new byte[16];
    public byte[] passwordBytes = null;
    /**
     * Set by initCipher: true for ENCRYPT_MODE, false for every other mode.
     */
    public boolean encrypting;

    /**
     * Later calls overwrite only the dialog and the signal, so the shared helper always refers to
     * the latest prompt while its key, cipher and activity stay as they were.
     */
    public static FingerprintHelper getInstance(AlertDialog dialog, CancellationSignal cancellationSignal){
        if(instance == null){
            synchronized (AppSession.class){
                if(instance == null){
                    instance = new FingerprintHelper(dialog, cancellationSignal);
                }
            }
        }

        else{
            instance.dialog = dialog;
            instance.cancellationSignal = cancellationSignal;
        }

        return instance;
    }



    public FingerprintHelper(AlertDialog dialog, CancellationSignal cancellationSignal){
        this.dialog = dialog;
        this.cancellationSignal = cancellationSignal;
        // IV: four zero bytes followed by a fixed 12-byte tag
        System.arraycopy("fcwmyvaultiv".getBytes(), 0, iv, 4, 12);
    }

    /**
     * Returns false when the retry after recreating the key hits InvalidKeyException, or when the
     * first attempt hits InvalidAlgorithmParameterException; a missing algorithm or padding on the
     * first attempt becomes a RuntimeException.
     */
    public boolean initCipher(int mode) {
        try {
            // Must run first, because it loads secretKey (creating the key if needed) and
            // cipher.init below needs that key.
            initKeyStore();
            cipher = null;
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Both branches initialize the cipher the same way; CBC decryption needs the IV that
            // was used to encrypt, and the shared iv array supplies it.
            if (mode == Cipher.ENCRYPT_MODE) {
                this.encrypting = true;
                    cipher.init(mode, secretKey, new IvParameterSpec(iv));
            } else {
                this.encrypting = false;
                    cipher.init(mode, secretKey, new IvParameterSpec(iv));
            }
            return true;
        }
        catch (InvalidKeyException invalidKeyException){
            // the key was invalidated, recreate it and retry once
            deleteKey();
            try {
                initKeyStore();
                cipher = null;
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                if (mode == Cipher.ENCRYPT_MODE) {
                    this.encrypting = true;
                    cipher.init(mode, secretKey, new IvParameterSpec(iv));
                } else {
                    this.encrypting = false;
                    cipher.init(mode, secretKey, new IvParameterSpec(iv));
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return false;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // A device without AES/CBC/PKCS7 is treated as unrecoverable.
            throw new RuntimeException("Failed to get Cipher", e);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Uses the keyStore set by initKeyStore, so at least one initKeyStore call must come first;
     * before that, keyStore is null.
     */
    public boolean deleteKey(){
        try {
            keyStore.deleteEntry("fcw_my_vault_key");
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void initKeyStore() {
        try {
            // Stays false if loading or listing the keystore fails, so such a failure leads to
            // generating a key.
            boolean keyExists = false;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()){
                    if("fcw_my_vault_key".equals(aliases.nextElement())){
                        keyExists = true;
                        break;
                    }
                }
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            if(!keyExists) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                KeyGenerator keyGenerator;
                try {
                    keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new RuntimeException("Failed to get KeyGenerator instance", e);
                }
                try {
                    keyStore.load(null);
                    // Turning off randomized encryption lets cipher.init accept the caller's IV in
                    // encrypt mode, which the keystore would otherwise reject; user authentication
                    // is required before the key can be used.
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("fcw_my_vault_key",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setRandomizedEncryptionRequired(false)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    keyGenerator.init(builder.build());
                    secretKey = keyGenerator.generateKey();
                } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
                    throw new RuntimeException(exc);
                }
            }

            // The key is read back by alias on both paths; keystore keys take no password, hence
            // null.
            secretKey =(SecretKey) keyStore.getKey("fcw_my_vault_key",
                    null);

        }
        catch (Exception e){
            // Every failure in this method is caught and printed, including the RuntimeExceptions
            // thrown above, so initKeyStore never throws, and secretKey keeps its earlier value
            // when loading throws.
            e.printStackTrace();
        }
    }

    /**
     * In SettingsActivity, success stores the fingerprint setting and dismisses the dialog, and
     * failure shows result. Elsewhere, success with ENABLE_FINGER_PRINT false shows the re-enable
     * warning, and every other case shows result, for example success with the setting true. The
     * method always returns true, and success is unboxed, so null throws NullPointerException.
     */
    public boolean showResult(String result, Boolean success){
        if(activity instanceof SettingsActivity && success){
            AppUtils.showSnackbar(activity, "Finger print authentication enabled", "info", R.id.settingsActivityLayout);
            PrefsManager.setFingerprintEnabled(true);
            dialog.dismiss();
            return true;
        }
        else if(activity instanceof SettingsActivity && !success){
            AppUtils.showSnackbar(activity, result, "warning", R.id.settingsActivityLayout);
            return true;
        }
        else if(success && !PrefsManager.prefs.getBoolean("ENABLE_FINGER_PRINT", false)){
            AppUtils.showSnackbar(activity, "We have detected you recently changed screen lock or pin or password or added/removed fingerprint. For utmost security we have taken care to disable your finger print auth. Please re-enable finger print lock in settings.", "warning", R.id.mainActivityToolbar);
            return true;
        }
        else{
            AppUtils.showSnackbar(activity, result, "warning", R.id.mainActivityToolbar);
        }

        return true;
    }
}
