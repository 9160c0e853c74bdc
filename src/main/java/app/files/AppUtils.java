/*
 * Static helpers shared across the app: starting storage encryption or decryption through
 * EncryptionTask when the session and task state allow it, generating display-ready passwords,
 * showing styled snackbars and toasts, and managing files in the app's private storage. The two
 * storage methods check the same task status read from PrefsManager, so a new EncryptionTask is
 * started only while no other is in flight. Timestamps from currentTimestamp use the same pattern
 * that DocumentDateComparator parses, so the two must change together. File helpers work relative
 * to Context.getFilesDir and keep DocumentStore's per-file status in step with renames and
 * deletions.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obtemex.document.Document;
import com.obtemex.myvaultfree.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.auth.FileEncryptionManager;
import app.auth.PrefsManager;
import app.task.EncryptionTask;
import app.constants.AppConstants;
import app.logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.RandomStringUtils;

public class AppUtils implements AppConstants {

    public static final int DEFAULT_CODE = 0;

    // Patterns are compiled on class load; the results are not kept
    static {
        Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[*)(-_+=!@#$%]).{8,20})");
        Pattern.compile("^.{4,20}$");
    }

    /**
     * Checks whether a document with the given label exists (case-insensitive).
     *
     * @param list  of documents
     * @param label label to look for
     * @return true if the label exists
     */
    public static boolean containsLabel(final LinkedList<Document> list, final String label) {
        // Linear scan that stops at the first match; an empty list returns false, and each
        // document's label must be non-null because equalsIgnoreCase is called on it.
        Iterator<Document> iterator = list.iterator();
        while (iterator.hasNext()) {
            Document document = iterator.next();
            if (document.documentLabel.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decrypt storage.
     * Only if the session is active and no task is running.
     *
     * @param activity app activity.
     */
    public static void decryptStorage(final Activity activity) {
        // Decryption starts only when the session is active, the task status is FINISHED or
        // NOT_STARTED (no task in flight) and the paused-or-exit flag is clear; otherwise the call
        // does nothing.
        if (AppSession.getInstance().active) {
            if ((PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.FINISHED || PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.NOT_STARTED) && !PrefsManager.isPausedOrExit()) {
                // The constructor resets the stored task status to NOT_STARTED, so enqueue can
                // execute the task at once.
                EncryptionTask task = new EncryptionTask(activity, "decrypt");
                task.enqueue("decrypt");
                PrefsManager.setPausedOrExit(false);
            }
        }
    }

    /**
     * Encrypt Storage.
     * Only if ENCRYPT_ON_PAUSE is enabled.
     *
     * @param documentStore document store to check.
     * @param activity      app activity.
     */
    public static void encryptStorage(final DocumentStore documentStore, final Activity activity) {
        if (AppSession.getInstance().active) {
            if (PrefsManager.getEncryptOnPauseOption()) {
                if ((PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.FINISHED || PrefsManager.getAsyncTaskStatus() == AppConstants.TaskState.NOT_STARTED)) {
                    // On top of the checks decryptStorage makes, encryption also needs the
                    // encrypt-on-pause option and a store that is not already encrypted, so
                    // repeated pauses do not encrypt twice.
                    if (!documentStore.isDocumentEncrypted() && !PrefsManager.isPausedOrExit()) {
                        EncryptionTask task = new EncryptionTask(activity, "encrypt");
                        task.enqueue("encrypt");
                    }
                }
            }
        }
    }

    /**
     * Helper method to generate password.
     *
     * @param hasUpperCase include uppercase.
     * @param hasLowerCase include lowercase.
     * @param hasSymbols   inlude symbols.
     * @param givenChars   user given chars.
     * @param length       of password.
     * @return generated password.
     */
    public static String generatePassword(final boolean hasUpperCase,
            final boolean hasLowerCase,
            final boolean hasSymbols,
            final String givenChars,
            final int length) {
        try {
            StringBuilder sbPassword = new StringBuilder();
            String givenCharacters = (givenChars != null) ? givenChars : "";
            // Lengths of 2 or less fall back to 6, so totalLength is always at least 3; for
            // example length 2 gives a 6-character password.
            int totalLength = (length > 2) ? length : 6;
            // Each branch handles one combination of the three flags; mixed combinations reserve
            // exactly two symbol characters, e.g. totalLength 8 with all flags gives 2 symbols
            // followed by 6 alphanumerics.
            if (hasUpperCase && !hasLowerCase && !hasSymbols) {
                sbPassword.append(RandomStringUtils.random(totalLength, true, false));
            } else if (!hasUpperCase && hasLowerCase && !hasSymbols) {
                sbPassword.append(RandomStringUtils.random(totalLength, false, true));
            } else if (!hasUpperCase && !hasLowerCase && hasSymbols) {
                sbPassword.append(RandomStringUtils.random(totalLength, "!@$%&*+="));
            } else if (hasUpperCase && hasLowerCase && hasSymbols) {
                sbPassword.append(RandomStringUtils.random(2, "!@$%&*+="));
                // randomAlphanumeric also draws digits, so this case can contain digits as well as
                // letters.
                sbPassword.append(RandomStringUtils.randomAlphanumeric(totalLength - 2));
            } else if (hasUpperCase && !hasLowerCase && hasSymbols) {
                sbPassword.append(RandomStringUtils.random(totalLength - 2, true, false));
                sbPassword.append(RandomStringUtils.random(2, "!@$%&*+="));
            } else if (hasUpperCase && hasLowerCase && !hasSymbols) {
                // Regenerates until the candidate holds at least one uppercase letter, one
                // lowercase letter and one digit; since totalLength is at least 3 a match is
                // always possible.
                do {
                    sbPassword = new StringBuilder();
                    sbPassword.append(RandomStringUtils.randomAlphanumeric(totalLength));
                } while (!sbPassword.toString().matches("(?=.*[A-Z]+).*(?=.*[a-z]+).*(?=.*[0-9]+).*"));
            } else if (!hasUpperCase && hasLowerCase && hasSymbols) {
                sbPassword.append(RandomStringUtils.random(totalLength - 2, false, true));
                sbPassword.append(RandomStringUtils.random(2, "!@$%&*+="));
            }

            // Reached empty only when all three flags are false, in which case an alphanumeric
            // password of totalLength is used.
            if (sbPassword.toString().isEmpty()) {
                sbPassword.append(RandomStringUtils.randomAlphanumeric(totalLength));
            }

            if (!givenCharacters.isEmpty()) {
                // The given characters come first, then the remainder is drawn from the characters
                // of the generated password: with "ab" and totalLength 6, four characters follow.
                // A given string longer than totalLength makes the count negative,
                // RandomStringUtils throws, and the catch returns the error text.
                return "Your Password: \n" + givenChars + RandomStringUtils.random(totalLength - givenCharacters.length(), sbPassword.toString());
            }

            return "Your Password: \n" + sbPassword.toString();

        } catch (Exception ex) {
            // Any failure is logged with its stack trace and reported as text rather than thrown,
            // so callers always get a displayable string.
            AppLogger.sendLogToFirestore(new StringBuilder("generateRandomPassword: Unable to generate password on your device").append(ExceptionUtils.getStackTrace(ex)).toString());
            return "Unable to generate password on your device";
        }
    }

    /**
     * Method to show snackbar.
     *
     * @param context       activity context
     * @param msg           message
     * @param snackbarType  delete, info or warning
     * @param viewContainer container of view.
     */
    public static void showSnackbar(Context context, String msg, String snackbarType, int viewContainer) {
        View coordinatorLayoutView;
        Snackbar snackbar;
        // Line count drives the row limit: "a\nb\nc" splits into 3 parts, giving 18 rows, while a
        // single line gets 5. A trailing newline adds nothing because split drops trailing empty
        // strings.
        int multi = msg.split("\\n").length;
        int maxrowcount;
        if (multi > 1) {
            maxrowcount = 15 + multi;
        } else {
            maxrowcount = 5;
        }
        switch (snackbarType.toLowerCase()) {
            case "delete":
                // Casts context to Activity and looks up viewContainer inside the content view, so
                // the id must belong to the current activity's layout.
                coordinatorLayoutView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(viewContainer);
                // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or replaced.
                snackbar = Snackbar.make(coordinatorLayoutView, msg, Snackbar.LENGTH_INDEFINITE).setAction("Discard", null);
                ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(FileEncryptionManager.getInstance().resources.getColor(R.color.pure_white));
                snackbar.getView().setBackgroundTintList(ColorStateList.valueOf(FileEncryptionManager.getInstance().resources.getColor(R.color.delete_buttons_colors)));
                break;

            case "info":
                coordinatorLayoutView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(viewContainer);
                snackbar = Snackbar.make(coordinatorLayoutView, msg, Snackbar.LENGTH_INDEFINITE).setAction("Discard", null);
                ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(FileEncryptionManager.getInstance().resources.getColor(R.color.pure_white));
                snackbar.getView().setBackgroundTintList(ColorStateList.valueOf(FileEncryptionManager.getInstance().resources.getColor(R.color.all_buttons_colors)));
                break;

            case "warning":
                coordinatorLayoutView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(viewContainer);
                snackbar = Snackbar.make(coordinatorLayoutView, msg, Snackbar.LENGTH_INDEFINITE).setAction("Discard", null);
                // Warning snackbars keep the library's default text and background colors.
                break;

            // The type is matched case-insensitively; an unrecognised type returns before anything
            // is shown.
            default:
                // Not supported
                return;
        }
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(maxrowcount);
        // The row limit computed above is applied to the message view for every supported type
        // just before showing.
        snackbar.show();
    }

    /**
     * Walks every file in the app's private storage, deleting those for which
     * FileStorage.isNameFree is false, and removes the DocumentStore status entry of every listed
     * name whether or not the file was deleted.
     */
    public static void cleanUpFiles(final Context context) {
        for (String name : context.fileList()) {
            if (!FileStorage.isNameFree(name, context)) {
                context.deleteFile(name);
            }
            DocumentStore.getInstance(context).deleteFileStatus(name);
        }
    }

    /**
     * Method to retreive file extenstion
     *
     * @param name file name.
     * @return file extension.
     */
    public static String getFileExtension(final String name) {
        // Takes the text after the last dot, or the whole name if there is no dot; a name made
        // only of dots splits into nothing and yields "NOE".
        String[] temp = name.split("\\.");
        String extension = temp.length != 0 ? temp[temp.length - 1] : "NOE";
        // Strings carrying a slash-prefixed type, such as "image/png", are reduced to the part
        // after the slash; the first matching branch wins and unmatched values are returned as
        // split.
        if (extension.contains("/png")) {
            extension = "png";
        } else if (extension.contains("/mp4")) {
            extension = "mp4";
        } else if (extension.contains("/mp3")) {
            extension = "mp3";
        } else if (extension.contains("/pdf")) {
            extension = "pdf";
        } else if (extension.contains("/jpg")) {
            extension = "jpg";
        } else if (extension.contains("/gif")) {
            extension = "gif";
        } else if (extension.contains("/tiff")) {
            extension = "tiff";
        } else if (extension.contains("/psd")) {
            extension = "psd";
        } else if (extension.contains("/raw")) {
            extension = "raw";
        }
        return extension;
    }

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    public static String currentTimestamp() {
        // This pattern must match the one DocumentDateComparator parses, or date sorting treats
        // the documents as equal.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        return format.format(Calendar.getInstance().getTime());
    }

    public static String fileTimestamp() {
        // Same fields as currentTimestamp, but with hyphens in place of the space and colons so
        // the result can be used in file names.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.ENGLISH);
        return format.format(Calendar.getInstance().getTime());
    }

    /**
     * Helper method to read the content of text files. The stream is closed afterwards.
     *
     * @param fis file inputstream
     * @return text content
     */
    public static String readText(InputStream fis) {
        byte[] data;
        String readString = null;
        // try-with-resources closes the caller's stream even when reading fails; on an IOException
        // the error is logged and null is returned.
        try (InputStream in = fis) {
            data = readStream(in);
            // Decodes with the platform default charset.
            readString = new String(data);
        } catch (IOException e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
        return readString;
    }

    // Convert InputStream to byte array
    public static byte[] readStream(InputStream is) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; the stream is left open, so callers
        // close it, as readText does.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
            bo.write(buffer, 0, read);
        }
        return bo.toByteArray();
    }

    public static void renameDocumentFile(Context context, String oldDocumentName, String newDocumentName) {
        try {
            // Both names are resolved inside getFilesDir; a missing source skips the rename but
            // the status records below are still updated.
            File from = new File(context.getFilesDir(), oldDocumentName);
            File to = new File(context.getFilesDir(), newDocumentName);
            if (from.exists()) {
                from.renameTo(to);
            }
            // The old name's status entry is removed and the new name gets one set to false,
            // whether or not a file was actually renamed.
            DocumentStore.getInstance(context).deleteFileStatus(oldDocumentName);
            DocumentStore.getInstance(context).updateFileStatus(newDocumentName, false);
        } catch (Exception ex) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
        }
    }

    public static void renameFile(Context context, String oldImageName, String newImageName) {
        try {
            // Same rename as renameDocumentFile but without touching DocumentStore status;
            // failures are only logged.
            File from = new File(context.getFilesDir(), oldImageName);
            File to = new File(context.getFilesDir(), newImageName);
            if (from.exists()) {
                from.renameTo(to);
            }
        } catch (Exception ex) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
        }
    }

    public static void showToast(Context context, String toastMsg, int length, int gravity) {
        Toast toast = Toast.makeText(context, toastMsg, length);
        // Places the toast by gravity alone, with zero x and y offsets.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
