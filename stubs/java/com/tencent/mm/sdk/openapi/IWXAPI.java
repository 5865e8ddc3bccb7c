/*
 * Stand-in for the old WeChat SDK (no registry serves it): the members WecharPay calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    /** Hands the answer WeChat sent in the intent to the handler; false when it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    int getWXAppSupportAPI();

    /** Registers the app under its WeChat app id; false for an empty id. */
    boolean registerApp(String appId);

    /** Delivers the request to WeChat; false, and nothing delivered, until the app is registered. */
    boolean sendReq(PayReq req);
}
