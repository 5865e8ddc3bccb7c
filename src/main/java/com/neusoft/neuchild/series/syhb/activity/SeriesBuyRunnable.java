/*
 * Starts the detail screen's series purchase runnable on a new worker thread each time it runs.
 */
package com.neusoft.neuchild.series.syhb.activity;

class SeriesBuyRunnable implements Runnable{

    final BookDetailActivity activity;

    SeriesBuyRunnable(BookDetailActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        new Thread(activity.buyRunnable).start();
    }
}
