/*
 * Each command arrives through onStartCommand: start builds a Downloader for the book and records
 * it in mDownloaders, while pause and remove take it out and stop it. Every Downloader reports
 * back through onDownloadChanged. That method ignores reports from downloaders no longer in the
 * map, records a finished or failed row, tells the listeners and then calls startNextWaiting.
 * mDownloaders and the queue rows are changed only while holding the service's lock, and listeners
 * are called after the lock is released.
 */
package com.neusoft.neuchild.series.syhb.downloadmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.neusoft.neuchild.series.syhb.common.Key;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the book downloads that DownloadAndReadControler hands it, one Downloader per book. It
 * keeps the queue's states (5 done, 6 failed), passes progress, errors and completions on to the
 * registered listeners, and when the active download ends starts the first waiting one.
 */
public class DownloadService extends Service {
    static final String EXTRA_ACTION = "action";
    static final String EXTRA_BOOK_ID = "book_id";
    static final String EXTRA_URL = "url";
    static final String ACTION_START = "start";
    static final String ACTION_PAUSE = "pause";
    static final String ACTION_REMOVE = "remove";

    private static final int QUEUE_DOWNLOADING = 1;
    private static final int QUEUE_WAITING = 4;
    private static final int QUEUE_DONE = 5;
    private static final int QUEUE_ERROR = 6;

    /** Downloader's states as its listener hears them: a reported pause is a failure. */
    private static final int FINISHED = Key.DOWNLOAD_OVER;
    private static final int FAILED = Key.DOWNLOAD_PAUSE;

    /**
     * Active downloads by book id; an entry lives from start until the download ends, is paused or
     * is removed.
     */
    private final Map<Integer, Downloader> mDownloaders = new HashMap<Integer, Downloader>();
    private BookDataControl mBookDataControl;

    @Override
    public void onCreate() {
        super.onCreate();
        mBookDataControl = new BookDataControl(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service; nothing is done then.
        String action = intent == null ? null : intent.getStringExtra(EXTRA_ACTION);
        if (action != null) {
            int bookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);
            if (ACTION_START.equals(action)) {
                start(bookId, intent.getStringExtra(EXTRA_URL));
            } else {
                // Any action but start, unknown ones included, stops and forgets the download;
                // only remove also deletes its partial file.
                Downloader downloader = remove(bookId);
                if (downloader != null && ACTION_REMOVE.equals(action)) {
                    new File(downloader.getLocalfile()).delete();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Downloads the book's package into the folder the detail screen names for it
     * (LOCAL_PATH + characters 71 to 87 of its URL + "_" + id), as that name plus the
     * package's extension, which Downloader unpacks beside it.
     */
    private synchronized void start(int bookId, String url) {
        Book book = mBookDataControl.getBookForId(bookId);
        DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(bookId);
        // A second start for a book already running is ignored, so continuing a download is the
        // same command as starting it.
        if (book == null || queue == null || mDownloaders.containsKey(bookId)) {
            return;
        }
        // getFilePath must hold at least 87 characters or substring throws; for book 12 the name
        // ends in "_12" followed by getExt().
        String localfile = Utils.LOCAL_PATH + book.getFilePath().substring(71, 87) + "_" + bookId + book.getExt();
        Utils.createFolder(Utils.LOCAL_PATH);
        final Downloader downloader = new Downloader(url, localfile, 1, getApplicationContext(), null,
                queue.getId(), bookId, Key.DOWNLOAD_NO);
        downloader.setOnDownloadChangedListener(new Downloader.OnDownloadChangedListener() {
            @Override
            public void onChanged(int bookId, int state, float per) {
                onDownloadChanged(downloader, bookId, state, per);
            }
        });
        // Registered before download() so the identity check in onDownloadChanged accepts the
        // first report.
        mDownloaders.put(bookId, downloader);
        downloader.getDownloaderInfo();
        downloader.download();
    }

    private synchronized Downloader remove(int bookId) {
        // Taken out of the map before pause(), so any report that pause() triggers fails the
        // identity check.
        Downloader downloader = mDownloaders.remove(bookId);
        if (downloader != null) {
            downloader.pause();
        }
        return downloader;
    }

    private void onDownloadChanged(Downloader downloader, int bookId, int state, float per) {
        synchronized (this) {
            // A paused or removed download may still report once before it stops.
            if (mDownloaders.get(bookId) != downloader) {
                return;
            }
            // Either end frees the book's slot and saves its row as 5 or 6, so that row no longer
            // holds state 1 when startNextWaiting checks.
            if (state == FINISHED || state == FAILED) {
                mDownloaders.remove(bookId);
                DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(bookId);
                if (queue != null) {
                    queue.setState(state == FINISHED ? QUEUE_DONE : QUEUE_ERROR);
                    mBookDataControl.addDownloadQueue(queue);
                }
            }
        }
        // Listeners hear of the change only after the lock is released; a null slot means that
        // screen registered no listener.
        for (DownloadAndReadControler.OnDownloadLocalListener listener : DownloadAndReadControler.getListeners()) {
            if (listener == null) {
                continue;
            }
            if (state == FINISHED) {
                listener.onDownloadComplete(bookId);
            } else if (state == FAILED) {
                // The error code passed is the FAILED state value itself.
                listener.onDownloadError(bookId, state);
            } else {
                // per is truncated, so 523.7 becomes 523.
                listener.onProcessChanged(bookId, (int) per);
            }
        }
        if (state == FINISHED || state == FAILED) {
            startNextWaiting();
        }
    }

    /** Makes the first waiting row the active one and starts it. */
    private void startNextWaiting() {
        DownloadQueue next;
        synchronized (this) {
            // Any row still in state 1 means a download is active, so nothing new starts.
            if (mBookDataControl.getDownloadQueueByState(QUEUE_DOWNLOADING) != null) {
                return;
            }
            next = mBookDataControl.getDownloadQueueByState(QUEUE_WAITING);
            if (next == null) {
                return;
            }
            // The row is saved as downloading before start runs, so a later call sees state 1 and
            // returns.
            next.setState(QUEUE_DOWNLOADING);
            mBookDataControl.addDownloadQueue(next);
            Book book = mBookDataControl.getBookForId(next.getBookid());
            // The book's file path is passed as the download URL.
            start(next.getBookid(), book.getFilePath());
        }
        for (DownloadAndReadControler.OnDownloadLocalListener listener : DownloadAndReadControler.getListeners()) {
            if (listener != null) {
                listener.onDownloadNextBook(next.getBookid());
            }
        }
    }
}
