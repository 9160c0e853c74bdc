/*
 * Provides the app's private storage folders and helpers for copying shared content into them.
 * getBackupDir, getZipDir and getUnzipDir create their folder under the files directory on every
 * call, so callers get an existing directory without checking. openUriStream and copyUriToFile
 * pull content from a URI into a file. isNameFree tells whether a file name is already used by a
 * non-standard document in the store. The extension helpers throw DecryptionException when they
 * cannot find an extension.
 */
package app.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.auth.DocumentStore;
import app.backup.errors.ClubbedEncryptionException;
import app.backup.errors.DecryptionException;
import app.backup.errors.FileOperationException;
import app.constants.AppConstants;
import app.logging.AppLogger;

import com.obtemex.document.Document;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.commons.lang3.exception.ExceptionUtils;

// Deals mainly with saving and fetching files

public class FileStorage implements AppConstants {

    /**
     * A name is taken when any non-standard document uses it as its label. If the store cannot be
     * read, the list counts as empty and every name counts as free.
     */
    public static boolean isNameFree(String filename, Context context) {
        LinkedList<Document> currentEntriesInDb;
        try {
            currentEntriesInDb = DocumentStore.getInstance(context).getDocuments();
        } catch (ClubbedEncryptionException e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            currentEntriesInDb = new LinkedList<>();
        }
        if (currentEntriesInDb.size() != 0) {
            for (Document doc : currentEntriesInDb) {
                if (!doc.isStandardDoc() && doc.documentLabel.equals(filename)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tries openInputStream first and, on any failure other than FileNotFoundException, retries
     * through a read-only file descriptor. Returns null when the file is not found or both
     * attempts fail, so callers must check for null as copyUriToFile does.
     */
    public static InputStream openUriStream(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            try {
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(
                        context.getContentResolver().openFileDescriptor(uri, "r")
                );
            } catch (Exception e1) {
                try {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e1));
                    throw new FileOperationException("File not supported on this device.");
                } catch (Exception e2) {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e2));
                    inputStream = null;
                }
            }
        }
        return inputStream;
    }

    /**
     * Deletes only direct children; a subdirectory that is not empty stays, since File.delete does
     * not remove non-empty directories.
     */
    public static void clearUnzipDir(Context context) {
        File fileZipDir = getUnzipDir(context);

        File[] files = fileZipDir.listFiles();
        //listing files from the unzip_files dir
        if (files != null)
            for (File file : files) {
                file.delete();
            }
    }

    /**
     * Writes into the files directory under fileName, replacing any existing file, and returns
     * false instead of throwing. A null stream is turned into an exception so that it takes the
     * same false path.
     */
    public static boolean copyUriToFile(Context callerContext, Uri uri, String fileName) {
        try (InputStream in = openUriStream(callerContext, uri)) {
            if (in == null) {
                throw new FileOperationException("File corrupted or too large to handle and may not be supported on this device.");
            }
            BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
            File newFile = new File(callerContext.getFilesDir(), fileName);
            try (FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                byte[] buffer = new byte[4096];
                int len = 0;
                while ((len = bufferedInputStream.read(buffer)) > 0) {
                    bufferedOutputStream.write(buffer, 0, len);
                }
                bufferedOutputStream.flush();
            }
            return true;

        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    public static File getBackupDir(Context context) {
        File file = new File(context.getFilesDir(), "backup_files");
        file.mkdirs();
        return file;
    }

    /**
     * Returns the text after the last dot, e.g. 'a.tar.gz' gives 'gz'. A name without a dot
     * throws, and so does one like 'a.', whose trailing empty piece String.split drops.
     */
    public static String getFileExtension(String fileName) throws DecryptionException {
        if (fileName != null && !fileName.isEmpty()) {
            String splitedWithExtension[] = fileName.split("\\.");
            int numberOfSlices = splitedWithExtension.length;
            if (numberOfSlices > 1) {
                return splitedWithExtension[numberOfSlices - 1];
            }
        }
        throw new DecryptionException("File not supported");
    }

    /**
     * The MIME type wins over the name for the four listed media kinds, checked by substring in
     * that order, e.g. type 'audio/mp3' gives 'mp3' even for 'song.bin'. Other types fall back to
     * the last dot piece, as getFileExtension does.
     */
    public static String detectFileExtension(String fileName, String type) throws DecryptionException {
        if (fileName != null && !fileName.isEmpty()) {
            if (type.contains("mp4")) {
                return "mp4";
            } else if (type.contains("mp3")) {
                return "mp3";
            } else if (type.contains("wav")) {
                return "wav";
            } else if (type.contains("pdf")) {
                return "pdf";
            } else {
                String splitedWithExtension[] = fileName.split("\\.");
                int numberOfSlices = splitedWithExtension.length;
                if (numberOfSlices > 1) {
                    return splitedWithExtension[numberOfSlices - 1];
                }
            }
        }
        throw new DecryptionException("File not supported");
    }

    public static File getUnzipDir(Context context) {
        File file = new File(context.getFilesDir(), "unzip_files");
        file.mkdirs();
        return file;
    }

    public static File getZipDir(Context context) {
        File file = new File(context.getFilesDir(), "zip_files");
        file.mkdirs();
        return file;
    }
}
