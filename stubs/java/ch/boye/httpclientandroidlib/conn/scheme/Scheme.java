/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.conn.scheme;

public class Scheme {
    public Scheme(String name, int defaultPort, Object factory) {
    }
}
