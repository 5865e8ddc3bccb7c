package com.neusoft.neuchild.series.syhb.orm;

import android.database.Cursor;

/**
 * The cursor OrmCursor reads its rows from, kept in mCursor.
 */
public class CursorWrapper extends android.database.CursorWrapper {

    /**
     * Kept next to the superclass's own copy so that subclasses can reach the wrapped cursor
     * directly.
     */
    protected final Cursor mCursor;

    public CursorWrapper(Cursor cursor) {
        super(cursor);
        mCursor = cursor;
    }
}
