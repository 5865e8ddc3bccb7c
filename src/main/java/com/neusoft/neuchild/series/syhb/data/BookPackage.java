/*
 * A plain bean: each field has a getter and a setter that read or replace it, with no checks.
 */
package com.neusoft.neuchild.series.syhb.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A series bundle from the store: its own goods id, price and pay state, and the books it holds.
 */
public class BookPackage {
    /**
     * Holds -1 until set, as goods_id does.
     */
    private int id = -1;
    private int goods_id = -1;
    private String name;
    private String description;
    private String image_url;
    private String thum_url;
    /**
     * Prices stay strings as set; nothing here parses them.
     */
    private String price;
    private String original_price;
    /**
     * purchased and pay_status are stored as given; no value is checked here.
     */
    private int purchased;
    private int pay_status;
    /**
     * Starts empty, so getBooks returns a list even before setBooks is called; setBooks(null)
     * would make it return null.
     */
    private List<Book> books = new ArrayList<Book>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getThum_url() {
        return thum_url;
    }

    public void setThum_url(String thum_url) {
        this.thum_url = thum_url;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(String original_price) {
        this.original_price = original_price;
    }

    public int getPurchased() {
        return purchased;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }

    public int getPay_status() {
        return pay_status;
    }

    public void setPay_status(int pay_status) {
        this.pay_status = pay_status;
    }

    /**
     * Returns the held list itself, so adding to it changes this package.
     */
    public List<Book> getBooks() {
        return books;
    }

    /**
     * Keeps the caller's list, not a copy.
     */
    public void setBooks(List<Book> books) {
        this.books = books;
    }
}
