/*
 * Robolectric tests that write books, galleries, users and download-queue rows through
 * BookDataControl, UserDataControl and Session, then read them back. They check that a second
 * addBook with the same id updates its row rather than adding one, and that a gallery list saved
 * as a relation of a book loads back in list order. They also check that a gallery never saved
 * adds no row, that a log-in without an id stores the name, that selections by argument pick only
 * matching rows, and that empty lookups give null.
 */
package com.neusoft.neuchild.series.syhb.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookGallery;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Saving and loading through Session and the manifest's OrmProvider, as the data controls do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTest {
    /**
     * Robolectric's application context, handed to every control and Session the tests create.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void bookIsInsertedThenUpdatedInTheSameRow() {
        // Book 57 is added twice, with the name and shelf flag changed in between, to show that
        // the second call updates the first row.
        BookDataControl control = new BookDataControl(mContext);
        Book book = new Book();
        book.setId(57);
        book.setName("first");
        control.addBook(book);
        book.setName("second");
        book.setBooshelfBook(1);
        control.addBook(book);

        // The loaded book shows the second call's values: name "second" and shelf flag 1.
        Book loaded = control.getBookForId(57);
        assertEquals("second", loaded.getName());
        assertEquals(1, loaded.getBooshelfBook());
        Session session = new Session(mContext);
        // A load over every Book row counts exactly 1, so the second addBook did not insert a
        // copy.
        assertEquals(1, session.prepareLoad(Book.class).load().size());
        // After the shelf flag was set to 1, the shelf lookup for id 57 returns that same book.
        assertEquals(57, control.getBookShelfBookByBookID(57).getId());
    }

    @Test
    public void galleryIsSavedAsRelationAndReadBack() {
        Book book = new Book();
        book.setId(60);
        new BookDataControl(mContext).addBook(book);
        ArrayList<BookGallery> galleries = new ArrayList<BookGallery>();
        for (String url : new String[] {"a.png", "b.png"}) {
            BookGallery gallery = new BookGallery();
            gallery.setBookId(60);
            gallery.setUrlPath(url);
            // Each gallery gets its own row through saveGallery before the relation to the book is
            // saved.
            new BookDataControl(mContext).saveGallery(gallery);
            galleries.add(gallery);
        }
        Session session = new Session(mContext);
        // save returns 2 here, one for each gallery in the list.
        assertEquals(2, session.prepareSave(book, galleries, BookGallery.class).save());

        // The relation loads in list order, so "b.png", added second, comes back at index 1.
        ArrayList<BookGallery> loaded = session.prepareLoad(book, BookGallery.class).load();
        assertEquals(2, loaded.size());
        assertEquals("b.png", loaded.get(1).getUrlPath());
    }

    @Test
    public void anUnsavedGalleryAddsNoCopyOfTheOneBeforeIt() {
        Book book = new Book();
        book.setId(61);
        new BookDataControl(mContext).addBook(book);
        ArrayList<BookGallery> galleries = new ArrayList<BookGallery>();
        // The middle entry has a null url and is never passed to saveGallery, so the list holds
        // three galleries but only two saved rows.
        for (String url : new String[] {"a.png", null, "b.png"}) {
            BookGallery gallery = new BookGallery();
            gallery.setBookId(61);
            gallery.setUrlPath(url);
            if (url != null) {
                new BookDataControl(mContext).saveGallery(gallery);
            }
            galleries.add(gallery);
        }
        Session session = new Session(mContext);
        // The relation is saved with all three entries, the unsaved one included.
        session.prepareSave(book, galleries, BookGallery.class).save();

        ArrayList<BookGallery> loaded = session.prepareLoad(book, BookGallery.class).load();
        // Only 2 come back: the unsaved gallery yields no row, not a repeat of "a.png" before it.
        assertEquals(2, loaded.size());
        // Index 1 is still "b.png", so the gap did not shift "a.png" into its place.
        assertEquals("b.png", loaded.get(1).getUrlPath());
    }

    @Test
    public void aLogInWithoutAnIdStoresTheNameAsTheLoggedInUser() {
        UserDataControl users = new UserDataControl(mContext);
        // The id is the empty string, yet getLoginUser still returns a user carrying the given
        // name.
        users.logonUser("", "reader", "reader@example.org");
        assertEquals("reader", users.getLoginUser().getName());
    }

    @Test
    public void selectionWithArgumentsPicksTheMatchingRows() {
        BookDataControl control = new BookDataControl(mContext);
        // Each pair is {bookid, state}; books 1 and 3 share state 2, and book 2 has state 4.
        int[][] rows = {{1, 2}, {2, 4}, {3, 2}};
        for (int[] row : rows) {
            DownloadQueue queue = new DownloadQueue();
            queue.setBookid(row[0]);
            queue.setState(row[1]);
            control.addDownloadQueue(queue);
        }
        // The state-2 selection returns books 1 and 3 in the order they were added, so index 1
        // holds book 3.
        ArrayList<DownloadQueue> waiting = control.getDownloadQueueListByState(2);
        assertEquals(2, waiting.size());
        assertEquals(3, waiting.get(1).getBookid());
        // Called with 2 and 4, the lookup matches only the row {2, 4}.
        assertEquals(2, control.getDownloadQueue(2, 4).getBookid());
    }

    @Test
    public void loadFirstFindsNothingInAnEmptySelection() {
        // With nothing stored for id 404, both lookups return null rather than throwing.
        assertNull(new BookDataControl(mContext).getBookMsg(404));
        assertNull(new BookDataControl(mContext).getDownloadQueueByBookid(404));
    }
}
