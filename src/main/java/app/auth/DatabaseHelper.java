/*
 * Opens the app's SQLite file at schema version 1 and defines its five tables: users, a document
 * table and its backup, per-file encryption status, and a stored password with an enabled flag.
 */
package app.auth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

import app.logging.AppLogger;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "pManager.db", null, 1);
	}

	/**
	 * Creates one table by name: USR_TB and USERS map to their own schemas, and every other name,
	 * including DOCS, creates DOCS. A failure such as an already existing table is logged and
	 * swallowed.
	 */
	public void createTable(String tb, SQLiteDatabase db) {
		try {
			String sql = null;
			switch (tb) {
				case "USR_TB":
					sql = "create table USR_TB (PSW TEXT NOT NULL, status INTEGER NOT NULL, PRIMARY KEY(PSW) );";
					break;
				case "USERS":
					sql = "create table USERS (ID INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE NOT NULL , PSW TEXT NOT NULL);";
					break;
				default:
					sql = "create table DOCS (DOCID INTEGER PRIMARY KEY AUTOINCREMENT, document TEXT UNIQUE NOT NULL, ENCRYPTION_FLAG INTEGER);";
					break;
			}
			db.execSQL(sql);
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table USERS (ID INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE NOT NULL , PSW TEXT NOT NULL);");
		db.execSQL("create table DOCS (DOCID INTEGER PRIMARY KEY AUTOINCREMENT, document TEXT UNIQUE NOT NULL, ENCRYPTION_FLAG INTEGER);");
		db.execSQL("create table DOCS_BACKUP (DOCID INTEGER PRIMARY KEY AUTOINCREMENT, document TEXT UNIQUE NOT NULL);");
		db.execSQL("create table EN_TABLE (filename TEXT NOT NULL, status INTEGER NOT NULL, PRIMARY KEY(filename) );");
		db.execSQL("create table USR_TB (PSW TEXT NOT NULL, status INTEGER NOT NULL, PRIMARY KEY(PSW) );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Re-runs onCreate on any version change; if a table already exists, that statement
			// throws, the tables after it are not created, and the exception is logged.
			onCreate(db);
		} catch (Exception ex) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
		}
	}
}
