/*
 * Stand-in for Umeng's push SDK (no registry serves it): the registration id that
 * PushAgent.enable() handed out, or null before that.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    static volatile String sRegistrationId;

    public static String getRegistrationId(Context context) {
        return sRegistrationId;
    }
}
