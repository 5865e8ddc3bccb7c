/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends HttpRequestBase {
    public HttpGet(String uri) {
        super(uri);
    }

    public String getMethod() {
        return "GET";
    }
}
