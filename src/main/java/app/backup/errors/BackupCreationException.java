/*
 * Checked exception that always carries the same fixed backup-creation message.
 */
package app.backup.errors;

public class BackupCreationException extends Exception{
    public BackupCreationException(){ super("Exception: Error occurred while creating backup"); }
}
