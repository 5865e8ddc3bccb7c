/*
 * Exercises the book detail activity opened from the shelf: its texts and gallery, its download,
 * pause and resume cycle, deletion, the single-download queue and an off-sale book. setUp opens
 * the shelf through Host, and openBook taps a first-page button and follows it into the detail.
 * The store's chunk delay slows downloads so that intermediate queue states can be seen. The
 * asserted queue states are 1 while downloading, 2 when paused, 4 when waiting, 5 when finished,
 * and no entry after deletion. Shelf index 0 is book 1070 and index 3 is book 3610.
 */
package com.neusoft.neuchild.series.syhb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.neuchild.series.syhb.Host;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.Shelf;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A book's detail from the shelf: its texts and gallery, downloading, pausing and deleting it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class BookDetailActivityTest {
    private Host mHost;
    private MainActivity mShelf;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mShelf = mHost.openShelf();
    }

    @After
    public void tearDown() {
        // Host uses StoreServer.shared(), so a delay set here would otherwise slow later tests.
        mHost.store.setChunkDelay(0);
    }

    private BookDetailActivity openBook(int index) throws Exception {
        return Shelf.openBook(mHost, mShelf, index);
    }

    /**
     * Throws ClassCastException when the id is not a TextView.
     */
    private static String text(BookDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheStoresTextsAndGallery() throws Exception {
        BookDetailActivity detail = openBook(0);

        // These texts come from the store's entry for book 1070.
        assertEquals("Little Bear Wakes Up", text(detail, R.id.tv_title));
        assertEquals("Picture Book House", text(detail, R.id.tv_publishername));
        assertEquals("3-6", text(detail, R.id.tv_age));
        assertEquals("下载", text(detail, R.id.btn_price));
        // Gallery pictures arrive after the detail opens; once they do, one picture is shown and
        // its local path is saved on the book.
        mHost.run(2500);
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.linear_gallery)).getChildCount());
        assertNotNull(new BookDataControl(detail).getBookForId(1070).getImagePathLocal());
    }

    @Test
    public void comingBackFromTheHomeScreenKeepsThePictures() throws Exception {
        BookDetailActivity detail = openBook(0);
        // leaveAndReturn goes through pause, stop, restart, start and resume, and the background
        // must survive that.
        mHost.leaveAndReturn(detail);
        assertNotNull(detail.findViewById(R.id.relative_bg).getBackground());
    }

    @Test
    public void aBookIndexTheShelfDoesNotHoldClosesTheDetail() throws Exception {
        // No shelf page holds index 99, so the detail finishes while launch is still setting it
        // up.
        Intent intent = new Intent(mShelf, BookDetailActivity.class).putExtra("page", 0).putExtra("book_index", 99);
        BookDetailActivity detail = mHost.launch(BookDetailActivity.class, intent);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aFreeBookDownloadsPausesResumesAndOpensUnpacked() throws Exception {
        // 100 ms per chunk keep the download running long enough to observe it and pause it.
        mHost.store.setChunkDelay(100);
        BookDetailActivity detail = openBook(0);
        BookDataControl data = new BookDataControl(detail);

        detail.findViewById(R.id.btn_price).performClick();
        mHost.run(600);
        assertEquals(1, data.getDownloadQueueByBookid(1070).getState());
        assertEquals("暂停", text(detail, R.id.btn_price));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_progress).getVisibility());
        // The progress text ends in the total size, "1M" for this book.
        assertTrue(text(detail, R.id.tv_progress_persent).endsWith("M/1M"));

        // The second tap pauses the download: state 2, and the bytes received so far are saved on
        // the book as a decimal string.
        detail.findViewById(R.id.btn_price).performClick();
        mHost.run(500);
        assertEquals(2, data.getDownloadQueueByBookid(1070).getState());
        assertEquals("继续下载", text(detail, R.id.btn_price));
        long saved = Long.parseLong(data.getBookForId(1070).getCurrentSize());
        assertTrue(saved > 0);

        // Without the delay, the third tap resumes the download and 3000 ms are enough to finish
        // and unpack it into a directory holding book.xml.
        mHost.store.setChunkDelay(0);
        detail.findViewById(R.id.btn_price).performClick();
        mHost.run(3000);
        assertEquals(5, data.getDownloadQueueByBookid(1070).getState());
        assertEquals("打开", text(detail, R.id.btn_price));
        Book book = data.getBookForId(1070);
        assertTrue(new File(book.getFilePathLocal(), "book.xml").isFile());

        // Back on the shelf, the book's button now has the DownloadOver listener.
        mHost.back(detail);
        mHost.run(1000);
        assertEquals("DownloadOver", Shelf.state(mShelf, 0, 0));
    }

    @Test
    public void aBookTheStoreTookOffSaleSaysSoAndCloses() throws Exception {
        // Book 2 on the second shelf page is the one the store reports as off sale.
        mShelf.findViewById(R.id.btn_next_page).performClick();
        mHost.run(1000);
        Shelf.buttons(mShelf, 1).get(2).findViewById(R.id.fl_content).performClick();
        BookDetailActivity detail = mHost.follow(mShelf);
        mHost.run(1000);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("这本书已经下架了", shadowOf(dialog).getMessage().toString());
        // Confirming the alert closes the detail.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHost.run(100);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void deleteAfterConfirmRemovesTheDownload() throws Exception {
        // With no chunk delay, book 3610 downloads and unpacks within 2000 ms, which makes the
        // delete button visible.
        BookDetailActivity detail = openBook(3);
        BookDataControl data = new BookDataControl(detail);
        detail.findViewById(R.id.btn_price).performClick();
        mHost.run(2000);
        String unpacked = data.getBookForId(3610).getFilePathLocal();
        assertTrue(new File(unpacked).isDirectory());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_delete).getVisibility());

        detail.findViewById(R.id.btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling leaves the download finished, in state 5.
        confirm.findViewById(R.id.btn_cancel).performClick();
        assertEquals(5, data.getDownloadQueueByBookid(3610).getState());

        detail.findViewById(R.id.btn_delete).performClick();
        // Confirming removes the queue entry, puts the download label back on the price button and
        // hides the delete button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        mHost.run(500);
        assertNull(data.getDownloadQueueByBookid(3610));
        assertEquals("下载", text(detail, R.id.btn_price));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void oneBookDownloadsAtATimeAndTheNextWaitingOneStartsWhenItEnds() throws Exception {
        mHost.store.setChunkDelay(100);
        BookDetailActivity first = openBook(0);
        first.findViewById(R.id.btn_price).performClick();
        // Book 1070 is still downloading at 100 ms per chunk when the user leaves its detail.
        mHost.run(300);
        mHost.back(first);
        BookDetailActivity second = openBook(3);
        second.findViewById(R.id.btn_price).performClick();
        mHost.run(300);
        BookDataControl data = new BookDataControl(second);
        assertEquals(1, data.getDownloadQueueByBookid(1070).getState());
        // A second request waits in state 4 while another book is downloading, yet its button
        // shows the same label as a running download.
        assertEquals(4, data.getDownloadQueueByBookid(3610).getState());
        assertEquals("暂停", text(second, R.id.btn_price));

        mHost.store.setChunkDelay(0);
        // Once the first book finishes, the waiting one starts on its own, and both end in state
        // 5.
        mHost.run(4000);
        assertEquals(5, data.getDownloadQueueByBookid(1070).getState());
        assertEquals(5, data.getDownloadQueueByBookid(3610).getState());
        assertEquals("打开", text(second, R.id.btn_price));
    }
}
