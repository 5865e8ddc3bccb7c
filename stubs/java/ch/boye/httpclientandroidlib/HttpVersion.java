/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

public final class HttpVersion {
    public static final HttpVersion HTTP_1_1 = new HttpVersion();

    private HttpVersion() {
    }
}
