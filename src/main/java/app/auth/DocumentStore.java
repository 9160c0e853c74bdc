/*
 * Keeps the whole document list as one Gson JSON string in the DOCS row with DOCID 0, whose
 * ENCRYPTION_FLAG tells whether that string is currently encrypted with the session password. It
 * also stores per-file encryption flags in EN_TABLE, a single password row in USR_TB and user
 * check rows in USERS. One instance from getInstance owns one writable database opened through
 * DatabaseHelper, and every instance method but addUser is synchronized on it. Most reads go
 * through query, which returns a cursor on its first row or null; most failures are logged and
 * become false or an empty result.
 */
package app.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import com.obtemex.document.Document;
import com.obtemex.managers.AppDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.exception.ExceptionUtils;

import app.backup.errors.ClubbedEncryptionException;
import app.files.AppUtils;
import app.files.CryptoUtils;
import app.logging.AppLogger;

import java.lang.reflect.Type;
import java.util.LinkedList;

public class DocumentStore {

	/**
	 * Set once by getInstance; the context of the first call is the one kept.
	 */
	public static DocumentStore instance;
	public SQLiteDatabase db;
	public static AppDatabase roomDatabase = null;
	public DatabaseHelper helper;
	public Context context;

	public DocumentStore(Context ctx) {
		this.context = ctx;
		helper = new DatabaseHelper(ctx);
		// Opening the writable database runs DatabaseHelper.onCreate when the file is new, so the
		// tables exist before any query here.
		db = helper.getWritableDatabase();
	}

	/**
	 * Reads row 0 and parses its JSON into the list; a missing row gives an empty list, and a flag
	 * of 1 throws ClubbedEncryptionException because the stored text is then ciphertext.
	 */
	public synchronized LinkedList<Document> getDocuments() throws ClubbedEncryptionException {
		Gson gson = new Gson();
		LinkedList<Document> documents = new LinkedList<>();
		String selectQuery = "SELECT document, ENCRYPTION_FLAG FROM DOCS WHERE DOCID=?";
		String[] selectionArgs = new String[]{"0"};
		Cursor cursor = null;
		try {
			cursor = query(selectQuery, selectionArgs);
			if (cursor == null || cursor.getCount() == 0) {
				return documents;
			}
			String json = cursor.getString(0);
			boolean isEncrypted = cursor.getInt(1) == 1;
			// The cursor is closed before the flag check, so the throw below does not leave it
			// open.
			cursor.close();
			if (isEncrypted) {
				throw new ClubbedEncryptionException("Please re-login as documents are encrypted");
			}

			try {
				Type type = new TypeToken<LinkedList<Document>>() {
				}.getType();
				documents = gson.fromJson(json, type);
				// A null column, the literal text null (what Gson writes for a null list) or empty
				// text yields a fresh empty list instead of the parsed value.
				if (json == null || json.equals("null") || json.isEmpty()) {
					return new LinkedList<>();
				}

			} catch (JsonParseException je) {
				// On malformed JSON the error is logged and the empty list created above is
				// returned, since the failed assignment left it unchanged.
				AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(je));
			}
		} catch (ClubbedEncryptionException ee) {
			// Logged and rethrown so callers such as encryptDocuments can tell encrypted data
			// apart from an empty store.
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ee));
			throw ee;
		}
		return documents;
	}

	/**
	 * Later calls return the existing instance and ignore their context argument; the Room
	 * database is built only alongside the first instance.
	 */
	public static synchronized DocumentStore getInstance(Context context) {
		if (instance == null) {
			synchronized (DocumentStore.class) {
				if (instance == null) {
					instance = new DocumentStore(context);
					roomDatabase = Room.databaseBuilder(context, AppDatabase.class, "room_db").build();
				}
			}
		}
		return instance;
	}

	/**
	 * Inserts the list as row 0 with flag 0. SQLiteDatabase.insert returns -1 on failure, so
	 * inserting while row 0 exists conflicts on the DOCID key and gives false; updateDocuments
	 * calls this only when its update touched no row.
	 */
	public synchronized boolean insertDocuments(LinkedList<Document> documents) {
		String json = null;
		try {
			Gson gson = new Gson();
			json = gson.toJson(documents);
			ContentValues cv = new ContentValues();
			cv.put("document", json);
			cv.put("DOCID", "0");
			cv.put("ENCRYPTION_FLAG", 0);
			long success = db.insert("DOCS", null, cv);

			return success >= 0;
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Adds one EN_TABLE row with status 1 for encrypted and 0 for plain; a duplicate filename
	 * violates the primary key, insert returns -1, and the result is false.
	 */
	public synchronized boolean insertFileStatus(String filename, boolean status) {
		int encryptionFlag = status ? 1 : 0;
		ContentValues cv = new ContentValues();
		cv.put("status", encryptionFlag);
		cv.put("filename", filename);
		long inserted = 0L;
		try {
			inserted = db.insert("EN_TABLE", null, cv);
		} catch (SQLException se) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(se));
			return false;
		}
		return inserted > 0;
	}

	/**
	 * Replaces the stored password: it creates USR_TB if missing and deletes every row first, so
	 * the table holds one row afterwards, with status 1 when enabled.
	 */
	public synchronized boolean insertPassword(String password, boolean isEnabled) {
		ensureTable("USR_TB", true);
		deletePassword();
		int status = isEnabled ? 1 : 0;
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		cv.put("PSW", password);
		long inserted = 0L;
		try {
			inserted = db.insert("USR_TB", null, cv);
		} catch (SQLException se) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(se));
			return false;
		}
		return inserted > 0;
	}

	// stores a random user name together with its encryption under both passwords
	public boolean addUser(String fileSystemPassword, String inputPassword) {
		ContentValues cv = new ContentValues();
		if (fileSystemPassword == null || inputPassword == null
				|| fileSystemPassword.isEmpty() || inputPassword.isEmpty()) {
			return false;
		}
		// The random name is stored in clear and PSW holds the same name encrypted, so isAuthValid
		// can test a key by decrypting and comparing.
		String usrName = AppUtils.newUuid() + AppUtils.newUuid();
		cv.put("username", usrName);
		// Key order matters: isAuthValid rebuilds the key as its first argument followed by its
		// second, so the file-system password must be passed first there too.
		final String keyStr = fileSystemPassword + inputPassword;
		String encryptedString = null;
		try {
			encryptedString = CryptoUtils.encryptString(usrName, keyStr);
			cv.put("PSW", encryptedString);
			long inserted = db.insert("USERS", null, cv);
			// insert returns -1 on failure, including a clash on the UNIQUE username column,
			// giving false.
			return inserted > 0;
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * True when a USERS row decrypts, with the key username + password, to its own random user
	 * name, as addUser stored it.
	 */
	public synchronized boolean isAuthValid(String username, String password) {
		final String keyStr = username + password;
		// Every USERS row is tried, so a key matching any stored user is accepted;
		// try-with-resources closes the cursor on all paths.
		try (Cursor cursor = db.rawQuery("SELECT username, PSW FROM USERS", null)) {
			while (cursor.moveToNext()) {
				// If decryptString throws for one row, the loop ends there and false is returned
				// without trying later rows.
				if (cursor.getString(0).equals(CryptoUtils.decryptString(cursor.getString(1), keyStr))) {
					return true;
				}
			}
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * A missing row 0 gives false; query has already moved the cursor to the first row, so
	 * getInt(0) reads the flag column.
	 */
	public synchronized boolean isDocumentEncrypted() {
		String sqlStr = "SELECT ENCRYPTION_FLAG FROM DOCS WHERE DOCID=?";
		try {
			Cursor cursor = query(sqlStr, new String[]{
					String.valueOf(0)
			});
			if (cursor == null) {
				return false;
			}
			int encryptionFlag = cursor.getInt(0);
			cursor.close();
			return encryptionFlag == 1;
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Creates the named table through DatabaseHelper.createTable when it is missing and isCreate
	 * is true; with isCreate false the method only queries and changes nothing.
	 */
	public synchronized void ensureTable(String tb, boolean isCreate) {
		try {
			// count(*) returns one row even when nothing matches, so query normally hands back a
			// cursor and the count decides; the null branch covers an empty result.
			String sqlStr = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
			Cursor cursor = query(sqlStr, new String[]{tb});
			if (cursor == null) {
				if (!isCreate) {
					return;
				}
				helper.createTable(tb, db);
				return;
			}
			int count = cursor.getInt(0);
			cursor.close();
			if (count == 0 && isCreate) {
				helper.createTable(tb, db);
			}
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
	}

	/**
	 * Acts only when row 0 is flagged encrypted and holds text: the text is decrypted with the
	 * password held by AppSession and written back with flag 0. Any exception, for example if
	 * decryptString throws on a wrong password, gives false and leaves the row unchanged.
	 */
	public synchronized boolean decryptDocuments() {
		try {
			String documentText = getDocumentText();
			if (isDocumentEncrypted() && !documentText.isEmpty()) {
				final String pwd = AppSession.getInstance().getPassword();
				String decryptedText = CryptoUtils.decryptString(documentText, pwd);
				updateDocument(decryptedText, 0);
				return true;
			}
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	public synchronized boolean deleteFileStatus(String filename) {
		try {
			long deletedRows = db.delete("EN_TABLE", "filename =?", new String[]{filename});
			if (deletedRows == 1) {
				return true;
			}
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	public synchronized boolean deletePassword() {
		try {
			long deletedRows = db.delete("USR_TB", null, null);
			return deletedRows == 1;
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Mirror of decryptDocuments: requires flag 0 and non-empty text, encrypts with the AppSession
	 * password and writes flag 1.
	 */
	public synchronized boolean encryptDocuments() {
		try {
			// throws when the stored documents are already encrypted
			getDocuments().size();
			String documentText = getDocumentText();
			if (!isDocumentEncrypted() && !documentText.isEmpty()) {
				final String pwd = AppSession.getInstance().getPassword();
				String encryptedString = CryptoUtils.encryptString(documentText, pwd);
				updateDocument(encryptedString, 1);
				return true;
			}
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Shared read helper: on an empty result it closes the cursor and returns null; otherwise it
	 * returns the open cursor on its first row, and the caller must close it.
	 */
	public final synchronized Cursor query(String query, String[] selectionArgs) {
		Cursor cursor = db.rawQuery(query, selectionArgs);
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToNext();
		return cursor;
	}

	/**
	 * Row 0's text, or an empty string when there is no row; the column is NOT NULL, so a found
	 * row gives non-null text for the isEmpty checks in decryptDocuments and encryptDocuments.
	 */
	public synchronized String getDocumentText() {
		String sqlStr = "SELECT document FROM DOCS WHERE DOCID=?";
		Cursor cursor = query(sqlStr, new String[]{"0"});
		if (cursor == null)
			return "";
		if (cursor.getCount() != 0) {
			String text = cursor.getString(0);
			cursor.close();
			return text;
		}
		return "";
	}

	/**
	 * Returns the first USR_TB row's PSW, or an empty string when there is none; insertPassword
	 * keeps that table to one row.
	 */
	public synchronized String getPassword() {
		try {
			String sqlStr = "select PSW from USR_TB";
			Cursor cursor = query(sqlStr, null);
			if (cursor != null && cursor.getCount() != 0) {
				String pass = cursor.getString(0);
				cursor.close();
				return pass;
			}
			return "";
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return "";
	}

	/**
	 * A filename with no EN_TABLE row counts as not encrypted, so encryptFiles treats such files
	 * as plain.
	 */
	public synchronized boolean isFileEncrypted(String filename) {
		String sql = "select status from EN_TABLE where filename=?";
		Cursor cursor = query(sql, new String[]{
				filename,
		});
		boolean isEmpty = ((cursor == null) || (cursor.getCount() == 0));
		if (isEmpty)
			return false;
		boolean isEncrypted = cursor.getInt(0) == 1;
		cursor.close();
		return isEncrypted;
	}

	/**
	 * Checks only that a password row exists; its enabled flag is read separately by
	 * isPasswordEnabled.
	 */
	public synchronized boolean hasPassword() {
		try {
			String sqlStr = "select PSW from USR_TB";
			Cursor cursor = query(sqlStr, null);
			boolean found = cursor != null && cursor.getCount() != 0;
			if (cursor != null)
				cursor.close();
			return found;
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	public synchronized boolean isPasswordEnabled() {
		try {
			String sqlStr = "select PSW, status from USR_TB";
			Cursor cursor = query(sqlStr, null);
			if (cursor == null || cursor.getCount() == 0) {
				return false;
			}
			// Column 1 is status, as selected above; 1 means enabled.
			boolean enabled = cursor.getInt(1) == 1;
			cursor.close();
			return enabled;
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Writes the list as plain JSON into row 0, inserting it when no row was updated. When the
	 * stored row is encrypted, it only decrypts that row and returns false without writing the new
	 * list; a second call would then find flag 0 and write it.
	 */
	public synchronized boolean updateDocuments(LinkedList<Document> documents) {
		try {
			Gson gson = new Gson();
			String strDocs = gson.toJson(documents);
			ContentValues cv = new ContentValues();
			cv.put("document", strDocs);
			cv.put("ENCRYPTION_FLAG", 0);

			if (!isDocumentEncrypted()) {
				long success = db.update("DOCS", cv, "DOCID = 0", null);
				if (success == 0) {
					return insertDocuments(documents);
				} else {
					return true;
				}
			} else {
				decryptDocuments();
			}

		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Overwrites row 0's text and flag; true only when exactly one row changed, so a missing row 0
	 * gives false rather than an insert.
	 */
	public synchronized boolean updateDocument(String updatedString, int encryptionFlag) {
		if (updatedString == null) {
			return false;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put("document", updatedString);
			cv.put("ENCRYPTION_FLAG", encryptionFlag);
			long success = db.update("DOCS", cv, "DOCID = 0", null);
			return success == 1;
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Update first; when no row matched (success 0), a new EN_TABLE row is inserted with the same
	 * flag.
	 */
	public synchronized boolean updateFileStatus(String filename, boolean status) {
		int encryptionFlag = status ? 1 : 0;
		ContentValues cv = new ContentValues();
		cv.put("status", encryptionFlag);
		try {
			long success = db.update("EN_TABLE", cv, "filename =?", new String[]{filename});
			if (success == 1) {
				return true;
			} else {
				return insertFileStatus(filename, status);
			}
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * Overwrites every USR_TB row. Unless exactly one row was updated, it falls back to
	 * insertPassword, which clears the table and inserts one row; for example, an empty table
	 * updates 0 rows and gets its first row that way.
	 */
	public synchronized boolean updatePassword(String password, boolean isEnabled) {
		int status = isEnabled ? 1 : 0;
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		cv.put("PSW", password);
		try {
			long success = db.update("USR_TB", cv, null, null);
			if (success == 1) {
				return true;
			} else {
				return insertPassword(password, isEnabled);
			}
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
			// After a failed update the insert is tried once more; a second failure is logged and
			// gives false.
			try {
				return insertPassword(password, isEnabled);
			} catch (Exception ex2) {
				AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
				return false;
			}
		}
	}

}
