/*
 * Displays the URI from the launching intent full screen in a WebView, with an 80x80 image button
 * from the asset "home_btn.png" placed over it that closes the screen. The "screenOrientation"
 * extra, "landscape" or "portrait", fixes the orientation; any other value leaves it to the
 * system. The caller BookEngine passes either a web URI or a file URI.
 */
package com.neusoft.bookengine.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * 显示网页
 * 
 */
public class EngineWebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        RelativeLayout rootLayout = new RelativeLayout(this);// 全屏RelativeLayout

        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Web View 对象

        WebView web_view = new WebView(this);

        web_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(web_view);

        Intent intent = getIntent();
        if (intent != null) {
            String screenOrientation = intent.getStringExtra("screenOrientation");
            // Orientation is requested before setContentView.
            if ("landscape".equals(screenOrientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if ("portrait".equals(screenOrientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Uri uri = intent.getData();

        WebSettings webSettings = web_view.getSettings();
        // Files can be loaded directly, but scripts in file pages cannot read other files or reach
        // other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        
        // Pages are laid out by their viewport setting and first shown zoomed out to fit the
        // screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        web_view.loadUrl(uri.toString());

        final ImageView ret_btn_view = new ImageView(this);

        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open("home_btn.png");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds; reset rewinds the stream so the second
            // pass decodes the full bitmap from the start.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, options);
            options.inJustDecodeBounds = false;
            is.reset();

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            ret_btn_view.setImageDrawable(new BitmapDrawable(bitmap));

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without layout rules, RelativeLayout puts the button at the top-left, above the WebView
        // added first.
        ret_btn_view.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        rootLayout.addView(ret_btn_view);
        setContentView(rootLayout);
        ret_btn_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    @Override
    protected void onStart() {
        // Lifecycle callbacks only pass through to Activity.
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
