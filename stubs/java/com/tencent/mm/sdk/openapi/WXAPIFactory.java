/*
 * Stand-in for the old WeChat SDK (no registry serves it): a WeChat client that supports pay
 * requests and takes each one it is sent, but never takes the money: it answers unpaid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    /** The API level of the stand-in client: the first one that supports pay. */
    public static final int SUPPORT_API = 0x22000001;

    /** The last pay request sent, for a test to read. */
    public static volatile PayReq sLastReq;

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            public int getWXAppSupportAPI() {
                return SUPPORT_API;
            }

            public void unregisterApp() {
            }

            public boolean sendReq(PayReq req) {
                sLastReq = req;
                return true;
            }
        };
    }
}
