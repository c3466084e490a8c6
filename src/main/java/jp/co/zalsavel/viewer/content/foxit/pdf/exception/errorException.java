/*
 * Checked exception that callers must declare or catch; it only passes an optional message to
 * Exception.
 */
package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

public class errorException extends Exception {
	private static final long serialVersionUID = 5254980548302558473L;
	public errorException() {
		super();
	}
	public errorException(String str) {
		super(str);
	}
}
