/*
 * Checked exception carrying a caller-supplied message, with no cause or default text.
 */
package app.backup.errors;

public class EncryptionException extends Exception{
    public EncryptionException(String message){ super(message);}
}
