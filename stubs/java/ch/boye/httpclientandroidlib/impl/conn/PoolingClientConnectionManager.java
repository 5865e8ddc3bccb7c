/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.impl.conn;

import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;

public class PoolingClientConnectionManager {
    public PoolingClientConnectionManager(SchemeRegistry registry) {
    }

    public void setDefaultMaxPerRoute(int max) {
        // HttpURLConnection keeps its own connection pool.
    }

    public void setMaxTotal(int max) {
    }

    /**
     * Does nothing here; the library closes its pooled connections.
     */
    public void shutdown() {
    }
}
