/*
 * Static helpers shared across the app, grouped by task. Screen size is pushed in through the
 * setters and read back by getDeviceType. Settings live in one private preferences file, while
 * per-book keys sit in a second file named by Key.SP_KEY_UUID. encrypt derives its AES key from
 * that stored per-book UUID, so every later encryption and decryption of a book uses the same key.
 * Each bookmark helper opens its own ORM Session and destroys it before returning.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.common.Key;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.orm.Session;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's shared helpers: device, storage, settings, user state, network, UI, images and reading.
 */
public class Utils {

    /** The folder the start page creates on external storage; books are kept in it. */
    public static final String LOCAL_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/NeuChild_Series_SWK/";

    /** Whether the shelf may turn pages; nothing clears it. */
    public static boolean IS_PAGE = true;

    /**
     * Every setting helper reads and writes this one file through the application context.
     */
    private static final String PREFERENCES = "syhb_settings";
    private static final String SP_KEY_SOUND = "sound";
    private static final String SP_KEY_FREE_BOOK_COUNT = "download_free_book_count";

    /**
     * The two values returned by getBookType.
     */
    private static final int BOOK_TYPE_FULL = 1;
    private static final int BOOK_TYPE_PROBATION = 12;

    /** Two clicks closer than this count as one. */
    private static final long FAST_CLICK_MILLIS = 500;

    /**
     * Both sizes stay 0 until the setters run. getDeviceType then compares 0 with 0 and reports 0.
     */
    private static int sDeviceWidth;
    private static int sDeviceHeight;
    /**
     * Starts at 0, so the first click is never counted as fast.
     */
    private static long sLastClickTime;

    // ---------------------------------------------------------------- device

    public static void setDeviceWidth(int width) {
        sDeviceWidth = width;
    }

    public static void setDeviceHeight(int height) {
        sDeviceHeight = height;
    }

    public static int getDeviceWidth() {
        return sDeviceWidth;
    }

    public static int getDeviceHeight() {
        return sDeviceHeight;
    }

    /**
     * 0 for a wide screen (16:10 or wider), 1 for a squarer one such as 4:3.
     */
    public static int getDeviceType() {
        // Orientation does not matter, because the long side is compared with the short one.
        int longSide = Math.max(sDeviceWidth, sDeviceHeight);
        int shortSide = Math.min(sDeviceWidth, sDeviceHeight);
        // The ratio is tested in integers, as long/short >= 1.6. 1280x800 gives 12800 >= 12800, so
        // 0. 1024x768 gives 10240 < 12288, so 1.
        return longSide * 10 >= shortSide * 16 ? 0 : 1;
    }

    public static boolean isTablet(Context context) {
        // The value comes from resources, so it follows whichever resource qualifier matches the
        // device.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    // ---------------------------------------------------------------- storage

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void createFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            // mkdirs also creates any missing parents. Its result is not checked.
            folder.mkdirs();
        }
    }

    /** Deletes the folder and everything in it. */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        // A missing path or a plain file returns false without deleting anything.
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are emptied depth-first, because a folder can only be removed
                    // once it is empty.
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        // false here means something inside could not be removed, or the folder itself could not
        // be removed.
        return dir.delete();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for a folder or a missing path.
        return file.isFile() && file.delete();
    }

    /** The size in bytes of a file, or of everything in a folder. */
    public static long getFileSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // A missing path is neither a file nor a listable folder, so it counts as 0 bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** Whether a download of totalSize bytes no longer fits on external storage. */
    public static boolean isDiskFull(String totalSize) {
        long size;
        try {
            size = Long.parseLong(totalSize);
        } catch (NumberFormatException e) {
            // Text that is not a number counts as 0, so the disk then reports full only when no
            // bytes are free.
            size = 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Equality counts as full. With 1000 bytes free, a 1000-byte download is refused.
        return stat.getAvailableBytes() <= size;
    }

    public static boolean isDiskFull(Book book, int type) {
        // Only the book's total size is used.
        return isDiskFull(book.getTotalSize());
    }

    // ---------------------------------------------------------------- settings

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isOpenSound(Context context) {
        return getPreferences(context).getBoolean(SP_KEY_SOUND, true);
    }

    public static void setSoundState(Context context, boolean open) {
        // commit writes synchronously, so a later read in the same process sees the new value.
        getPreferences(context).edit().putBoolean(SP_KEY_SOUND, open).commit();
    }

    public static void setNewVersion(Context context, String version) {
        getPreferences(context).edit().putString(Key.SP_KEY_NEW_VERSION, version).commit();
    }

    public static String getNewVersion(Context context) {
        // Returns an empty string when no version was ever stored.
        return getPreferences(context).getString(Key.SP_KEY_NEW_VERSION, "");
    }

    /** The series price is fetched again once a day. */
    public static boolean isUpdateSeriesPrice(Context context) {
        // True on the first call of a new day, and also when nothing was stored (0). The check
        // only turns false if the caller stores getDayTimestamp()'s value through
        // setSeriesPriceTimestamp.
        return getPreferences(context).getLong(Key.SP_KEY_SERIES_PRICE_TIMESTAMP, 0) != getDayTimestamp();
    }

    /** Today's midnight, in milliseconds. */
    public static long getDayTimestamp() {
        // Midnight in the device's current time zone. Every call on the same day returns the same
        // number.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void setSeriesPrice(Context context, String price) {
        getPreferences(context).edit().putString(Key.SP_KEY_SERIES_PRICE, price).commit();
    }

    public static void setSeriesPriceTimestamp(Context context, long timestamp) {
        getPreferences(context).edit().putLong(Key.SP_KEY_SERIES_PRICE_TIMESTAMP, timestamp).commit();
    }

    /** Counts one more free book downloaded. */
    public static void setDownloadFreeBookCount(Context context) {
        // Reads the current count and stores it plus one, so 3 becomes 4. A missing value starts
        // from 0.
        getPreferences(context).edit()
                .putInt(SP_KEY_FREE_BOOK_COUNT, getDownloadFreeBookCount(context) + 1).commit();
    }

    public static int getDownloadFreeBookCount(Context context) {
        return getPreferences(context).getInt(SP_KEY_FREE_BOOK_COUNT, 0);
    }

    // ---------------------------------------------------------------- user

    /** A logged-in user is one who is neither the visitor nor the store's temporary account. */
    public static boolean isLogin(Context context) {
        // Creates a fresh UserDataControl on each call to get the current login user.
        return !isTempUser(context, new UserDataControl(context).getLoginUser());
    }

    /**
     * The visitor (user id -1) and the temporary account the store signs up at start, which has
     * no name, are temporary users.
     */
    public static boolean isTempUser(Context context, User user) {
        // The checks run left to right, so a null user returns true before getUserId or getName is
        // called.
        return user == null || user.getUserId() == -1 || isEmpty(user.getName());
    }

    // ---------------------------------------------------------------- network

    public static boolean checkNetworkInfo(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Requires an established connection, not one that is still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnecting(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Same test as checkNetworkInfo, plus the active network must be a mobile data link.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    // ---------------------------------------------------------------- UI

    public static int dip2px(float dip, Context context) {
        // Adding 0.5 before truncating rounds to the nearest pixel. 3 dip at density 1.5 gives 4.5
        // + 0.5, which is 5 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** True when this click follows the last one too closely to count. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // The time is updated even for a fast click. Clicks 400 ms apart therefore keep counting
        // as fast after the first one, and only a 500 ms gap resets this.
        boolean fast = now - sLastClickTime < FAST_CLICK_MILLIS;
        sLastClickTime = now;
        return fast;
    }

    /** A spinning wait dialog with the message; id picks nothing else yet. */
    public static Dialog onCreateDialog(int id, Activity activity, String message) {
        // The dialog is returned without being shown. Because it cannot be cancelled, Back does
        // not close it, and the caller must show and dismiss it.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Drops a view's background so its bitmap can be collected. The bitmap itself is not recycled:
     * drawables from resources share it with every other screen that shows the same picture.
     */
    public static void viewBackgroundImageRecycle(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            view.setBackground(null);
        }
    }

    /** Drops an ImageView's picture so its bitmap can be collected, as viewBackgroundImageRecycle. */
    public static void recycleImage(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }

    /** The click sound, when sound is on. */
    public static void playMusic(Context context) {
        if (isOpenSound(context)) {
            // create returns null when the sound cannot be prepared, and then nothing plays. Each
            // call makes its own player, which releases itself when playback ends.
            MediaPlayer player = MediaPlayer.create(context, R.raw.beep);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }
    }

    // ---------------------------------------------------------------- images

    public static Bitmap getLocalBitmap(String path) {
        // A null path gives null. decodeFile also yields null for a missing or unreadable file.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle acts as a mask, with pixels as the corner radius on both axes.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // SRC_IN keeps the source picture only where the mask was drawn, so the corners end up
        // transparent. The input bitmap is left as it was.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** The picture at path, scaled down to no more than width x height. */
    public static Bitmap getBitmapByPath(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size into outWidth and outHeight, without allocating
        // pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while half the current size still reaches the target on either side.
        // For 2000x1500 to 400x300 the sample goes 1, 2, 4 and stops at 8 (250x187), giving
        // 500x375. A width or height of 0 or less keeps full size.
        while (width > 0 && height > 0
                && (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    // ---------------------------------------------------------------- reading

    /** The download type of a book: 12 for a trial copy. */
    public static int getBookType(boolean probation) {
        return probation ? BOOK_TYPE_PROBATION : BOOK_TYPE_FULL;
    }

    /** The book's own key, made on first use and kept under Key.SP_KEY_UUID. */
    public static synchronized String getBookUUID(Context context, String bookId) {
        // The method is synchronized so two threads cannot each create a different key for the
        // same new book.
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(Key.SP_KEY_UUID, Context.MODE_PRIVATE);
        String uuid = preferences.getString(bookId, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // The key is stored before it is returned, so every later call for this bookId gets
            // the same UUID.
            preferences.edit().putString(bookId, uuid).commit();
        }
        return uuid;
    }

    /**
     * Encrypts every file of the unpacked book in place with the book's key (AES in counter mode,
     * so each file keeps its size), for the reader to decrypt with the key it is given.
     */
    public static void encrypt(String dir, Context context, int bookId) {
        String uuid = getBookUUID(context, String.valueOf(bookId));
        try {
            // The MD5 of the UUID text is 16 bytes, which is used as a 128-bit AES key.
            byte[] key = MessageDigest.getInstance("MD5").digest(uuid.getBytes("UTF-8"));
            encryptFiles(new File(dir), new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException | IOException e) {
            // A failure stops the walk. Files handled before it stay encrypted, and the rest
            // remain plain.
            NeuLog.e("Utils", "encrypt failed: " + e);
        }
    }

    private static void encryptFiles(File file, SecretKeySpec key) throws GeneralSecurityException, IOException {
        // listFiles is non-null only for folders, which are walked recursively. Anything else that
        // is a regular file gets encrypted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                encryptFiles(child, key);
            }
        } else if (file.isFile()) {
            // Each file gets a fresh cipher starting from the same counter, so any file can be
            // decrypted from its first byte with the key alone.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                byte[] buffer = new byte[8192];
                long position = 0;
                int read;
                // Each read moves the file pointer past the chunk. Seeking back to position
                // overwrites exactly those bytes, since the counter-mode output matches the input
                // length. A 20000-byte file is processed in chunks of 8192, 8192 and 3616 bytes.
                while ((read = raf.read(buffer)) > 0) {
                    byte[] out = cipher.update(buffer, 0, read);
                    raf.seek(position);
                    raf.write(out);
                    position += read;
                }
            } finally {
                raf.close();
            }
        }
    }

    public static ArrayList<Bookmark> loadBookMarkData(Context context, int userId) {
        // Each ? in the selection is bound, in order, to a value from the argument array.
        Session session = new Session(context);
        ArrayList<Bookmark> bookmarks = session.prepareLoad(Bookmark.class)
                .setSelection("userId =? ", new String[] {String.valueOf(userId)}).load();
        // The session is destroyed before the list is returned. The caller therefore receives
        // loaded objects, not an open cursor.
        session.destroy();
        return bookmarks;
    }

    public static ArrayList<Bookmark> loadBookMarkData(Context context, int userId, int bookId) {
        Session session = new Session(context);
        ArrayList<Bookmark> bookmarks = session.prepareLoad(Bookmark.class)
                .setSelection("userId =? and bookId =? ", new String[] {String.valueOf(userId), String.valueOf(bookId)})
                .load();
        session.destroy();
        return bookmarks;
    }

    public static void deleteBookmark(Context context, Bookmark bookmark) {
        Session session = new Session(context);
        // Uses a short-lived session, like the loaders above.
        session.prepareDelete(bookmark).delete();
        session.destroy();
    }

    // ---------------------------------------------------------------- text

    public static boolean checkValue(String regex, String value) {
        // Pattern.matches requires the whole value to match, not just a part of it. A null value
        // gives false.
        return value != null && Pattern.matches(regex, value);
    }

    public static boolean isEmpty(CharSequence value) {
        // Whitespace counts as content, so " " is not empty.
        return value == null || value.length() == 0;
    }
}
