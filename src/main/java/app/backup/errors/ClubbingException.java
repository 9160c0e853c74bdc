/*
 * Checked exception with one fixed message; callers cannot supply their own text.
 */
package app.backup.errors;

public class ClubbingException extends Exception{
    public ClubbingException(){
        super("Exception while clubbing file for my vault backup");
    }

}
