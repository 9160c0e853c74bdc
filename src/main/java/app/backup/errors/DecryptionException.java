/*
 * Checked exception whose only constructor takes the caller's detail message.
 */
package app.backup.errors;

public class DecryptionException extends Exception{
    public DecryptionException(String message){super(message);}
}
