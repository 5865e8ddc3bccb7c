/*
 * Shows a full-screen page that promotes three other apps, with one button for each. Each button
 * opens its app if that package is installed, and otherwise opens a download link. The caller
 * picks one of four visual themes through the "page" int extra. initData reads that extra into
 * mCurrentIndex before initView builds the screen, because initView branches on it.
 * isPackageInstalled is used twice: to pick each button's artwork, and again at click time to
 * choose between launching and downloading. The lifecycle hooks report resume and pause to the
 * analytics agent, and start and stop to the application object.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.neusoft.neuchild.series.syhb.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.List;

/**
 * Keeps only the extras read at creation and three fixed download links. Every other view state is
 * set once in initView and not refreshed afterwards.
 */
public class HomeInfoActivity extends Activity {

    /** 传入的链接 */
    private String mAdUrl;

    /** 当前页面 */
    private int mCurrentIndex = 0;

    /** com.neusoft.neuchild 下载地址 */
    private String mAdUrl_nzks = "http://imtt.dd.qq.com/16891/5EBAC8601EC45E26C2818DC9D495E76C.apk?fsname=com.neusoft.neuchild_4.12.0_88.apk&csr=1bbd";

    /** com.neusoft.neuchild.series.swk 下载地址 */
    private String mAdUrl_xyj = "http://imtt.dd.qq.com/16891/4CCF44667B021AE6048B54B55E7C129B.apk?fsname=com.neusoft.neuchild.series.swk_1.3.3_8.apk&csr=1bbd";

    /** sg 按钮的下载地址 */
    private String mAdUrl_sg = "http://imtt.dd.qq.com/16891/4CCF44667B021AE6048B54B55E7C129B.apk?fsname=com.neusoft.neuchild.series.swk_1.3.3_8.apk&csr=1bbd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so these two lines cannot move below setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home_info);
        PushAgent.getInstance(this).onAppStart();
        // Must run before initView, since initView's theme switch reads mCurrentIndex.
        initData();
        initView();
    }

    /**
     * 初始化画面
     */
    private void initView() {
        // All of these ids must exist in activity_home_info, or the later calls on them throw a
        // NullPointerException.
        Button btn_dw_nzks = (Button) findViewById(R.id.nzks);
        Button btn_dw_xyj = (Button) findViewById(R.id.xyj);
        Button btn_dw_sg = (Button) findViewById(R.id.sg);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_home);
        ImageButton btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        // This is the button's own LayoutParams object, edited in place by the cases below. This
        // runs in onCreate before the first layout pass, so the new margins and size take effect
        // without calling setLayoutParams.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn_cancel.getLayoutParams();
        // Index n uses the drawables ending in n+1; for example, page 2 uses img_home_bg_sj,
        // btn_more_back_3 and the *_3 button art. Any value outside 0 to 3 falls to default, which
        // keeps the XML artwork but still attaches every listener.
        switch (mCurrentIndex) {
            // Theme 0 leaves the cancel button at the size and margins given in the layout file.
            case 0:
                layout.setBackgroundResource(R.drawable.img_home_bg);
                btn_cancel.setImageResource(R.drawable.btn_more_back_1);
                // Each call scans the whole installed-package list, so building any theme scans it
                // three times.
                if (isPackageInstalled(this, "com.neusoft.neuchild")) {
                    btn_dw_nzks.setBackgroundResource(R.drawable.btn_more_open_1);
                } else {
                    btn_dw_nzks.setBackgroundResource(R.drawable.more_download_1);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.swk")) {
                    btn_dw_xyj.setBackgroundResource(R.drawable.btn_more_open_1);
                } else {
                    btn_dw_xyj.setBackgroundResource(R.drawable.more_download_1);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.sgyy")) {
                    btn_dw_sg.setBackgroundResource(R.drawable.btn_more_open_1);
                } else {
                    btn_dw_sg.setBackgroundResource(R.drawable.more_download_1);
                }
                break;
            // Theme 1 only moves the cancel button's right margin.
            case 1:
                layout.setBackgroundResource(R.drawable.img_home_bg_yhc);
                btn_cancel.setImageResource(R.drawable.btn_more_back_2);
                params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.btn_home_back_right);
                if (isPackageInstalled(this, "com.neusoft.neuchild")) {
                    btn_dw_nzks.setBackgroundResource(R.drawable.btn_more_open_2);
                } else {
                    btn_dw_nzks.setBackgroundResource(R.drawable.more_download_2);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.swk")) {
                    btn_dw_xyj.setBackgroundResource(R.drawable.btn_more_open_2);
                } else {
                    btn_dw_xyj.setBackgroundResource(R.drawable.more_download_2);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.sgyy")) {
                    btn_dw_sg.setBackgroundResource(R.drawable.btn_more_open_2);
                } else {
                    btn_dw_sg.setBackgroundResource(R.drawable.more_download_2);
                }
                break;
            // Theme 2 overrides the top and right margins and also fixes the button's width and
            // height.
            case 2:
                layout.setBackgroundResource(R.drawable.img_home_bg_sj);
                btn_cancel.setImageResource(R.drawable.btn_more_back_3);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.btn_home_back_top2);
                params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.btn_home_back_right2);
                params.width = getResources().getDimensionPixelOffset(R.dimen.exit_btn_width);
                params.height = getResources().getDimensionPixelOffset(R.dimen.exit_btn_height);
                if (isPackageInstalled(this, "com.neusoft.neuchild")) {
                    btn_dw_nzks.setBackgroundResource(R.drawable.btn_more_open_3);
                } else {
                    btn_dw_nzks.setBackgroundResource(R.drawable.more_download_3);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.swk")) {
                    btn_dw_xyj.setBackgroundResource(R.drawable.btn_more_open_3);
                } else {
                    btn_dw_xyj.setBackgroundResource(R.drawable.more_download_3);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.sgyy")) {
                    btn_dw_sg.setBackgroundResource(R.drawable.btn_more_open_3);
                } else {
                    btn_dw_sg.setBackgroundResource(R.drawable.more_download_3);
                }
                break;
            // Theme 3 changes the right margin and size but keeps the top margin from the layout.
            case 3:
                layout.setBackgroundResource(R.drawable.img_home_bg_a);
                btn_cancel.setImageResource(R.drawable.btn_more_back_4);
                params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.btn_home_back_right1);
                params.width = getResources().getDimensionPixelOffset(R.dimen.exit_btn_width);
                params.height = getResources().getDimensionPixelOffset(R.dimen.exit_btn_height);
                if (isPackageInstalled(this, "com.neusoft.neuchild")) {
                    btn_dw_nzks.setBackgroundResource(R.drawable.btn_more_open_4);
                } else {
                    btn_dw_nzks.setBackgroundResource(R.drawable.more_download_4);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.swk")) {
                    btn_dw_xyj.setBackgroundResource(R.drawable.btn_more_open_4);
                } else {
                    btn_dw_xyj.setBackgroundResource(R.drawable.more_download_4);
                }
                if (isPackageInstalled(this, "com.neusoft.neuchild.series.sgyy")) {
                    btn_dw_sg.setBackgroundResource(R.drawable.btn_more_open_4);
                } else {
                    btn_dw_sg.setBackgroundResource(R.drawable.more_download_4);
                }
                break;
            default:
                break;
        }
        // Closing only finishes this activity and returns to whatever screen started it.
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeInfoActivity.this.finish();
            }
        });
        // Install state is checked again at click time. If the app was installed after the screen
        // was built, the click launches it even though the button still shows the download art.
        btn_dw_nzks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons send the same event id, so the analytics data cannot tell them
                // apart.
                MobclickAgent.onEvent(HomeInfoActivity.this, "click_download_apk");
                // Any failure to start an activity, such as no app handling the intent, is printed
                // and the click has no other effect.
                try {
                    if (isPackageInstalled(HomeInfoActivity.this, "com.neusoft.neuchild")) {
                        // getLaunchIntentForPackage returns null for a package that has no
                        // launcher entry; that case also lands in the catch below.
                        Intent intent = HomeInfoActivity.this.getPackageManager().getLaunchIntentForPackage(
                            "com.neusoft.neuchild");
                        HomeInfoActivity.this.startActivity(intent);
                    } else {
                        // Uri.parse does not validate the string, and ACTION_VIEW hands the link
                        // to whatever app handles the scheme, usually a browser.
                        Uri uri = Uri.parse(mAdUrl_nzks);
                        HomeInfoActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Same launch-or-download flow as the first button, using the second package and its link.
        btn_dw_xyj.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(HomeInfoActivity.this, "click_download_apk");
                try {
                    if (isPackageInstalled(HomeInfoActivity.this, "com.neusoft.neuchild.series.swk")) {
                        Intent intent = HomeInfoActivity.this.getPackageManager().getLaunchIntentForPackage(
                            "com.neusoft.neuchild.series.swk");
                        HomeInfoActivity.this.startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(mAdUrl_xyj);
                        HomeInfoActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Same flow again for the third package and mAdUrl_sg.
        btn_dw_sg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(HomeInfoActivity.this, "click_download_apk");
                try {
                    if (isPackageInstalled(HomeInfoActivity.this, "com.neusoft.neuchild.series.sgyy")) {
                        Intent intent = HomeInfoActivity.this.getPackageManager().getLaunchIntentForPackage(
                            "com.neusoft.neuchild.series.sgyy");
                        HomeInfoActivity.this.startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(mAdUrl_sg);
                        HomeInfoActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 接收参数
     */
    private void initData() {
        // Extras are read once, so a later new intent delivered to this instance does not change
        // the theme.
        Intent intent = getIntent();
        // getStringExtra gives null when the caller sends no "url".
        this.mAdUrl = intent.getStringExtra("url");
        // Falls back to theme 0 when the caller omits "page".
        this.mCurrentIndex = intent.getIntExtra("page", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics agent can time how long this screen is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * @see Activity#onStart()
     */
    @Override
    protected void onStart() {
        // The cast below requires the manifest's application class to be MainApplication,
        // otherwise it throws ClassCastException. startUp here and quit in onStop are called in
        // matching pairs as the activity becomes visible and hidden.
        super.onStart();
        // 纪录应用实质的开始
        ((MainApplication) getApplicationContext()).startUp();
    }

    /**
     * @see Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 纪录应用实质的停止
        ((MainApplication) getApplicationContext()).quit();
    }

    /**
     * @see Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Only delegates; no resources need releasing because nothing is held beyond the views.
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Reached through the cancel button and the system back action; it only delegates.
        super.finish();
    }

    /**
     * 判断应用是否安装
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        // Does a linear scan with exact, case-sensitive equals. For example,
        // "com.neusoft.neuchild" does not match "com.neusoft.neuchild.series.swk", because this is
        // not a prefix test.
        final PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks only for basic package info, which is enough to read packageName.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        // A null list falls through and returns false, and so does an empty list.
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                // A null packagename never equals a real name, so it yields false rather than
                // throwing.
                if (pn.equals(packagename)) {
                    return true;
                }
            }
        }
        return false;
    }
}
