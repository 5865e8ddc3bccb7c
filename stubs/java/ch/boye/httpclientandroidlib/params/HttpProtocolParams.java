/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.params;

import ch.boye.httpclientandroidlib.HttpVersion;

public final class HttpProtocolParams {
    public static final String USER_AGENT = "http.useragent";

    private HttpProtocolParams() {
    }

    public static void setVersion(HttpParams params, HttpVersion version) {
        // HttpURLConnection speaks HTTP/1.1 only.
    }

    public static void setUserAgent(HttpParams params, String userAgent) {
        params.setParameter(USER_AGENT, userAgent);
    }

    public static void setUseExpectContinue(HttpParams params, boolean use) {
        // HttpURLConnection sends no Expect header.
    }
}
