/*
 * Checked exception built from a message; the constructor passes that message to Exception.
 */
package app.okey;

public final class AppException extends Exception {
	public AppException(Source source, String msg) {
		super(msg);
	}
}
