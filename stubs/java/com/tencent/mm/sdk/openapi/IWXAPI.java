/*
 * Stand-in for the old WeChat SDK (no registry serves it): the members WecharPay calls.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    int getWXAppSupportAPI();

    void unregisterApp();

    boolean sendReq(PayReq req);
}
