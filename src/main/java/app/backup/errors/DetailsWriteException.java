/*
 * Checked exception whose sole constructor sets a fixed details-file creation message.
 */
package app.backup.errors;

public class DetailsWriteException extends Exception{
    public DetailsWriteException(){
        super("Exception while creating Details file");
    }
}
