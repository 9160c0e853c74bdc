/*
 * Checked exception carrying a caller-supplied message, with no cause or default text.
 */
package app.backup.errors;

public class FileOperationException extends Exception{
    public FileOperationException(String message){
        super(message);
    }
}
