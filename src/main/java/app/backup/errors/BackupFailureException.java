/*
 * Checked exception that carries only the message passed by the thrower.
 */
package app.backup.errors;

public class BackupFailureException extends Exception{
    public BackupFailureException(String message){
        super(message);
    }
}
