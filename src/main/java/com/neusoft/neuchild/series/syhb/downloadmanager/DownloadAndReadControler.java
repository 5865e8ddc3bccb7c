package com.neusoft.neuchild.series.syhb.downloadmanager;

import android.content.Context;
import android.content.Intent;

/**
 * The app's handle on book downloads: it starts DownloadService and hands it each task as a
 * command, and keeps the shelf's and the detail screen's listeners, which the service tells of
 * progress, errors, completions and the next book started.
 */
public class DownloadAndReadControler {

    public interface OnDownloadLocalListener {
        /** process is in tenths of a percent. */
        void onProcessChanged(int bookId, int process);

        void onDownloadError(int bookId, int errorCode);

        void onDownloadComplete(int bookId);

        void onDownloadNextBook(int bookId);
    }

    /**
     * Static, so DownloadService, which holds no instance of this class, reaches them through
     * getListeners. Setting one replaces the last; null clears it.
     */
    private static OnDownloadLocalListener sBookShelfListener;
    private static OnDownloadLocalListener sBookSummaryListener;

    private final Context mContext;

    public DownloadAndReadControler(Context context) {
        mContext = context;
    }

    /** Whether the service could be started. */
    public boolean startDownloadService() {
        // startService returns null when the service cannot be found.
        return mContext.startService(new Intent(mContext, DownloadService.class)) != null;
    }

    public void startPackageDownloadTask(int bookId, String url) {
        send(DownloadService.ACTION_START, bookId, url);
    }

    public void pausePackageDownloadTask(int bookId, String url) {
        send(DownloadService.ACTION_PAUSE, bookId, url);
    }

    public void removePackageDownloadTask(int bookId, String url) {
        send(DownloadService.ACTION_REMOVE, bookId, url);
    }

    /** Goes on from the bytes already saved. */
    public void continuePackageDownloadTask(int bookId, String url) {
        // Sends the same command as a start; the service has no separate resume action.
        send(DownloadService.ACTION_START, bookId, url);
    }

    public void setOnDownloadLocalListenerForBookShelf(OnDownloadLocalListener listener) {
        sBookShelfListener = listener;
    }

    public void setOnDownloadLocalListenerForBookSummary(OnDownloadLocalListener listener) {
        sBookSummaryListener = listener;
    }

    /** The registered listeners, the shelf's first; either may be null. */
    static OnDownloadLocalListener[] getListeners() {
        // A new array on each call, holding whichever listeners are set when the service reports.
        return new OnDownloadLocalListener[] {sBookShelfListener, sBookSummaryListener};
    }

    private void send(String action, int bookId, String url) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(DownloadService.EXTRA_ACTION, action);
        intent.putExtra(DownloadService.EXTRA_BOOK_ID, bookId);
        intent.putExtra(DownloadService.EXTRA_URL, url);
        // Starts the service if it is not running; each command then arrives in onStartCommand.
        mContext.startService(intent);
    }
}
