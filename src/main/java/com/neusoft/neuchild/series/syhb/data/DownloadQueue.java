package com.neusoft.neuchild.series.syhb.data;

/**
 * A row of the download queue, stored by the ORM: the book, its download state and type, and how far it got.
 */
public class DownloadQueue {
    /**
     * -1 until set.
     */
    private int id = -1;
    private int bookid = -1;
    /**
     * DownloadService uses 1 for downloading, 4 for waiting, 5 for done and 6 for failed.
     */
    private int state;
    private int type;
    private int completePercent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookid() {
        return bookid;
    }

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCompletePercent() {
        return completePercent;
    }

    public void setCompletePercent(int completePercent) {
        this.completePercent = completePercent;
    }
}
