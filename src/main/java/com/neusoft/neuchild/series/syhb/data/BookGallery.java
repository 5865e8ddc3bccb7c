/*
 * Serializable record for one image of a book, tied to that book by bookId. Each image comes in
 * three forms, display, original and thumbnail. Each form holds a network URL and the local path
 * of its saved copy. BookDataControl lists a book's images by the bookId column, and it treats
 * defaultImg 0 as a non-cover image when it leaves the cover out.
 */
package com.neusoft.neuchild.series.syhb.data;

import java.io.Serializable;

/**
 * 书籍图片的数据模型
 */
public class BookGallery implements Serializable {


    private int id = -1;

    /**
     * -1 means no book is linked yet. Images are fetched by bookId, so an image still at -1 is not
     * returned for any book with another id.
     */
    private int bookId = -1;

    /**
     * Starts at 0, the value getBookGallerysWithoutBookCover selects, so a new image counts as
     * non-cover until this is changed.
     */
    private int defaultImg = 0;

    private String urlPath;//图片的网络地址

    private String urlLocalPath;//保存到本地时，本地图片地址

    private String original_urlPath;//原图网络地址

    private String original_urlLocalPath;//保存到本地时，本地原图地址

    private String thumbnail_urlPath;//缩略图网络地址

    private String thumbnail_urlLocalPath;//保存到本地时，本地缩略图地址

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

    public int getDefaultImg() {
        return defaultImg;
    }

    public void setDefaultImg(int defaultImg) {
        this.defaultImg = defaultImg;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getUrlLocalPath() {
        return urlLocalPath;
    }

    public void setUrlLocalPath(String urlLocalPath) {
        this.urlLocalPath = urlLocalPath;
    }

    public String getOriginal_urlPath() {
        return original_urlPath;
    }

    public void setOriginal_urlPath(String original_urlPath) {
        this.original_urlPath = original_urlPath;
    }

    public String getOriginal_urlLocalPath() {
        return original_urlLocalPath;
    }

    public void setOriginal_urlLocalPath(String original_urlLocalPath) {
        this.original_urlLocalPath = original_urlLocalPath;
    }

    public String getThumbnail_urlPath() {
        return thumbnail_urlPath;
    }

    public void setThumbnail_urlPath(String thumbnail_urlPath) {
        this.thumbnail_urlPath = thumbnail_urlPath;
    }

    public String getThumbnail_urlLocalPath() {
        return thumbnail_urlLocalPath;
    }

    public void setThumbnail_urlLocalPath(String thumbnail_urlLocalPath) {
        this.thumbnail_urlLocalPath = thumbnail_urlLocalPath;
    }

}
