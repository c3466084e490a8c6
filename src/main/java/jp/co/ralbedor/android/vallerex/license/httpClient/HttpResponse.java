/*
 * Result of one exchange filled by HttpConnection: the status, the Location for 307 or 308, and
 * the whole body as bytes. Text decoding uses contentEncoding, which starts as UTF-8 and is never
 * taken from the response headers here.
 */
package jp.co.ralbedor.android.vallerex.license.httpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class HttpResponse {

	private int statusCode;
	private String location;
	private byte[] resData;
	private String contentEncoding = "UTF-8";


	public HttpResponse() {
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public String getLocation() {
		return location;
	}

	public byte[] getResData() {
		return resData;
	}

	/**
	 * Returns null when no body was stored.
	 */
	public String getResDataAsString() throws UnsupportedEncodingException {
		if (resData == null) {
			return null;
		}

		return new String(resData, contentEncoding);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Copies the stream into memory in 4 KB chunks until end of stream; a null stream leaves
	 * resData as it was. The stream is not closed here.
	 */
	public void setResData(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];

		int read = 0;
		while ((read = inputStream.read(buf)) >= 0) {
			outputStream.write(buf, 0, read);
		}

		this.resData = outputStream.toByteArray();
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}


}
