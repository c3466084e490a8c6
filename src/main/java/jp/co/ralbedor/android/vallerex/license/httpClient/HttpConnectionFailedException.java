/*
 * Checked exception that HttpConnection throws when building, connecting, sending or reading
 * fails; its constructors only pass message and cause on to Exception.
 */
package jp.co.ralbedor.android.vallerex.license.httpClient;

public class HttpConnectionFailedException extends Exception {

	private static final long serialVersionUID = 2953715235299352096L;

	public HttpConnectionFailedException() {
		super();
	}

	public HttpConnectionFailedException(String detailMessage) {
		super(detailMessage);
	}

	public HttpConnectionFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HttpConnectionFailedException(Throwable throwable) {
		super(throwable);
	}

}
