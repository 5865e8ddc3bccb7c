/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.conn.scheme;

public class PlainSocketFactory {
    private static final PlainSocketFactory DEFAULT = new PlainSocketFactory();

    public static PlainSocketFactory getSocketFactory() {
        return DEFAULT;
    }
}
