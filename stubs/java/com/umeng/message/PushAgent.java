/*
 * Stand-in for Umeng's push SDK (no registry serves it): enabling it registers this device at
 * once and hands out a registration id through UmengRegistrar; no message is ever pushed.
 */
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
    private static PushAgent sInstance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void enable() {
        synchronized (UmengRegistrar.class) {
            if (UmengRegistrar.sRegistrationId == null) {
                UmengRegistrar.sRegistrationId = UUID.randomUUID().toString().replace("-", "");
            }
        }
    }

    public void onAppStart() {
    }
}
