/*
 * A bean of four ints, each -1 until set. The -1 matches what StatisticsUtils sends for an unknown
 * publisher or series, and no value of orientation is checked here.
 */
package com.neusoft.neuchild.series.syhb.data;

/**
 * What is known locally of a store item for statistics: its orientation, publisher and series.
 */
public class Goods {
    private int id = -1;
    private int orientation = -1;
    private int publisherId = -1;
    private int seriesId = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }
}
