package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class fileAccessException extends Exception {
	private static final long serialVersionUID = -5277884499218555829L;

	public fileAccessException() {
		super();
	}
	public fileAccessException(String str) {
		super(str);
	}
}
