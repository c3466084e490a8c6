package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class statusException extends Exception {
	private static final long serialVersionUID = 4604677950781984397L;

	public statusException() {
		super();
	}
	public statusException(String str) {
		super(str);
	}
}
