/*
 * Downloads a book archive over HTTP into a local file, resuming from the byte count stored for
 * the book, then unzips and encrypts it and records the result through BookDataControl. A caller
 * builds the downloader and calls getDownloaderInfo to fill infos; for a new book this also starts
 * NetConnectTask to read the size and reserve the file. The caller then calls download, which
 * hands a DownloadRunnable to the shared thread pool. The worker streams bytes, saves progress and
 * calls the listener, and ends in unzipFile or, on failure, in dealWhenError. The volatile state
 * field is shared: pause and the other setters change it on the caller's thread, and the worker
 * reads it after each buffer.
 */
package com.neusoft.neuchild.series.syhb.downloadmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.neusoft.bookengine.engine.UnZipUtils;
import com.neusoft.neuchild.series.syhb.common.Key;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.utils.DownloadThreadPool;
import com.neusoft.neuchild.series.syhb.utils.InternetUtils;
import com.neusoft.neuchild.series.syhb.utils.NeuLog;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *文件下载类
 */

public class Downloader {
    private final String urlstr;//文件下载的地址
    private String localfile; //文件保存路径
    private final Handler mHandler;
    /**
     * Starts at -1 and is written by both NetConnectTask and the worker; a reply with no
     * Content-Range and no Content-Length sets it to -1.
     */
    private long fileSize = -1;//下载文件大小
    private final Context mContext;
    /**
     * Stays null until getDownloaderInfo runs, and download does nothing while it is null; that
     * method always replaces it with a list holding exactly one entry.
     */
    public List<DownloadQueue> infos;//下载队列
    private final String TAG = "Downloader";
    /**
     * Percent of fileSize written so far; the worker thread sets it and dealWhenError resets it to
     * 0.
     */
    public float completePercent;//下载完成百分比
    private String strCompSize;
    private int downloadId = -1;//下载队列id
    private int bookId = -1;//书id
    private int compeleteSize = 0;//下载记录的总大小
    private long currentChapterSize = 0;//当前章节下载的长度
    /**
     * Volatile because pause, continueDownloading and reset write it from the caller's thread
     * while the worker loop reads it after every buffer.
     */
    private volatile int state = Key.DOWNLOAD_NO;
    private long currentSize = 0;//当前下载大小
    private final BookDataControl bookDataControl;
    private OnDownloadChangedListener mOnDownloadChangedListener;

    public interface OnDownloadChangedListener {
        void onChanged(int bookId, int state, float per);
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    public void setCompeleteSize(int compeleteSize) {
        this.compeleteSize = compeleteSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getCurrentChapterSize() {
        return currentChapterSize;
    }

    public void setCurrentChapterSize(long currentChapterSize) {
        this.currentChapterSize = currentChapterSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public boolean isDownloading() {
        return state == Key.DOWNLOADING;
    }

    public boolean isFinished() {
        return state == Key.DOWNLOAD_OVER;
    }

    public String getLocalfile() {
        return localfile;
    }

    public void setLocalfile(String localfile) {
        this.localfile = localfile;
    }

    /**
     * 初始化DownLoader的数据，localfile控制存放文件路径
     *
     * @param urlstr
     * @param localfile
     * @param threadcount
     * @param context
     */

    public Downloader(String urlstr, String localfile, int threadcount, Context context, Handler mHandler, int downloadId, int bookId, int state) {
        this.urlstr = urlstr;
        this.localfile = localfile;
        this.mHandler = mHandler;
        this.downloadId = downloadId;
        this.bookId = bookId;
        this.state = state;
        mContext = context;
        bookDataControl = new BookDataControl(mContext);
    }

    /**
     * 文件下载器初始化方法
     *
     * @return 返回该书的下载队列信息
     */
    public DownloadQueue getDownloaderInfo() {
        DownloadQueue downloadQueue = null;
        // isFirst is true when the book has no row in the stored download queue yet. In that
        // case a fresh queue entry is built at 0% and the file size is fetched. Otherwise the
        // saved entry is loaded from the database, so progress recorded earlier is kept.
        if (isFirst(bookId)) {//该书不在下载队列中
            init();//获取文件大小并预留本地文件
            infos = new ArrayList<DownloadQueue>();
            downloadQueue = new DownloadQueue();
            downloadQueue.setCompletePercent(0);
            downloadQueue.setId(downloadId);
            downloadQueue.setBookid(bookId);
            downloadQueue.setState(state);
            infos.add(downloadQueue);
        } else {//从数据库读取该书的下载队列信息
            infos = new ArrayList<DownloadQueue>();
            downloadQueue = bookDataControl.getDownloadQueueByBookid(bookId);
            infos.add(downloadQueue);
        }
        return downloadQueue;

    }

    public void setOnDownloadChangedListener(OnDownloadChangedListener onDownloadChangedListener) {
        this.mOnDownloadChangedListener = onDownloadChangedListener;
    }

    /**
     * 获取文件大小并在本地预留文件空间
     */
    private void init() {
        try {
            // The address goes through InternetUtils.transcoding before parsing, as in the worker;
            // a bad address is only printed, which leaves fileSize at -1.
            String transCodeUrlstr = InternetUtils.transcoding(urlstr);
            URL url = new URL(transCodeUrlstr);
            // The task runs asynchronously, so getDownloaderInfo returns before fileSize is known
            // or the file is reserved.
            new NetConnectTask().execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param bookId 书id
     * @return 该书是否还不在下载队列中
     */
    private boolean isFirst(int bookId) {
        boolean isFirst = true;
        // The whole list is scanned and any matching row makes the result false; an empty list
        // gives true.
        List<DownloadQueue> downList = bookDataControl.getDownloadQueueList();
        for (int i = 0; i < downList.size(); i++) {
            if (downList.get(i).getBookid() == bookId) {
                isFirst = false;
            }
        }
        return isFirst;
    }

    /**
     * 开始下载文件，会调用到子线程中执行下载
     */
    public void download() {
        // The state check keeps a second worker from being queued while one is running; any other
        // state, including a pause, lets the call proceed.
        if (infos != null && state != Key.DOWNLOADING) {
            Utils.createFolder(Utils.LOCAL_PATH);
            DownloadThreadPool downloadThreadPool = DownloadThreadPool.getInstance(mContext);
            for (int i = 0; i < infos.size(); i++) {
                state = Key.DOWNLOADING;
                Book book = bookDataControl.getBookForId(infos.get(i).getBookid());
                // The resume offset comes from the book's stored current size, and the source path
                // is its file path with the last character dropped and ".ygb" appended, so
                // "data/book7/" becomes "data/book7.ygb". The start position is always 0. A
                // non-numeric stored size throws NumberFormatException to the caller, since this
                // parsing is outside any try.
                downloadThreadPool.execute(new DownloadRunnable(0, 0, Integer.valueOf(book.getTotalSize()), Long.valueOf(book.getCurrentSize()), book.getFilePath().substring(0, book.getFilePath().length() - 1) + ".ygb", book.getId()));
            }

        }

    }

    /**
     * Downloads one book from a byte offset; its bookId, urlstr and currentChapterSize shadow the
     * outer fields of the same names, so inside run those names mean the runnable's copies.
     */
    private class DownloadRunnable implements Runnable {
        private final int startPos;
        private long currentChapterSize = 0;
        private int bookId = -1;
        private final String urlstr;

        public DownloadRunnable(int threadId, int startPos, int endPos, long currentChapterSize, String urlstr, int bookId) {
            this.startPos = startPos;
            this.currentChapterSize = currentChapterSize;
            this.bookId = bookId;
            this.urlstr = urlstr;//下载文件地址
        }

        @Override
        public void run() {
            HttpURLConnection http = null;
            InputStream inStream = null;
            RandomAccessFile threadfile = null;
            try {
                String urlstr = InternetUtils.transcoding(this.urlstr);
                URL url = new URL(urlstr);
                http = (HttpURLConnection) url.openConnection();
                http.setConnectTimeout(5 * 1000);
                http.setRequestMethod("GET");
                http.setRequestProperty(
                        "User-Agent",
                        "NetFox");
                // Asks only for the bytes not yet stored: with 3000 saved, the header is
                // "bytes=3000-".
                http.setRequestProperty("RANGE", "bytes="
                        + currentChapterSize + "-");
                // Any code other than 200 or 206 is treated as a failure, and the current offset
                // is saved unchanged.
                if (http.getResponseCode() != 200 && http.getResponseCode() != 206) {
                    dealWhenError(currentChapterSize);
                    NeuLog.e(TAG,"打印code："+http.getResponseCode());
                    return;
                }
                // A 200 reply ignored the Range header and carries the whole file, so it is
                // written from the start.
                if (http.getResponseCode() == 200) {
                    currentChapterSize = 0;
                }

                threadfile = new RandomAccessFile(localfile, "rwd");
                // Writing resumes at the saved offset; "rwd" mode makes each write reach storage
                // before it returns.
                threadfile.seek(startPos + currentChapterSize);
                inStream = http.getInputStream();
                byte[] buffer = new byte[1024 * 10];
                int offset = 0;
                // A ranged reply carries the total after the slash, so "bytes 3000-4999/5000"
                // gives fileSize 5000; otherwise the Content-Length of a full reply is the total.
                String range = http.getHeaderField("Content-Range");
                if (range == null) {
                    fileSize = http.getContentLength();
                } else {
                    String[] ranges = range.split("/");
                    fileSize = Integer.valueOf(ranges[1]);
                }
                float lastReportedPercent = 0;
                while ((offset = inStream.read(buffer)) != -1) {
                    threadfile.write(buffer, 0, offset);
                    currentChapterSize += offset;
                    // The percent is of the whole file: 2,500,000 of 5,000,000 bytes gives 50.0.
                    completePercent = (float) (currentChapterSize) / (float) (fileSize) * 100;
                    NeuLog.v("chin", "下载完成度 = " + completePercent + "%  " + "下载状态 = " + state);
                    if (state != Key.DOWNLOAD_OVER) {
                        // Progress is saved and reported only after it grows by more than 0.1
                        // percent since the last report. On a 5,000,000-byte file a full
                        // 10,240-byte read adds about 0.2 percent, so each such read triggers a
                        // save.
                        float diffPercent = completePercent - lastReportedPercent;
                        if (diffPercent > 0.1) {
                            Book book = bookDataControl.getBookForId(bookId);
                            book.setCurrentSize(String.valueOf(currentChapterSize));
                            bookDataControl.updateBookMsg(book, false);
                            if (mOnDownloadChangedListener != null) {
                                // The listener gets the percent times ten, so 50 percent arrives
                                // as 500.
                                mOnDownloadChangedListener.onChanged(bookId, state, completePercent * 10);
                            }
                            lastReportedPercent = completePercent;
                        }

                    }
                    // Reaching the full size hands off to unzipFile on this worker thread; any
                    // exception it throws lands in the catch below.
                    if (currentChapterSize == fileSize) {
                        unzipFile();
                        break;
                    } else if (state == Key.DOWNLOAD_PAUSE) {
                        Book book = bookDataControl.getBookMsg(bookId);
                        bookDataControl.updateBookMsg(book, false);
                        break;
                    } else if (state == Key.DOWNLOAD_OVER) {
                        Book book = bookDataControl.getBookMsg(bookId);
                        bookDataControl.updateBookMsg(book, false);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failed read is reported as an error, with the bytes saved so far kept.
                dealWhenError(currentChapterSize);
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (threadfile != null) {
                        threadfile.close();
                    }
                    http.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    dealWhenError(currentChapterSize);
                }

            }

        }

    }

    private void unzipFile() throws Exception {
        File zipFile = new File(localfile);
        // The folder name is the file path without its extension plus a slash, so "data/book7.ygb"
        // gives "data/book7/". It is deleted and recreated so nothing from an earlier extraction
        // remains.
        String strDecompressingFile = localfile.substring(0, localfile.lastIndexOf(".")) + "/";
        Utils.deleteDirectory(strDecompressingFile);
        Utils.createFolder(strDecompressingFile);
        if (zipFile.exists()) {
            // 解压是否成功
            int un = UnZipUtils.upZipFile(zipFile, strDecompressingFile);
            // A result of 0 counts as success; any other value is treated as a failed extraction.
            if (un == 0) {
                NeuLog.d("sun", "Unzip sccessfull " + strDecompressingFile);
            } else {
                // A broken archive is dropped and reported as an error, so the next try downloads
                // it again from the start.
                zipFile.delete();
                dealWhenError(0);
                return;
            }
            // The archive is removed once extracted; the folder is then encrypted and its size
            // measured afterwards, so the stored size is that of the encrypted files.
            zipFile.delete();
            //计算解压成功目录的文件大小
            File decompressingFile = new File(strDecompressingFile);
            // 解压成功后进行文件加密
            Utils.encrypt(strDecompressingFile, mContext, bookId);
            long fileSizes = Utils.getFileSize(decompressingFile);
            Book book = bookDataControl.getBookMsg(bookId);
            book.setFilePathLocal(strDecompressingFile);
            NeuLog.d("chin", "书籍存储路径：" + strDecompressingFile);
            book.setDecompressingFilesSize(String.valueOf(fileSizes));
            bookDataControl.updateBookMsg(book, false);
            // The state becomes DOWNLOAD_OVER here, after the book's local path and size are
            // saved, and the listener is told with a percent of 0.
            state = Key.DOWNLOAD_OVER;
            Book tempBook = bookDataControl.getBookForId(bookId);
            tempBook.setCurrentSize(String.valueOf(currentChapterSize));
            bookDataControl.updateBookMsg(tempBook, false);
            if (mOnDownloadChangedListener != null) {
                mOnDownloadChangedListener.onChanged(bookId, state, 0);
            }

            // Both analytics services receive the book name for a finished download.
            MobclickAgent.onEvent(mContext, "download_complete", book.getName());
            TCAgent.onEvent(mContext, "CompleteDownloadBook", book.getName());
        }

    }

    /**
     * Called for a rejected HTTP code, a failed read or close, and with 0 for a broken archive.
     * The byte count passed in becomes the book's stored current size, which download reads as the
     * next Range offset.
     */
    private void dealWhenError(long currentChapterSize) {
        // Percent is reset before reporting, so the listener always receives state 2 with 0 on
        // error, while the byte count saved in the database is kept. State 2 lets download()
        // start again.
        if (completePercent != 0) {
            completePercent = 0;
        }
        state = Key.DOWNLOAD_PAUSE;
        Book tempBook = bookDataControl.getBookForId(bookId);
        tempBook.setCurrentSize(String.valueOf(currentChapterSize));
        bookDataControl.updateBookMsg(tempBook, false);
        if (mOnDownloadChangedListener != null) {
            mOnDownloadChangedListener.onChanged(bookId, Key.DOWNLOAD_PAUSE, completePercent * 10);
        }
    }

    public String getCompleteSize() {
        return strCompSize;
    }

    public String getDownloadFileName() {
        return localfile;
    }

    public int getDownloadedFileSize() {
        return compeleteSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getBookId() {
        return bookId;
    }

    // 将数值四舍五入格式化为整数
    private int formatCompSize(float f) {
        // DecimalFormat rounds half-even by default, so 2.5 gives 2 and 3.5 gives 4; the pattern
        // "0" also drops grouping separators so Integer.valueOf can parse the text.
        DecimalFormat df = new DecimalFormat();
        df.applyPattern("0");
        return Integer.valueOf(df.format(f));
    }

    /**
     * 当前文件下载状态改为继续下载状态
     */
    public void continueDownloading() {
        // download only refuses while the state is downloading, so after this a download call
        // queues a new worker.
        state = Key.CONTINUE_DOWNLOADING;
    }

    /**
     * 当前文件下载状态改为暂停下载状态
     */
    public void pause() {
        // A running worker sees this after its current buffer and stops; the state also lets
        // download start again.
        state = Key.DOWNLOAD_PAUSE;
    }

    public void reset() {
        state = Key.DOWNLOAD_NO;
    }

    /**
     * Reads the file size with a plain GET and reserves a local file of that length; its result is
     * always null.
     */
    class NetConnectTask extends AsyncTask<URL, Integer, Integer> {

        @Override
        protected Integer doInBackground(URL... url) {
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) url[0].openConnection();
                http.setConnectTimeout(5 * 1000);
                http.setRequestMethod("GET");
                // Only a 200 reply is used; getContentLength returns -1 when the length is
                // unknown, and then no file is reserved.
                if (http.getResponseCode() == 200) {
                    fileSize = http.getContentLength();
                    if (fileSize != -1) {
                        File file = new File(localfile);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        RandomAccessFile rasf = new RandomAccessFile(file, "rwd");
                        try {
                            rasf.setLength(fileSize);//相当于在硬盘上预留了fileSize大小的空间，这是它的用处
                        } finally {
                            rasf.close();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }

            return null;
        }
    }
}
