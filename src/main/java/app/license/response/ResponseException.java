/*
 * Unchecked exception carrying a message and, optionally, the underlying cause.
 */
package app.license.response;

public class ResponseException extends RuntimeException {
	public ResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResponseException(String message) {
		super(message);
	}
}
