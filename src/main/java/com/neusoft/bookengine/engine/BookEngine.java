/*
 * Reading screen that runs the native book engine and answers its requests. onCreate reads the
 * launch extras into fields, hands the book path and page settings to native code, then sets the
 * screen orientation from the engine's answer or the "orientation" extra. The engine calls back
 * through the static cocosCallback with '|'-separated commands, which reach the running activity
 * through sEngineActivity. Those commands save a bookmark, open media or web pages, send
 * statistics intents to a service in the host package, or close the reader for purchase. The
 * static recorder methods start and stop MP3 recording on one shared recorder.
 */
package com.neusoft.bookengine.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.syhb.orm.Session;

import java.io.File;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Reading activity. Passes the book settings to the native engine through JNI and handles the engine's callbacks.
 */
public class BookEngine extends Cocos2dxActivity {
    /**
     * Values compared against the result of getOrientation in onCreate.
     */
    public static final int SCREEN_UNDEFINED = 0;
    public static final int SCREEN_AUTO = 1;
    public static final int SCREEN_LANDSCAPE = 2;
    public static final int SCREEN_PORTRAIT = 3;
    private static final String TAG = "cocos-bookengine";
    /**
     * Set in onCreate so the static cocosCallback can reach the running activity; static fields
     * keep their values across activity instances.
     */
    private static BookEngine sEngineActivity;
    /* 音频录制用 */
    private static MP3Recorder mMp3Recorder = null;
    /**
     * String form of the int "bookId" extra, "-1" when that extra is absent; parsed back to an int
     * for bookmarks and purchase results.
     */
    private static String m_BookId = null;
    private static int m_UserId = -1;
    private static int m_ShopId = -1;
    private static int m_SeriesId = -1;
    private static int m_CatId = -1;
    private static boolean m_probation = false;
    private static boolean m_change_copyright = false;
    /**
     * Kept as ints from the intent; only the value 1 becomes true when passed to setPageInfo.
     */
    private static int m_is_autoturn = 0;
    private static int m_is_record = 0;
    private String m_UUID = null;
    private String m_probationURL = null;
    private String m_copyright_path = null;

    static {
        System.loadLibrary("game");
    }

    public static native void setAppDBPath(String dbPath);

    /**
     * Receives all reading settings in one call; pageNFlipMode is true only in the fallback used
     * when there is no intent.
     */
    private static native void setPageInfo(int chapterIndex, int pageIndex, boolean pageNFlipMode, String bookid, String uuid, boolean probation,
            String probation_url, String userId, String userName, boolean change_copyright, String copyright_path, boolean autoturn, boolean is_record);

    private static native void setBookRootPath(String path);

    /**
     * Returns a value matched against SCREEN_*; any other value leaves the requested orientation
     * unchanged.
     */
    private static native int getOrientation();

    private static native int quitBook();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sEngineActivity = this;

        Intent intent = this.getIntent();
        if (intent != null) {
            String bookRootPath = intent.getStringExtra("bookRootPath");
            Log.d(TAG, "bookRootPath: " + bookRootPath);
            if (bookRootPath != null) {
                setBookRootPath(bookRootPath);
            }
            // Missing extras fall back to -1 here, but shopId falls back to 0.
            m_UserId = intent.getIntExtra("userId", -1);
            String userid = Integer.toString(m_UserId);
            m_ShopId = intent.getIntExtra("shopId", 0);
            m_SeriesId = intent.getIntExtra("seriesId", -1);
            m_CatId = intent.getIntExtra("catId", -1);

            int bookid = intent.getIntExtra("bookId", -1);
            m_BookId = Integer.toString(bookid);
            m_probation = intent.getBooleanExtra("probation", false);
            m_probationURL = intent.getStringExtra("probation_url");
            // A trial read needs a URL: a null or empty "probation_url" turns probation off even
            // if the "probation" extra was true.
            if ((m_probationURL == null) || (m_probationURL.length() == 0)) {
                m_probationURL = "";
                m_probation = false;
            }

            m_is_autoturn = intent.getIntExtra("is_automatic_page", 0);
            m_is_record = intent.getIntExtra("is_record", 0);

            // Recording is disabled during a trial read whatever "is_record" says.
            if (m_probation) {
                m_is_record = 0;
            }

            m_UUID = intent.getStringExtra("key");
            if (m_UUID == null) {
                m_UUID = "";
            }

            String user_name = intent.getStringExtra("userName");
            if ((user_name == null) || (user_name.length() == 0)) {
                user_name = "";
            }
            Log.d(TAG, "jianzd bookID: " + m_BookId + " key:" + (m_UUID.length() == 0 ? "" : "***") + "m_probationURL:" + m_probationURL +
                            " username: " + user_name + " userID "+ userid + "m_is_autoturn: " + m_is_autoturn + "m_is_record: " + m_is_record);

            int chapterIndex = intent.getIntExtra("chapterIndex", 0);
            int pageIndex = intent.getIntExtra("pageIndex", 1);

            if (m_probation) {
                m_change_copyright = false;
                m_copyright_path = "";
            } else {
                m_change_copyright = true;
                m_copyright_path = "";
            }

            setPageInfo(chapterIndex, pageIndex, false, m_BookId, m_UUID, m_probation, m_probationURL, userid, user_name,
                    m_change_copyright, m_copyright_path, m_is_autoturn == 1, m_is_record == 1);

            // getOrientation is called only after setBookRootPath and setPageInfo have been passed
            // the intent's values.
            int bookOrientation = getOrientation();
            Log.d("jiangzd", "bookOrientation: " + bookOrientation + "," + intent.getStringExtra("orientation"));
            switch (bookOrientation) {
            case SCREEN_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case SCREEN_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            // With no engine preference, "vertical" gives portrait, any other non-null string
            // gives landscape, and a missing extra leaves the choice to the system.
            case SCREEN_UNDEFINED:
                String orientation = intent.getStringExtra("orientation");
                if (orientation != null) {
                    if (orientation.equals("vertical")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case SCREEN_AUTO:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            default:
                break;
            }
        } else {
            // Fallback with placeholder values: book "-1", chapter 0, page 1, no trial, no
            // recording.
            setPageInfo(0, 1, true, "-1", "", false, "", "", "", false, "", false, false);
        }
    }

    /**
     * 保存书签
     */
    public void showBookMarkDialog(String bookPath, String chapterIndex, String pageIndex, int userId) {
        // Builds the bookmark from the engine's strings; non-numeric chapter or page text throws
        // NumberFormatException. The userId argument is not read; m_UserId supplies the user.
        Bookmark bookmark = new Bookmark();
        bookmark.bookId = !TextUtils.isEmpty(m_BookId) ? Integer.parseInt(m_BookId) : -1;
        bookmark.description = "";
        bookmark.bookPath = bookPath;
        bookmark.chapterIndex = Integer.parseInt(chapterIndex);
        bookmark.pageIndex = Integer.parseInt(pageIndex);
        bookmark.userId = m_UserId;

        Session session = new Session(getContext());
        String selection = "userId =? and bookId =? ";
        String[] selectionArgs = new String[] {
                String.valueOf(m_UserId), String.valueOf(bookmark.bookId) };
        ArrayList<Bookmark> books = session.prepareLoad(Bookmark.class).setSelection(selection, selectionArgs).load();
        // When a bookmark already exists for this user and book, its id is copied from the first
        // match into the new one before saving, so the saved record carries that existing id.
        if (books.size() > 0) {
            bookmark.id = books.get(0).id;
        }

        session.prepareSave(bookmark).save();
        // The session is created and destroyed within this call.
        session.destroy();
    }

    /**
     * 记录阅读时间
     */
    public void recordPageReadingTime(String chapterIndex, String pageIndex) {
        // Indexes are parsed to long and sent as long extras; unparsable text throws before any
        // intent is sent.
        long nChapterIndex = Long.parseLong(chapterIndex);
        long nPageIndex = Long.parseLong(pageIndex);

        String packageName = getPackageName();

        // The statistics service is addressed by a class name built from this package name; "type"
        // 0 marks a page-reading-time record.
        String className = packageName + ".onlineupdate.BookStatisticPageReadTimeService";
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(packageName, className);
        serviceIntent.putExtra("type", 0);
        serviceIntent.putExtra("shop_id", m_ShopId);
        serviceIntent.putExtra("catId", m_CatId);
        serviceIntent.putExtra("series_id", m_SeriesId);
        serviceIntent.putExtra("book_id", m_BookId);
        serviceIntent.putExtra("chapterIndex", nChapterIndex);
        serviceIntent.putExtra("pageIndex", nPageIndex);
        startService(serviceIntent);
    }

    /**
     * 引擎退出，记录阅读时间
     */
    public void recordEngineQuit() {
        String packageName = getPackageName();

        String className = packageName + ".onlineupdate.BookStatisticPageReadTimeService";
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(packageName, className);
        // "type" 1 carries no other extras.
        serviceIntent.putExtra("type", 1);
        startService(serviceIntent);
    }

    /**
     *  记录数据
     */
    public void recordData(String key) {
        String packageName = getPackageName();

        String className = packageName + ".onlineupdate.BookStatisticPageReadTimeService";
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(packageName, className);
        serviceIntent.putExtra("key", key);
        // "type" 2 sends the menu key chosen in the engine together with the book id.
        serviceIntent.putExtra("type", 2);
        serviceIntent.putExtra("book_id", m_BookId);

        startService(serviceIntent);
    }

    public void buyBook() {
        Log.d("jiangzd", "jiangzd buyBook");
        Intent result = new Intent();
        result.putExtra("shop_id", m_ShopId);
        result.putExtra("series_id", m_SeriesId);
        result.putExtra("book_id", Integer.parseInt(m_BookId));
        result.putExtra("isBuy", true);
        // Returns RESULT_CANCELED with isBuy set, so the caller reads the purchase request from
        // the extras rather than from the result code. Example: with no bookId extra, m_BookId is
        // "-1" and book_id is -1.
        setResult(Activity.RESULT_CANCELED, result);

        finish();
    }

    public void shareBook(String orientation) {
        String packageName = getPackageName();

        String className = packageName + ".onlineupdate.BookStatisticPageReadTimeService";
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(packageName, className);
        // "type" 3 carries the orientation string passed by the engine's share command.
        serviceIntent.putExtra("type", 3);
        serviceIntent.putExtra("book_id", m_BookId);
        serviceIntent.putExtra("orientation", orientation);

        startService(serviceIntent);
    }

    public void messagebox() {
        // Posts to the UI thread so the toast is created there whichever thread calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出阅读", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        Log.d("jiangzd", "jiangzd messagebox");
    }

    public void screen(String lock) {
        // Only the exact string "on" keeps the screen on; any other value turns it off.
        if (lock.equals("on")) {
            setKeepScreenOn(true);
            Log.d("jiangzd", "jiangzd screen on");
        } else {
            setKeepScreenOn(false);
            Log.d("jiangzd", "jiangzd screen off");
        }
    }

    /**
     * 回调函数，接受图书引擎传来的消息
     */
    public static int cocosCallback(String uri) {
        Log.d("jiangzd", "jiangzd cocosCallback uri:" + uri);
        // Fields are split on '|', so commands[0] must be "action" and commands[1] names the
        // action; other schemes are ignored. A command with too few fields throws
        // ArrayIndexOutOfBoundsException.
        String[] commands = uri.split("\\|");
        String scheme = commands[0];
        if ("action".equals(scheme)) {
            String action = commands[1];
            if ("showBookMarkDialog".equals(action)) {
                if (sEngineActivity != null) {
                    String bookPath = commands[2];
                    String chapterIndex = commands[3];
                    String pageIndex = commands[4];
                    // Example: "action|showBookMarkDialog|/b|2|5|1" has end-page flag "1", so the
                    // bookmark is saved at chapter "0", page "1" instead of chapter 2, page 5; the
                    // quit statistic is sent either way.
                    String bEndPage = commands[5];
                    if (bEndPage.equals("1")) {
                        sEngineActivity.showBookMarkDialog(bookPath, "0", "1", m_UserId);
                    } else {
                        sEngineActivity.showBookMarkDialog(bookPath, chapterIndex, pageIndex, m_UserId);
                    }
                    sEngineActivity.recordEngineQuit();
                }
            } else if ("openMedia".equals(action)) { // 播放音频或视频
                if (sEngineActivity != null) {
                    String path = commands[2];
                    DisplayMetrics dm = new DisplayMetrics();
                    sEngineActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Orientation is taken from the current display size: wider than tall gives
                    // "landscape", otherwise "portrait".
                    String screenOrientation = dm.widthPixels > dm.heightPixels ? "landscape" : "portrait";
                    Intent intent = new Intent(sEngineActivity, VideoActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("screenOrientation", screenOrientation);
                    sEngineActivity.startActivity(intent);
                    sEngineActivity.overridePendingTransition(0, 0);
                }
            } else if ("huperlink".equals(action)) { // 打开链接
                String path = commands[2];
                Uri uriPath = Uri.parse(path);
                // A path without "http" in it is treated as a local file path and turned into a
                // file URI.
                if (path.contains("http") == false) {
                    uriPath = Uri.fromFile(new File(path));
                }
                Intent intent = new Intent(sEngineActivity, EngineWebViewActivity.class);
                intent.setData(uriPath);
                DisplayMetrics dm = new DisplayMetrics();
                sEngineActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                String screenOrientation = dm.widthPixels > dm.heightPixels ? "landscape" : "portrait";
                intent.putExtra("screenOrientation", screenOrientation);
                sEngineActivity.startActivity(intent);
            } else if ("recordPageReadingTime".equals(action)) {
                // commands[2] is skipped; chapter and page come from the third and fourth fields.
                String chapterIndex = commands[3];
                String pageIndex = commands[4];
                sEngineActivity.recordPageReadingTime(chapterIndex, pageIndex); // 记录阅读时间
            } else if ("web_view_command_buybook".equals(action)) {
                sEngineActivity.buyBook();
            } else if ("message".equals(action)) { // 提示框
                sEngineActivity.messagebox();
            } else if ("screen".equals(action)) { // 屏幕常亮
                String lock = commands[2];
                sEngineActivity.screen(lock);
            } else if ("menu".equals(action)) { // 更多菜单
                sEngineActivity.recordData(commands[2]);
                // A "share_book" key also starts a share record, using commands[3] as the
                // orientation.
                if (commands[2].equals("share_book")) {
                    sEngineActivity.shareBook(commands[3]);
                }
            }
        }

        // Returns 0 whatever command was handled.
        return 0;
    }

    /********************************************************************
     * 音频录制
     ********************************************************************/
    public static boolean recordAudio(String fileName) {
        Log.d(TAG, "recordAudio - start");
        Log.d(TAG, fileName);
        // Replaces the shared recorder with a new one for fileName, constructed with 8000, and
        // starts it; returns true once start returns.
        mMp3Recorder = new MP3Recorder(fileName, 8000);
        mMp3Recorder.start();
        Log.d(TAG, "recordAudio - end");
        return true;
    }

    /**
     * Reports false when no recorder exists.
     */
    public static boolean isRecordingAudio() {
        if (mMp3Recorder == null)
            return false;
        return mMp3Recorder.isRecording();
    }

    public static boolean stopRecordAudio() {
        Log.d(TAG, "stopRecordAudio - start");
        // Stops and clears the recorder so isRecordingAudio then reports false; returns true even
        // when nothing was recording.
        if (mMp3Recorder != null) {
            mMp3Recorder.stop();
            mMp3Recorder = null;
        }
        Log.d(TAG, "stopRecordAudio - end");
        return true;
    }

    private static long exitTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Key events go to the parent unchanged.
        return super.dispatchKeyEvent(event);
    }
}
