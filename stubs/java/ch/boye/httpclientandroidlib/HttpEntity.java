/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

import java.io.InputStream;

public class HttpEntity {
    private final InputStream mContent;

    public HttpEntity(InputStream content) {
        mContent = content;
    }

    public InputStream getContent() {
        return mContent;
    }
}
