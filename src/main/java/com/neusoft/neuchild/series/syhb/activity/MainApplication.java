/*
 * Holds app-wide state for the app's lifetime: the looping welcome music, the download controller,
 * the logged-in user and four per-page book lists filled from the server by series id. onCreate
 * reads the channel and version name, then initData starts a worker thread that loads local books,
 * signs up a guest if needed and calls updateBooks, which fetches each page on its own thread and
 * notifies mNotifyObserver. The statistics methods report through StatisticsUtils on new threads,
 * pairing calls through stored ids: download with downloaded, turnToPage with quitRead, and
 * startUp with quit.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.util.Log;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.common.Info;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.Goods;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.syhb.onlineupdate.StatisticsUtils;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.syhb.utils.ChannelUtil;
import com.neusoft.neuchild.series.syhb.utils.CrashHandler;
import com.neusoft.neuchild.series.syhb.utils.NotifyDataChangedUtils;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends Application {
    /**
     * Set from startDownloadService's result only when getDownloadAndReadControler first creates
     * the controller; stays false until then.
     */
    private boolean isServiceConnected = false;
    /**
     * Final and false, so isDownloadServiceConnected always returns false.
     */
    private final boolean isDownloadServiceConnected = false;
    /**
     * While true, stopPlayMusic leaves the music playing.
     */
    private boolean isDuringStartActivity = false;

    private MediaPlayer mediaPlayer;
    private DownloadAndReadControler mDownloadAndReadControler;

    private List<Book> mLocalBooks = null;
    /**
     * Row index is the shelf page and each row lists the series ids fetched for it, so page 3
     * combines two series; the four rows match the four lists in mBookLists.
     */
    private final int[][] SeriesIds = new int[][] { {55}, {79}, {363}, {395, 727}};
    /**
     * Pre-filled with one empty list per SeriesIds row so get(page) and set(page, ...) work before
     * any fetch; the counts must stay equal.
     */
    private List<List<Book>> mBookLists = new ArrayList<List<Book>>(SeriesIds.length) {
        {
            add(new ArrayList());
            add(new ArrayList());
            add(new ArrayList());
            add(new ArrayList());
        }
    };

    private User mUser = null;

    private UserDataControl mUserDataControl = null;
    private UpdateDatabase mUpdateDatabase = null;

    private final NotifyDataChangedUtils mNotifyObserver = new NotifyDataChangedUtils();

    private boolean mIsNeedUpdate = false;

    private String mCurrentVersion;

    private String mChannel;

    /**
     * Maps a book id to the download id the server returned, from download until downloaded;
     * synchronized because worker threads write it.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, String> mDownloadIdMap = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Set by turnToPage and reported by quitRead.
     */
    private String mReadId;
    /**
     * Set by startUp's request and reported by quit, which clears it again.
     */
    private String mStartId;
    /**
     * Set before startUp's request runs, so a second startUp during that request starts no second
     * one.
     */
    private boolean mIsStartUp = false;

    /**
     * Sums the sizes of all page lists and counts a null list as zero; pages of sizes 3, 0, 2 and
     * 0 give 5.
     */
    private int getBooksCount() {
        int counts = 0;
        for (int i = 0; mBookLists != null && i < mBookLists.size(); i++) {
            List<Book> books = mBookLists.get(i);
            counts += books == null ? 0 : books.size();
        }
        return counts;
    }

    /**
     * True right after construction, when all four lists are still empty.
     */
    private boolean isBookListsEmpty() {
        return mBookLists == null || mBookLists.isEmpty() || getBooksCount() == 0;
    }


    /**
     * The metadata step runs before initData because the worker thread may call signup, which
     * reports mCurrentVersion and mChannel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MainApplication", toString());

        // Stored before any screen is built, so layouts can ask Info whether the device is a
        // tablet.
        Info.getInstance().setTablet(Utils.isTablet(getApplicationContext()));
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        if (mediaPlayer == null) {
            // Only prepared here; playback starts in startPlayMusic.
            mediaPlayer = MediaPlayer.create(this, R.raw.audio_welcome);
            mediaPlayer.setLooping(true);
        }

        UiHelper.init(this);

        //获取程序配置参数
        initApplicationMetaData();
        //实例化需要用到的类
        initData();
    }

    /**
     * Honors the sound setting, rebuilds the player if releaseMediaPlayer cleared it, and starts
     * only when not already playing, so repeated calls do not restart the track.
     */
    public void startPlayMusic() {
        if (Utils.isOpenSound(getApplicationContext())) {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.audio_welcome);
                mediaPlayer.setLooping(true);
            }
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Pauses rather than stops, so startPlayMusic resumes from the same spot; skipped while an
     * activity start is in progress.
     */
    public void stopPlayMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && !isDuringStartActivity) {
            mediaPlayer.pause();
        }
    }

    //下载
    public DownloadAndReadControler getDownloadAndReadControler() {
        // Created and its service started only on the first call; later calls return the same
        // instance and do not update isServiceConnected.
        if (mDownloadAndReadControler == null) {
            mDownloadAndReadControler = new DownloadAndReadControler(getApplicationContext());
            isServiceConnected = mDownloadAndReadControler.startDownloadService();
        }
        return mDownloadAndReadControler;
    }


    public boolean isServiceConnected() {
        return isServiceConnected;
    }

    public boolean isDownloadServiceConnected() {
        return isDownloadServiceConnected;
    }

    public boolean isDuringStartActivity() {
        return isDuringStartActivity;
    }

    public void setDuringStartActivity(boolean isDuringStartActivity) {
        this.isDuringStartActivity = isDuringStartActivity;
    }


    /**
     * Clears the field so that a later startPlayMusic creates a fresh player.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Helpers and the user are only created when still null, so calling this again reuses them and
     * only restarts the background work.
     */
    public void initData() {
        if (mUpdateDatabase == null) {
            mUpdateDatabase = new UpdateDatabase(getApplicationContext());
        }
        if (mUserDataControl == null) {
            mUserDataControl = new UserDataControl(getApplicationContext());
        }
        if (mUser == null) {
             mUser = mUserDataControl.getLoginUser();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取本地book信息
                BookDataControl dc = new BookDataControl(getApplicationContext());
                // The local database is read only while every page is empty; a non-null result is
                // announced as page 0 with TYPE_LOCAL_INIT.
                if (isBookListsEmpty()) {
                    mLocalBooks = dc.getBookMsg();
                    if (mLocalBooks != null) {
                        mNotifyObserver.notifyChangeDate(0, NotifyDataChangedUtils.DateType.TYPE_LOCAL_INIT);
                    }
                }

                // 创建游客
                if (mUser.getUserId() == -1) {
                    // A user id of -1 leads to a guest signup with empty fields; only on the
                    // result "successful" is the user reloaded from local storage and the signup
                    // reported.
                    String result = mUpdateDatabase.signupTemp("", "", "", "");
                    if ("successful".equals(result)) {
                        mUser = mUserDataControl.getLoginUser();
                        signup();
                    }
                }

                // With false, every page is requested, whether or not it already holds books.
                updateBooks(false);
            }
        }).start();
    }

    @Nullable
    public List<Book> getLocalBooks(int page) {
        // Returns null for a page index beyond the lists. getBooks() replaces a page's list
        // rather than changing the one returned.
        return mBookLists != null && mBookLists.size() > page ? mBookLists.get(page) : null;
    }

    public void getBooks(final int page) {
        // The shelf's last page shows no series, so it has no row in SeriesIds and nothing to load.
        if (page >= SeriesIds.length) {
            return;
        }
        // Guarantees mLocalBooks is non-null once any page has been requested while the shelf was
        // still empty.
        if (isBookListsEmpty() && mLocalBooks == null) {
            mLocalBooks = new ArrayList<Book>();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh list per request, filled off the main thread and only published by set
                // below.
                List<Book> temp = new ArrayList<Book>();
                // Page 3 makes two requests, one per series, and concatenates the results in row
                // order.
                for (int i = 0; i < SeriesIds[page].length; i++) {
                    // Uses the user id current when the thread runs, so a user changed by
                    // updateUser is seen by later fetches.
                    List<Book> books = mUpdateDatabase.requestBookPackageById(mUser.getUserId(),
                            SeriesIds[page][i]);
                    if (books != null) {
                        temp.addAll(books);
                    }
                }
                // An empty or failed fetch leaves the current list untouched, so a network error
                // does not wipe books already shown. Observers are only notified when the list was
                // replaced.
                // The list is replaced, not refilled, so a list handed out earlier never changes
                // under its reader.
                if (temp.size() > 0) {
                    mBookLists.set(page, temp);
                    mNotifyObserver.notifyChangeDate(page, NotifyDataChangedUtils.DateType.TYPE_FRIST_INIT);
                }

            }
        }).start();
    }

    public User getLoginUser() {
        return mUser;
    }

    /**
     * Reloads the user from local storage, then refreshes only the pages that already show books.
     */
    public void updateUser() {
        mUser = mUserDataControl.getLoginUser();
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateBooks(true);
            }
        }).start();
    }

    public NotifyDataChangedUtils getNotifyObserver() {
        return mNotifyObserver;
    }

    /**
     * Each getBooks call starts its own thread, so pages can finish in any order. With isRefresh
     * true and page sizes 3, 0, 2, 0, only pages 0 and 2 are requested; with false all four are.
     */
    public void updateBooks(boolean isRefresh) {
        for (int i = 0; i < SeriesIds.length; i++) {
            if (!isRefresh || (mBookLists.get(i).size() > 0)) {
                getBooks(i);
            }
        }
    }

    //------------------------ 统计 -------------------------------------//
    /*
     * 获取配置参数
     */
    private void initApplicationMetaData()
    {
        try
        {
            // The channel goes to the analytics config and is kept for the statistics calls; an
            // exception here leaves the fields after it null.
            AnalyticsConfig.setChannel(ChannelUtil.getChannel(getApplicationContext()));
            mChannel = ChannelUtil.getChannel(getApplicationContext());
            PackageManager pm = getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            mCurrentVersion = pinfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only stored and returned here; nothing in this class sets it.
     */
    public boolean isNeedUpdate() {
        return mIsNeedUpdate;
    }

    public void setIsNeedUpdate(boolean isNeedUpdate) {
        this.mIsNeedUpdate = isNeedUpdate;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    /**
     * Reads mUser when the thread runs, so it reports whichever user is current by then.
     */
    public void signup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticsUtils.signup(mUser.getUserId(), mCurrentVersion, mChannel);
            }
        }).start();
    }

    public void purchase(final int bookId, final float price) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticsUtils.purchase(mUser.getUserId(), mCurrentVersion, mChannel, bookId, price);
            }
        }).start();
    }

    /**
     * The book name is sent to both analytics services only when the book exists locally. The
     * server report uses the user id read fresh from local storage and is sent only for positive
     * ids. A publisherId of -1 means publisher and series are taken from the local goods record,
     * and are passed on as given when no record exists.
     */
    public void purchase(final int bookId, final float price, final int publisherId, final int seriesId) {
        Book book = new BookDataControl(getApplicationContext()).getBookForId(bookId);
        if (book != null) {
            MobclickAgent.onEvent(this, "buy", book.getName());
            TCAgent.onEvent(this, "buy", book.getName());
        }
        final int userId = new UserDataControl(getApplicationContext()).getLoginUser().getUserId();
        if (checkUserId(userId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (publisherId == -1) {
                        Goods goods = new BookDataControl(getApplicationContext()).getGoodsByID(bookId);
                        if (goods == null) {
                            StatisticsUtils.purchase(userId, mCurrentVersion, mChannel, bookId, price, publisherId, seriesId);
                        } else {
                            StatisticsUtils.purchase(userId, mCurrentVersion, mChannel, bookId, price, goods.getPublisherId(), goods.getSeriesId());
                        }
                    } else {
                        StatisticsUtils.purchase(userId, mCurrentVersion, mChannel, bookId, price, publisherId, seriesId);
                    }
                }
            }).start();
        }
    }

    /**
     * The returned download id is kept so downloaded can report completion of the same download.
     */
    public void download(final int bookId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String downloadId = StatisticsUtils.download(mUser.getUserId(), mCurrentVersion, mChannel, bookId);
                mDownloadIdMap.put(bookId, downloadId);
            }
        }).start();
    }

    /**
     * Same publisher and series lookup as the four-argument purchase, and the same positive user
     * id check, before the id is stored for downloaded.
     */
    public void download(final int bookId, final int publisherId, final int seriesId) {
        final int userId = new UserDataControl(getApplicationContext()).getLoginUser().getUserId();
        if (checkUserId(userId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String downloadId = null;
                    if (publisherId == -1) {
                        Goods goods = new BookDataControl(getApplicationContext()).getGoodsByID(bookId);
                        if (goods == null) {
                            downloadId = StatisticsUtils.download(userId, mCurrentVersion, mChannel, bookId, publisherId, seriesId);
                        } else {
                            downloadId = StatisticsUtils.download(userId, mCurrentVersion, mChannel, bookId, goods.getPublisherId(), goods.getSeriesId());
                        }
                    } else {
                        downloadId = StatisticsUtils.download(userId, mCurrentVersion, mChannel, bookId, publisherId, seriesId);
                    }
                    mDownloadIdMap.put(bookId, downloadId);
                }
            }).start();
        }
    }

    /**
     * Reports with the id download stored, then drops it; if download's thread has not stored one
     * yet, Map.get yields null and that is what is passed.
     */
    public void downloaded(final int bookId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticsUtils.downloaded(mDownloadIdMap.get(bookId), mCurrentVersion);
                mDownloadIdMap.remove(bookId);
            }
        }).start();
    }

    /**
     * Each page turn replaces mReadId, so quitRead reports the most recent one.
     */
    public void turnToPage(final int bookId, final int chapter, final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mReadId = StatisticsUtils.turnToPage(mUser.getUserId(), mCurrentVersion, mChannel, bookId, chapter, page, null);
            }
        }).start();
    }

    public void quitRead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticsUtils.quitReading(mReadId, mCurrentVersion);
            }
        }).start();
    }

    /**
     * Synchronized with quit so the flag and id checks do not interleave; after a start, further
     * calls do nothing until quit clears both.
     */
    public synchronized void startUp() {
        if (mStartId == null && mIsStartUp == false) {
            mIsStartUp = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    User user = new UserDataControl(getApplicationContext()).getLoginUser();
                    if (user != null) {
                        mStartId = StatisticsUtils.startUp(user == null ? -1 : user.getUserId(), mCurrentVersion, mChannel);
                    }
                }
            }).start();
        }
    }

    /**
     * Reports only when a start was recorded and the app's process is neither foreground nor
     * visible, so switching between the app's own screens sends no quit.
     */
    public synchronized void quit() {
        if (!isAppOnForeground() && mIsStartUp) {
            mIsStartUp = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StatisticsUtils.quit(mStartId, mCurrentVersion);
                    mStartId = null;
                }
            }).start();
        }
    }

    /**
     * Scans running processes for one named after this package with foreground or visible
     * importance; a null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return result;
        }
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only positive ids pass, so the guest id -1 and 0 are not reported.
     */
    private boolean checkUserId(int userId) {
        return userId > 0;
    }

    /**
     * Clears the id that quitRead would report.
     */
    public void resetReadId() {
        mReadId = null;
    }
}
