/*
 * Serializable record for one book as it is kept on the device. It holds catalog details such as
 * name, price, publisher and age range. It holds network paths for the file, cover image and
 * thumbnail, each paired with a local path for the saved copy, plus download sizes and flags for
 * shelf, store and purchase state. Numeric ids and flags start at -1 when unset. BookDataControl
 * saves and loads these objects through Session, filtering on id and booshelfBook and ordering by
 * pubdate or operatetime, and its updateBookMsg copies the shelf fields from the stored row onto
 * fresh data.
 */
package com.neusoft.neuchild.series.syhb.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 提供Book信息
 */
public class Book implements Serializable {

    /**
     * -1 marks a book with no id yet. updateBookMsg uses getId() to find the stored copy, so the
     * id must be set before calling it with isNeedSync true.
     */
    private int id = -1;
    private Series series;
    private String price;
    private String name;
    private String pubdate;
    private int sort_order = -1;
    private String orientation = "1";
    private long updatetime = 0;
    private String desc;
    private String filePath;
    private String ext;
    private String imagePath;
    private String thumbPath;
    private String fileupdatetime;
    /**
     * Both sizes are kept as text and start at "0" rather than null, so a book whose download has
     * not begun still reports zero for each.
     */
    private String totalSize = "0";
    private String currentSize = "0";
    /**
     * UserDataControl tracks purchases per user in separate UserBook records and does not read
     * this field.
     */
    private int pay_status=0;//是否购买0,没有购买   1,已购买
    private String ages;
    private String ages_from;
    private String ages_to;
    private String publisher;
    private String publisher_short_name ;
    private int cateId = -1 ;//所属分类

    /**
     * These three hold the local copies that match thumbPath, filePath and imagePath, and they
     * stay null until set. For a book on the shelf, updateBookMsg copies filePathLocal from the
     * stored row, so refreshing the book with new data keeps its local file.
     */
    private String thumbPathLocal;
    private String filePathLocal;
    private String imagePathLocal;

    /**
     * Starts as an empty list, so getBookGallerys does not return null unless setBookGallerys was
     * given null.
     */
    private ArrayList<BookGallery> bookGallerys = new ArrayList<BookGallery>();

    /**
     * BookDataControl.deleteBook sets this back to -1 instead of removing the row.
     * getBookShelfBookByBookID and updateBookMsg both test it against the value 1.
     */
    private int booshelfBook = -1; //是否在书架上,1,在

    private int bookstoreBook = -1; //是否是书店书籍,1,是


    private int downloadNum = 0; // 下载次数

    private String decompressingFilesSize;

    /**
     * getBookShelfBookByBookID orders matching rows by this value, newest first.
     */
    private long operatetime = 0; // 书加载到书架的时间

    private String pubdetaildate; // 书详情

    /**
     * -1 means no publisher id has been set.
     */
    private int publisherId = -1;

    public int getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePathLocal() {
        return filePathLocal;
    }

    public void setFilePathLocal(String filePathLocal) {
        this.filePathLocal = filePathLocal;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePathLocal() {
        return imagePathLocal;
    }

    public void setImagePathLocal(String imagePathLocal) {
        this.imagePathLocal = imagePathLocal;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbPathLocal() {
        return thumbPathLocal;
    }

    public void setThumbPathLocal(String thumbPathLocal) {
        this.thumbPathLocal = thumbPathLocal;
    }

    public String getFileupdatetime() {
        return fileupdatetime;
    }

    public void setFileupdatetime(String fileupdatetime) {
        this.fileupdatetime = fileupdatetime;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public String getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(String currentSize) {
        this.currentSize = currentSize;
    }

    public int getPay_status() {
        return pay_status;
    }

    public void setPay_status(int pay_status) {
        this.pay_status = pay_status;
    }

    public String getAges() {
        return ages;
    }

    public void setAges(String ages) {
        this.ages = ages;
    }

    public String getAges_from() {
        return ages_from;
    }

    public void setAges_from(String ages_from) {
        this.ages_from = ages_from;
    }

    public String getAges_to() {
        return ages_to;
    }

    public void setAges_to(String ages_to) {
        this.ages_to = ages_to;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getPublisher_short_name() {
        return publisher_short_name;
    }

    public void setPublisher_short_name(String publisher_short_name) {
        this.publisher_short_name = publisher_short_name;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public int getCateId() {
        return cateId;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    /**
     * Returns the list itself, not a copy, so adding to the result changes this book's gallery
     * directly.
     */
    public ArrayList<BookGallery> getBookGallerys() {
        return bookGallerys;
    }

    /**
     * Keeps the passed list by reference, so later changes made through the caller's list show up
     * in getBookGallerys.
     */
    public void setBookGallerys(ArrayList<BookGallery> bookGallerys) {
        this.bookGallerys = bookGallerys;
    }


    public int getBooshelfBook() {
        return booshelfBook;
    }

    public void setBooshelfBook(int booshelfBook) {
        this.booshelfBook = booshelfBook;
    }

    public int getBookstoreBook() {
        return bookstoreBook;
    }

    public void setBookstoreBook(int bookstoreBook) {
        this.bookstoreBook = bookstoreBook;
    }

    public String getFilePathByType(int bookType){
        return filePath;
    }

    public int getDownloadNum() {
        return downloadNum;
    }

    public void setDownloadNum(int downloadNum) {
        this.downloadNum = downloadNum;
    }

    public String getDecompressingFilesSize() {
        return decompressingFilesSize;
    }

    public void setDecompressingFilesSize(String decompressingFilesSize) {
        this.decompressingFilesSize = decompressingFilesSize;
    }

    public String getPubdetaildate() {
        return pubdetaildate;
    }

    public void setPubdetaildate(String pubdetaildate) {
        this.pubdetaildate = pubdetaildate;
    }

    public long getOperatetime() {
        return operatetime;
    }

    public void setOperatetime(long operatetime) {
        this.operatetime = operatetime;
    }
}
