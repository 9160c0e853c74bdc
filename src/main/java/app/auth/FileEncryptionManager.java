/*
 * Encrypts or decrypts, in place, the files in the app's private storage whose names appear in the
 * stored document list, using the password held by AppSession and recording each file's state in
 * DocumentStore's EN_TABLE. Each file is streamed into a temp_ copy; then the original is deleted
 * and the copy is renamed to the original name. Both passes read the list through
 * DocumentStore.getDocuments, which throws while the stored list is encrypted. So files must be
 * encrypted before encryptDocuments and decrypted after decryptDocuments, or each file a pass
 * would handle is skipped with a logged exception.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.obtemex.document.Document;

import org.apache.commons.lang3.exception.ExceptionUtils;

import app.backup.errors.ClubbedEncryptionException;
import app.constants.AppConstants;
import app.files.AppUtils;
import app.files.CryptoUtils;
import app.logging.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;

public class FileEncryptionManager implements AppConstants {

	/**
	 * Set only through setDocuments; neither pass reads it, as both fetch the list from
	 * DocumentStore.
	 */
	public LinkedList<Document> documents;
	public Resources resources;
	public boolean permissionsGranted;
	public boolean registrationShown;
	public static int[] screenSize;
	public LinkedList<String> pendingFiles;
	public Activity activity;
	public static FileEncryptionManager instance;
	public static TaskState state = TaskState.NOT_STARTED;
	public ChangeType status = ChangeType.NONE;

	public FileEncryptionManager() {
		this.permissionsGranted = false;
		this.registrationShown = false;
		pendingFiles = new LinkedList<>();
	}

	/**
	 * Lazy single shared instance, created under the class lock; the constructor only clears the
	 * two flags and creates an empty pendingFiles list.
	 */
	public static synchronized FileEncryptionManager getInstance() {
		if (instance == null) {
			synchronized (FileEncryptionManager.class) {
				if (instance == null) {
					instance = new FileEncryptionManager();
				}
			}
		}
		return instance;
	}

	public synchronized void decryptFiles(final Context context) {
		final String[] fileList = context.fileList();
		final LinkedList<String> failed = new LinkedList<>();
		try {
			// The result is discarded; if the stored list is still encrypted, the exception is
			// only logged and the loop still runs, where the same call throws again for each
			// encrypted file.
			DocumentStore.getInstance(context).getDocuments();
		} catch (ClubbedEncryptionException ce) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ce));
		}
		//return if there are no files inside private storage.
		if (fileList.length == 0) {
			return;
		}

		for (final String fileName: fileList) {
			// As soon as stream is obtained, convert to original file, remove the current one before renaming the new file.
			final String tempName = "temp_" + fileName;
			try {
				boolean isFileEncrypted = DocumentStore.getInstance(context).isFileEncrypted(fileName);
				// A file is decrypted only when EN_TABLE marks it encrypted and its name is among
				// the stored documents; files with no status row are left as they are.
				if (isFileEncrypted && AppUtils.containsLabel(DocumentStore.getInstance(context).getDocuments(), fileName)) {
					final File file = new File(context.getFilesDir(), fileName);
					boolean isDirectory = file.isDirectory();
					if (!isDirectory) {
						InputStream ins = context.openFileInput(fileName);
						FileOutputStream fos = context.openFileOutput(tempName, Context.MODE_PRIVATE);

						final String pwd = AppSession.getInstance().getPassword();
						boolean succeeded = CryptoUtils.decryptStream(ins, fos, pwd);
						// On success the original is replaced by the decrypted copy and marked
						// plain; on failure the original stays and true is written again.
						if (succeeded) {
							context.deleteFile(fileName);
							AppUtils.renameDocumentFile(context, tempName, fileName);
							DocumentStore.getInstance(context).updateFileStatus(fileName, false);
						} else {
							DocumentStore.getInstance(context).updateFileStatus(fileName, true);
						}
					}
				}
			} catch (Exception ex) {
				AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
			}
		}
	}

	public synchronized void encryptFiles(final Context context) {
		final String[] fileList = context.fileList();
		if (fileList.length == 0) {
			return;
		}
		for (final String filename : fileList) {
			final String tempName = "temp_" + filename;
			try {
				boolean isFileEncrypted =  DocumentStore.getInstance(context).isFileEncrypted(filename);
				if (!isFileEncrypted) {
					final File file = new File(context.getFilesDir(), filename);
					boolean isDirectory = file.isDirectory();
					// Directories and files not in the document list are skipped; a file with no
					// EN_TABLE row counts as plain and is encrypted.
					if (!isDirectory && AppUtils.containsLabel(DocumentStore.getInstance(context).getDocuments(), filename)) {
						InputStream ins = new FileInputStream(file);
						FileOutputStream fos = context.openFileOutput(tempName, Context.MODE_PRIVATE);
						final String pwd = AppSession.getInstance().getPassword();
						boolean succeeded = CryptoUtils.encryptStream(ins, fos, pwd);
						// Success replaces the file with its ciphertext and records true; failure
						// records false, which inserts a status row for a file that had none.
						if (succeeded) {
							context.deleteFile(filename);
							AppUtils.renameDocumentFile(context, tempName, filename);
							DocumentStore.getInstance(context).updateFileStatus(filename, true);
						} else {
							DocumentStore.getInstance(context).updateFileStatus(filename, false);
						}
					}
				}
			} catch (Exception ex) {
				AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
			}
		}
	}

	public synchronized void setDocuments(LinkedList<Document> documents) {
		this.documents = documents;
	}
}
