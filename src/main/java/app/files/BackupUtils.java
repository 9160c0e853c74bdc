/*
 * Builds backup and export files from the document store and the app's private data files, and
 * restores them again. A backup starts in createBackupZip: collectFileSizes finds the data files
 * that documents refer to, createDbBackupFile writes the store's document text, and both go to the
 * archive builder. Restores go through restoreBackup or restoreZipBackup. The share methods turn
 * selected list entries of type DOC into CSV, JSON or plain text and send them with an ACTION_SEND
 * intent. Folder lookups rely on the zip_files and backup_files folders under the files directory
 * that FileStorage creates.
 */
package app.files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.transfer.ImportExporter;

import com.obtemex.document.Document;
import com.obtemex.myvaultfree.R;

import app.auth.DocumentStore;
import app.auth.PrefsManager;
import app.backup.errors.ArchiveOperationException;
import app.backup.errors.BackupFailureException;
import app.backup.errors.BackupZipException;
import app.backup.errors.ClubbedEncryptionException;
import app.backup.errors.EncryptionException;
import app.auth.AppSession;
import app.logging.AppLogger;
import app.util.StringHelper;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.exception.ExceptionUtils;

// Creates, restores and shares backups and exported documents

public class BackupUtils {

    /**
     * Writes the whole document text from the store as one file in the backup directory, encoded
     * with the platform default charset. Any exception, including a failed write, is logged and
     * becomes a null return, so callers such as createBackupZip get null rather than an error.
     */
    public static File createDbBackupFile(Context callerContext, String newFilename) {
        try {
            final DocumentStore docDb = DocumentStore.getInstance(callerContext);
            String extractedDbDocument = docDb.getDocumentText();
            byte[] bytesToWrite = extractedDbDocument.getBytes();

            File backupDir = FileStorage.getBackupDir(callerContext);
            File backupFile = new File(backupDir, newFilename);
            FileOutputStream fileOutputStream = new FileOutputStream(backupFile);

            fileOutputStream.write(bytesToWrite);
            fileOutputStream.close();
            // The preference is written only after the file is closed, so it never names a file
            // whose write threw.
            PrefsManager.prefs.edit().putString("CREATE_BACKUP", newFilename).apply();

            return backupFile;
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Decrypts a whole backup file in memory and replays its records. The plaintext is a sequence
     * of records split on ':::::'. A record containing 'dbFileName' carries document JSON after
     * ':dbFileName:' and goes to the JSON importer. Any other record has the form
     * 'name:fileName:payload' and is written as a file of that name under the files directory.
     * Records are applied in order, so a failure part way leaves the earlier ones already
     * restored.
     */
    public static void restoreEncryptedBackup(File encryptedFile, Context callerContext, String key)
            throws ClubbedEncryptionException, IOException, ArchiveOperationException {

        FileInputStream fis = new FileInputStream(encryptedFile);
        byte[] encryptedSlicedBytes = AppUtils.readStream(fis);
        String decryptedBytesAsString = null;

        byte[] decryptedBytes;
        try {
            // The key spec is derived from the caller's password, and Cipher.getInstance("AES")
            // uses the provider's default mode and padding. The backup must therefore have been
            // encrypted with the same transformation and derivation.
            SecretKeySpec keySpec = CryptoUtils.deriveKey(key);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decryptedBytes = cipher.doFinal(encryptedSlicedBytes);
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            decryptedBytes = null;
        }

        decryptedBytesAsString = new String(decryptedBytes);
        // String.split takes a regex, but ':::::' holds no special characters, so it splits on the
        // literal separator; trailing empty pieces are dropped.
        String[] splitedData = decryptedBytesAsString.split(":::::");

        for (String data : splitedData) {
            AppSession.restartTimer();

            if (data.contains("dbFileName")) {
                // Index 1 is the text between the first ':dbFileName:' marker and any later one;
                // whatever precedes the marker is ignored.
                String[] separateDbFile = data.split(":dbFileName:");

                String rawJson = separateDbFile[1].replace(":::::", "");

                ImportExporter.importJson(rawJson, callerContext);
            } else {
                String splitedByFileName[] = data.split(":fileName:");
                String fileNameReturned = splitedByFileName[0];
                String slicedFileContent = splitedByFileName[1].replace(":::::", "");
                // The name comes from the backup itself. resolveInsideDir rejects names such as
                // '../x' that would land outside the files directory, and its IOException ends the
                // whole restore after any records already written.
                File restoreFile = resolveInsideDir(callerContext.getFilesDir(), fileNameReturned);
                // Payloads are decoded with the URL-safe Base64 alphabet, so the side that writes
                // them must encode with URL_SAFE as well.
                byte[] bytesToWrite = Base64.decode(slicedFileContent, Base64.URL_SAFE);

                try (FileOutputStream fileOutputStream = new FileOutputStream(restoreFile)) {
                    fileOutputStream.write(bytesToWrite);
                }
            }
        }
    }

    /**
     * Canonical paths resolve '..' segments and symbolic links before the comparison, so
     * 'sub/../a.txt' passes while '../a.txt' fails. A separator is appended to the base before the
     * prefix test, so a sibling folder such as 'files2' is not taken to be inside 'files'. A name
     * like '.' resolves to the base itself and is rejected as well.
     */
    private static File resolveInsideDir(File baseDir, String fileName) throws IOException {
        File target = new File(baseDir, fileName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid file name in backup: " + fileName);
        }
        return target;
    }

    /**
     * selectedIds are indexes into listOfDocuments, not document ids. Each selected entry whose
     * documentId is 'DOC' is unchecked, quoted into a seven-column row and appended after the
     * header. Other entries are counted and reported in a toast. The CSV is written to
     * exported_json under the files directory and shared through the FileProvider authority with a
     * read grant.
     */
    public static void shareSelectedAsCsv(Context context,
                                          LinkedList<Integer> selectedIds,
                                          LinkedList<Document> listOfDocuments,
                                          Activity activityCaller) throws EncryptionException {
        Intent shareIntent = new Intent();
        LinkedList<Document> itemsWithDocTag = new LinkedList<>();

        int incompitableTypeOfDoc = 0;

        String csvDocument = "ID,Title,Username,Password,Notes,TimeStamp,UUID\n";

        for (int i : selectedIds) {
            if (listOfDocuments.get(i).documentId.equals("DOC")) {
                // Unchecking changes the caller's list entries directly, and it happens even if a
                // later row aborts the export.
                listOfDocuments.get(i).checkedStatus = false;
                itemsWithDocTag.add(listOfDocuments.get(i));

                String stringUnderConstruction = "";

                if (listOfDocuments.get(i).documentId.equals("DOC")) {
                    stringUnderConstruction = StringHelper.newBuilder(stringUnderConstruction)
                            .append(String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                                    listOfDocuments.get(i).documentId, listOfDocuments.get(i).documentLabel,
                                    listOfDocuments.get(i).userName, listOfDocuments.get(i).passwordToStore,
                                    listOfDocuments.get(i).optionalNote, listOfDocuments.get(i).getDocumentTimeStamp(),
                                    listOfDocuments.get(i).docUUID)).toString();
                }

                // Validation counts the comma-split pieces of the finished row. A clean row has
                // six commas between its seven quoted fields. A comma inside any value, e.g. a
                // note 'a,b', gives eight pieces and aborts the whole export with
                // EncryptionException before any file is written.
                if (stringUnderConstruction.split(",").length != 7) {
                    throw new EncryptionException("One of your document contains  comma (,) \n" +
                            "separated values which are incompatible with CSV export\n" +
                            "Please use JSON export instead");
                }
                csvDocument = StringHelper.newBuilder(csvDocument).append(stringUnderConstruction).toString();
            } else {
                incompitableTypeOfDoc++;
            }
        }
        if (incompitableTypeOfDoc > 0) {
            AppUtils.showToast(context, incompitableTypeOfDoc + " document contains file type as non 'DOC' " +
                    "and will be removed from sharing", Toast.LENGTH_LONG, Gravity.CENTER);
        }

        int selectedDocLength = itemsWithDocTag.size();

        // Both checks run, so an empty selection only shows the snackbar and writes nothing.
        if (selectedDocLength == 0) {
            AppUtils.showSnackbar(context, "Select at least one document of type 'DOC'",
                    "warning", R.id.mainDocumentActivityView);
        }
        if (selectedDocLength > 0) {
            try {
                File tempFile;
                File fileDirectory = new File(context.getFilesDir(), "exported_json");
                fileDirectory.mkdirs();
                // Each export gets a new timestamped file; older exports in exported_json are not
                // removed here.
                tempFile = new File(fileDirectory, "MyVaultDocuments-" + AppUtils.fileTimestamp() + ".csv");

                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                fileOutputStream.write(csvDocument.getBytes());
                fileOutputStream.close();

                Uri fileUri = FileProvider.getUriForFile(context,
                        "com.obtemex.myvaultfree.fileprovider", tempFile);

                shareIntent.setAction(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI produced by the
                // FileProvider.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The MIME type is asked of the content resolver, so it follows whatever the
                // FileProvider maps the file extension to.
                shareIntent.setDataAndType(fileUri, context.getContentResolver().getType(fileUri));
                activityCaller.startActivity(shareIntent);
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Uses the same selection rules as shareSelectedAsCsv, but Gson serializes the whole list of
     * DOC entries into one JSON array. Commas in values are therefore no obstacle. The array holds
     * every serialized field of Document, not just the seven CSV columns.
     */
    public static void shareSelectedAsJson(Context context,
                                           LinkedList<Integer> selectedIds,
                                           LinkedList<Document> listOfDocuments,
                                           Activity activityCaller) {
        Intent shareIntent = new Intent();
        LinkedList<Document> itemsWithDocTag = new LinkedList<>();

        int incompitableTypeOfDoc = 0;

        for (int i : selectedIds) {
            if (listOfDocuments.get(i).documentId.equals("DOC")) {
                // Unchecking happens before serialization, so every exported entry carries
                // checkedStatus false.
                listOfDocuments.get(i).checkedStatus = false;
                itemsWithDocTag.add(listOfDocuments.get(i));
            } else {
                incompitableTypeOfDoc++;
            }
        }
        if (incompitableTypeOfDoc > 0) {
            AppUtils.showToast(context, incompitableTypeOfDoc + " document contains file type as non 'DOC' " +
                    "and will be removed from sharing", Toast.LENGTH_LONG, Gravity.CENTER);
        }

        int selectedDocLength = itemsWithDocTag.size();

        if (selectedDocLength == 0) {
            AppUtils.showSnackbar(context, "Select at least one document of type 'DOC'",
                    "warning", R.id.mainDocumentActivityView);
        }
        if (selectedDocLength > 0) {
            try {
                File tempFile;
                Gson jsonConverter = new Gson();

                File fileDirectory = new File(context.getFilesDir(), "exported_json");
                fileDirectory.mkdirs();
                tempFile = new File(fileDirectory, "MyVaultDocuments-" + AppUtils.fileTimestamp() + ".json");

                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                // The JSON text is encoded with the platform default charset.
                fileOutputStream.write(jsonConverter.toJson(itemsWithDocTag).getBytes());
                fileOutputStream.close();

                Uri fileUri = FileProvider.getUriForFile(context,
                        "com.obtemex.myvaultfree.fileprovider", tempFile);

                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                shareIntent.setDataAndType(fileUri, context.getContentResolver().getType(fileUri));
                activityCaller.startActivity(shareIntent);
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            }
        }

    }

    /**
     * Builds one plain-text block per selected DOC entry and sends it as EXTRA_TEXT; no file is
     * involved. For example, one entry gives 'Title: A', 'Username: u', 'Password: p' and 'Notes:
     * n' lines followed by a blank line.
     */
    public static void shareSelectedAsText(Context context,
                                           LinkedList<Integer> selectedIds,
                                           LinkedList<Document> listOfDocuments,
                                           Activity activityCaller) throws BackupFailureException {
        Intent shareIntent = new Intent();
        String stringToShare = "";

        int incompitableTypeOfDoc = 0;

        for (int i : selectedIds) {
            if (listOfDocuments.get(i).documentId.equals("DOC")) {
                stringToShare = StringHelper.newBuilder(stringToShare)
                        .append((listOfDocuments.get(i).documentId.equals("DOC")) ?
                                StringHelper.newBuilder("")
                                        .append(String.format("Title: %s\nUsername: %s\n" +
                                                        "Password: %s\nNotes: %s\n",
                                                listOfDocuments.get(i).documentLabel,
                                                listOfDocuments.get(i).userName,
                                                listOfDocuments.get(i).passwordToStore,
                                                listOfDocuments.get(i).optionalNote)).toString() :
                                StringHelper.newBuilder("")
                                        .append(String.format("Title: %s\nUsername: %s\n" +
                                                        "Password: %s\nNotes: %s\n",
                                                listOfDocuments.get(i).documentLabel,
                                                listOfDocuments.get(i).userName,
                                                listOfDocuments.get(i).passwordToStore,
                                                listOfDocuments.get(i).optionalNote)).toString())
                        .append("\n").toString();
            } else {
                incompitableTypeOfDoc++;
            }
        }

        // An empty result means no DOC entry was selected. The exception is thrown before the
        // toast, so a selection of only non-DOC entries reports just the exception.
        if (stringToShare.isEmpty()) {
            throw new BackupFailureException("Please select at least one document of type \"DOC\"");
        }

        if (incompitableTypeOfDoc > 0) {
            AppUtils.showToast(context, incompitableTypeOfDoc + " document contains file type as non 'DOC' " +
                    "and will be removed from sharing", Toast.LENGTH_LONG, Gravity.CENTER);
        }

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
        shareIntent.setType("text/plain");
        // No ActivityNotFoundException is caught here, so a device with nothing to receive plain
        // text passes it to the caller.
        activityCaller.startActivity(shareIntent);
    }

    /**
     * Returns the zip file name on success, or a string starting with 'Exception:' on failure, so
     * callers must test that prefix rather than catch. Both file names share one timestamp: a
     * stamp T gives 'T_db_backup_.file' and a zip name starting with T.
     */
    public static String createBackupZip(Activity currentActivity, Context callerContext, String key) {

        String timeStampCurrent = AppUtils.fileTimestamp();
        String dbNewFilename = StringHelper.concat(timeStampCurrent, "_db_backup_.file");
        String zipFilename = StringHelper.concat(timeStampCurrent, "-MyVaultBackup.zip");

        File fileZipDir = FileStorage.getZipDir(callerContext);
        File zipFile = new File(fileZipDir, zipFilename);

        File backupTempDir = FileStorage.getBackupDir(callerContext);
        // The intermediate file is passed under a fixed name, so every backup run reuses the same
        // path in the backup directory.
        File backupFile = new File(backupTempDir, "EN_Clubbed.mvb");

        // sizes of the data files in the files directory that documents in the db refer to
        LinkedHashMap<String, Long> listOfDataFiles = new LinkedHashMap<>();
        // The map is filled in place and returned, with entries in the order context.fileList()
        // reports them.
        listOfDataFiles = collectFileSizes(listOfDataFiles, callerContext);
        try {
            // If createDbBackupFile fails it returns null, and that null is passed on to
            // createBackupArchive unchanged.
            File dbDocumentBackup = createDbBackupFile(callerContext, dbNewFilename);
            ImportExporter.createBackupArchive(listOfDataFiles, dbDocumentBackup,
                    zipFile, backupFile, key, callerContext);

            return zipFilename;
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            return "Exception:" + e.getMessage();
        }
    }

    /**
     * Opens the feedback form in whatever app handles ACTION_VIEW. NEW_TASK is set because the
     * context may not be an activity, and a missing browser is only logged.
     */
    public static void openFeedbackForm(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://docs.google.com/forms/d/e/" +
                            "FEEDBACK_FORM_ID_PLACEHOLDER" +
                            "/viewform?usp=sf_link"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * The type picks the folder without regard to case: 'zip' means zip_files and 'db' means
     * backup_files. Only names containing '-AutomatedBackup.zip' are returned, so zip names built
     * by createBackupZip, which lack that marker, are not listed.
     */
    public static LinkedList<String> listBackupFileNames(Context context, String type) {
        File fileDir = new File("");
        switch (type.toLowerCase()) {
            case "zip":
                fileDir = new File(context.getFilesDir(), "zip_files");
                break;

            case "db":
                fileDir = new File(context.getFilesDir(), "backup_files");
                break;
        }


        String[] names = fileDir.list();
        LinkedList<String> backupFileNames = new LinkedList<>();
        if (names != null && names.length > 0) {
            for (String name : names) {
                if (name.contains("-AutomatedBackup.zip")) {
                    backupFileNames.add(name);
                }
            }
        }
        return backupFileNames;
    }

    /**
     * Keeps only root files in the files directory whose name matches the label of a non-standard
     * document, because isNameFree returns false exactly in that case. Sizes come from the file
     * channel. A file that cannot be opened is logged and skipped, so one bad file does not stop
     * the scan.
     */
    public static LinkedHashMap<String, Long> collectFileSizes(LinkedHashMap<String, Long> listOfDataFiles,
                                                              Context context) {
        String[] listOfFiles = context.fileList();
        if (listOfFiles != null && listOfFiles.length != 0) {
            for (String listOfFile : listOfFiles) {
                try {
                    if (!FileStorage.isNameFree(listOfFile, context)) {
                        FileInputStream fis = context.openFileInput(listOfFile);
                        FileChannel currentChannel = fis.getChannel();
                        long sizeInFile = currentChannel.size();
                        fis.close();
                        listOfDataFiles.put(listOfFile, sizeInFile);
                    }
                } catch (IOException e) {
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                    AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                }
            }
        }
        return listOfDataFiles;
    }

    /**
     * Returns the first file in the chosen folder whose name contains the given text as a
     * substring. A short or empty name can match several files, and the listFiles order then
     * decides which one is returned.
     */
    public static File findFileByName(String name, Context context, String type) {
        File dirFile = null;
        switch (type.toLowerCase()) {
            case "zip":
                dirFile = new File(context.getFilesDir(), "zip_files");
                break;

            case "db":
                dirFile = new File(context.getFilesDir(), "backup_files");
                break;
        }


        File[] files = dirFile.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().contains(name)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Returns every entry of the folder without filtering. When the folder is empty or unreadable
     * it returns a single 'No Files Found' element, so the array is never empty and callers must
     * treat that element as not being a file.
     */
    public static String[] listFileNamesOrPlaceholder(Context context, String type) {
        File fileDir = new File("");

        switch (type.toLowerCase()) {
            case "zip":
                fileDir = new File(context.getFilesDir(), "zip_files");
                break;
            case "db":
                fileDir = new File(context.getFilesDir(), "backup_files");
                break;
        }


        String[] names = fileDir.list();
        if (names == null || names.length == 0) {
            names = new String[]{"No Files Found"};
        }
        return names;
    }

    /**
     * Imports a document list that another app sent to this activity with ACTION_SEND. JSON and
     * octet-stream content goes to the JSON importer, CSV to the CSV importer, and other types are
     * read and ignored. The labelled block lets the normal paths break out past the failure
     * snackbar, so only a caught exception falls through to it. For an ArchiveOperationException
     * the snackbar shows that exception's message.
     */
    public static void importSharedFile(Activity activity, Context context) {
        String snackBarMessage = "File is corrupted or not in My Vault Document format";
        ProgressDialog progressDialog = ProgressDialog.show(activity,
                "Importing", "wait while we are importing your document");
        imported:
        {
            try {
                Context cx = activity.getBaseContext();
                Intent intent = activity.getIntent();
                String action = intent.getAction();
                String type = intent.getType();

                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    // The action is cleared before reading, so a second call on the same intent
                    // does nothing, even if this import fails.
                    intent.setAction(null);
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String rawJson = AppUtils.readText(new ParcelFileDescriptor.AutoCloseInputStream(cx.getContentResolver().openFileDescriptor(uri, "r")));

                    if (type.contains("json") || type.contains("application/octet-stream")) {
                        ImportExporter.importJson(rawJson, cx);
                    } else if (type.contains("csv") || type.contains("text/comma-separated-values")) {
                        ImportExporter.importCsv(rawJson, cx);
                    }
                    break imported;
                }
                if (action != null && !action.isEmpty() &&
                        Intent.ACTION_SEND.equals(action) && type != null) {
                    intent.setAction(null);
                    AppUtils.showSnackbar(activity, snackBarMessage,
                            "warning", R.id.mainDocumentActivityView);
                }
                break imported;
            } catch (ArchiveOperationException e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                snackBarMessage = e.getMessage();
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            }

            // only reached when the import failed
            AppUtils.showSnackbar(activity, snackBarMessage,
                    "warning", R.id.mainDocumentActivityView);
        }
        // Reached on every path, success or caught failure, since both leave the labelled block.
        progressDialog.dismiss();
    }

    /**
     * Restores a single encrypted backup file from zip_files through restoreEncryptedBackup.
     * Returns false for a null or empty name or a directory, and true on success. Every failure,
     * including a missing file, a rejected path or an import error, becomes a
     * ClubbedEncryptionException with one fixed message, so the cause appears only in the log.
     */
    public static boolean restoreBackup(Context activity, String backupFileName, String key)
            throws ClubbedEncryptionException {
        if (backupFileName != null && !backupFileName.isEmpty()) {
            try {

                File fileZipDir = FileStorage.getZipDir(activity);
                File backupFile = new File(fileZipDir, backupFileName);
                if (!backupFile.isDirectory()) {
                    BackupUtils.restoreEncryptedBackup(backupFile, activity, key);
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                throw new ClubbedEncryptionException("Incorrect password or corrupt backup file.");
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Has the same contract as restoreBackup, but the file is handed to
     * ImportExporter.restoreZipFile instead of being decrypted here.
     */
    public static boolean restoreZipBackup(Context activity, String backupFileName, String key)
            throws ClubbedEncryptionException {
        if (backupFileName != null && !backupFileName.isEmpty()) {
            try {

                File fileZipDir = FileStorage.getZipDir(activity);
                File backupFile = new File(fileZipDir, backupFileName);
                if (!backupFile.isDirectory()) {
                    ImportExporter.restoreZipFile(backupFile, activity, key);
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                throw new ClubbedEncryptionException("Incorrect password or corrupt backup file.");
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Tries the market: scheme first. If no store app handles it, it falls back to the web listing
     * for the same package id. The fallback start is outside the try, so a device with no browser
     * either passes ActivityNotFoundException to the caller.
     */
    public static void openPlayStoreListing(Activity activity, Context context) {
        Uri uri = Uri.parse(StringHelper.newBuilder("market://details?id=")
                .append(context.getPackageName()).toString());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store out of this app's back stack once it is left, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" +
                            context.getPackageName())));
        }
    }

    /**
     * Copies each regular file into a flat zip, using its bare name as the entry name. Two files
     * with the same name make putNextEntry throw ZipException. Directories in the list are
     * skipped, not recursed into. Any failure is logged and rethrown as BackupZipException, and
     * the partly written zip stays on disk.
     */
    public static File zipFiles(ArrayList<File> filesToBeZipped,
                                File zipFile) throws BackupZipException {

        // Copy buffer size in bytes; the same value bounds each read.
        int BUFFER = 4096;
        try (FileOutputStream dest = new FileOutputStream(zipFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            byte[] data = new byte[BUFFER];

            for (File file : filesToBeZipped) {

                if (!file.isDirectory()) {
                    AppSession.restartTimer();
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try (BufferedInputStream origin = new BufferedInputStream(fileInputStream)) {
                        ZipEntry zipEntry = new ZipEntry(file.getName());
                        out.putNextEntry(zipEntry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    }
                }
            }
            // putNextEntry closes the previous entry by itself, so this closeEntry only has to
            // finish the last one.
            out.flush();
            out.closeEntry();

            out.close();
            return zipFile;
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            throw new BackupZipException();
        }
    }
}
