/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;

import java.io.IOException;

public interface HttpClient {
    HttpResponse execute(HttpRequestBase request) throws IOException;

    PoolingClientConnectionManager getConnectionManager();
}
