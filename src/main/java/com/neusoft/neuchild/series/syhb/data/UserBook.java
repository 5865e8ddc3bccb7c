/*
 * A bean of the row's ids and purchase flag. The ids start at -1 and isBuy at 0, so a new UserBook
 * counts as not bought until setIsBuy(1).
 */
package com.neusoft.neuchild.series.syhb.data;

/**
 * A book a user has bought, stored by the ORM: isBuy 1 means bought.
 */
public class UserBook {
    private int id = -1;
    private int bookId = -1;
    private int userId = -1;
    private int isBuy;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getIsBuy() {
        return isBuy;
    }

    public void setIsBuy(int isBuy) {
        this.isBuy = isBuy;
    }
}
