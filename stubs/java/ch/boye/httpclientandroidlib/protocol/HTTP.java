/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.protocol;

public final class HTTP {
    public static final String UTF_8 = "UTF-8";

    private HTTP() {
    }
}
