/*
 * Stand-in for the old WeChat SDK (no registry serves it): a WeChat client that supports pay
 * requests and takes each one a registered app sends it, but never takes the money: it answers
 * unpaid (errCode -2), by opening the app's <package>.wxapi.WXPayEntryActivity as WeChat does.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    /** The API level of the stand-in client: the first one that supports pay. */
    public static final int SUPPORT_API = 0x22000001;

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final int ERR_USER_CANCEL = -2;

    /** The last pay request sent, for a test to read. */
    public static volatile PayReq sLastReq;

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String mRegisteredAppId;

            // A fixed level, as if a WeChat that supports pay were always installed; the SDK reads
            // the level of the WeChat installed, if any.
            public int getWXAppSupportAPI() {
                return SUPPORT_API;
            }

            public boolean registerApp(String appId) {
                mRegisteredAppId = appId == null || appId.isEmpty() ? null : appId;
                return mRegisteredAppId != null;
            }

            public boolean sendReq(PayReq req) {
                if (mRegisteredAppId == null) {
                    return false;
                }
                sLastReq = req;
                String entry = context.getPackageName() + ".wxapi.WXPayEntryActivity";
                Intent answer = new Intent().setClassName(context.getPackageName(), entry)
                        .putExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(answer);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
