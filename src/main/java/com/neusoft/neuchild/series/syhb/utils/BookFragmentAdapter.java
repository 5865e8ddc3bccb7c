package com.neusoft.neuchild.series.syhb.utils;

import android.widget.BaseAdapter;

/**
 * A list adapter of books that DownloadUtils refreshes after queueing a download without asking.
 */
public abstract class BookFragmentAdapter extends BaseAdapter {
}
