/*
 * Robolectric tests for the Utils, RegexUtils and UnZipUtils rules behind bookmarks, book keys,
 * unpacking, phone input and price refresh. Bookmarks are saved through Session and read back and
 * deleted through Utils, filtered by user alone or by user and book. A book's key must be stable
 * per id, and encrypt must rewrite unpacked files in place at their original length. upZipFile
 * reports 0 or -1, checkMobile accepts only the shown 11-digit form, and the once-a-day price
 * check turns on a stored day timestamp. The TemporaryFolder rule supplies the files each test
 * writes.
 */
package com.neusoft.neuchild.series.syhb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.neusoft.bookengine.engine.UnZipUtils;
import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.syhb.orm.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules in Utils, RegexUtils and UnZipUtils that downloading, reading and buying rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every zip and page
     * written here is gone once the test ends.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void bookmarksAreLoadedPerUserAndBookAndDeleted() {
        Session session = new Session(mContext);
        // Pairs are {userId, bookId}: user 7 has books 100 and 101, and user 8 shares book 100
        // with user 7.
        int[][] marks = {{7, 100}, {7, 101}, {8, 100}};
        for (int[] mark : marks) {
            Bookmark bookmark = new Bookmark();
            bookmark.userId = mark[0];
            bookmark.bookId = mark[1];
            bookmark.pageIndex = 3;
            // The marks are stored through Session, not Utils, so the Utils loads below read rows
            // they did not write.
            session.prepareSave(bookmark).save();
        }
        // The one-argument load filters by user only: 2 of the 3 marks belong to user 7.
        assertEquals(2, Utils.loadBookMarkData(mContext, 7).size());
        ArrayList<Bookmark> one = Utils.loadBookMarkData(mContext, 7, 101);
        assertEquals(1, one.size());
        assertEquals(3, one.get(0).pageIndex);

        // Deleting user 7's mark on book 101 empties that selection, while user 8's mark on book
        // 100 stays.
        Utils.deleteBookmark(mContext, one.get(0));
        assertTrue(Utils.loadBookMarkData(mContext, 7, 101).isEmpty());
        assertEquals(1, Utils.loadBookMarkData(mContext, 8, 100).size());
    }

    @Test
    public void aBookKeepsItsKeyAndEncryptChangesItsUnpackedFiles() throws Exception {
        // The key must be the same on both calls for id "55" and differ for "56".
        String key = Utils.getBookUUID(mContext, "55");
        assertEquals(key, Utils.getBookUUID(mContext, "55"));
        assertNotEquals(key, Utils.getBookUUID(mContext, "56"));

        File dir = mFolder.newFolder("book");
        // The page sits one folder down, under pages/, and encrypt is expected to reach it from
        // the book folder.
        File page = new File(new File(dir, "pages"), "1.txt");
        page.getParentFile().mkdirs();
        byte[] plain = "page one of the book".getBytes("UTF-8");
        Files.write(page.toPath(), plain);
        // The book folder is passed with a trailing slash, and the book id 55 is passed alongside
        // the context.
        Utils.encrypt(dir.getPath() + "/", mContext, 55);
        byte[] encrypted = Files.readAllBytes(page.toPath());
        // The file keeps its length, 20 bytes for this text, so the change is made byte for byte
        // in place.
        assertEquals(plain.length, encrypted.length);
        assertFalse(new String(encrypted, "UTF-8").contains("page one"));
    }

    @Test
    public void unZipUnpacksARealZipAndFailsOnABrokenOne() throws Exception {
        File zip = mFolder.newFile("book.zip");
        // The JDK writes a real zip holding one nested entry, book/index.xml.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("book/index.xml"));
        out.write("<book/>".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        File target = mFolder.newFolder("unpacked");

        // 0 means success, and the entry is recreated with its folder under the target.
        assertEquals(0, UnZipUtils.upZipFile(zip, target.getPath() + "/"));
        assertEquals("<book/>", new String(Files.readAllBytes(new File(target, "book/index.xml").toPath()), "UTF-8"));

        File broken = mFolder.newFile("broken.zip");
        // A text file that is not a zip makes upZipFile return -1 instead of throwing.
        Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));
        assertEquals(-1, UnZipUtils.upZipFile(broken, target.getPath() + "/"));
    }

    @Test
    public void mobileNumbersFollowTheRule() {
        // Eleven digits starting 13 pass, while a 12 prefix, ten digits, a letter or null each
        // give false.
        assertTrue(RegexUtils.checkMobile("13812345678"));
        assertFalse(RegexUtils.checkMobile("12812345678"));
        assertFalse(RegexUtils.checkMobile("1381234567"));
        assertFalse(RegexUtils.checkMobile("1381234567a"));
        assertFalse(RegexUtils.checkMobile(null));
    }

    @Test
    public void seriesPriceIsFetchedOnceADay() {
        // With no timestamp stored yet, a refresh is due.
        assertTrue(Utils.isUpdateSeriesPrice(mContext));
        Utils.setSeriesPriceTimestamp(mContext, Utils.getDayTimestamp());
        assertFalse(Utils.isUpdateSeriesPrice(mContext));
        // One day earlier, 24 × 60 × 60 × 1000 = 86,400,000 ms before today's timestamp, makes the
        // refresh due again.
        Utils.setSeriesPriceTimestamp(mContext, Utils.getDayTimestamp() - 24L * 60 * 60 * 1000);
        assertTrue(Utils.isUpdateSeriesPrice(mContext));
    }
}
