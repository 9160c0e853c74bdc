/*
 * Checked exception with a fixed message about building the backup zip.
 */
package app.backup.errors;

public class BackupZipException extends Exception{
    public BackupZipException(){
        super("Exeption while creating backup zip file.");
    }
}
