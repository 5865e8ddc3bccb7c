/*
 * Stand-in for TalkingData's analytics SDK (no registry serves it): keeps the events it is
 * given in memory instead of sending them.
 */
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TCAgent {
    /** Every event given, as "id|label" or "id|label|map", oldest first. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId, String label) {
        EVENTS.add(eventId + "|" + label);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, ?> map) {
        EVENTS.add(eventId + "|" + label + "|" + map);
    }
}
