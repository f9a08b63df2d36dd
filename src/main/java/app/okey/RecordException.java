/*
 * Checked exception whose constructor passes its message to Exception.
 */
package app.okey;

public final class RecordException extends Exception {


    public RecordException(Source source, String message) {
		
		super(message);
    }
    
}
