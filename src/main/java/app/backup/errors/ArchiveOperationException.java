/*
 * Checked exception whose message is supplied entirely by the caller.
 */
package app.backup.errors;

public class ArchiveOperationException extends Exception{
    public ArchiveOperationException(String message){
        super(message);
    }
}
