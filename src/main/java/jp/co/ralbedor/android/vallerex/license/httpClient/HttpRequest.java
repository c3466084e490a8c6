/*
 * Mutable holder of the settings that HttpConnection reads to send one request: URL, method,
 * params, body stream, content type, trust manager and read timeout. The user agent is not stored
 * but fetched from UserAgent on each call.
 */
package jp.co.ralbedor.android.vallerex.license.httpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.license.UserAgent;
import javax.net.ssl.X509TrustManager;

public class HttpRequest {

	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_GET = "GET";

	private Map<String, String> params;
	/**
	 * When set, this is the only trust manager HttpConnection uses, and only for https URLs.
	 */
	private X509TrustManager spkiLoader;
	private String contentType;
	private String httpMethodType;
	/**
	 * Used as milliseconds for the read timeout despite its name; 60000 means 60 seconds.
	 */
	private int timeoutSec = 60000;
	private InputStream requestEntity;
	private String urlStr;

	public String getContentType() {
		return contentType;
	}

	public String getHttpMethodType() {
		return httpMethodType;
	}

	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Joins entries as key=value with "&" in the map's iteration order, without URL encoding;
	 * {a=1, b=2} gives "a=1&b=2". Returns null for a null or empty map.
	 */
	public String getParamsString() {
		if (params != null && !params.isEmpty()) {
			StringBuilder str = new StringBuilder();
			for (String key : params.keySet()) {
				if (str.length() > 0) {
					str.append("&");
				}

				str.append(key);
				str.append("=");
				str.append(params.get(key));
			}

			return str.toString();
		}

		return null;
	}

	public InputStream getRequestEntity() {
		return requestEntity;
	}

	public X509TrustManager getSpkiLoader() {
		return spkiLoader;
	}

	public int getTimeoutSec() {
		return timeoutSec;
	}

	public String getUrlStr() {
		return urlStr;
	}

	public String getUserAgent() {
		return UserAgent.getUserAgent();
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setHttpMethodType(String httpMethodType) {
		this.httpMethodType = httpMethodType;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public void setRequestEntity(InputStream requestEntity) {
		this.requestEntity = requestEntity;
	}

	/**
	 * Encodes the text into an in-memory stream; if either argument is null the current entity is
	 * left unchanged.
	 */
	public void setRequestEntity(String resBody, String encoding) throws UnsupportedEncodingException {

		if (resBody != null && encoding != null) {
			this.requestEntity = new ByteArrayInputStream(resBody.getBytes(encoding));
		}
	}

	public void setSpkiLoader(X509TrustManager spkiLoader) {
		this.spkiLoader = spkiLoader;
	}

	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}
}
