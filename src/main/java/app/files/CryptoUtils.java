/*
 * Encrypts and decrypts streams and strings with AES, using a key that deriveKey builds from a
 * secret string, and concatenates files into a backup stream. Every cipher is obtained as plain
 * "AES", so data encrypted here decrypts only with the same transformation and the same secret.
 * The stream methods and backupFiles call AppSession.restartTimer as they work. Failures are
 * logged and reported through return values rather than exceptions, except for the IOException
 * backupFiles can throw when closing its output.
 */
package app.files;

import android.content.Context;
import android.util.Base64;

import app.auth.AppSession;
import app.logging.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CryptoUtils {

    /**
     * Object lock is used to prevent threads from decrypting strings simultaniously.
     */
    public static final Object LOCK = new Object();

    /**
     * Appends the raw bytes of each named file, in the map's insertion order, to fos; only the
     * keys are used.
     */
    public static boolean backupFiles(LinkedHashMap<String, Long> fileMap, FileOutputStream fos, Context c) throws IOException {

        byte[] buf = new byte[4096];
        boolean result = true;

        Iterator<String> iterator = fileMap.keySet().iterator();
        while (iterator.hasNext()) {
            // The session timer is restarted once per file, before it is opened.
            AppSession.restartTimer();
            String filename = iterator.next();
            try {
                FileInputStream backupStream;
                try {
                    // Names containing "_db_backup_.file" are read from the backup directory;
                    // every other name is opened from the app's private storage.
                    if (filename.contains("_db_backup_.file")) {
                        File dbFile = new File(FileStorage.getBackupDir(c), filename);
                        backupStream = new FileInputStream(dbFile);
                    } else {
                        backupStream = c.openFileInput(filename);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is logged and skipped, so the backup continues with the next
                    // name.
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                    backupStream = null;
                }

                if (backupStream != null) {
                    try (BufferedInputStream bis = new BufferedInputStream(backupStream)) {
                        int l;
                        while ((l = bis.read(buf)) != -1) {
                            fos.write(buf, 0, l);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                // Any other failure stops the whole backup and returns false, and fos is left open
                // in that case.
                return false;
            }

        }

        // fos is closed here on success, so the caller must not write to it afterwards.
        fos.close();
        return result;
    }

    public static boolean decryptStream(final InputStream input, final FileOutputStream output, final String secret) {
        CipherInputStream ciphInput;
        try {
            byte[] block = new byte[4096];
            int length;
            // Key and cipher setup errors are caught by the outer handler and return false without
            // closing either stream.
            SecretKeySpec key = deriveKey(secret);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            ciphInput = new CipherInputStream(input, cipher);
            try {
                AppSession.restartTimer();
                // CipherInputStream decrypts as it is read; the session timer is restarted once
                // before the loop, not per block.
                while ((length = ciphInput.read(block)) != -1) {
                    output.write(block, 0, length);
                    output.flush();
                }
                // On success all three streams are closed; on a read or write failure only output
                // and input are closed before returning false.
                ciphInput.close();
                output.close();
                input.close();
            } catch (Exception ex) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
                try {
                    output.close();
                    input.close();
                } catch (Exception e) {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                    return false;
                }
                return false;
            }
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            return false;
        }
        return true;
    }

    public static boolean encryptStream(final InputStream input, final FileOutputStream output, final String secret) {
        CipherOutputStream ciphOut;
        try {
            byte[] block = new byte[4096];
            int length;
            SecretKeySpec key = deriveKey(secret);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Writes go through the cipher stream into output, so plaintext never reaches the file
            // directly.
            ciphOut = new CipherOutputStream(output, cipher);
            try {
                AppSession.restartTimer();
                while ((length = input.read(block)) != -1) {
                    ciphOut.write(block, 0, length);
                }
                ciphOut.flush();
                // Closing the cipher stream finishes the cipher and writes the final block;
                // without it the encrypted file would lack its tail.
                ciphOut.close();
                output.flush();
                output.close();
                input.close();
            } catch (Exception ex) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
                try {
                    output.close();
                    input.close();
                } catch (Exception e) {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                    return false;
                }
                return false;
            }
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            return false;
        }
        return true;
    }

    public synchronized static String decryptString(final String input, final String secret) {
        SecretKeySpec key;
        Cipher cipher;
        byte[] decrypted;
        synchronized (LOCK) {
            try {
                key = deriveKey(secret);
                cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                // Input must be Base64 text; a wrong secret, corrupt data or malformed Base64
                // throws, and the method returns an empty string instead.
                decrypted = cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
            } catch (Exception e) {
                AppLogger.recordCrashLog("CryptoUtil.decrypt:" + ExceptionUtils.getStackTrace(e));
                return "";
            }
            if (decrypted != null) {
                // Decodes with the platform default charset, matching the getBytes call in
                // encryptString.
                return new String(decrypted);
            }
            return "";
        }
    }


    public synchronized static String encryptString(final String input, final String secret) {
        try {
            SecretKeySpec key = deriveKey(secret);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Takes the plaintext's default-charset bytes and returns Base64 with the
            // Base64.DEFAULT flags, the same flags decryptString decodes with.
            return Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
        // Reached only after a failure, so callers get null here, unlike decryptString, which
        // returns an empty string.
        return null;
    }

    /**
     * This function derives a 256 Bit AES Secret Key from any String.
     *
     * @param secret seed of key
     * @return key AES key
     * @throws NoSuchAlgorithmException when SHA-256 does not exists
     */
    public static SecretKeySpec deriveKey(final String secret) throws NoSuchAlgorithmException {
        // SHA-256 of the secret's default-charset bytes gives 32 bytes, an AES-256 key; the same
        // secret always yields the same key, which is what lets later decryption succeed.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes;
        try {
            bytes = secret.getBytes();
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            bytes = secret.getBytes();
        }
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }
}
