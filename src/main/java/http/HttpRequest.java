/*
 * Opens a GET connection to a fixed URI. The constructor parses the path once, and openConnection
 * opens an HttpURLConnection and passes it to configure. configure sets timeouts, input and
 * method, then connects, so the returned connection is already connected.
 */
package http;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class HttpRequest {
    /**
     * Timeouts are in milliseconds, so 20000 gives 20 seconds for connect and for read, unless
     * setReadTimeout changes the read value.
     */
    private int connectTimeout = 20000;
    private int readTimeout = 20000;
    private String userAgent;
    private URI uri;

    public HttpRequest(String path) {
        uri = URI.create(path);
    }

    private HttpURLConnection configure(HttpURLConnection connection) throws IOException {
        if (!TextUtils.isEmpty(userAgent)) {
            connection.addRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(true);
        connection.setRequestMethod("GET");
        // connect comes last because request properties and timeouts have to be set before the
        // connection is made.
        connection.connect();
        return connection;
    }

    public HttpURLConnection openConnection() throws IOException {
        return configure((HttpURLConnection) new URL(uri.toString()).openConnection());
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

}
