/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.CoreConnectionPNames;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpClient implements HttpClient {
    private final PoolingClientConnectionManager mConnectionManager;
    private final HttpParams mParams;

    public DefaultHttpClient(PoolingClientConnectionManager connectionManager, HttpParams params) {
        mConnectionManager = connectionManager;
        mParams = params;
    }

    /**
     * Each call opens a new HttpURLConnection from the URI and never uses the connection manager,
     * which in the library pools and routes connections.
     */
    public HttpResponse execute(HttpRequestBase request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri()).openConnection();
        request.setConnection(connection);
        connection.setRequestMethod(request.getMethod());
        connection.setConnectTimeout(intParameter(CoreConnectionPNames.CONNECTION_TIMEOUT));
        connection.setReadTimeout(intParameter(CoreConnectionPNames.SO_TIMEOUT));
        Object userAgent = mParams.getParameter(HttpProtocolParams.USER_AGENT);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent.toString());
        }
        if (request.getEntity() != null) {
            byte[] body = request.getEntity().getContent();
            connection.setDoOutput(true);
            // The header always names UTF-8, whatever charset built the form entity; the library's
            // form entity reports the charset it was given.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream content = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new HttpResponse(status, content);
    }

    private int intParameter(String name) {
        Object value = mParams.getParameter(name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public PoolingClientConnectionManager getConnectionManager() {
        return mConnectionManager;
    }
}
