/*
 * Drives the reader activity BookEngine through its static cocosCallback entry point, using
 * pipe-separated "action|name|fields" strings. It then checks what each call leaves behind: saved
 * bookmarks, statistics received by the shared store server, Umeng events, started activities,
 * window flags and the result intent. setUp stores a logged-in user, opens the first shelf book's
 * detail and taps its price button so the book downloads. openReader taps the same button again
 * and builds the activity the detail started.
 */
package com.neusoft.bookengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.syhb.Host;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.Shelf;
import com.neusoft.neuchild.series.syhb.activity.BookDetailActivity;
import com.neusoft.neuchild.series.syhb.activity.MainActivity;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Reading a downloaded book: the reader opened from the detail, and what its engine calls back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class BookEngineTest {
    private Host mHost;
    private MainActivity mShelf;
    private BookDetailActivity mDetail;
    /**
     * Its user id keys the bookmark lookups.
     */
    private User mUser;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mShelf = mHost.openShelf();
        // Stores the user directly, without a store round trip; getLoginUser reads it back on the
        // next line.
        new UserDataControl(mShelf).logonUser("4242", "13900004242", "");
        mUser = new UserDataControl(mShelf).getLoginUser();
        mDetail = openDetail();
        // The first tap starts the download, and the 3000 ms let it download and unpack so that a
        // later tap opens the reader.
        mDetail.findViewById(R.id.btn_price).performClick();
        mHost.run(3000);
    }

    private BookDetailActivity openDetail() throws Exception {
        // Index 0 on the first shelf page is the book with id 1070, which the tests check.
        return Shelf.openBook(mHost, mShelf, 0);
    }

    private BookEngine openReader() throws Exception {
        mDetail.findViewById(R.id.btn_price).performClick();
        // follow builds the activity the detail started last and returns it cast to BookEngine.
        mHost.run(200);
        return mHost.follow(mDetail);
    }

    private Map<String, String> lastStatistic() {
        List<Map<String, String>> statistics = mHost.store.statistics();
        // The newest statistic comes last; on an empty list get(-1) throws, so callers run the
        // looper first.
        return statistics.get(statistics.size() - 1);
    }

    @Test
    public void openShowsTheBookInItsOrientationAndOffersTheBookmarkFirst() throws Exception {
        BookEngine reader = openReader();
        // The book asks for portrait even though the test device is landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        assertEquals(Utils.getBookUUID(reader, "1070"), reader.getIntent().getStringExtra("key"));
        assertTrue(new File(reader.getIntent().getStringExtra("bookRootPath"), "book.xml").isFile());

        // Fields after the action name: book root path, chapter 2, page 7, and a flag of 0 that
        // keeps this position as the bookmark.
        BookEngine.cocosCallback("action|showBookMarkDialog|" + reader.getIntent().getStringExtra("bookRootPath") + "|2|7|0");
        mHost.back(reader);
        mHost.back(mDetail);
        // A freshly opened detail has to find the saved bookmark on its own.
        mDetail = openDetail();
        mDetail.findViewById(R.id.btn_price).performClick();
        // With a bookmark saved, tapping open shows a continue-reading dialog before any reader
        // starts.
        Dialog continueRead = ShadowDialog.getLatestDialog();
        assertTrue(continueRead.isShowing());
        continueRead.findViewById(R.id.btn_sure).performClick();
        // Confirming starts the reader with the bookmarked chapter and page as extras; the -1
        // defaults make a missing extra fail.
        Intent reading = shadowOf(mDetail).getNextStartedActivity();
        assertEquals(2, reading.getIntExtra("chapterIndex", -1));
        assertEquals(7, reading.getIntExtra("pageIndex", -1));
    }

    @Test
    public void theEngineSavesOneBookmarkPerBookAndReportsReading() throws Exception {
        BookEngine reader = openReader();
        String path = reader.getIntent().getStringExtra("bookRootPath");

        // Chapter 2, page 5 is reported as a turn_to_page statistic that carries page 5.
        BookEngine.cocosCallback("action|recordPageReadingTime|" + path + "|2|5");
        mHost.run(500);
        assertEquals("turn_to_page", lastStatistic().get("event"));
        assertEquals("5", lastStatistic().get("page"));

        BookEngine.cocosCallback("action|showBookMarkDialog|" + path + "|2|5|0");
        // The second bookmark replaces the first, so exactly one entry for book 1070 remains:
        // chapter 3, page 9.
        BookEngine.cocosCallback("action|showBookMarkDialog|" + path + "|3|9|0");
        mHost.run(500);
        List<Bookmark> bookmarks = Utils.loadBookMarkData(reader, mUser.getUserId(), 1070);
        assertEquals(1, bookmarks.size());
        assertEquals(3, bookmarks.get(0).chapterIndex);
        assertEquals(9, bookmarks.get(0).pageIndex);
        assertEquals("quit_reading", lastStatistic().get("event"));

        // With flag 1 the stored bookmark becomes chapter 0, page 1, whatever chapter and page
        // were passed.
        BookEngine.cocosCallback("action|showBookMarkDialog|" + path + "|4|12|1");
        bookmarks = Utils.loadBookMarkData(reader, mUser.getUserId(), 1070);
        assertEquals(0, bookmarks.get(0).chapterIndex);
        assertEquals(1, bookmarks.get(0).pageIndex);

        // One menu action logs two events: one with the book id, one that also carries the
        // orientation field.
        BookEngine.cocosCallback("action|menu|share_book|landscape");
        mHost.run(300);
        assertTrue(MobclickAgent.EVENTS.contains("share_book|1070"));
        assertTrue(MobclickAgent.EVENTS.contains("share_book|1070|landscape"));
    }

    @Test
    public void theEngineOpensLinksAndMediaKeepsTheScreenOnAndAsksToBuy() throws Exception {
        BookEngine reader = openReader();

        // The action name is matched exactly as spelled, and the URL reaches EngineWebViewActivity
        // as intent data.
        BookEngine.cocosCallback("action|huperlink|http://127.0.0.1/page.html");
        Activity web = mHost.follow(reader);
        assertEquals(EngineWebViewActivity.class, web.getClass());
        assertEquals("http://127.0.0.1/page.html", web.getIntent().getDataString());

        BookEngine.cocosCallback("action|openMedia|/sdcard/book/song.mp3");
        // Only the started intent is checked here; VideoActivity is not built.
        Intent media = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("/sdcard/book/song.mp3", media.getStringExtra("path"));

        // "on" sets and "off" clears FLAG_KEEP_SCREEN_ON on the reader's window.
        BookEngine.cocosCallback("action|screen|on");
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        BookEngine.cocosCallback("action|screen|off");
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        BookEngine.cocosCallback("action|message");
        // The looper runs before the latest toast is read.
        mHost.run(100);
        assertEquals("再按一次退出阅读", ShadowToast.getTextOfLatestToast());

        // The buy command finishes the reader with a result holding isBuy true and book id 1070.
        BookEngine.cocosCallback("action|web_view_command_buybook");
        assertTrue(reader.isFinishing());
        assertTrue(shadowOf(reader).getResultIntent().getBooleanExtra("isBuy", false));
        assertEquals(1070, shadowOf(reader).getResultIntent().getIntExtra("book_id", -1));
    }

    @Test
    public void recordingWritesTheMicrophoneToAnMp3() throws Exception {
        openReader();
        File file = new File(mDetail.getCacheDir(), "voice.mp3");
        assertFalse(BookEngine.isRecordingAudio());
        // Recording state is static on BookEngine; it turns on here and stays on until
        // stopRecordAudio.
        BookEngine.recordAudio(file.getPath());
        assertTrue(BookEngine.isRecordingAudio());
        // 300 ms of recording, so the mp3 has content by the time it is stopped.
        Thread.sleep(300);
        BookEngine.stopRecordAudio();
        assertFalse(BookEngine.isRecordingAudio());
        assertTrue(file.length() > 0);
    }

    @Test
    public void comingBackFromTheReaderEndsTheRead() throws Exception {
        BookEngine reader = openReader();
        // Lets the reading run for a while before leaving it.
        mHost.run(500);
        reader.finish();
        // back passes the reader's result to the detail; the detail then logs quit_reading and
        // finishes too.
        mHost.back(reader);
        assertEquals("quit_reading", lastStatistic().get("event"));
        assertTrue(mDetail.isFinishing());
    }
}
