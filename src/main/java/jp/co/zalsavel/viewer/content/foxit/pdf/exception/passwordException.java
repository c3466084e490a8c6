package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class passwordException extends Exception {
	private static final long serialVersionUID = 7677693059429599922L;

	public passwordException() {
		super();
	}
	public passwordException(String str) {
		super(str);
	}
}
