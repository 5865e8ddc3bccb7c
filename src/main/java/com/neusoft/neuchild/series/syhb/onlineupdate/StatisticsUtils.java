/*
 * Each public method builds an ordered form map and passes it to send(). The map comes from
 * report(), which adds event, user, version and channel, or from close(), which adds event, the
 * record's id and version; the method then puts its own fields on top. send() blocks on one HTTP
 * POST and returns the id from a successful JSON answer; signup, purchase and the closing reports
 * discard that result. Android refuses network calls on the main thread, so callers need a worker
 * thread.
 */
package com.neusoft.neuchild.series.syhb.onlineupdate;

import com.neusoft.neuchild.series.syhb.common.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the app's statistics to the store: one form POST per report to the statistics endpoint,
 * with the report's name as "event". A report that opens a record (a download, a reading, a
 * start-up) returns the id the store gave it, and the report that closes the record sends it back.
 */
public class StatisticsUtils {
    private static final String TAG = "StatisticsUtils";

    /**
     * The endpoint is the store root from UpdateDatabase.NET plus the statistics path.
     */
    private static final String NET_STATISTICS = UpdateDatabase.NET + "statistics/format/json";

    /**
     * Milliseconds, used for both connecting and reading, so each of those waits is limited to 20
     * seconds.
     */
    private static final int TIMEOUT = 20000;

    public static void signup(int userId, String version, String channel) {
        send(report("signup", userId, version, channel));
    }

    /** A purchase whose publisher and series are not known (-1). */
    public static void purchase(int userId, String version, String channel, int bookId, float price) {
        purchase(userId, version, channel, bookId, price, -1, -1);
    }

    public static void purchase(int userId, String version, String channel, int bookId, float price,
            int publisherId, int seriesId) {
        Map<String, Object> report = report("purchase", userId, version, channel);
        report.put("book_id", bookId);
        report.put("price", price);
        report.put("publisher_id", publisherId);
        report.put("series_id", seriesId);
        send(report);
    }

    /** A download whose publisher and series are not known (-1). */
    public static String download(int userId, String version, String channel, int bookId) {
        return download(userId, version, channel, bookId, -1, -1);
    }

    public static String download(int userId, String version, String channel, int bookId, int publisherId,
            int seriesId) {
        Map<String, Object> report = report("download", userId, version, channel);
        report.put("book_id", bookId);
        report.put("publisher_id", publisherId);
        report.put("series_id", seriesId);
        // The id returned, or null, is what downloaded() later sends back.
        return send(report);
    }

    public static void downloaded(String downloadId, String version) {
        send(close("downloaded", downloadId, version));
    }

    /** Opens a reading record, or goes on with readId when one is given. */
    public static String turnToPage(int userId, String version, String channel, int bookId, int chapter, int page,
            String readId) {
        Map<String, Object> report = report("turn_to_page", userId, version, channel);
        report.put("book_id", bookId);
        report.put("chapter", chapter);
        report.put("page", page);
        // A null readId leaves id out of the body, since send() skips null values.
        report.put("id", readId);
        return send(report);
    }

    public static void quitReading(String readId, String version) {
        send(close("quit_reading", readId, version));
    }

    public static String startUp(int userId, String version, String channel) {
        // The returned id is the one quit() closes.
        return send(report("start_up", userId, version, channel));
    }

    public static void quit(String startId, String version) {
        send(close("quit", startId, version));
    }

    private static Map<String, Object> report(String event, int userId, String version, String channel) {
        // LinkedHashMap keeps insertion order, so the body always starts with event=.
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("event", event);
        report.put("user_id", userId);
        report.put("version", version);
        report.put("channel", channel);
        return report;
    }

    private static Map<String, Object> close(String event, String id, String version) {
        // Closing reports carry no user id or channel.
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("event", event);
        report.put("id", id);
        report.put("version", version);
        return report;
    }

    /** Posts the report; the id the store answers with, or null when it was not taken. */
    private static String send(Map<String, Object> report) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, Object> field : report.entrySet()) {
                // Null values are left out; values are URL-encoded as UTF-8, while keys are fixed
                // names and go as they are. For example, download(5, "1.0", "a b", 12) posts
                // event=download&user_id=5&version=1.0&channel=a+b&book_id=12&publisher_id=-1&series_id=-1.
                if (field.getValue() != null) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(field.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                }
            }
            connection = (HttpURLConnection) new URL(NET_STATISTICS).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status but 200 counts as not taken, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            in.close();
            JSONObject obj = new JSONObject(answer.toString("UTF-8"));
            // {"statuscode":"0","id":"77"} gives "77"; a statuscode other than "0", or a missing
            // id, gives null.
            return "0".equals(obj.optString("statuscode")) ? obj.optString("id", null) : null;
        } catch (Exception e) {
            Logger.e(TAG, "statistics not sent: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure, once a connection was opened.
                connection.disconnect();
            }
        }
    }
}
