package com.neusoft.bookengine.engine.data;

/**
 * Where a user stopped reading a book, stored by the ORM: one per user and book.
 */
public class Bookmark {
    /**
     * -1 marks an id, book or user not yet set.
     */
    public int id = -1;
    public int bookId = -1;
    public int userId = -1;
    public int chapterIndex;
    public int pageIndex;
    public String description;
    public String bookPath;
}
