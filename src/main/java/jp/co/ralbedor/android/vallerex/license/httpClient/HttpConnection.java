/*
 * Performs one blocking HTTP GET or POST for the license code and returns its status, body and
 * redirect target. synchronousCall runs _synchronousCall on a new thread through a FutureTask and
 * waits on its result, so the caller still blocks. _synchronousCall builds the URL, opens and
 * configures the connection, writes any POST body, reads the status, lets the callback veto it,
 * then buffers the body. A LicenseException keeps its error code across the thread hop; any other
 * failure becomes HttpConnectionFailedException.
 */
package jp.co.ralbedor.android.vallerex.license.httpClient;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

public class HttpConnection {

	public static interface CheckStatusCallback {

		public void onCheckStatus(HttpResponse res) throws LicenseException;
	}

	/**
	 * サーバーに接続してPOSTまたはGETを行う
	 * @param req
	 * @param callback
	 * @return
	 * @throws LicenseException
	 * @throws HttpConnectionFailedException
	 */
	public static HttpResponse synchronousCall(final HttpRequest req, final CheckStatusCallback callback) throws LicenseException, HttpConnectionFailedException {

		try {
			FutureTask<HttpResponse> Task = new FutureTask<HttpResponse>(

					new Callable<HttpResponse>(){

						@Override
						public HttpResponse call() throws LicenseException, HttpConnectionFailedException {
							return _synchronousCall(req, callback);
						}

					});

			Thread hr = new Thread(Task);
			hr.start();
			// get blocks until the worker thread finishes; a failure thrown inside call() arrives
			// wrapped in ExecutionException.
			HttpResponse res = Task.get();
			return res;

		}
		catch (ExecutionException e) {
			// The LicenseException is rebuilt with the same error code and message so callers can
			// still branch on the code, keeping the ExecutionException as its cause.
			if (e.getCause()instanceof LicenseException) {
				throw new LicenseException(((LicenseException)e.getCause()).getErrorCode(), e.getCause().getMessage(), e);
			}
			else {
				throw new HttpConnectionFailedException(e);
			}
		}
		catch (Exception e) {
			throw new HttpConnectionFailedException(e);
		}
	}

	/**
	 * サーバーに接続してPOSTまたはGETを行う
	 * @param req
	 * @param callback
	 * @return
	 * @throws LicenseException
	 * @throws HttpConnectionFailedException
	 */
	private static HttpResponse _synchronousCall(HttpRequest req, CheckStatusCallback callback) throws LicenseException, HttpConnectionFailedException {

		HttpURLConnection con = null;
		PrintStream printStream = null;
		HttpResponse res = null;

		try {

			StringBuilder strUrl = new StringBuilder(req.getUrlStr());

			// Only GET puts params in the query string; POST writes them into the body further
			// down.
			if (HttpRequest.HTTP_METHOD_GET.equalsIgnoreCase(req.getHttpMethodType())) {
				if ((req.getParams() != null)) {
					strUrl.append("?");
					strUrl.append(req.getParamsString());
				}
			}

			URL url = new URL(strUrl.toString());

			// A supplied trust manager becomes the only one in a fresh TLS context, and only for
			// https URLs. The cast to HttpsURLConnection holds because the protocol was checked
			// first.
			if ((req.getSpkiLoader() != null) && ("https".equals(url.getProtocol()))) {

				// 証明書のチェックをoverrideする
				TrustManager[] tm = new TrustManager[]{
						req.getSpkiLoader(),
				};
				SSLContext sslContext = SSLContext.getInstance("TLS");
				HttpsURLConnection httpsCon = (HttpsURLConnection)url.openConnection();
				con = httpsCon;
				sslContext.init(null, tm, null);
				httpsCon.setSSLSocketFactory(sslContext.getSocketFactory());
			}
			else {
				con = (HttpURLConnection)url.openConnection();
			}

			con.setRequestMethod(req.getHttpMethodType());
			// 接続タイムアウト ５秒
			con.setConnectTimeout(5000);		// 接続タイムアウト(ms)
			// The request value is passed as milliseconds; the default 60000 gives 60 seconds.
			con.setReadTimeout(req.getTimeoutSec());		// 読み込みタイムアウト(ms)

			if (req.getContentType() != null) {
				con.addRequestProperty("Content-type",req.getContentType());
			}

			if (req.getUserAgent() != null) {
				con.addRequestProperty("User-Agent", req.getUserAgent());
			}

			// ボディチェック
			if (HttpRequest.HTTP_METHOD_POST.equalsIgnoreCase(req.getHttpMethodType())) {
				// POSTの場合、出力準備
				con.setDoOutput(true);

				// getOutputStream connects implicitly, so all request properties must be set above
				// this line; adding one after connecting throws IllegalStateException.
				OutputStream outputStream = con.getOutputStream();

				// ボディがセットされていればボディを出力
				printStream = new PrintStream(outputStream);
				// If both params and an entity are set, the params string goes first and the
				// entity bytes follow with no separator.
				if (req.getParams() != null) {
					printStream.print(req.getParamsString());
				}
				if (req.getRequestEntity() != null) {

					byte[] buf = new byte[4096];

					int read = 0;
					// Reads until end of stream, so the request's entity stream is consumed and
					// cannot feed a second call.
					while ((read = req.getRequestEntity().read(buf)) >= 0) {
						printStream.write(buf, 0, read);
					}
				}
			}

			// Redirects are not followed, so a 3xx status reaches the callback unchanged.
			con.setInstanceFollowRedirects(false);

			// connect
			con.connect();

			res = new HttpResponse();

			// status
			res.setStatusCode(con.getResponseCode());

			// status check
			callback.onCheckStatus(res);

			// body
			res.setResData(con.getInputStream());

			// Location is captured only for 307 and 308; other redirect codes leave it null.
			if (res.getStatusCode() == 307 ||
					res.getStatusCode() == 308) {

				String location = con.getHeaderField("Location");
				res.setLocation(location);
			}

		}
		catch (LicenseException e) {
			// Rethrown as is, so the generic catch below does not wrap it.
			throw e;
		}
		catch (Exception e) {
			throw new HttpConnectionFailedException(e);
		}
		finally {
			if (printStream!=null) printStream.close();
			// Disconnecting is harmless to the result because setResData has already copied the
			// whole body into memory.
			if (con != null) {
				con.disconnect();
			}
		}

		return res;
	}
}
