/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.params;

public interface CoreConnectionPNames {
    String CONNECTION_TIMEOUT = "http.connection.timeout";
    String SO_TIMEOUT = "http.socket.timeout";
}
