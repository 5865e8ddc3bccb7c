/*
 * Stand-in for Umeng's analytics SDK (no registry serves it): keeps the events and page
 * sessions it is given in memory instead of sending them to Umeng's service.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
    /** Every event given, as "id" or "id|label", oldest first. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    /** Name of the screen that is resumed now, or null. */
    public static volatile String sResumed;

    public static void onResume(Context context) {
        sResumed = context.getClass().getName();
    }

    public static void onPause(Context context) {
        sResumed = null;
    }

    public static void onEvent(Context context, String eventId) {
        EVENTS.add(eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        EVENTS.add(eventId + "|" + label);
    }
}
