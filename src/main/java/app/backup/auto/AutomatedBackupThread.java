/*
 * Runs one automated backup on its own thread. It first looks in the zip directory for an archive
 * whose name holds today's date and the automated-backup suffix, and reuses that name if it finds
 * one; otherwise it builds a new timestamped name. It then deletes any file at that path, writes a
 * database backup file, and passes that file, the collected file sizes and the password to
 * ImportExporter to build the archive. The static isRunning flag is set true in the constructor
 * and again at the start of run, and cleared when run reaches its end.
 */
package app.backup.auto;

import android.content.Context;

import app.files.AppUtils;
import app.files.BackupUtils;
import app.files.FileStorage;
import app.logging.AppLogger;
import app.transfer.ImportExporter;
import app.util.StringHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AutomatedBackupThread extends Thread {
    public Context context = null;
    public String password = "";

    public AutomatedBackupThread(final Context context, final String password) {
        this.context = context;
        this.password = password;
        this.isRunning = true;
    }

    public static boolean isRunning = false;

    public void run() {

        this.isRunning = true;
        String fileName = null;
        try {
            final File zipDir = FileStorage.getZipDir(context);
            final String[] fileNames = zipDir.list();
            // Names are matched by substring, so a file is reused only if its name contains both
            // this dd-MM-yyyy day string and the automated-backup suffix. The first such name in
            // the listing wins.
            final String curDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            // Reuse today's automated backup file if one already exists
            for (final String name : fileNames) {
                if (name.contains(curDate)) {
                    if (name.contains("-AutomatedBackup.zip")) {
                        fileName = name;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Context context = this.context;
        final String password = this.password;
        final String fileTimeStamp = AppUtils.fileTimestamp();
        final String dbFileSuffix = "_db_backup_.file";
        String dbFileName = StringHelper.concat(fileTimeStamp, dbFileSuffix);

        if (fileName == null || fileName.isEmpty()) {
            fileName = StringHelper.concat(fileTimeStamp, "-AutomatedBackup.zip");
        }
        final File zipDir = FileStorage.getZipDir(context);
        final File mvbackupfile = new File(zipDir, fileName);
        // Deleting first means today's archive is rebuilt from scratch rather than added to. A
        // false return when no file exists is ignored.
        mvbackupfile.delete();
        final File backupDir = FileStorage.getBackupDir(context);
        final File clubbedFile = new File(backupDir, "EN_Clubbed.mvb");
        // A LinkedHashMap keeps the entries in the order collectFileSizes adds them, and that
        // order is handed on to createBackupArchive.
        final LinkedHashMap<String, Long> map = new LinkedHashMap<String, Long>();
        BackupUtils.collectFileSizes(map, context);
        try {
            final File file = BackupUtils.createDbBackupFile(context, dbFileName);
            ImportExporter.createBackupArchive(map, file, mvbackupfile, clubbedFile, password, context);
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
        // This is reached after the archive step even when that step throws, because its exception
        // is caught above.
        this.isRunning = false;
    }
}
