/*
 * Stores and loads books, gallery images, goods and download queue entries. Each method opens its
 * own Session on the held Context and runs a single load, save or delete built with prepareLoad,
 * prepareSave or prepareDelete. It destroys the session before returning, except where a nested
 * call opens and closes its own session. Selections use "?" placeholders whose arguments are bound
 * as strings in the same order. Single-row lookups go through loadFirst and list lookups through
 * load. Only updateGoods and updateBookMsg are synchronized, on this instance.
 */
package com.neusoft.neuchild.series.syhb.datacontrol;

import android.content.Context;

import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookGallery;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.data.Goods;
import com.neusoft.neuchild.series.syhb.orm.Session;

import java.util.ArrayList;
import java.util.List;

public class BookDataControl {

    /**
     * Every Session this class creates is opened on this Context, which is held for the life of
     * the object.
     */
    private Context mContext;

    /**
     * 构造方法
     *
     * @param context
     */
    public BookDataControl(Context context) {
        this.mContext = context;
    }

    /**
     * 得到的book表的数据集合
     *
     * @return
     */
    public ArrayList<Book> getBookMsg() {
        ArrayList<Book> books = null;
        Session session = new Session(mContext);
        // Loads every stored book with no filter, earliest pubdate first.
        books = session.prepareLoad(Book.class).setOrder("pubdate asc").load();
        session.destroy();
        return books;
    }

    /**
     * 通过ID得到某个goods
     *
     * @param id
     * @return
     */
    public Goods getGoodsByID(int id) {
        Session session = new Session(mContext);
        String selection = "_id =? ";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        // The loadFirst result is cast and returned unchecked. getLoginUser in UserDataControl
        // tests a loadFirst result for null, so callers here should expect null when no goods row
        // has this id.
        Goods goods = (Goods) session.prepareLoad(Goods.class).setSelection(selection, selectionArgs).loadFirst();
        session.destroy();
        return goods;
    }

    /**
     * @param goods
     */
    public void addGoods(Goods goods) {
        Session session = new Session(mContext);
        session.prepareSave(goods).save();
        session.destroy();
    }

    public synchronized void updateGoods(Goods goods) {
        Session session = new Session(mContext);
        // Does the same save as addGoods. The only difference is that concurrent calls through one
        // instance run one at a time.
        session.prepareSave(goods).save();
        session.destroy();
    }

    /**
     * 通过bookID从book表中取得数据
     *
     * @param bookId
     * @return
     */
    public Book getBookForId(int bookId) {
        Session session = new Session(mContext);
        String selection = "_id =? ";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        ArrayList<Book> books = session.prepareLoad(Book.class).setSelection(selection, selectionArgs).load();
        session.destroy();
        // Matches the same row as getBookMsg(int), but reads it through load() and tests for an
        // empty list, so an id with no stored book yields null.
        return books.size() > 0 ? books.get(0) : null;
    }

    /**
     * 通过ID得到某个book
     *
     * @param bookId
     * @return
     */
    public Book getBookMsg(int bookId) {
        Session session = new Session(mContext);
        String selection = "_id =? ";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Book book = (Book) session.prepareLoad(Book.class).setSelection(selection, selectionArgs).loadFirst();
        session.destroy();
        return book;
    }

    /**
     * 添加BOOK
     *
     * @param book
     */
    public void addBook(Book book) {
        Session session = new Session(mContext);
        session.prepareSave(book).save();
        session.destroy();
    }


    /**
     * 刷新书籍状态，是否在书架中 ，删除书籍，只能设置书籍状态在书架中。
     * @param booksId
     */
    public void deleteBook(List<Integer> booksId) {
        Session session = new Session(mContext);
        for (int i = 0; i < booksId.size(); i++) {
            // Each id is reloaded through getBookMsg, which opens and closes its own second
            // session. The row is saved back with booshelfBook -1 rather than deleted, so the
            // book's record and paths stay in the table.
            Book book = getBookMsg(booksId.get(i));
            book.setBooshelfBook(-1);
            session.prepareSave(book).save();
        }
        session.destroy();
    }

    /**
     * 通过Book对象设置 在数据库中更新对应的数据
     *
     * @param book 当book对象 是 书架的书籍 或 书店的书籍，在首次缓存数据库是会用到
     */
    public synchronized void updateBookMsg(Book book , boolean isNeedSync) {
        // The stored row is read without a null check, so the caller must pass true only for a
        // book already saved. For example, suppose the stored row has booshelfBook 1, a local file
        // path and operatetime 500, and the incoming book has -1 and 0. The incoming book is then
        // saved with 1, the stored local path and 500, so it stays on the shelf. If the stored
        // flag is anything other than 1, the incoming values are saved unchanged.
        if (isNeedSync) {// 数据库中已经存在的数据。
            Book tempBook = getBookForId(book.getId());
            int shelfBook = tempBook.getBooshelfBook();
            if (shelfBook == 1) {// 在书架中
                book.setBooshelfBook(shelfBook);
                book.setFilePath(book.getFilePath());// 网络地址
                book.setFilePathLocal(tempBook.getFilePathLocal());// 本地地址
                book.setOperatetime(tempBook.getOperatetime());// 加入书架的时间
            }
        }
        Session session = new Session(mContext);
        session.prepareSave(book).save();
        session.destroy();
    }

    /**
     * 根据bookid 得到所有的画廊集合
     *
     * @param bookId
     * @return
     */
    public ArrayList<BookGallery> getBookGallerys(int bookId) {
        ArrayList<BookGallery> bookGallerys = null;
        Session session = new Session(mContext);
        String selection = "bookId =? ";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        bookGallerys = session.prepareLoad(BookGallery.class).setSelection(selection, selectionArgs).load();
        session.destroy();
        return bookGallerys;
    }


    /**
     * @param bookId
     * @return 得到该图书所有非封面的图片
     */
    public ArrayList<BookGallery> getBookGallerysWithoutBookCover(int bookId) {
        ArrayList<BookGallery> bookGallerys = null;
        Session session = new Session(mContext);
        // defaultImg 0 marks a non-cover image, so the cover row is left out of the result.
        String selection = "bookId =? and defaultImg =? ";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(0)};
        bookGallerys = session.prepareLoad(BookGallery.class).setSelection(selection, selectionArgs).load();
        session.destroy();
        return bookGallerys;
    }

    /**
     * @param galleryId
     * @return 得到对象gallery
     */
    public BookGallery getGallerys(int galleryId) {
        BookGallery bookGallerys = null;
        Session session = new Session(mContext);
        String selection = "_id =? ";
        String[] selectionArgs = new String[]{String.valueOf(galleryId)};
        bookGallerys = (BookGallery) session.prepareLoad(BookGallery.class).setSelection(selection, selectionArgs).loadFirst();
        session.destroy();
        return bookGallerys;
    }

    /**
     * 存储book的画廊数据模型
     *
     * @param gallery
     */
    public void saveGallery(BookGallery gallery) {
        Session session = new Session(mContext);
        session.prepareSave(gallery).save();
        session.destroy();
    }

    /**
     * 更新bookGallery的数值
     *
     * @param gallery
     */
    public void updateBookGallery(BookGallery gallery) {
        // Does the same save as saveGallery; the two names exist for callers, not for different
        // behavior.
        Session session = new Session(mContext);
        session.prepareSave(gallery).save();
        session.destroy();
    }

    /**
     * 添加DownloadQueue
     *
     * @param downloadqueue
     */
    public void addDownloadQueue(DownloadQueue downloadqueue) {
        Session session = new Session(mContext);
        session.prepareSave(downloadqueue).save();
        session.destroy();
    }

    /**
     * 获取下载队列集合
     *
     * @return queue
     */
    public ArrayList<DownloadQueue> getDownloadQueueList() {
        ArrayList<DownloadQueue> queues = null;
        Session session = new Session(mContext);
        queues = session.prepareLoad(DownloadQueue.class).load();
        session.destroy();
        return queues;
    }

    /**
     * 通过type获取下载队列集合
     *
     * @return queue
     */
    public ArrayList<DownloadQueue> getDownloadQueueListByType(int type) {
        ArrayList<DownloadQueue> queues = null;
        Session session = new Session(mContext);
        String selection = "type =? ";
        String[] selectionArgs = new String[]{String.valueOf(type)};
        queues = session.prepareLoad(DownloadQueue.class).setSelection(selection, selectionArgs).load();
        session.destroy();
        return queues;
    }

    /**
     * 获取下载队列集合
     *
     * @return queue
     */
    public ArrayList<DownloadQueue> getDownloadQueueListByBookid(int bookid) {
        Session session = new Session(mContext);
        String selection = "bookid =? ";
        String[] selectionArgs = new String[]{String.valueOf(bookid)};
        ArrayList<DownloadQueue> que = session.prepareLoad(DownloadQueue.class).setSelection(selection,
                selectionArgs).load();
        session.destroy();
        return que;
    }

    /**
     * 获取下载队列集合
     *
     * @return queue
     */
    public ArrayList<DownloadQueue> getDownloadQueueListByState(int state) {
        Session session = new Session(mContext);
        String selection = "state =? ";
        String[] selectionArgs = new String[]{String.valueOf(state)};
        ArrayList<DownloadQueue> que = session.prepareLoad(DownloadQueue.class).setSelection(selection,
                selectionArgs).load();
        session.destroy();
        return que;
    }

    /**
     * 获得未下载完的任务
     *
     * @return
     */
    public ArrayList<DownloadQueue> getNotOverDownloadQueue() {
        Session session = new Session(mContext);
        // Matches entries whose state is 6, 4, 2 or 1, and leaves out every other state code.
        // Adding another code needs both one more "or state =?" clause and a matching argument in
        // the array.
        String selection = "state =? or state =? or state =? or state =?";
        String[] selectionArgs = new String[]{String.valueOf(6),
                String.valueOf(4), String.valueOf(2),
                String.valueOf(1)};
        ArrayList<DownloadQueue> que = session.prepareLoad(DownloadQueue.class).setSelection(selection,
                selectionArgs).load();
        session.destroy();
        return que;
    }

    /**
     * 获取下载队列集合
     *
     * @return queue
     */
    public DownloadQueue getDownloadQueueByState(int state) {
        Session session = new Session(mContext);
        String selection = "state =? ";
        String[] selectionArgs = new String[]{String.valueOf(state)};
        // No order is set, so when several entries share this state, which one comes first depends
        // on the store.
        DownloadQueue que = (DownloadQueue) session.prepareLoad(DownloadQueue.class).setSelection(selection,
                selectionArgs).loadFirst();
        session.destroy();
        return que;
    }

    /**
     * 获取下载队列
     *
     * @return queue
     */
    public DownloadQueue getDownloadQueueByBookid(int bookid) {
        DownloadQueue que = null;
        Session session = new Session(mContext);
        String selection = "bookid =? ";
        String[] selectionArgs = new String[]{String.valueOf(bookid)};
        // Returns only the first entry for this book. Use getDownloadQueueListByBookid when a book
        // can have more than one entry.
        que = (DownloadQueue) session.prepareLoad(DownloadQueue.class).setSelection(selection, selectionArgs).loadFirst();
        session.destroy();
        return que;
    }

    /**
     * 获取下载队列
     *
     * @return queue
     */
    public DownloadQueue getDownloadQueue(int bookId, int state) {
        DownloadQueue que = null;
        Session session = new Session(mContext);
        String selection = "bookid =? and state =? ";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(state)};
        que = (DownloadQueue) session.prepareLoad(DownloadQueue.class).setSelection(selection,
                selectionArgs).loadFirst();
        session.destroy();
        return que;
    }

    /**
     * 删除下载队列
     *
     * @param download
     */
    public void deleteDownloadQueue(DownloadQueue download) {
        Session session = new Session(mContext);
        // Removes the row through the ORM, unlike deleteBook, which only changes a book's shelf
        // flag.
        session.prepareDelete(download).delete();
        session.destroy();
    }


    /**
     * 通过BookId 从书架上获取Book
     *
     * @param bookId
     * @return
     */
    public Book getBookShelfBookByBookID(int bookId) {
        Session session = new Session(mContext);
        // Both conditions must hold, so a book with this id that is not on the shelf (booshelfBook
        // other than 1) yields no result. The operatetime order matters only if more than one row
        // matches.
        String selection = "booshelfBook =? and _id =? ";
        String[] selectionArgs = new String[]{"1", String.valueOf(bookId)};
        Book book = (Book) session.prepareLoad(Book.class).setSelection(selection, selectionArgs).setOrder("operatetime desc").loadFirst();
        session.destroy();
        return book;
    }

}
