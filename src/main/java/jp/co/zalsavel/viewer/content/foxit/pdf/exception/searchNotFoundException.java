package jp.co.zalsavel.viewer.content.foxit.pdf.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class searchNotFoundException extends Exception {
	private static final long serialVersionUID = 4946885427679704403L;
	public searchNotFoundException() {
		super();
	}
	public searchNotFoundException(String str) {
		super(str);
	}
}
