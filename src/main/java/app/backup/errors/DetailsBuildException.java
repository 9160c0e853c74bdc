/*
 * Checked exception whose sole constructor sets a fixed details-file construction message.
 */
package app.backup.errors;

public class DetailsBuildException extends Exception{
    public DetailsBuildException(){
        super("Exception while constructing Details file");

    }
}
