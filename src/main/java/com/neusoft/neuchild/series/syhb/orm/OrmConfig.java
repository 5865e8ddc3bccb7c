/*
 * Holds the ORM's fixed settings: the content-provider authority, the database file name and
 * version, and the data classes that the ORM maps.
 */
package com.neusoft.neuchild.series.syhb.orm;

import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookGallery;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.data.Goods;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.data.UserBook;

import java.util.ArrayList;

public class OrmConfig {
    public static final String AUTHORITIES = "com.neusoft.neuchild.series.syhb.orm.OrmProvider";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "bookstore.db";

    /**
     * The classes mapped to tables, in the order they were added. The list is filled once, when
     * OrmConfig is first loaded.
     */
    public static final ArrayList<Class> sOrmClassList = new ArrayList<Class>();

    static {
        sOrmClassList.add(Book.class);
        sOrmClassList.add(User.class);
        sOrmClassList.add(UserBook.class);
        sOrmClassList.add(BookGallery.class);
        sOrmClassList.add(DownloadQueue.class);
        sOrmClassList.add(Goods.class);
        sOrmClassList.add(Bookmark.class);
    }
}
