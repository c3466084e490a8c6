package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class memoryException extends Exception {
	private static final long serialVersionUID = 9089324558358476427L;

	public memoryException() {
		super();
	}
	public memoryException(String str) {
		super(str);
	}
}
