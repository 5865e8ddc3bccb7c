/*
 * Shows the user agreement full-screen in a WebView loaded from a fixed web address, and registers
 * the app start with the push agent.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.umeng.message.PushAgent;

public class UserAgreementActivity extends Activity {

    private WebView mWebViewAgreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_argee);

        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.onAppStart();

        mWebViewAgreement = (WebView) findViewById(R.id.agreeWebview);
        // Loaded on every creation, so the agreement shown is whatever the server holds at that
        // moment.
        mWebViewAgreement.loadUrl("http://downloads.example-media.example/downloads/user_agreement.html");

        // Passes this activity and the background view's id to the Utils recycle helper; it runs
        // after setContentView so the view exists.
        Utils.viewBackgroundImageRecycle(this, R.id.activity_bg);
    }
}
