package com.neusoft.neuchild.series.syhb.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Network helpers: whether the network is up, URL escaping and plain file downloads.
 */
public class InternetUtils {

    /** Where book covers are saved. */
    public static final String BOOK_COVER_SAVE_LOC_PATH = Utils.LOCAL_PATH + "covers/";

    /** Where gallery pictures are saved. */
    public static final String BOOK_GALLERY_COVER_SAVE_LOC_PATH = Utils.LOCAL_PATH + "gallery/";

    /**
     * In milliseconds. Applies both to connecting and to each read.
     */
    private static final int TIMEOUT = 20000;

    public static boolean isNetworkActive(Context context) {
        return Utils.checkNetworkInfo(context);
    }

    /** Escapes the characters of a URL that may not stand in one as they are (spaces, Chinese). */
    public static String transcoding(String url) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Only spaces and non-ASCII characters are changed. Reserved ASCII such as ?, & and %
        // passes through, so an already escaped URL stays as it is. For example, "a b" becomes
        // "a%20b".
        for (char c : url.toCharArray()) {
            if (c == ' ') {
                sb.append("%20");
            } else if (c > 127) {
                sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8"));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Saves what the URL serves under path, making its folder. */
    public static void downloadFile(String url, String path) throws IOException, InterruptedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(transcoding(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        File file = new File(path);
        // The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
        // throws.
        file.getParentFile().mkdirs();
        // An HTTP error makes getInputStream throw here, before the output file is opened.
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked between chunks so that an interrupted thread stops the download.
                // Thread.interrupted also clears the interrupt flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
    }
}
