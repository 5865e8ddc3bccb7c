/*
 * An id-and-name bean, Serializable so it can be put in an Intent or Bundle; id is -1 until set.
 */
package com.neusoft.neuchild.series.syhb.data;

import java.io.Serializable;

/**
 * A series of books, referenced by Book.
 */
public class Series implements Serializable {
    private int id = -1;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
