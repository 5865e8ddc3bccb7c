/*
 * Shows a settings screen with three tabs (a settings panel holding a sound toggle, an about page
 * and a software update page) whose right-hand panels are swapped by visibility. initData reads
 * the installed version name and builds the update view. That view's listener stores the server's
 * version and notes, then posts message 21 so the handler writes the notes into the update panel
 * and enables the update button. Opening the update tab asks for version info. The update button
 * compares the stored new version with the current one part by part and either starts the download
 * or reports that the app is current.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.downloadmanager.SoftWareUpdateView;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class SettingActivity extends Activity {
    private Button btn_back;
    private Button btn_update_software;
    private ImageView linear_btn_set;
    private ImageView linear_btn_about;
    private ImageView linear_btn_update;
    private LinearLayout linear_set;
    private LinearLayout linear_about;
    private RelativeLayout linear_update;
    private TextView tv_about;
    private TextView tv_update;
    private LinearLayout linear_set_sound;
    private ImageView imageV_sound;

    /**
     * The three tab icons handled by setLeftButton; the sound row is not among them, so tapping it
     * leaves the tab selection unchanged.
     */
    private final int[] buttonIDs = {
            R.id.linear_btn_set, R.id.linear_btn_about, R.id.linear_btn_update
    };

    private Context context;
    // Software Update
    private SoftWareUpdateView mSoftWareUpdateView = null;
    /**
     * Set from the update listener and read by the update button; null until the first version
     * response arrives.
     */
    private String mNewVersion = null;
    /**
     * Installed version name, or "1.0" when the package lookup fails; shown in the update tab and
     * compared against mNewVersion.
     */
    private String mCurVersion = null;
    /**
     * HTML text of the update notes; the handler fills the update panel only when this is
     * non-null.
     */
    private String mSoftwareContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects a window feature requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_setting);

        // Registers the app start with the push agent each time this screen is created.
        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.onAppStart();

        // initData must run first so mCurVersion and mSoftWareUpdateView exist before any click
        // listener set up in initView can fire.
        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics agent records the span this screen is in
        // the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((MainApplication) getApplicationContext()).startUp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MainApplication) getApplicationContext()).quit();
    }

    @SuppressLint("NewApi")
    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        linear_btn_set = (ImageView) findViewById(R.id.linear_btn_set);
        linear_btn_about = (ImageView) findViewById(R.id.linear_btn_about);
        linear_btn_update = (ImageView) findViewById(R.id.linear_btn_update);

        linear_set = (LinearLayout) findViewById(R.id.linear_set);
        linear_about = (LinearLayout) findViewById(R.id.linear_about);
        linear_update = (RelativeLayout) findViewById(R.id.linear_update);
        tv_about = (TextView) findViewById(R.id.tv_about);
        tv_update = (TextView) findViewById(R.id.tv_update);

        linear_set_sound = (LinearLayout) findViewById(R.id.linear_set_sound);
        imageV_sound = (ImageView) findViewById(R.id.imageV_sound);
        btn_update_software = (Button) findViewById(R.id.btn_update_software);


        // The sound icon starts from the stored flag so it matches the state that
        // linear_OnclickListener toggles.
        boolean isOpen = Utils.isOpenSound(this);
        if (isOpen) {
            imageV_sound.setImageResource(R.drawable.img_soundon_title);
        } else {
            imageV_sound.setImageResource(R.drawable.img_soundoff_title);
        }
        btn_back.setOnClickListener(btn_OnclickListener);
        btn_update_software.setOnClickListener(btn_OnclickListener);
        linear_btn_set.setOnClickListener(linear_OnclickListener);
        linear_btn_about.setOnClickListener(linear_OnclickListener);
        linear_btn_update.setOnClickListener(linear_OnclickListener);
        linear_set_sound.setOnClickListener(linear_OnclickListener);

        // Only the selection state is set here; the panels keep the visibility the layout gives
        // them until a tab is tapped.
        linear_btn_set.setSelected(true);

        TextView tv_sound = (TextView) findViewById(R.id.str_setting_set_sound);
        UiHelper.setTypeFace(tv_sound);

        UiHelper.setTypeFace(tv_about);
        UiHelper.setTypeFace(tv_update);
        UiHelper.setTypeFace(btn_update_software);
    }

    private void initData() {
        context = this;
        // Fallback kept when getPackageInfo throws NameNotFoundException.
        mCurVersion = "1.0";

        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            mCurVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Created here, before initView wires up the update tab that calls updateApp on it.
        mSoftWareUpdateView = new SoftWareUpdateView(context);
        mSoftWareUpdateView
                .setOnUpdateRequestListener(new SoftWareUpdateView.UpdateRequestListener() {

                    @Override
                    public void onVersionInfoResponse(String content, String newVersion) {
                        mNewVersion = newVersion;
                        mSoftwareContent = content;
                        // Code 21 is the only case the handler acts on; going through the handler
                        // runs the view update on the thread that created the activity.
                        handler.sendEmptyMessage(21);
                    }

                    @Override
                    public void onApkDownloadSuccess() {
                    }

                    @Override
                    public void onResponseError(String errorCode) {
                    }
                });

    }

    // the watcher of menu buttons
    View.OnClickListener linear_OnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.linear_set_sound:
                    // Reads the stored flag, writes its opposite, and starts or stops the music to
                    // match, so the icon, the flag and playback change together.
                    boolean isOpen = Utils.isOpenSound(getApplicationContext());
                    if (isOpen) {
                        Utils.setSoundState(SettingActivity.this, false);
                        imageV_sound.setImageResource(R.drawable.img_soundoff_title);
                        ((MainApplication) getApplicationContext()).stopPlayMusic();
                    } else {
                        Utils.setSoundState(SettingActivity.this, true);
                        imageV_sound.setImageResource(R.drawable.img_soundon_title);
                        ((MainApplication) getApplicationContext()).startPlayMusic();
                    }
                    break;
                // Each tab case selects its icon through setLeftButton and shows exactly one of
                // the three panels, hiding the other two.
                case R.id.linear_btn_set:
                    setLeftButton(v.getId());
                    linear_set.setVisibility(View.VISIBLE);
                    linear_about.setVisibility(View.GONE);
                    linear_update.setVisibility(View.GONE);
                    break;

                case R.id.linear_btn_about:
                    setLeftButton(v.getId());
                    linear_about.setVisibility(View.VISIBLE);
                    linear_set.setVisibility(View.GONE);
                    linear_update.setVisibility(View.GONE);

                    // The HTML is rebuilt and set on every tap of the about tab; &nbsp; pads the
                    // first-line indent and the label spacing.
                    String strTextAbouts = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                            + "示例科技公司是由示例集团投资创办的全国领先的移动数字媒体服务提供商。"
                            + "公司旗下主要数字产品有“示例互动阅读”和“哪吒看书”。"
                            + "“哪吒看书”是由多位教育专家专为3-14岁孩子打造的全媒体互动式数字童书平台。"
                            + "<br/><br/>开发商：示例科技公司"
                            + "<br/><br/>发行商：示例科技公司"
                            + "<br/><br/>" + "<a href=\"http://www.example-media.example/\">网&nbsp;&nbsp;&nbsp;&nbsp;址：http://www.example-media.example</a>"
                            + "<br/><br/>电&nbsp;&nbsp;&nbsp;&nbsp;话：+86 411 12345678"
                            + "<br/><br/>邮&nbsp;&nbsp;&nbsp;&nbsp;箱：marketing@example-media.example"
                            + "<br/><br/>腾讯QQ：123456789"
                            + "<br/><br/>示例科技公司版权所有" + "<br/><br/>";
                    tv_about.setText(Html.fromHtml(strTextAbouts));
                    // LinkMovementMethod makes the anchor in the text respond to taps; without it
                    // the link is drawn but does nothing.
                    tv_about.setMovementMethod(LinkMovementMethod.getInstance());
                    break;

                case R.id.linear_btn_update:
                    setLeftButton(v.getId());
                    linear_update.setVisibility(View.VISIBLE);
                    linear_about.setVisibility(View.GONE);
                    linear_set.setVisibility(View.GONE);
                    // Each visit to the update tab asks for version info again; when a reply with
                    // non-null notes reaches the handler, it replaces the version line set just
                    // below.
                    mSoftWareUpdateView.updateApp();
                    // Example: with version name 2.1 the panel shows the title followed by V2.1
                    // and a line break.
                    String strTextUpdate = "三国演义-哪吒看书 V" + mCurVersion + "<br/>";
                    tv_update.setText(Html.fromHtml(strTextUpdate));
                    tv_update.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                default:
                    break;
            }
        }
    };

    View.OnClickListener btn_OnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_update_software:
                    // Compares dotted versions part by part; the first differing part decides.
                    // Example: current 1.2.3 vs new 1.3.0 differs at index 1, 2 < 3, so the
                    // download starts. A part the current version lacks counts as 0.
                    String[] newSubVersion = mNewVersion.split("\\.");
                    String[] curSubVersion = mCurVersion.split("\\.");
                    // The loop runs only over the new version's parts, so extra parts in the
                    // current version are ignored: current 1.2.1 against new 1.2 ends at j = 1
                    // with all parts equal and reports the app as current.
                    for (int j = 0; j < newSubVersion.length; j++) {
                        int curSub = j < curSubVersion.length ? Integer.valueOf(curSubVersion[j]) : 0;
                        if (curSub < Integer
                                .valueOf(newSubVersion[j])) {
                            mSoftWareUpdateView.downloadSoftware();
                            MyToast.toast(context, getResources().getString(R.string.update_downloading), Toast.LENGTH_SHORT);
                            break;
                        } else if (curSub > Integer
                                .valueOf(newSubVersion[j])) {
                            MyToast.toast(context, getResources().getString(R.string.update_lastest), Toast.LENGTH_SHORT);
                            break;
                        } else if (j == newSubVersion.length - 1) {
                            MyToast.toast(context, getResources().getString(R.string.update_lastest), Toast.LENGTH_SHORT);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // version info received
                case 21:
                    // Null notes leave the version line from the update tab and the button state
                    // untouched.
                    if (mSoftwareContent != null) {
                        tv_update.setText(Html.fromHtml(mSoftwareContent));
                        tv_update.setMovementMethod(LinkMovementMethod.getInstance());
                        btn_update_software.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Selects the tab icon with the given id and deselects the other two, looking each one up by
     * id on every call; an id outside buttonIDs clears all three.
     */
    private void setLeftButton(int id) {
        for (int i = 0; i < buttonIDs.length; i++) {
            int tempid = buttonIDs[i];
            View view = (View) this.findViewById(tempid);
            if (tempid == id) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @SuppressLint("NewApi")
    private void viewBackgroundImageRecycle(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                Bitmap oldBitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
                view.setBackground(null);
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }
        }
    }
}
