/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;

import java.net.HttpURLConnection;

public abstract class HttpRequestBase {
    private final String mUri;
    private UrlEncodedFormEntity mEntity;
    private HttpURLConnection mConnection;

    protected HttpRequestBase(String uri) {
        mUri = uri;
    }

    public abstract String getMethod();

    public String getUri() {
        return mUri;
    }

    /**
     * Any request takes a body here; in the library, HttpGet has no setEntity.
     */
    public void setEntity(UrlEncodedFormEntity entity) {
        mEntity = entity;
    }

    public UrlEncodedFormEntity getEntity() {
        return mEntity;
    }

    public void setConnection(HttpURLConnection connection) {
        mConnection = connection;
    }

    public void releaseConnection() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
