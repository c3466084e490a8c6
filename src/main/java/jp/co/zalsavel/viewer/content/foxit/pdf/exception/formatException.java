package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class formatException extends Exception {
	private static final long serialVersionUID = -8233216374385182599L;

	public formatException() {
		super();
	}
	public formatException(String str) {
		super(str);
	}
}
