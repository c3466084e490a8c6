package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class parameterException extends Exception {
	private static final long serialVersionUID = -5078779351560862303L;

	public parameterException() {
		super();
	}
	public parameterException(String str) {
		super(str);
	}

}
