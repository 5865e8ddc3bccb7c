/*
 * Fetches a URL with a GET over HttpURLConnection, using 20-second connect and read timeouts, and
 * reads the whole body into memory in 4 KB chunks. Any status other than 200 returns null, and so
 * does any exception, so callers see both cases the same way. The connection is disconnected on
 * every path.
 */
package com.neusoft.neuchild.series.syhb.wecharpay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helpers for the pay requests.
 */
public class Util {

    /**
     * Milliseconds, used for both the connect phase and the read phase.
     */
    private static final int TIMEOUT = 20000;

    /** The body of a GET, or null when the request fails or the answer is not 200. */
    public static byte[] httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at end of stream, and each pass copies just the bytes it
            // filled.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
