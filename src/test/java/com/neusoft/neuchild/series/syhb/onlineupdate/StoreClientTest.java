/*
 * Calls the app's store client classes directly against the shared StoreServer, with a plain
 * Application so no test application start-up runs. UpdateDatabase requests are checked both by
 * their return values and by what they leave in the local database, read back through
 * BookDataControl and UserDataControl. The store can be told to fail a path, cut packages short or
 * ignore ranges, and each test that changes these settings puts them back in a finally block. The
 * download tests build a half-finished download of book 3610 in mLocal, then wait on mStates for
 * the end state the Downloader reports.
 */
package com.neusoft.neuchild.series.syhb.onlineupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookPackage;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.Downloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/** The app's side of the store calls, through UpdateDatabase, StatisticsUtils and Downloader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreClientTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final File mLocal = new File(mContext.getCacheDir(), "3610.ygb");
    /**
     * The download listener fills this queue, possibly from another thread, so tests poll it with
     * a 20 second limit.
     */
    private final BlockingQueue<Integer> mStates = new LinkedBlockingQueue<Integer>();
    private StoreServer mStore;
    private UpdateDatabase mUpdateDatabase;

    @Before
    public void setUp() throws Exception {
        mStore = StoreServer.shared();
        mUpdateDatabase = new UpdateDatabase(mContext);
    }

    @Test
    public void seriesListKeepsTheListedBooksInOrder() {
        // Series 55 lists four books, in the order 1070 then 285, and each listed book is also
        // saved locally with its price.
        List<Book> books = mUpdateDatabase.requestBookPackageById(-1, 55);
        assertEquals(4, books.size());
        assertEquals(1070, books.get(0).getId());
        assertEquals(285, books.get(1).getId());
        assertEquals("0.00", books.get(0).getPrice());
        assertEquals(55, books.get(0).getSeries().getId());
        assertEquals("6.00", new BookDataControl(mContext).getBookForId(285).getPrice());
        assertEquals(4101, mUpdateDatabase.requestBookPackageById(-1, 812).get(0).getId());
    }

    @Test
    public void bookDetailSavesItsGalleryAndOffSaleIsReported() {
        // A return of 0 means the book's detail was saved; 1085 gets 3, which the test treats as
        // the answer for a book taken off sale.
        assertEquals(0, mUpdateDatabase.requestSingleBook(1070, -1));
        Book book = new BookDataControl(mContext).getBookForId(1070);
        assertEquals("Picture Book House", book.getPublisher());
        // The saved file path is the base from which the download address is built, and here its
        // length is checked only against a minimum.
        assertTrue(book.getFilePath().length() > 87);
        assertEquals(2, new BookDataControl(mContext).getBookGallerys(1070).size());

        assertEquals(3, mUpdateDatabase.requestSingleBook(1085, -1));
    }

    @Test
    public void bundleCarriesItsGoodsIdAndPrice() {
        BookPackage bundle = mUpdateDatabase.getSingleBundle(-1, 271);
        assertEquals(271, bundle.getId());
        assertEquals(90271, bundle.getGoods_id());
        assertEquals("15.00", bundle.getPrice());
        assertEquals(0, bundle.getPay_status());
    }

    @Test
    public void aSignupTheStoreFailsIsNoSuccess() {
        mStore.setFailingPath("userserver/signup/");
        try {
            // With signup failing on the store side, the call must return something other than
            // "successful".
            assertNotEquals("successful", mUpdateDatabase.signupTemp("", "", "", ""));
        } finally {
            mStore.setFailingPath(null);
        }
    }

    @Test
    public void loginByCodeRefusesAWrongCodeAndLogsInWithTheRightOne() {
        String mobile = "13900000001";
        assertEquals(0, mUpdateDatabase.sendMobileCode(mobile));
        String code = mStore.smsCode(mobile);

        // Picks a code that is sure to be wrong: 111111 if the store's code is 000000, otherwise
        // 000000, so the first logon gets statuscode 1.
        Map<String, String> refused = mUpdateDatabase.startLogon(mobile, "000000".equals(code) ? "111111" : "000000");
        assertEquals("1", refused.get("statuscode"));

        Map<String, String> logged = mUpdateDatabase.startLogon(mobile, code);
        assertEquals("0", logged.get("statuscode"));
        // A successful logon saves the mobile number as the local login user's name.
        assertEquals(mobile, new UserDataControl(mContext).getLoginUser().getName());
    }

    @Test
    public void isPaidAnswersNotPaidUntilAPurchaseIsRecorded() {
        // -8 is the not-paid answer for a known book, and -2 the answer for an unknown book id.
        assertEquals(-8, mUpdateDatabase.is_paid(77, "285", null, null, null));
        assertEquals(-2, mUpdateDatabase.is_paid(77, "999999", null, null, null));
        mStore.recordPurchase(77, 285);
        // Once the store records a purchase of book 285 by user 77, both checks return 0 and the
        // local book is marked paid.
        assertEquals(0, mUpdateDatabase.is_paid(77, "285", null, null, null));
        assertEquals(0, mUpdateDatabase.getPurchasedInfo(285, 77));
        assertEquals(1, new BookDataControl(mContext).getBookForId(285).getPay_status());
    }

    @Test
    public void statisticsReturnTheIdsTheStoreGave() {
        // startUp returns an id, and quit must send that same id with its quit event, which is the
        // last entry the store recorded.
        String startId = StatisticsUtils.startUp(5, "1.0.0", "kidsbooks");
        assertNotNull(startId);
        StatisticsUtils.quit(startId, "1.0.0");
        Map<String, String> last = mStore.statistics().get(mStore.statistics().size() - 1);
        assertEquals("quit", last.get("event"));
        assertEquals(startId, last.get("id"));
    }

    /**
     * Book 3610 as a paused download leaves it: the first half of its package saved (its first
     * bytes garbled when asked), its current size and a queue row at 50%. The Downloader is made
     * as DownloadService makes it and reports its ends (1 finished, 2 failed) to mStates.
     */
    private Downloader halfDownloaded(boolean garbled) throws Exception {
        mUpdateDatabase.requestSingleBook(3610, -1);
        BookDataControl control = new BookDataControl(mContext);
        Book book = control.getBookForId(3610);
        // The package address is the book's file path without its last character, plus .ygb.
        String url = book.getFilePath().substring(0, book.getFilePath().length() - 1) + ".ygb";
        // Integer division, so an odd total such as 1001 bytes gives 500.
        int half = Integer.parseInt(book.getTotalSize()) / 2;
        InputStream in = new URL(url).openStream();
        byte[] first = in.readNBytes(half);
        in.close();
        if (garbled) {
            // Zeroing the first 64 bytes keeps the size right but spoils the package, so it cannot
            // be unpacked.
            Arrays.fill(first, 0, 64, (byte) 0);
        }
        RandomAccessFile file = new RandomAccessFile(mLocal, "rw");
        file.write(first);
        file.close();
        // The saved current size is the offset a resumed download starts from, so it must match
        // the bytes written to mLocal.
        book.setCurrentSize(String.valueOf(half));
        control.addBook(book);
        DownloadQueue queue = new DownloadQueue();
        queue.setBookid(3610);
        // A queue row at state 1 and 50 percent is what a paused download leaves; its id is passed
        // to the Downloader.
        queue.setState(1);
        queue.setCompletePercent(50);
        control.addDownloadQueue(queue);

        Downloader downloader = new Downloader(url, mLocal.getPath(), 1, mContext, null, queue.getId(), 3610, 4);
        downloader.setOnDownloadChangedListener(new Downloader.OnDownloadChangedListener() {
            @Override
            public void onChanged(int bookId, int state, float per) {
                // Only states 1 and 2 end a download; the progress reports in between are dropped.
                if (state == 1 || state == 2) {
                    mStates.add(state);
                }
            }
        });
        return downloader;
    }

    private long savedSize() {
        return Long.parseLong(new BookDataControl(mContext).getBookForId(3610).getCurrentSize());
    }

    private int half() {
        return Integer.parseInt(new BookDataControl(mContext).getBookForId(3610).getTotalSize()) / 2;
    }

    @Test
    public void downloaderResumesAPackageFromItsSavedOffset() throws Exception {
        Downloader downloader = halfDownloaded(false);
        // The Downloader reads its info from the queue row, so it starts at the saved 50 percent.
        assertEquals(50, downloader.getDownloaderInfo().getCompletePercent());
        downloader.download();
        assertEquals(Integer.valueOf(1), mStates.poll(20, TimeUnit.SECONDS));

        File unpacked = new File(new BookDataControl(mContext).getBookForId(3610).getFilePathLocal());
        assertTrue(new File(unpacked, "book.xml").isFile());
        // After a finished download, the package is unpacked into the book's local folder and the
        // package file itself is removed.
        assertFalse(mLocal.exists());

        // With no queue row (id -1), the Downloader still builds info for the book it was given.
        DownloadQueue first = new Downloader("", mLocal.getPath(), 1, mContext, null, -1, 3859, 4).getDownloaderInfo();
        assertEquals(3859, first.getBookid());
    }

    @Test
    public void downloaderWritesAWholePackageFromTheStartWhenTheStoreIgnoresTheRange() throws Exception {
        Downloader downloader = halfDownloaded(false);
        // Queue info is loaded before download(), as the resume test does through its assertion.
        downloader.getDownloaderInfo();
        // The store now sends the whole package from byte 0, so the Downloader must write it over
        // mLocal from the start rather than append after the saved half.
        mStore.setRangesIgnored(true);
        try {
            downloader.download();
            assertEquals(Integer.valueOf(1), mStates.poll(20, TimeUnit.SECONDS));
        } finally {
            mStore.setRangesIgnored(false);
        }
        File unpacked = new File(new BookDataControl(mContext).getBookForId(3610).getFilePathLocal());
        assertTrue(new File(unpacked, "book.xml").isFile());
    }

    @Test
    public void downloaderReportsAFailedOrBrokenOffDownloadKeepsItsBytesAndStartsAgain() throws Exception {
        Downloader downloader = halfDownloaded(false);
        downloader.getDownloaderInfo();
        try {
            mStore.setFailingPath("books/");
            downloader.download();
            // A failed request reports state 2 and leaves the saved size at the half already
            // written.
            assertEquals(Integer.valueOf(2), mStates.poll(20, TimeUnit.SECONDS));
            assertEquals(half(), savedSize());

            mStore.setFailingPath(null);
            mStore.setPackagesCut(true);
            downloader.download();
            assertEquals(Integer.valueOf(2), mStates.poll(20, TimeUnit.SECONDS));
            // A package cut short still reports state 2, but the bytes that did arrive are kept,
            // so the saved size is past half and the next download resumes from there.
            assertTrue(savedSize() > half());
        } finally {
            mStore.setFailingPath(null);
            mStore.setPackagesCut(false);
        }
        // With the store back to normal, the same Downloader finishes the package.
        downloader.download();
        assertEquals(Integer.valueOf(1), mStates.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void downloaderDropsAPackageThatDoesNotUnpackAndReportsAFailure() throws Exception {
        Downloader downloader = halfDownloaded(true);
        downloader.getDownloaderInfo();
        downloader.download();
        // The spoiled package fails to unpack: the state is 2, mLocal is deleted and the saved
        // size is reset to 0, so the next try starts over.
        assertEquals(Integer.valueOf(2), mStates.poll(20, TimeUnit.SECONDS));
        assertFalse(mLocal.exists());
        assertEquals(0, savedSize());
    }
}
