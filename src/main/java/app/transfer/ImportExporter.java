/*
 * Turns exported JSON and CSV text into documents and merges them into the stored list, and builds
 * and unpacks encrypted backup archives. importJson and importCsv only parse their input; both
 * hand the resulting list to addDocuments, which reads the stored list, appends the documents it
 * does not already hold and writes the result to the store and to FileEncryptionManager.
 * createBackupArchive writes one size-and-name line per part, concatenates the parts in that same
 * map order, encrypts the result and zips it with the details file. restoreZipFile reverses these
 * steps. It uses the details lines to know how many bytes each part takes from the decrypted
 * stream, and moves nothing into place until every part has been read.
 */
package app.transfer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obtemex.document.Document;

import app.auth.DocumentStore;
import app.auth.FileEncryptionManager;
import app.backup.errors.ArchiveOperationException;
import app.backup.errors.BackupZipException;
import app.backup.errors.ClubbedEncryptionException;
import app.backup.errors.ClubbingException;
import app.backup.errors.DecryptionException;
import app.backup.errors.DetailsBuildException;
import app.backup.errors.DetailsWriteException;
import app.files.AppUtils;
import app.files.BackupUtils;
import app.files.CryptoUtils;
import app.files.DocumentListTypeToken;
import app.files.FileStorage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports documents exported as JSON or CSV, and writes and restores backup archives. An archive
 * holds EN_Clubbed.mvb, the data files and the document backup clubbed into one file in map order
 * and encrypted with the key, and a details file that lists each part's size and name in that
 * order, so the clubbed file can be split again.
 */
public class ImportExporter {

    /**
     * An importable CSV must start with exactly this line. importCsv skips its length and then
     * expects seven quoted values per row, in this column order.
     */
    public static final String CSV_HEADER = "ID,Title,Username,Password,Notes,TimeStamp,UUID";
    public static final String DETAILS_FILE = "backup_details.txt";
    public static final String CLUBBED_FILE = "EN_Clubbed.mvb";
    /**
     * The same message is used for every rejected import: text that fails to parse, null or empty
     * input, and text with the wrong number of fields.
     */
    private static final String NOT_VAULT_FORMAT = "File is corrupted or not in My Vault Document format";

    /** Adds the documents of a JSON list, as shareSelectedAsJson writes it, to the stored list. */
    public static void importJson(String rawJson, Context context) throws ArchiveOperationException {
        // If parsing fails it throws before addDocuments runs, so a bad file leaves the stored
        // list as it was.
        addDocuments(parseJson(rawJson), context);
    }

    /** Adds the rows of a CSV file, as shareSelectedAsCsv writes it, to the stored list. */
    public static void importCsv(String rawCsv, Context context) throws ArchiveOperationException {
        // This is a plain prefix match, so anything before the header, even whitespace, gets the
        // file rejected.
        if (rawCsv == null || !rawCsv.startsWith(CSV_HEADER)) {
            throw new ArchiveOperationException(NOT_VAULT_FORMAT);
        }
        // Values hold no commas (the export refuses them), so each field is one quoted run.
        Matcher matcher = Pattern.compile("\"([^\"]*)\"").matcher(rawCsv.substring(CSV_HEADER.length()));
        ArrayList<String> values = new ArrayList<>();
        // Each match is the text between one pair of quotes, and two adjacent quotes give an empty
        // string, so empty columns still count toward the seven per row. For example, a header
        // plus one full row yields exactly 7 values.
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        // A count that is not a multiple of seven means some row is short or long. For example, 13
        // values fail because 13 % 7 is 6. A header with no rows gives zero values and is refused
        // as well.
        if (values.isEmpty() || values.size() % 7 != 0) {
            throw new ArchiveOperationException(NOT_VAULT_FORMAT);
        }
        LinkedList<Document> documents = new LinkedList<>();
        for (int i = 0; i < values.size(); i += 7) {
            // The first six values of each row are passed to the Document constructor in header
            // order: ID, Title, Username, Password, Notes, TimeStamp.
            Document doc = new Document(values.get(i), values.get(i + 1), values.get(i + 2),
                    values.get(i + 3), values.get(i + 4), values.get(i + 5));
            // Only a non-empty UUID column overrides the docUUID that the constructor set; an
            // empty one leaves it unchanged.
            if (!values.get(i + 6).isEmpty()) {
                doc.docUUID = values.get(i + 6);
            }
            documents.add(doc);
        }
        addDocuments(documents, context);
    }

    /**
     * Clubs the data files of sizes and the document backup into one file, encrypts it with key
     * into clubbed and zips it with the details file into zip.
     */
    public static void createBackupArchive(LinkedHashMap<String, Long> sizes, File dbBackup, File zip,
                                           File clubbed, String key, Context context)
            throws DetailsBuildException, DetailsWriteException, ClubbingException,
            ClubbedEncryptionException, BackupZipException, IOException {
        // The map is copied so that appending the document backup does not alter the caller's
        // sizes map.
        LinkedHashMap<String, Long> parts = new LinkedHashMap<>(sizes);
        StringBuilder details = new StringBuilder();
        try {
            // Because the backup is inserted after the data files, it is the last entry in both
            // the details file and the clubbed stream. If sizes already held this name,
            // LinkedHashMap keeps that earlier position and only replaces the length.
            parts.put(dbBackup.getName(), dbBackup.length());
            for (Map.Entry<String, Long> part : parts.entrySet()) {
                // Each line has the form size, space, name. For example, a 5-byte notes.txt gives
                // "5 notes.txt". restoreZipFile splits each line at the first space, so a name may
                // contain spaces.
                details.append(part.getValue()).append(' ').append(part.getKey()).append('\n');
            }
        } catch (Exception e) {
            throw new DetailsBuildException();
        }
        // The details file and the temporary plain file are created beside clubbed, so clubbed
        // must have a parent directory.
        File dir = clubbed.getParentFile();
        File detailsFile = new File(dir, DETAILS_FILE);
        try (FileOutputStream out = new FileOutputStream(detailsFile)) {
            out.write(details.toString().getBytes());
        } catch (IOException e) {
            throw new DetailsWriteException();
        }
        // Holds the unencrypted concatenation of all parts. The finally block always deletes it.
        File plain = new File(dir, "Clubbed.tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(plain)) {
                // backupFiles writes the parts in map order. A false return aborts before anything
                // is encrypted or zipped.
                if (!CryptoUtils.backupFiles(parts, out, context)) {
                    throw new ClubbingException();
                }
            }
            // This reads the finished plain file, which is why the inner try block must close its
            // output stream before this step.
            if (!CryptoUtils.encryptStream(new FileInputStream(plain), new FileOutputStream(clubbed), key)) {
                throw new ClubbedEncryptionException();
            }
            // Only the encrypted file and the details file go into the zip; the plain
            // concatenation never does.
            BackupUtils.zipFiles(new ArrayList<>(Arrays.asList(clubbed, detailsFile)), zip);
        } finally {
            // These deletions run on success and on every failure alike, so afterwards only zip
            // remains. dbBackup is deleted as well, so callers must not use it after this call.
            plain.delete();
            clubbed.delete();
            detailsFile.delete();
            dbBackup.delete();
        }
    }

    /**
     * Restores a backup archive: it is unzipped into the unzip folder and decrypted with key; only
     * when every part is intact are the data files written back and the documents merged, so a
     * wrong key changes nothing.
     */
    public static void restoreZipFile(File zip, Context context, String key)
            throws IOException, DecryptionException, ArchiveOperationException {
        // Starting from an empty unzip folder means files left there earlier cannot be taken for
        // parts of this archive.
        File unzipDir = FileStorage.getUnzipDir(context);
        FileStorage.clearUnzipDir(context);
        try {
            unzip(zip, unzipDir);
            LinkedHashMap<String, Long> parts = new LinkedHashMap<>();
            long total = 0;
            // Each details line gives a size and a name. The sizes are summed so that the
            // decrypted length can be checked against their total.
            for (String line : AppUtils.readText(new FileInputStream(new File(unzipDir, DETAILS_FILE))).split("\n")) {
                int space = line.indexOf(' ');
                long size = Long.parseLong(line.substring(0, space));
                // Only the base name is kept, so a path written in the details file cannot direct
                // a later write outside the unzip folder or the files directory.
                parts.put(new File(line.substring(space + 1)).getName(), size);
                total += size;
            }
            File plain = new File(unzipDir, "Clubbed.tmp");
            // This fails when decryption reports failure or yields a length other than the sum of
            // the sizes. For example, parts of 5 and 120 bytes need exactly 125 decrypted bytes.
            // At this point nothing has been written to the files directory yet.
            if (!CryptoUtils.decryptStream(new FileInputStream(new File(unzipDir, CLUBBED_FILE)),
                    new FileOutputStream(plain), key) || plain.length() != total) {
                throw new DecryptionException("Incorrect password or corrupt backup file.");
            }
            // First pass: split and check; the data files wait in the unzip folder.
            LinkedList<Document> documents = new LinkedList<>();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(plain)))) {
                for (Map.Entry<String, Long> part : parts.entrySet()) {
                    // readFully consumes exactly this part's size, so each part starts where the
                    // previous one ended. It throws if the stream ends early.
                    byte[] bytes = new byte[part.getValue().intValue()];
                    in.readFully(bytes);
                    // The document backup is recognised by this name fragment and is parsed rather
                    // than written out. A parse error throws here, before any data file is moved.
                    if (part.getKey().contains("_db_backup_.file")) {
                        documents.addAll(parseJson(new String(bytes)));
                    } else {
                        try (FileOutputStream out = new FileOutputStream(new File(unzipDir, part.getKey()))) {
                            out.write(bytes);
                        }
                    }
                }
            }
            // Second pass: data files replace their counterparts in the files directory only after
            // every part has been read and the documents parsed. That is why a wrong key or a
            // broken part changes nothing.
            for (String name : parts.keySet()) {
                File file = new File(unzipDir, name);
                if (!name.contains("_db_backup_.file") && file.exists()) {
                    File target = new File(context.getFilesDir(), name);
                    // Any existing copy is removed first, so that the rename puts the restored
                    // file in its place.
                    target.delete();
                    if (!file.renameTo(target)) {
                        throw new IOException("Unable to restore " + name);
                    }
                    DocumentStore.getInstance(context).updateFileStatus(name, false);
                }
            }
            // Documents are merged last, after all the data files are in place.
            addDocuments(documents, context);
        } finally {
            // The unzip folder is emptied on every exit, including a wrong key, so decrypted parts
            // do not stay behind.
            FileStorage.clearUnzipDir(context);
        }
    }

    /**
     * Every entry is written flat into dir, so a later entry with the same base name overwrites an
     * earlier one.
     */
    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Only the base name is kept, so no entry can leave the unzip folder.
                try (FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()))) {
                    // ZipInputStream reports end of stream at the end of each entry, so reading it
                    // fully yields only this entry's bytes.
                    out.write(AppUtils.readStream(in));
                }
            }
        }
    }

    private static LinkedList<Document> parseJson(String rawJson) throws ArchiveOperationException {
        LinkedList<Document> documents;
        try {
            // Gson returns null for empty input instead of throwing. The null check below turns
            // that case into the same format error.
            documents = new Gson().fromJson(rawJson, new DocumentListTypeToken().getType());
        } catch (JsonParseException e) {
            throw new ArchiveOperationException(NOT_VAULT_FORMAT);
        }
        if (documents == null) {
            throw new ArchiveOperationException(NOT_VAULT_FORMAT);
        }
        return documents;
    }

    /** Documents already stored (same label and UUID) are not added twice. */
    private static void addDocuments(LinkedList<Document> imported, Context context)
            throws ArchiveOperationException {
        DocumentStore store = DocumentStore.getInstance(context);
        LinkedList<Document> documents;
        try {
            // getDocuments can throw ClubbedEncryptionException. It is rewrapped here so that both
            // import paths report a single exception type.
            documents = store.getDocuments();
        } catch (ClubbedEncryptionException e) {
            throw new ArchiveOperationException(e.getMessage());
        }
        for (Document doc : imported) {
            // contains relies on Document.equals. Duplicates inside imported itself are dropped
            // too, because each accepted document is already in the list by the time the next one
            // is checked. Existing documents come first, then the new ones in import order.
            if (!documents.contains(doc)) {
                documents.add(doc);
            }
        }
        // The merged list is written to the store and handed to FileEncryptionManager, so both see
        // the same documents.
        store.updateDocuments(documents);
        FileEncryptionManager.getInstance().setDocuments(documents);
    }
}
