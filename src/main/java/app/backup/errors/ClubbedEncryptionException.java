/*
 * Checked exception taking either a caller's message or a fixed default message.
 */
package app.backup.errors;

public class ClubbedEncryptionException extends Exception{
    public ClubbedEncryptionException(String message){ super(message);}
    public ClubbedEncryptionException(){ super("Clubbed file encryption failed"); }
}
