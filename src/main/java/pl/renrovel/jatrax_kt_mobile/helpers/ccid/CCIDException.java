/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package pl.renrovel.jatrax_kt_mobile.helpers.ccid;

public class CCIDException extends  Exception {
    public CCIDException(String text){
        super(text);
    }

    public CCIDException(String text, Throwable nested) {
        super(text, nested);
    }
}
