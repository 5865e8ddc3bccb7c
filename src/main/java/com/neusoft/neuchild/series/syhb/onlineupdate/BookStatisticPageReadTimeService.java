package com.neusoft.neuchild.series.syhb.onlineupdate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.neusoft.neuchild.series.syhb.activity.MainApplication;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * Takes the reader's records (BookEngine starts it by class name) and hands each on: "type" 0 a
 * page turned to (book_id, chapterIndex, pageIndex) to MainApplication.turnToPage, 1 the end of
 * reading to quitRead, 2 a menu choice ("key") and 3 a share ("orientation") to the analytics.
 */
public class BookStatisticPageReadTimeService extends Service {
    /**
     * The values of the "type" extra the reader sends.
     */
    private static final int TYPE_PAGE_READ_TIME = 0;
    private static final int TYPE_QUIT = 1;
    private static final int TYPE_DATA = 2;
    private static final int TYPE_SHARE = 3;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            MainApplication application = (MainApplication) getApplication();
            // book_id arrives as text; for type 0 it is parsed as a number.
            String bookId = intent.getStringExtra("book_id");
            switch (intent.getIntExtra("type", -1)) {
                case TYPE_PAGE_READ_TIME:
                    // The indexes are sent as longs and narrowed to int. A missing chapter gives 0
                    // and a missing page gives 1.
                    application.turnToPage(Integer.parseInt(bookId), (int) intent.getLongExtra("chapterIndex", 0),
                            (int) intent.getLongExtra("pageIndex", 1));
                    break;
                case TYPE_QUIT:
                    application.quitRead();
                    break;
                case TYPE_DATA:
                    MobclickAgent.onEvent(this, intent.getStringExtra("key"), bookId);
                    TCAgent.onEvent(this, intent.getStringExtra("key"), bookId);
                    break;
                case TYPE_SHARE:
                    // The label is the book id and orientation joined by "|", for example
                    // "12|landscape".
                    MobclickAgent.onEvent(this, "share_book", bookId + "|" + intent.getStringExtra("orientation"));
                    TCAgent.onEvent(this, "share_book", bookId + "|" + intent.getStringExtra("orientation"));
                    break;
                default:
                    break;
            }
        }
        // Each command is handled at once. stopSelf(startId) stops the service only if no later
        // command has arrived, and not-sticky means it is not restarted after being killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
