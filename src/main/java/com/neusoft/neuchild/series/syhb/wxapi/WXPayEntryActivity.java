/*
 * Receives the intent WeChat sends back after a payment and lets the SDK parse it into a call to
 * onResp. onResp passes the response's errCode unchanged to whatever listener PayHandler's
 * singleton holds, then closes the activity.
 */
package com.neusoft.neuchild.series.syhb.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.neusoft.neuchild.series.syhb.wecharpay.PayHandler;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Where WeChat hands back the result of a payment: it goes on to the pay listener of PayHandler.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");
        // handleIntent parses the intent and calls onResp on this object with the result.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        PayHandler.OnPayListener listener = PayHandler.getInstance().getPayListener();
        if (listener != null) {
            listener.onPayComplate(resp.errCode);
        }
        // Runs even when no listener is set, so the activity never stays open.
        finish();
    }
}
