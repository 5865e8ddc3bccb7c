/*
 * Thin static wrappers that pass tag and message straight to android.util.Log.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class NeuLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
