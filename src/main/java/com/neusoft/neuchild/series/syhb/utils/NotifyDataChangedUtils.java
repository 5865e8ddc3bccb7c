package com.neusoft.neuchild.series.syhb.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Tells the shelf that a page's books changed: observers get a map with "page" and "data_type".
 */
public class NotifyDataChangedUtils extends Observable {

    public enum DateType {
        TYPE_NONE, TYPE_FRIST_INIT, TYPE_LOCAL_INIT
    }

    public void notifyChangeDate(int page, DateType type) {
        Map<String, Object> data = new HashMap<String, Object>();
        // The page is stored as an Integer, and the type as a DateType.
        data.put("page", page);
        data.put("data_type", type);
        // Without setChanged, notifyObservers tells no one. The flag is cleared again once the
        // observers have been notified.
        setChanged();
        notifyObservers(data);
    }
}
