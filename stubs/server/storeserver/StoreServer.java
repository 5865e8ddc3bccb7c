/*
 * Replacement for the store server the app talks to (it cannot be had here): one HTTP server on
 * 127.0.0.1 serving every call of UpdateDatabase, WecharPay, SoftWareUpdateService and
 * StatisticsUtils, computed from data/store.json and from what the app sent it. SMS codes are
 * printed on the console and kept for a test to read; a purchase is recorded only by a test's
 * own call to recordPurchase. Run by hand with its main, or started in-process by the tests and
 * the start class.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StoreServer {
    /** Store.json beside this file, read from the project's root. */
    public static final String DATA_FILE = "stubs/server/data/store.json";

    private final HttpServer mServer;
    private final JSONObject mData;
    private final String mBase;
    private final Map<Integer, JSONObject> mBooks = new HashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> mBundles = new HashMap<Integer, JSONObject>();
    private final Map<String, byte[]> mPackages = new HashMap<String, byte[]>();

    private final Map<String, String> mSmsCodes = new HashMap<String, String>();
    /** Accounts by mobile number or user name: user id, password. */
    private final Map<String, String[]> mAccounts = new HashMap<String, String[]>();
    private final Set<String> mPurchases = new HashSet<String>();
    private final Map<Integer, Integer> mDownloadCounts = new HashMap<Integer, Integer>();
    private final List<String> mTokens = new ArrayList<String>();
    private final List<Map<String, String>> mStatistics = new ArrayList<Map<String, String>>();
    private final Map<String, String> mVersion = new HashMap<String, String>();
    private int mNextId = 1000;
    private volatile int mChunkDelay;
    private volatile boolean mRangesIgnored;
    private volatile boolean mPackagesCut;
    private volatile String mFailingPath;
    private volatile boolean mPaymentCheckFailing;
    private final Random mRandom = new Random();

    public StoreServer(int port) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        JSONArray books = mData.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            mBooks.put(book.getInt("id"), book);
            mPackages.put(packageToken(book.getInt("id")), makePackage(book));
        }
        JSONArray bundles = mData.getJSONArray("bundles");
        for (int i = 0; i < bundles.length(); i++) {
            mBundles.put(bundles.getJSONObject(i).getInt("id"), bundles.getJSONObject(i));
        }
        JSONObject version = mData.getJSONObject("version");
        Iterator<String> keys = version.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            mVersion.put(key, version.getString(key));
        }
        mVersion.put("url-swk", mBase + "apk/app.apk");
        mVersion.put("ad-swk", mBase + "apk/app.apk");
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a replacement on a free port of 127.0.0.1. */
    public static StoreServer start() throws IOException, JSONException {
        StoreServer server = new StoreServer(0);
        server.mServer.start();
        return server;
    }

    private static StoreServer sShared;

    /**
     * The one replacement of this run, started on first use, with the app's settings pointed at
     * it: the app reads them into constants once, so every test of a run shares it.
     */
    public static synchronized StoreServer shared() throws IOException, JSONException {
        if (sShared == null) {
            sShared = start();
            sShared.pointAppHere();
        }
        return sShared;
    }

    public static void main(String[] args) throws Exception {
        StoreServer server = new StoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.mServer.start();
        System.out.println("store replacement on " + server.url());
    }

    /** The base the app's settings syhb.store.url, syhb.shop.url and syhb.update.url take. */
    public String url() {
        return mBase;
    }

    /** Points the app's three settings at this server. */
    public void pointAppHere() {
        System.setProperty("syhb.store.url", mBase);
        System.setProperty("syhb.shop.url", mBase);
        System.setProperty("syhb.update.url", mBase);
    }

    public void stop() {
        mServer.stop(0);
    }

    // ------------------------------------------------------------------ what a test may do

    /** Records that the user paid for goods (a book id or a bundle's goods id). */
    public synchronized void recordPurchase(int userId, int goodsId) {
        mPurchases.add(userId + "/" + goodsId);
    }

    /** The last SMS code sent to the mobile number, or null. */
    public synchronized String smsCode(String mobile) {
        return mSmsCodes.get(mobile);
    }

    /** The password the store holds for the account, or null. */
    public synchronized String password(String mobileOrName) {
        String[] account = mAccounts.get(mobileOrName);
        return account == null ? null : account[1];
    }

    public synchronized List<String> tokens() {
        return new ArrayList<String>(mTokens);
    }

    public synchronized List<Map<String, String>> statistics() {
        return new ArrayList<Map<String, String>>(mStatistics);
    }

    public synchronized int downloadCount(int bookId) {
        Integer count = mDownloadCounts.get(bookId);
        return count == null ? 0 : count;
    }

    /** Makes is_paid answer -2, as when the store cannot check a payment. */
    public void setPaymentCheckFailing(boolean failing) {
        mPaymentCheckFailing = failing;
    }

    /** Makes book packages arrive slowly: a pause of millis after each 8 KB. */
    public void setChunkDelay(int millis) {
        mChunkDelay = millis;
    }

    /** Makes book packages come whole with 200, whatever range is asked for. */
    public void setRangesIgnored(boolean ignored) {
        mRangesIgnored = ignored;
    }

    /** Makes book packages break off after their first 8 KB, as a dropped connection does. */
    public void setPackagesCut(boolean cut) {
        mPackagesCut = cut;
    }

    /** Makes every request whose path starts with the prefix fail with 500; null for none. */
    public void setFailingPath(String prefix) {
        mFailingPath = prefix;
    }

    /** Sets a field of the version XML, e.g. version-swk or minversion-swk. */
    public synchronized void setVersion(String key, String value) {
        mVersion.put(key, value);
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            if (path.startsWith("index.php/")) {
                path = path.substring("index.php/".length());
            }
            Map<String, String> form = readForm(exchange);
            String[] p = path.split("/");
            String failing = mFailingPath;
            if (failing != null && path.startsWith(failing)) {
                send(exchange, 500, "text/plain", "store failure".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("books/")) {
                servePackage(exchange, path.substring("books/".length()));
                return;
            }
            if (path.startsWith("images/")) {
                send(exchange, 200, "image/png", image(path));
                return;
            }
            if (path.startsWith("apk/")) {
                // The body is just the three ASCII bytes of "apk", not an Android package, even
                // though the content type names one, so installing this update cannot succeed.
                send(exchange, 200, "application/vnd.android.package-archive", "apk".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("downloads/android/apkversion_app.xml")) {
                send(exchange, 200, "text/xml", versionXml().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply = answer(path, p, form);
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String path, String[] p, Map<String, String> form) throws JSONException {
        if (path.startsWith("children/goods/")) {
            return catalogue(intAfter(p, "series"), intAfter(p, "user"));
        } else if (path.startsWith("children/book/")) {
            return bookDetail(intAfter(p, "goods"), intAfter(p, "user"));
        } else if (path.startsWith("children/is_paid/")) {
            int goodsId = intAfter(p, "goods");
            if (mPaymentCheckFailing || (!mBooks.containsKey(goodsId) && bundleByGoods(goodsId) == null)) {
                return status(-2, "cannot check the payment");
            }
            return status(isPaid(intAfter(p, "user"), goodsId) ? 0 : -8, null);
        } else if (path.startsWith("bookstoreserver/bundles/")) {
            return bundle(intAfter(p, "bundle"), intAfter(p, "user"));
        } else if (path.startsWith("bookstoreserver/boughtBook/")) {
            return boughtBooks(intAfter(p, "userid"));
        } else if (path.startsWith("bookstoreserver/updateNum/")) {
            int bookId = intAfter(p, "bookid");
            mDownloadCounts.put(bookId, downloadCount(bookId) + 1);
            return status(0, null);
        } else if (path.startsWith("transaction/purchase/")) {
            return purchaseInfo(intAfter(p, "user"), intAfter(p, "receipt"));
        } else if (path.startsWith("transaction/wx_prepay/")) {
            return prepay(intAfter(p, "user"), intAfter(p, "goods"));
        } else if (path.startsWith("userserver/signup/")) {
            JSONObject reply = status(0, null);
            reply.put("user_id", String.valueOf(newId()));
            return reply;
        } else if (path.startsWith("vipofflinesales/sendMobileCheckCode/")) {
            sendSms(after(p, "mobile"));
            return status(0, null);
        } else if (path.startsWith("users/login_by_invite_code/")) {
            return login(form.get("mobile"), form.get("code"));
        } else if (path.startsWith("userserver/userRegister/")) {
            return register(form.get("username"), form.get("password"));
        } else if (path.startsWith("userserver/send_validation_sms/") || path.startsWith("userserver/send_message/")) {
            String mobile = after(p, "mobile");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                return status(1, "手机号码格式不正确");
            }
            sendSms(mobile);
            return status(0, "");
        } else if (path.startsWith("userserver/validate_mobile/")) {
            String mobile = after(p, "mobile");
            if (!checkCode(mobile, after(p, "code"))) {
                return status(1, "验证码错误");
            }
            return status(0, "");
        } else if (path.startsWith("userserver/revisePwd/")) {
            return revisePassword(form);
        } else if (path.startsWith("notification/register/")) {
            mTokens.add(after(p, "token"));
            return status(0, null);
        } else if (path.startsWith("statistics/")) {
            return statistic(form);
        }
        return null;
    }

    // ------------------------------------------------------------------ catalogue

    private JSONObject catalogue(int seriesId, int userId) throws JSONException {
        JSONArray goods = new JSONArray();
        for (JSONObject book : booksOf(seriesId)) {
            int id = book.getInt("id");
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(id));
            item.put("name", book.getString("name"));
            item.put("price", book.getString("price"));
            item.put("orientation", book.getString("orientation"));
            item.put("image_url", mBase + "images/" + id + "_cover.png");
            item.put("thumb_url", mBase + "images/" + id + "_thumb.png");
            item.put("file_url", fileUrl(id));
            item.put("file_url_sd", fileUrl(id));
            item.put("file_ext", ".ygb");
            item.put("file_size", String.valueOf(mPackages.get(packageToken(id)).length));
            item.put("file_size_sd", String.valueOf(mPackages.get(packageToken(id)).length));
            item.put("pay_status", isPaid(userId, id) ? "1" : "0");
            item.put("publishing_time", "2015-06-01");
            item.put("publisher_id", String.valueOf(mData.getJSONObject("publisher").getInt("id")));
            item.put("series_name", mData.getJSONObject("series").getString(String.valueOf(seriesId)));
            goods.put(item);
        }
        JSONObject reply = status(0, null);
        reply.put("goods", goods);
        return reply;
    }

    private JSONObject bookDetail(int bookId, int userId) throws JSONException {
        JSONObject book = mBooks.get(bookId);
        if (book == null || book.optBoolean("off_sale")) {
            return status(1, "该书已下架");
        }
        JSONObject publisher = mData.getJSONObject("publisher");
        String size = String.valueOf(mPackages.get(packageToken(bookId)).length);
        JSONObject detail = new JSONObject();
        detail.put("id", String.valueOf(bookId));
        detail.put("desc", "A picture book: " + book.getString("name") + ".");
        detail.put("name", book.getString("name"));
        detail.put("image", mBase + "images/" + bookId + "_cover.png");
        detail.put("file", fileUrl(bookId));
        detail.put("file_sd", fileUrl(bookId));
        detail.put("size", size);
        detail.put("size_sd", size);
        detail.put("price", book.getString("price"));
        detail.put("pubdate", "2015-06-01");
        detail.put("publisher_name", publisher.getString("name"));
        detail.put("publisher_short_name", publisher.getString("short_name"));
        detail.put("ages_from", "3");
        detail.put("ages_to", "6");
        detail.put("ages_text", "3-6");
        detail.put("pay_status", isPaid(userId, bookId) ? "1" : "0");
        detail.put("fileupdatetime", "2015-06-01 00:00:00");
        detail.put("ext", ".ygb");
        JSONArray gallery = new JSONArray();
        for (int i = 0; i < book.getInt("gallery"); i++) {
            JSONObject picture = new JSONObject();
            picture.put("default", i == 0);
            picture.put("thumbnail_url", mBase + "images/" + bookId + "_gallery" + i + "_thumb.png");
            picture.put("url", mBase + "images/" + bookId + "_gallery" + i + ".png");
            picture.put("original_url", mBase + "images/" + bookId + "_gallery" + i + "_original.png");
            gallery.put(picture);
        }
        detail.put("gallery", gallery);
        JSONObject reply = status(0, null);
        reply.put("book", detail);
        return reply;
    }

    private JSONObject bundle(int bundleId, int userId) throws JSONException {
        JSONObject bundle = mBundles.get(bundleId);
        if (bundle == null) {
            return status(1, "no such bundle");
        }
        boolean paid = isPaid(userId, bundle.getInt("goods_id"));
        JSONObject item = new JSONObject();
        item.put("id", String.valueOf(bundleId));
        item.put("goods_id", String.valueOf(bundle.getInt("goods_id")));
        item.put("purchased", paid ? "1" : "0");
        item.put("pay_status", paid ? "1" : "0");
        item.put("name", bundle.getString("name"));
        item.put("description", bundle.getString("name") + ": every book of the series.");
        item.put("image", mBase + "images/" + bundleId + "_bundle.png");
        item.put("thumb", mBase + "images/" + bundleId + "_bundle_thumb.png");
        item.put("price", bundle.getString("price"));
        item.put("original_price", bundle.getString("original_price"));
        JSONArray goods = new JSONArray();
        JSONArray series = bundle.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            for (JSONObject book : booksOf(series.getInt(i))) {
                goods.put(new JSONObject().put("id", String.valueOf(book.getInt("id"))));
            }
        }
        item.put("goods", goods);
        JSONObject reply = status(0, null);
        reply.put("bundle", item);
        return reply;
    }

    private JSONObject boughtBooks(int userId) throws JSONException {
        JSONArray bought = new JSONArray();
        for (JSONObject book : mBooks.values()) {
            int id = book.getInt("id");
            if (isPaid(userId, id)) {
                JSONObject item = new JSONObject();
                String size = String.valueOf(mPackages.get(packageToken(id)).length);
                item.put("id", String.valueOf(id));
                item.put("desc", "A picture book: " + book.getString("name") + ".");
                item.put("name", book.getString("name"));
                item.put("thumb", mBase + "images/" + id + "_thumb.png");
                item.put("image", mBase + "images/" + id + "_cover.png");
                item.put("file", fileUrl(id));
                item.put("file_sd", fileUrl(id));
                item.put("size", size);
                item.put("size_sd", size);
                item.put("price", book.getString("price"));
                item.put("pubcompany", mData.getJSONObject("publisher").getString("name"));
                item.put("pubdate", "2015-06-01");
                item.put("fileupdatetime", "2015-06-01 00:00:00");
                item.put("ext", ".ygb");
                item.put("orientation", book.getString("orientation"));
                bought.put(item);
            }
        }
        if (bought.length() == 0) {
            return status(1, "no bought books");
        }
        JSONObject reply = status(0, null);
        reply.put("boughtbook", bought);
        return reply;
    }

    /** The files of a paid receipt: the book itself, or every book of a bundle. */
    private JSONObject purchaseInfo(int userId, int receiptId) throws JSONException {
        if (!isPaid(userId, receiptId)) {
            return status(1, "not paid");
        }
        List<Integer> ids = new ArrayList<Integer>();
        JSONObject bundle = bundleByGoods(receiptId);
        if (bundle == null) {
            bundle = mBundles.get(receiptId);
        }
        if (bundle != null) {
            JSONArray series = bundle.getJSONArray("series");
            for (int i = 0; i < series.length(); i++) {
                for (JSONObject book : booksOf(series.getInt(i))) {
                    ids.add(book.getInt("id"));
                }
            }
        } else {
            ids.add(receiptId);
        }
        JSONArray files = new JSONArray();
        for (int id : ids) {
            String size = String.valueOf(mPackages.get(packageToken(id)).length);
            JSONObject file = new JSONObject();
            file.put("goods_id", String.valueOf(id));
            file.put("file", fileUrl(id));
            file.put("file_sd", fileUrl(id));
            file.put("ext", ".ygb");
            file.put("size", size);
            file.put("size_sd", size);
            files.put(file);
        }
        JSONObject reply = status(0, null);
        reply.put("goods_files", files);
        return reply;
    }

    private JSONObject prepay(int userId, int goodsId) throws JSONException {
        if (userId <= 0 || (!mBooks.containsKey(goodsId) && bundleByGoods(goodsId) == null)) {
            return status(1, "无法创建订单");
        }
        JSONObject prepay = new JSONObject();
        // The app id and partner id are fixed strings and the prepay id is built here from a local
        // counter, whereas a real WeChat pay prepay answer carries ids that WeChat issued; the
        // stub WeChat client never checks any of them.
        prepay.put("appid", "WECHAT_APP_ID");
        prepay.put("partnerid", "1000000001");
        prepay.put("prepayid", "wx" + newId());
        prepay.put("noncestr", Long.toHexString(mRandom.nextLong()));
        prepay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        prepay.put("package", "WXPay");
        // The signature is random hex, not one computed over the other prepay fields as WeChat pay
        // expects of a real answer, so only a client that ignores it, like the stub one, goes on
        // with the request.
        prepay.put("paysignature", Long.toHexString(mRandom.nextLong()));
        JSONObject reply = status(0, null);
        reply.put("prepay", prepay);
        return reply;
    }

    // ------------------------------------------------------------------ users

    private void sendSms(String mobile) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(mobile, code);
        System.out.println("[store] SMS code for " + mobile + ": " + code);
    }

    private boolean checkCode(String mobile, String code) {
        return code != null && code.equals(mSmsCodes.get(mobile));
    }

    private JSONObject login(String mobile, String code) throws JSONException {
        if (!checkCode(mobile, code)) {
            return status(1, "验证码错误");
        }
        mSmsCodes.remove(mobile);
        String[] account = mAccounts.get(mobile);
        if (account == null) {
            account = new String[] {String.valueOf(newId()), null};
            mAccounts.put(mobile, account);
        }
        JSONObject reply = status(0, null);
        reply.put("userid", account[0]);
        reply.put("mobile", mobile);
        reply.put("email", "");
        reply.put("user_truename", "");
        return reply;
    }

    /** Makes the account and sends its validation code to the user name, a mobile number. */
    private JSONObject register(String username, String password) throws JSONException {
        if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
            return status(1, "用户名或密码为空");
        }
        if (mAccounts.containsKey(username)) {
            return status(1, "该用户已存在");
        }
        String[] account = {String.valueOf(newId()), password};
        mAccounts.put(username, account);
        sendSms(username);
        JSONObject reply = status(0, null);
        reply.put("userid", account[0]);
        return reply;
    }

    /** start 3 resets the password of the account of mobile (or username), given its SMS code. */
    private JSONObject revisePassword(Map<String, String> form) throws JSONException {
        String mobile = form.get("mobile");
        String name = mobile != null ? mobile : form.get("username");
        String[] account = name == null ? null : mAccounts.get(name);
        if (account == null) {
            return status(1, "该用户不存在");
        }
        if ("3".equals(form.get("start")) && form.containsKey("code") && !checkCode(mobile, form.get("code"))) {
            return status(1, "验证码错误");
        }
        if (form.get("oldpwd") != null && !form.get("oldpwd").equals(account[1])) {
            return status(1, "旧密码错误");
        }
        String password = form.get("newpwd");
        if (password == null || password.isEmpty()) {
            return status(1, "新密码为空");
        }
        account[1] = password;
        return status(0, "");
    }

    // ------------------------------------------------------------------ statistics and version

    private JSONObject statistic(Map<String, String> form) throws JSONException {
        Map<String, String> record = new HashMap<String, String>(form);
        String id = form.get("id");
        if (id == null) {
            id = String.valueOf(newId());
        }
        record.put("id", id);
        mStatistics.add(record);
        JSONObject reply = status(0, null);
        reply.put("id", id);
        return reply;
    }

    private synchronized String versionXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
        for (String key : new String[] {"version-swk", "overview-swk", "url-swk", "minversion-swk", "ad-swk"}) {
            xml.append("  <").append(key).append('>').append(mVersion.get(key)).append("</").append(key).append(">\n");
        }
        return xml.append("</update>\n").toString();
    }

    // ------------------------------------------------------------------ files

    /**
     * The app keeps a download under characters 71 to 87 of this URL, and asks for it with the
     * last character replaced by the extension: a 64-character token per book spans that range.
     */
    private String fileUrl(int bookId) {
        return mBase + "books/" + packageToken(bookId) + "/";
    }

    private static String packageToken(int bookId) {
        try {
            StringBuilder sb = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("book" + bookId).getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small book: its name and incompressible page data, stored in a zip. */
    private byte[] makePackage(JSONObject book) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("book.xml"));
        zip.write(("<book id=\"" + book.getInt("id") + "\" name=\"" + book.getString("name") + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        byte[] pages = new byte[mData.getInt("package_bytes")];
        new Random(book.getInt("id")).nextBytes(pages);
        ZipEntry entry = new ZipEntry("pages/pages.dat");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(pages.length);
        CRC32 crc = new CRC32();
        crc.update(pages);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(pages);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** Serves token.ygb whole, or from the offset of a "bytes=N-" range with 206. */
    private void servePackage(HttpExchange exchange, String name) throws IOException {
        byte[] data = name.endsWith(".ygb") ? mPackages.get(name.substring(0, name.length() - 4)) : null;
        if (data == null) {
            send(exchange, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = mRangesIgnored ? null : exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of the range is read. An end, as in bytes=0-99, is ignored and the
            // body runs to the last byte. A suffix range such as bytes=-500, which in HTTP means
            // the final 500 bytes, leaves start empty and so is served from offset 0, still with
            // 206.
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : Integer.parseInt(start);
        }
        if (from >= data.length && data.length > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // A package that breaks off goes out chunked, so that the unfinished body shows.
        boolean cut = mPackagesCut;
        exchange.sendResponseHeaders(range != null ? 206 : 200, cut ? 0 : data.length - from);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int at = from; at < data.length; at += 8192) {
                out.write(data, at, Math.min(8192, data.length - at));
                out.flush();
                if (cut) {
                    // Leaving the handler with an exception drops the connection mid-body.
                    throw new IOException("package cut off");
                }
                if (mChunkDelay > 0) {
                    Thread.sleep(mChunkDelay);
                }
            }
        } catch (InterruptedException e) {
            // The app paused or dropped the download.
        } catch (IOException e) {
            if (cut) {
                throw e;
            }
            // The app paused or dropped the download.
        } finally {
            if (!cut) {
                exchange.close();
            }
        }
    }

    /** A plain placeholder picture, one colour per name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private boolean isPaid(int userId, int goodsId) {
        if (mPurchases.contains(userId + "/" + goodsId)) {
            return true;
        }
        JSONObject book = mBooks.get(goodsId);
        if (book == null) {
            return false;
        }
        for (JSONObject bundle : mBundles.values()) {
            JSONArray series = bundle.optJSONArray("series");
            for (int i = 0; i < series.length(); i++) {
                if (series.optInt(i) == book.optInt("series")
                        && mPurchases.contains(userId + "/" + bundle.optInt("goods_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject bundleByGoods(int goodsId) {
        for (JSONObject bundle : mBundles.values()) {
            if (bundle.optInt("goods_id") == goodsId) {
                return bundle;
            }
        }
        return null;
    }

    private List<JSONObject> booksOf(int seriesId) throws JSONException {
        List<JSONObject> books = new ArrayList<JSONObject>();
        JSONArray all = mData.getJSONArray("books");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("series") == seriesId) {
                books.add(all.getJSONObject(i));
            }
        }
        return books;
    }

    private int newId() {
        return ++mNextId;
    }

    private static JSONObject status(int code, String error) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("statuscode", String.valueOf(code));
        if (error != null) {
            reply.put("error", error);
        }
        return reply;
    }

    /** The path segment after the given one, decoded, or null. */
    private static String after(String[] path, String key) {
        for (int i = 0; i < path.length - 1; i++) {
            if (path[i].equals(key)) {
                return URLDecoder.decode(path[i + 1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static int intAfter(String[] path, String key) {
        String value = after(path, key);
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
