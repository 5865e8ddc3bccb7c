/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

import java.io.InputStream;

public class HttpResponse {
    private final StatusLine mStatusLine;
    private final HttpEntity mEntity;

    public HttpResponse(int statusCode, InputStream content) {
        mStatusLine = new StatusLine(statusCode);
        mEntity = new HttpEntity(content);
    }

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    public HttpEntity getEntity() {
        return mEntity;
    }
}
