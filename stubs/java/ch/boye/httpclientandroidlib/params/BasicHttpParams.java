/*
 * Stand-in for the ch.boye.httpclientandroidlib HTTP client (no registry serves it): only the
 * members UpdateDatabase calls, sending real requests over the JDK's HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;

public class BasicHttpParams implements HttpParams {
    private final HashMap<String, Object> mParameters = new HashMap<String, Object>();

    public HttpParams setParameter(String name, Object value) {
        mParameters.put(name, value);
        return this;
    }

    public Object getParameter(String name) {
        return mParameters.get(name);
    }
}
