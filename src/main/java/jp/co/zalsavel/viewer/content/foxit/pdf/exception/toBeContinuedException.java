package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class toBeContinuedException extends Exception {
	private static final long serialVersionUID = -8239562433766138401L;

	public toBeContinuedException() {
		super();
	}
	public toBeContinuedException(String str) {
		super(str);
	}
}
