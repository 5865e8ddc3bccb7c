/*
 * Stand-in for Umeng's analytics SDK (no registry serves it): keeps the channel it is given.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
    private static String sChannel;

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static String getChannel() {
        return sChannel;
    }
}
