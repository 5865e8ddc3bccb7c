/*
 * Runs the account screen: a side tab bar switches between a user tab and an about tab, and the
 * user tab shows one of several stacked panels (login, register, find password, agreement, user
 * info) by turning their visibility on and off. Each network call through UpdateDatabase runs on a
 * plain thread, and its result comes back to the main thread through mHandler, the UiHelper
 * handlers or mModifyPwdHandler. The "page" extra read in initData picks one of four skins, which
 * initView applies and backFunction reapplies to the login button. The flags isTmpUser,
 * isFirstRegister and isTiming carry state between panels, timers and callbacks, so initData must
 * run before initView, which reads mCurrentIndex.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.data.BaseModel;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.syhb.utils.InternetUtils;
import com.neusoft.neuchild.series.syhb.utils.RegexUtils;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements TextWatcher {
    /**
     * Message codes handled by mModifyPwdHandler; retrievePwd sends MESSAGE_PASSWORD_RESET_SUCCESS
     * after the store accepts a new password.
     */
    private static final int MESSAGE_PASSWORD_CONFIRM_ERROR = 0;
    private static final int MESSAGE_PASSWORD_RESET_SUCCESS = 1;
    private static final int MESSAGE_PASSWORD_RESET_FAILED = 2;
    private static final int MESSAGE_PASSWORD_RESET_ERROR = 3;
    private static final int MESSAGE_PASSWORD_INPUT_ERROR = 4;
    /**
     * Error text for the handler's what 14 / arg1 4 case; when it is null or empty, a string
     * resource is shown in its place.
     */
    private String mErrorstr;

    /**
     * Holds the activity as its Context; initData assigns it again before any network work starts.
     */
    private Context mContext = this;

    private ImageView mLinear_btn_user;
    private ImageView mLinear_btn_about;

    private ImageButton mBtn_login_back;
    /**
     * Skin index from the "page" extra, 0 to 3; any other value matches no case in the skin
     * switches and leaves the layout's own drawables in place.
     */
    private int mCurrentIndex = 0;
    /**
     * The panel fields stay null until their init method first looks them up, and isVisibility and
     * setVisibilityGone treat null as hidden, so the tab switches can hide every panel before each
     * one is set.
     */
    private LinearLayout mLluserinfo = null;
    private LinearLayout mLlLogin = null;
    private LinearLayout mLlRegist = null;
    private LinearLayout mLlFindPwd = null;
    private LinearLayout mLlAbout = null;
    private LinearLayout mLlAgreement = null;
    private LinearLayout mLlModifypwd = null;
    private EditText mEt_Login_Mobile = null;
    private EditText mEt_Login_Pwd = null;
    private EditText mEt_Reg_Mobile;
    private EditText mEt_Reg_SMSCode;
    private EditText mEt_Reg_Pwd;
    private EditText mEt_Find_Mobile = null;
    private EditText mEt_Find_Pwd;
    private EditText mEt_Find_SMSCode;

    private TextView mTv_Login_Regist;
    private TextView mTt_Login_FindPwd;
    private TextView txtagree;
    private Button mBtn_Find_SMSCode;
    /**
     * Registration countdown, created by initRegist and started once the register call succeeds.
     */
    private TimeCount mTimePhone;
    private Button mBtn_Reg_Pwd_Switch;
    private Button mBtn_Find_Pwd_Switch;

    private WebView mWeb_agreement;

    private Dialog progressDialog = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables that worker
     * threads post here run on the main thread and may touch views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Chooses what the register SMS button does: while true it makes a full register call, and
     * once false it only resends the SMS.
     */
    private boolean isFirstRegister = true;
    private CheckBox mCbUserAgreement;
    private Button mBtn_Reg_Agreement;
    private TextView mTvUserAgreement;
    private EditText et_oldpwd;
    private EditText et_newpwd;
    private EditText et_newrepwd;
    private Button btn_exit;
    private Button changeUserBtn;
    private TextView tv_hello;
    private TextView tv_username;
    private UserDataControl mUserDataControl = null;
    private UpdateDatabase mUpdateDatabase = null;

    /**
     * Ids of the two side tabs; setLeftButton walks them so that only the tapped one is selected.
     */
    private final int[] buttonIDs = new int[]{
            R.id.linear_btn_user,
            R.id.linear_btn_about};
    private Button mBtn_Reg_Check, mBtn_Find_Submit;
    private Button mBtn_Reg_SMSCode;
    private Button mBtn_Login_Submit;
    private Dialog mDialog = null;

    /**
     * True while the application's login user is a temporary user; it decides whether the top back
     * button shows and where back navigation leads. Only initTabUser sets it, and a successful
     * login or registration clears it.
     */
    private boolean isTmpUser = false;
    /**
     * Copy of the agreement checkbox state; shouldLoginBtnEnabled reads the checkbox itself, not
     * this field.
     */
    private boolean isUserAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, otherwise Android rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        PushAgent.getInstance(this).onAppStart();
        // initData has to come first because initView's skin switch reads mCurrentIndex and the
        // button listeners use mUpdateDatabase.
        initData();
        initView();
        initTabUser();
    }

    private void initData() {
        mContext = this;
        mUpdateDatabase = new UpdateDatabase(mContext);
        mUserDataControl = new UserDataControl(mContext);
        // Defaults to skin 0 when the intent has no "page" extra.
        mCurrentIndex = getIntent().getIntExtra("page", 0);
    }

    private Button mBtnSendInviteCode;

    private void initView() {
        TextView tv_1 = (TextView) findViewById(R.id.tv_1);
        TextView tv_2 = (TextView) findViewById(R.id.tv_cur_version);
        TextView tv_3 = (TextView) findViewById(R.id.tv_3);
        TextView tv_4 = (TextView) findViewById(R.id.tv_new_version);
        TextView tv_5 = (TextView) findViewById(R.id.tv_5);
        TextView tv_6 = (TextView) findViewById(R.id.tv_6);
        TextView tv_7 = (TextView) findViewById(R.id.tv_7);
        TextView tv_8 = (TextView) findViewById(R.id.tv_8);
        TextView tv_9 = (TextView) findViewById(R.id.tv_9);
        TextView tv_10 = (TextView) findViewById(R.id.tv_10);
        TextView tv_11 = (TextView) findViewById(R.id.tv_11);
        ImageView btn = (ImageView) findViewById(R.id.btn_back);
        tv_hello = (TextView) findViewById(R.id.tv_hello);
        tv_username = (TextView) findViewById(R.id.tv_username);
        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.activity_login_bg);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_login);
        mTvUserAgreement = (TextView) findViewById(R.id.tv_user_agreement);
        mEt_Login_Mobile = (EditText) findViewById(R.id.et_account);
        mEt_Login_Pwd = (EditText) findViewById(R.id.et_password);
        // The login password field takes at most six characters and offers a numeric keyboard.
        mEt_Login_Pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        mEt_Login_Pwd.setInputType(InputType.TYPE_CLASS_NUMBER);

        mBtn_Login_Submit = (Button) findViewById(R.id.btn_login_submit);
        mLinear_btn_user = (ImageView) findViewById(R.id.linear_btn_user);
        mLinear_btn_about = (ImageView) findViewById(R.id.linear_btn_about);
        btn_exit = (Button) findViewById(R.id.btn_login_exit);
        mBtn_login_back = (ImageButton) findViewById(R.id.btn_login_top_back);
        mBtnSendInviteCode = (Button) findViewById(R.id.btn_send_invite_code);
        mLinear_btn_user.setOnClickListener(linear_OnclickListener);
        mLinear_btn_about.setOnClickListener(linear_OnclickListener);
        mCbUserAgreement = (CheckBox) findViewById(R.id.cb_user_agreement);
        txtagree = (TextView) findViewById(R.id.txt_agreement);
        changeUserBtn = (Button) findViewById(R.id.btn_change_user);
        mBtn_Reg_Agreement = (Button) findViewById(R.id.btn_agreement);
        // Hides the login panel and opens the agreement; the agreement's back button later brings
        // the login panel back.
        mBtn_Reg_Agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLlLogin.setVisibility(View.GONE);
                initAgreement();
            }
        });
        UiHelper.setTypeFace(mTvUserAgreement);
        UiHelper.setTypeFace(mBtn_Reg_Agreement);
        UiHelper.setTypeFace(mEt_Login_Pwd);
        UiHelper.setTypeFace(txtagree);
        UiHelper.setTypeFace(mEt_Login_Mobile);
        UiHelper.setTypeFace(mBtnSendInviteCode);
        // Each tick of the checkbox recomputes the login button's state, so the button turns on
        // only once the agreement is accepted and both fields are valid.
        mCbUserAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton compoundButton, boolean b) {
                isUserAgree = b;
                mBtn_Login_Submit.setEnabled(shouldLoginBtnEnabled());
            }
        });
        btn_exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtn_login_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                backFunction();
            }
        });
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_hello));
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_username));
        UiHelper.setTypeFace((TextView) findViewById(R.id.btn_login_submit));
        UiHelper.setTypeFace((TextView) findViewById(R.id.text_comments1));
        UiHelper.setTypeFace((TextView) findViewById(R.id.text_comments2));
        UiHelper.setTypeFace((TextView) findViewById(R.id.text_comments3));
        UiHelper.setTypeFace((TextView) findViewById(R.id.txt_agreement));
        // Sends a code to the typed mobile. The button is turned off at once so a second tap
        // cannot send again. A result of 0 starts timer, whose onFinish turns the button back on;
        // any other result shows an error and turns it back on at once.
        mBtnSendInviteCode.setOnClickListener(new View.OnClickListener() {
            String account;

            @Override
            public void onClick(View v) {
                mBtnSendInviteCode.setEnabled(false);
                // The account is read on the main thread before the worker starts, so the worker
                // never reads the view.
                account = mEt_Login_Mobile.getText().toString().trim();
                new Thread() {

                    @Override
                    public void run() {
                        final int i = mUpdateDatabase.sendMobileCode(account);
                        UiHelper.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (i == 0) {
                                    timer.start();
                                } else {
                                    MyToast.toast(getApplicationContext(), "网络连接异常，请稍后再试!", Toast.LENGTH_LONG);
                                    mBtnSendInviteCode.setEnabled(true);
                                }
                            }
                        });

                    }

                }.start();
            }
        });
		// Default login button size, 120x35 dp; backFunction switches between this size and a
		// smaller 67x25 dp one.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
				mBtn_Login_Submit.getLayoutParams();
		lp.width = Utils.dip2px(120, this);
		lp.height = Utils.dip2px(35,this);
		mBtn_Login_Submit.setLayoutParams(lp);

        RelativeLayout.LayoutParams paramsExit = (RelativeLayout.LayoutParams) btn_exit
                .getLayoutParams();
        RelativeLayout.LayoutParams paramsBg = (RelativeLayout.LayoutParams) backgroundLayout
                .getLayoutParams();
        // Applies the skin chosen by mCurrentIndex. Each case sets its own drawables and one text
        // color for the greeting, user name and eleven labels. Cases 1 to 3 also change margins or
        // sizes of the exit button and background.
        switch (mCurrentIndex) {
            case 0:
                layout.setBackgroundResource(R.drawable.userloginview_bg_1);
                mLinear_btn_user
                        .setBackgroundResource(R.drawable.btn_usercenter_selector1);
                mLinear_btn_about.setBackgroundResource(R.drawable.btn_about_selector1);
                mBtn_login_back.setImageResource(R.drawable.btn_login_goback_1);
                btn.setImageResource(R.drawable.btn_login_goback_1);
                mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selecor1);
                btn_exit.setBackgroundResource(R.drawable.btn_more_back_1);
                changeUserBtn.setBackgroundResource(R.drawable.btn_login_changeuser_1);
                tv_hello.setTextColor(Color.parseColor("#ffffff"));
                tv_1.setTextColor(Color.parseColor("#ffffff"));
                tv_2.setTextColor(Color.parseColor("#ffffff"));
                tv_3.setTextColor(Color.parseColor("#ffffff"));
                tv_4.setTextColor(Color.parseColor("#ffffff"));
                tv_5.setTextColor(Color.parseColor("#ffffff"));
                tv_6.setTextColor(Color.parseColor("#ffffff"));
                tv_7.setTextColor(Color.parseColor("#ffffff"));
                tv_8.setTextColor(Color.parseColor("#ffffff"));
                tv_9.setTextColor(Color.parseColor("#ffffff"));
                tv_10.setTextColor(Color.parseColor("#ffffff"));
                tv_11.setTextColor(Color.parseColor("#ffffff"));
                tv_username.setTextColor(Color.parseColor("#ffffff"));

                mBtnSendInviteCode.setBackgroundResource(R.drawable.selector_check_code1);
                break;
            case 1:
                layout.setBackgroundResource(R.drawable.userloginview_bg_2);
                mLinear_btn_user
                        .setBackgroundResource(R.drawable.btn_usercenter_selector2);
                mLinear_btn_about.setBackgroundResource(R.drawable.btn_about_selector2);
                mBtn_login_back.setImageResource(R.drawable.btn_login_goback_2);
                btn.setImageResource(R.drawable.btn_login_goback_2);
                mBtn_Login_Submit
                        .setBackgroundResource(R.drawable.btn_login_submit_selecor2);
                btn_exit.setBackgroundResource(R.drawable.btn_more_back_2);
                paramsBg.topMargin = getResources().getDimensionPixelOffset(
                        R.dimen.linear_layout_top);
                paramsExit.rightMargin = getResources().getDimensionPixelOffset(
                        R.dimen.exit_btn_right4);
                changeUserBtn.setBackgroundResource(R.drawable.btn_login_changeuser_2);
                tv_hello.setTextColor(Color.parseColor("#2f0004"));
                tv_username.setTextColor(Color.parseColor("#2f0004"));
                tv_1.setTextColor(Color.parseColor("#2f0004"));
                tv_2.setTextColor(Color.parseColor("#2f0004"));
                tv_3.setTextColor(Color.parseColor("#2f0004"));
                tv_4.setTextColor(Color.parseColor("#2f0004"));
                tv_5.setTextColor(Color.parseColor("#2f0004"));
                tv_6.setTextColor(Color.parseColor("#2f0004"));
                tv_7.setTextColor(Color.parseColor("#2f0004"));
                tv_8.setTextColor(Color.parseColor("#2f0004"));
                tv_9.setTextColor(Color.parseColor("#2f0004"));
                tv_10.setTextColor(Color.parseColor("#2f0004"));
                tv_11.setTextColor(Color.parseColor("#2f0004"));

                mBtnSendInviteCode.setBackgroundResource(R.drawable.selector_check_code2);
                break;
            case 2:
                layout.setBackgroundResource(R.drawable.userloginview_bg_3);
                mLinear_btn_user
                        .setBackgroundResource(R.drawable.btn_usercenter_selector3);
                mLinear_btn_about.setBackgroundResource(R.drawable.btn_about_selector3);
                mBtn_login_back.setImageResource(R.drawable.btn_login_goback_3);
                btn.setImageResource(R.drawable.btn_login_goback_3);
                mBtn_Login_Submit
                        .setBackgroundResource(R.drawable.btn_login_submit_selecor3);
                btn_exit.setBackgroundResource(R.drawable.btn_more_back_3);
                paramsExit.width = getResources().getDimensionPixelOffset(
                        R.dimen.exit_btn_width);
                paramsExit.height = getResources().getDimensionPixelOffset(
                        R.dimen.exit_btn_height);
                paramsExit.rightMargin = getResources().getDimensionPixelOffset(
                        R.dimen.exit_btn_right5);
                paramsExit.topMargin = getResources().getDimensionPixelOffset(
                        R.dimen.linear_layout_top1);
                changeUserBtn.setBackgroundResource(R.drawable.btn_login_changeuser_3);
                tv_hello.setTextColor(Color.parseColor("#090003"));
                tv_username.setTextColor(Color.parseColor("#090003"));
                tv_1.setTextColor(Color.parseColor("#090003"));
                tv_2.setTextColor(Color.parseColor("#090003"));
                tv_3.setTextColor(Color.parseColor("#090003"));
                tv_4.setTextColor(Color.parseColor("#090003"));
                tv_5.setTextColor(Color.parseColor("#090003"));
                tv_6.setTextColor(Color.parseColor("#090003"));
                tv_7.setTextColor(Color.parseColor("#090003"));
                tv_8.setTextColor(Color.parseColor("#090003"));
                tv_9.setTextColor(Color.parseColor("#090003"));
                tv_10.setTextColor(Color.parseColor("#090003"));
                tv_11.setTextColor(Color.parseColor("#090003"));

                mBtnSendInviteCode.setBackgroundResource(R.drawable.selector_check_code3);

                // Only skin 2 adds a bottom margin to the last three labels.
                LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) tv_9
                        .getLayoutParams();
                LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) tv_10
                        .getLayoutParams();
                LinearLayout.LayoutParams p3 = (LinearLayout.LayoutParams) tv_11
                        .getLayoutParams();
                p1.bottomMargin = getResources().getDimensionPixelOffset(
                        R.dimen.text_bottomMargin);
                p2.bottomMargin = getResources().getDimensionPixelOffset(
                        R.dimen.text_bottomMargin);
                p3.bottomMargin = getResources().getDimensionPixelOffset(
                        R.dimen.text_bottomMargin);
                break;
            case 3:
                layout.setBackgroundResource(R.drawable.userloginview_bg_4);
                mLinear_btn_user
                        .setBackgroundResource(R.drawable.btn_usercenter_selector4);
                mLinear_btn_about.setBackgroundResource(R.drawable.btn_about_selector4);
                mBtn_login_back.setImageResource(R.drawable.btn_login_goback_4);
                btn.setImageResource(R.drawable.btn_login_goback_4);
                mBtn_Login_Submit
                        .setBackgroundResource(R.drawable.btn_login_submit_selecor4);
                btn_exit.setBackgroundResource(R.drawable.btn_more_back_4);
                paramsExit.width = getResources().getDimensionPixelOffset(
                        R.dimen.exit_btn_width);
                paramsExit.height = getResources().getDimensionPixelOffset(
                        R.dimen.exit_btn_height);
                paramsExit.rightMargin = getResources().getDimensionPixelOffset(
                        R.dimen.exit_btn_right5);
                changeUserBtn.setBackgroundResource(R.drawable.btn_login_changeuser_4);
                tv_hello.setTextColor(Color.parseColor("#020007"));
                tv_username.setTextColor(Color.parseColor("#020007"));
                tv_1.setTextColor(Color.parseColor("#020007"));
                tv_2.setTextColor(Color.parseColor("#020007"));
                tv_3.setTextColor(Color.parseColor("#020007"));
                tv_4.setTextColor(Color.parseColor("#020007"));
                tv_5.setTextColor(Color.parseColor("#020007"));
                tv_6.setTextColor(Color.parseColor("#020007"));
                tv_7.setTextColor(Color.parseColor("#020007"));
                tv_8.setTextColor(Color.parseColor("#020007"));
                tv_9.setTextColor(Color.parseColor("#020007"));
                tv_10.setTextColor(Color.parseColor("#020007"));
                tv_11.setTextColor(Color.parseColor("#020007"));

                mBtnSendInviteCode.setBackgroundResource(R.drawable.selector_check_code4);

                break;

            default:
                break;
        }
    }

    /**
     * Returns true only when the account passes RegexUtils.checkMobile and the password is not
     * blank after trimming; for example "  " as the password gives false.
     */
    private boolean checkInput(String account, String password) {
        boolean isClickable = false;
        if (RegexUtils.checkMobile(account) && !(password.trim().equals(""))) {
            isClickable = true;
        } else {

            isClickable = false;
        }
        return isClickable;
    }

    // 友盟统计用户时间
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Selects the tab whose id matches and clears the others, so the side bar always shows one
     * highlighted tab when the id is one of buttonIDs.
     */
    private void setLeftButton(int id) {
        for (int i = 0; i < buttonIDs.length; i++) {
            int tempid = buttonIDs[i];
            View view = findViewById(tempid);
            if (tempid == id) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the decor view; the about tab calls it so
     * a keyboard left open from a login field does not cover the version text.
     */
    public void hideInput() {
        View view = getWindow().peekDecorView();// 既可以在fragment中，也可以在activity中使用
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Side tab handler: the user tab reruns initTabUser, which picks login or user info; the about
     * tab closes the keyboard first and then shows the version panel.
     */
    View.OnClickListener linear_OnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.linear_btn_user:
                    setLeftButton(v.getId());
                    initTabUser();
                    break;
                case R.id.linear_btn_about:
                    hideInput();
                    setLeftButton(v.getId());
                    initTabAbout();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        // Pairs with startUp in onStart, so the application is told each time the screen stops and
        // starts again.
        super.onStop();
        ((MainApplication) getApplicationContext()).quit();
    }

    @Override
    protected void onDestroy() {
        // Backgrounds are released here, not in onStop, as the activity may return through
        // onStart.
        releaseResource();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Counterpart of quit in onStop; it runs on every return to this screen.
        super.onStart();
        ((MainApplication) getApplicationContext()).startUp();
    }

    /**
     * Recycles the background images of the listed views by id. After this the views must not be
     * drawn again, which is why only onDestroy calls it.
     */
    private void releaseResource() {
        Utils.viewBackgroundImageRecycle(this, R.id.activity_login_bg);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_login_exit);
        Utils.viewBackgroundImageRecycle(this, R.id.linear_right);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_regist);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_pwd_submit);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_back);

        Utils.viewBackgroundImageRecycle(this, R.id.ll_login);
        Utils.viewBackgroundImageRecycle(this, R.id.login_name_bg);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_login_submit);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_cancel);

    }

    /**
     * Hides every panel and then shows login for a temporary user or user info for a real one; the
     * back button stays hidden because the tab root has nowhere to go back to.
     */
    private void initTabUser() {

        mBtn_login_back.setVisibility(View.GONE);
        mLinear_btn_user.setSelected(true);
        setVisibilityGone(mLlAbout);
        setVisibilityGone(mLluserinfo);
        setVisibilityGone(mLlLogin);
        setVisibilityGone(mLlRegist);
        setVisibilityGone(mLlFindPwd);
        setVisibilityGone(mLlAgreement);
        if (isTempUser()) {
            isTmpUser = true;
            initLogin();
        } else {
            // A real user is expected here, since getName is called on the result without a null
            // check.
            User user = ((MainApplication) getApplication()).getLoginUser();
            initUserInfo(user.getName());
        }
    }

    private void initTabAbout() {
        mBtn_login_back.setVisibility(View.GONE);
        if (mLlAbout == null) {
            mLlAbout = (LinearLayout) findViewById(R.id.ll_about);
        }
        // Shown when the package lookup fails, in which case the catch block leaves it unchanged.
        String cur_version = "1.0.0";
        // Server-side version text; when it is empty the comparison is skipped and the text is
        // shown as it is.
        String new_version = Utils.getNewVersion(mContext);
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    16384);
            cur_version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Compares the two versions part by part, numerically. For example, installed 1.2.0
        // against server 1.3 stops at the second part (2 < 3) and shows v1.3. Installed 1.2.0
        // against server 1.2 ties on the last server part and shows v1.2.0. A part the installed
        // version lacks counts as 0, and every part must be an integer.
        if (!Utils.isEmpty(new_version)) {
            String[] serverSubVersions = new_version.split("\\.");
            String[] currentSubVersions = cur_version.split("\\.");
            for (int i = 0; i < serverSubVersions.length; i++) {
                int currentSubVersion = i < currentSubVersions.length ? Integer.valueOf(currentSubVersions[i]) : 0;
                if (currentSubVersion < Integer.valueOf(serverSubVersions[i])) {
                    break;
                } else if (currentSubVersion > Integer.valueOf(serverSubVersions[i])) {
                    new_version = cur_version;
                    break;
                } else if (i == serverSubVersions.length - 1) {
                    new_version = cur_version;
                }
            }
        }
        TextView tv_cur_version = (TextView) findViewById(R.id.tv_cur_version);
        TextView tv_new_version = (TextView) findViewById(R.id.tv_new_version);
        tv_cur_version.setText("v" + cur_version);
        tv_new_version.setText("v" + new_version);
        mLlAbout.setVisibility(View.VISIBLE);

        setVisibilityGone(mLluserinfo);
        setVisibilityGone(mLlLogin);
        setVisibilityGone(mLlRegist);
        setVisibilityGone(mLlFindPwd);
        setVisibilityGone(mLlAgreement);
    }

    /**
     * Shows the user info panel with the given name and binds the change-user button to
     * backFunction. With this panel visible, backFunction hides it and opens the login panel.
     */
    private void initUserInfo(String userName) {

        mBtn_login_back.setVisibility(View.GONE);
        mLluserinfo = (LinearLayout) findViewById(R.id.ll_userinfo);
        mLluserinfo.setVisibility(View.VISIBLE);
        TextView tvUserName = (TextView) findViewById(R.id.tv_username);
        tvUserName.setText(userName);
        changeUserBtn = (Button) findViewById(R.id.btn_change_user);
        UiHelper.setTypeFace(changeUserBtn);
        changeUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backFunction();
            }
        });

    }

    /**
     * Shows the login panel and sets its listeners. It runs on every return to login, so the
     * submit button starts off and the password is cleared each time; clearing the text fires
     * watcher, which recomputes the button state.
     */
    private void initLogin() {
        txtagree = (TextView) findViewById(R.id.txt_agreement);
        mBtn_Reg_Agreement = (Button) findViewById(R.id.btn_agreement);
        UiHelper.setTypeFace(mBtn_Reg_Agreement);
        UiHelper.setTypeFace(txtagree);
        if (mLlLogin == null) {
            mLlLogin = (LinearLayout) findViewById(R.id.ll_login);
        }
        mLlLogin.setVisibility(View.VISIBLE);

        mBtn_Login_Submit = (Button) findViewById(R.id.btn_login_submit);
        mBtn_Login_Submit.setEnabled(false);
        mEt_Login_Mobile = (EditText) findViewById(R.id.et_account);
        mEt_Login_Mobile.addTextChangedListener(watcher);
        UiHelper.setTypeFace(mEt_Login_Mobile);
        mEt_Login_Pwd = (EditText) findViewById(R.id.et_password);
        mEt_Login_Pwd.addTextChangedListener(watcher);
        mEt_Login_Pwd.setText("");
        mTt_Login_FindPwd = (TextView) findViewById(R.id.tv_login_findpwd);
        // Find-password and register links each hide the login panel before opening their own
        // panel, so only one panel is visible at a time.
        mTt_Login_FindPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlLogin.setVisibility(View.GONE);
                initFindPwd();
            }
        });

        mTv_Login_Regist = (TextView) findViewById(R.id.tv_login_regist);
        mTv_Login_Regist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLlLogin.setVisibility(View.GONE);
                initRegist();

            }
        });

        mTvUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLlLogin.setVisibility(View.GONE);
                initAgreement();

            }
        });
    }

    private String mStrErrHint;

    /**
     * Shows the find-password panel. The SMS button stays off until watcher sees both the mobile
     * and new password fields filled, and the activity's afterTextChanged decides when the code
     * field and the submit button turn on.
     */
    private void initFindPwd() {
        mBtn_login_back.setVisibility(View.VISIBLE);
        mLlFindPwd = (LinearLayout) findViewById(R.id.ll_find_pwd);
        mLlFindPwd.setVisibility(View.VISIBLE);
        mEt_Find_Mobile = (EditText) findViewById(R.id.et_find_mobile);
        UiHelper.setTypeFace(mEt_Find_Mobile);
        mEt_Find_Pwd = (EditText) findViewById(R.id.et_find_psw);

        mEt_Find_SMSCode = (EditText) findViewById(R.id.et_find_psw_sure);

        mBtn_Find_SMSCode = (Button) findViewById(R.id.btn_find_get_code);
        mBtn_Find_SMSCode.setEnabled(false);
        mBtn_Find_SMSCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in a fixed order and stops at the first failure: mobile empty, password
                // empty, account not 6 to 30 letters, digits or underscores, then password length.
                // For example "user_1" passes the account rule and "abc" fails it; a 5-character
                // password is refused with the illegal-password message.
                if (mEt_Find_Mobile.getText().toString().trim().equals("")) {
                    MyToast.toast(
                            mContext,
                            getResources().getString(R.string.user_err_name_is_null),
                            Toast.LENGTH_SHORT);
                } else if (mEt_Find_Pwd.getText().toString().equals("")) {
                    MyToast.toast(
                            mContext,
                            getResources().getString(R.string.user_err_psw_is_null),
                            Toast.LENGTH_SHORT);
                } else if (!Utils.checkValue(
                        "^[a-zA-Z0-9_]{6,30}$", mEt_Find_Mobile
                                .getText().toString().trim())) {
                    //用户名不合法
                    MyToast.toast(mContext, getResources()
                                    .getString(R.string.user_name_be_illegal),
                            Toast.LENGTH_SHORT);
                } else if (mEt_Find_Pwd.getText()
                        .toString().length() >= 6 && mEt_Find_Pwd.getText()
                        .toString().length() <= 20) {
                    // Disabled while the request runs. A failure re-enables it on the main thread;
                    // on success runnable counts down and re-enables it at the end.
                    v.setEnabled(false);
                    new Thread() {
                        @Override
                        public void run() {
                            final BaseModel baseModel = mUpdateDatabase
                                    .sendMsg(mEt_Find_Mobile.getText().toString(),
                                            null, null);
                            UiHelper.sHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A status code of "0" means the SMS went out; runnable then
                                    // starts the 60-second countdown on the button.
                                    if (!baseModel.getStatuscode().equals("0")) {
                                        mBtn_Find_SMSCode.setEnabled(true);
                                        UiHelper.showToast(mContext, baseModel.getError());
                                    } else {
                                        runnable.run();
                                    }
                                }

                            });

                        }

                    }.start();
                }else{
                    MyToast.toast(mContext, getResources().getString(R.string.user_psw_be_illegal), Toast.LENGTH_SHORT);
                }
            }
        });

        // Show or hide toggle for the new password: when selected, the field is plain text; when
        // not selected, it is masked.
        mBtn_Find_Pwd_Switch = (Button) findViewById(R.id.btn_find_pwd_switch);
        mBtn_Find_Pwd_Switch.setSelected(false);
        mBtn_Find_Pwd_Switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtn_Find_Pwd_Switch.isSelected()) {
                    mBtn_Find_Pwd_Switch.setSelected(false);
                    mEt_Find_Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mBtn_Find_Pwd_Switch.setSelected(true);
                    mEt_Find_Pwd.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        mBtn_Find_Submit = (Button) findViewById(R.id.btn_findpwd);
        mBtn_Find_Submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                retrievePwd();
            }
        });
        // Two listeners are attached: watcher gates the SMS button, and the activity's
        // afterTextChanged gates the code field and the submit button.
        mEt_Find_Mobile.addTextChangedListener(watcher);
        mEt_Find_Pwd.addTextChangedListener(watcher);
        mEt_Find_Mobile.addTextChangedListener(this);
        mEt_Find_Pwd.addTextChangedListener(this);
        mEt_Find_SMSCode.addTextChangedListener(this);

    }

    /**
     * Shows the agreement panel and loads the agreement page. When the page finishes loading, a
     * script recolors every paragraph: white on skin 0 and a fixed color on the other skins, so
     * the text stays readable on each background.
     */
    private void initAgreement() {
        if (mLlAgreement == null) {
            mLlAgreement = (LinearLayout) findViewById(R.id.ll_agreement);
        }
        mLlAgreement.setVisibility(View.VISIBLE);
        mWeb_agreement = (WebView) findViewById(R.id.web_agreement);
        mWeb_agreement.getSettings().setJavaScriptEnabled(true);
        // A transparent background lets the skin show through behind the page.
        mWeb_agreement.setBackgroundColor(0);
		mWeb_agreement.loadUrl("http://files.example/downloads/user_agreement.html");
        mWeb_agreement.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mCurrentIndex == 0) {
                    mWeb_agreement.loadUrl("javascript: function setColor() {" +
                            "var classP = document.getElementsByTagName('p');" +
                            "for(var i = 0; i < classP.length; i++){" +
                            "classP[i].style.color='white'" +
                            "}" +
                            "} setColor();");
                } else {
                    mWeb_agreement.loadUrl("javascript:function setColor() {" +
                            "var classP = document.getElementsByTagName('p');" +
                            "for(var i = 0; i < classP.length; i++){" +
                            "classP[i].style.color='#6a0100'" +
                            "}" +
                            "} setColor();");
                }

            }

        });
        // This back button always returns to the login panel, whichever panel opened the
        // agreement.
        ImageView btn = (ImageView) findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLlAgreement.setVisibility(View.GONE);
                mLlLogin.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Returns whether a network is active and shows a toast when none is.
     */
    private boolean checkNetWork() {
        boolean isNetWorkActive = InternetUtils.isNetworkActive(this);
        if (!isNetWorkActive) {
            MyToast.toast(this, getResources().getString(R.string.net_connection_err), Toast.LENGTH_SHORT);
        }
        return isNetWorkActive;
    }

    /**
     * Shows the register panel, rebinding its buttons each time it opens, and creates a new
     * 60-second countdown for the SMS button.
     */
    private void initRegist() {
        mBtn_login_back.setVisibility(View.VISIBLE);

        mLlRegist = (LinearLayout) findViewById(R.id.ll_regist);
        mLlRegist.setVisibility(View.VISIBLE);
        mEt_Reg_Mobile = (EditText) findViewById(R.id.et_regist_name);
        mEt_Reg_Pwd = (EditText) findViewById(R.id.et_regist_psw);
        mEt_Reg_SMSCode = (EditText) findViewById(R.id.et_regist_psw_sure);
        UiHelper.setTypeFace(mEt_Reg_Mobile);
        Button btnRegist = (Button) findViewById(R.id.btn_regist);
        UiHelper.setTypeFace(btnRegist);
        btnRegist.setOnClickListener(onClickBtnRegistListener);

        mBtn_Reg_SMSCode = (Button) findViewById(R.id.btn_regist_get_code);
        mBtn_Reg_SMSCode.setEnabled(false);
        mBtn_Reg_SMSCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same order of checks as find-password: empty mobile, empty password, then
                // checkLegal, which shows its own toast on failure.
                if (mEt_Reg_Mobile.getText().toString().trim().equals("")) {
                    MyToast.toast(
                            mContext,
                            getResources().getString(
                                    R.string.user_err_name_is_null),
                            Toast.LENGTH_SHORT);
                } else if (mEt_Reg_Pwd.getText().toString().equals("")) {
                    MyToast.toast(
                            mContext,
                            getResources().getString(
                                    R.string.user_err_psw_is_null),
                            Toast.LENGTH_SHORT);
                } else if (checkLegal()) {

                    // The first successful tap calls startRegister, which also triggers the code
                    // SMS. Later taps only resend the SMS. getCodeRunnable clears isFirstRegister
                    // whether or not it succeeds.
                    if (isFirstRegister) {
                        // The progress dialog is dismissed by getCodeRunnable on the main thread
                        // whatever the result.
                        progressDialog = Utils.onCreateDialog(0,
                                LoginActivity.this, getString(R.string.registing));
                        progressDialog.show();
                        getCode();
                    } else {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                reSendSms(mEt_Reg_Mobile.getText().toString());
                            }
                        }).start();
                    }
                }
            }

        });

        // Agreement tick for registration; it starts selected, and the register button refuses to
        // go on while it is cleared.
        mBtn_Reg_Check = (Button) findViewById(R.id.btn_check_agreement);
        mBtn_Reg_Check.setSelected(true);
        mBtn_Reg_Check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mBtn_Reg_Check.isSelected()) {
                    mBtn_Reg_Check.setSelected(false);
                } else {
                    mBtn_Reg_Check.setSelected(true);
                }
            }
        });

        mBtn_Reg_Pwd_Switch = (Button) findViewById(R.id.btn_regist_pwd_switch);
        mBtn_Reg_Pwd_Switch.setSelected(false);
        mBtn_Reg_Pwd_Switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtn_Reg_Pwd_Switch.isSelected()) {
                    mBtn_Reg_Pwd_Switch.setSelected(false);
                    mEt_Reg_Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mBtn_Reg_Pwd_Switch.setSelected(true);
                    mEt_Reg_Pwd.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }

        });

        mBtn_Reg_Agreement = (Button) findViewById(R.id.btn_agreement);
        mBtn_Reg_Agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mLlRegist.setVisibility(View.GONE);
                initAgreement();
            }
        });

        // 60000 ms with a 1000 ms tick, so the button counts down from about 59 to 0 before the
        // retry label appears.
        mTimePhone = new TimeCount(60000, 1000);

        mEt_Reg_Mobile.addTextChangedListener(watcher);
        mEt_Reg_Pwd.addTextChangedListener(watcher);

    }

    /**
     * Returns true on the first empty field, checked in the order mobile, password, SMS code, and
     * shows a toast naming that field.
     */
    private boolean checkRegistIsNull() {
        boolean isNull = false;
        if (mEt_Reg_Mobile.getText().toString().trim().equals("")) {
            MyToast.toast(mContext,
                    getResources().getString(R.string.user_err_name_is_null),
                    Toast.LENGTH_SHORT);
            isNull = true;
        } else if (mEt_Reg_Pwd.getText().toString().equals("")) {
            MyToast.toast(mContext, getResources().getString(R.string.user_err_psw_is_null), Toast.LENGTH_SHORT);
            isNull = true;
        } else if (mEt_Reg_SMSCode.getText().toString().equals("")) {
            MyToast.toast(mContext, getResources().getString(R.string.user_no_code), Toast.LENGTH_SHORT);
            isNull = true;
        }
        return isNull;
    }

    /**
     * Returns true only when the account is 6 to 30 letters, digits or underscores and the
     * password is 6 to 20 characters. Example: account "abc123" with a 21-character password fails
     * with the illegal-password toast.
     */
    private boolean checkLegal() {
        boolean isLegal = false;

        if (!Utils.checkValue("^[a-zA-Z0-9_]{6,30}$", mEt_Reg_Mobile.getText()
                .toString().trim())) {
            //用户名不合法
            MyToast.toast(mContext, getResources()
                            .getString(R.string.user_name_be_illegal),
                    Toast.LENGTH_SHORT);
        } else if (mEt_Reg_Pwd.getText().toString().length() >= 6
                && mEt_Reg_Pwd.getText().toString().length() <= 20) {
            isLegal = true;
        } else {
            MyToast.toast(mContext,
                    getResources().getString(R.string.user_psw_be_illegal),
                    Toast.LENGTH_SHORT);
        }
        return isLegal;
    }

    /**
     * Final register step. Empty or illegal input clears the password and code, a cleared
     * agreement tick only shows a toast, and otherwise a progress dialog opens and validateMobile
     * checks the SMS code against the mobile.
     */
    public View.OnClickListener onClickBtnRegistListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (checkRegistIsNull()) {
                resetRegPwd();
            } else {
                if (!checkLegal()) {
                    resetRegPwd();
                } else if (!mBtn_Reg_Check.isSelected()) {
                    MyToast.toast(mContext, getResources().getString(R.string.str_regist_agreement_check), Toast.LENGTH_SHORT);
                } else {
                    progressDialog = Utils.onCreateDialog(0,
                            LoginActivity.this, getString(R.string.registing));
                    progressDialog.show();
                    validateMobile();

                }

            }
        }
    };

    /**
     * Refuses an empty account, which also clears the password, and refuses an empty password.
     * Otherwise it starts the login and stops the send-code countdown. onFinish is called by hand
     * because cancel does not call it, and that call restores the button label and turns the
     * button back on.
     */
    public void onClickLogin(View view) {
        if (mEt_Login_Mobile.getText().toString().trim().equals("")) {
            resetLoginPwd();
            MyToast.toast(mContext,
                    getResources().getString(R.string.please_input_name),
                    Toast.LENGTH_SHORT);
        } else if (mEt_Login_Pwd.getText().toString().equals("")) {
            MyToast.toast(mContext,
                    getResources().getString(R.string.please_input_psw),
                    Toast.LENGTH_SHORT);
        } else {
            logon();
            timer.cancel();
            timer.onFinish();
            isTiming = false;
        }
    }

    /**
     * Shows the progress dialog on the main thread and then runs the login request on a new
     * thread.
     */
    public void logon() {
        progressDialog = Utils.onCreateDialog(0,
                LoginActivity.this, getString(R.string.logon_ing));
        progressDialog.show();
        new Thread(logonRunnable).start();
    }

    /**
     * Runs on the worker thread and posts exactly one of the two result runnables to mHandler.
     */
    public Runnable logonRunnable = new Runnable() {
        public void run() {
            boolean isSuccess = startLogon(mEt_Login_Mobile.getText().toString()
                    .trim(), mEt_Login_Pwd.getText()
                    .toString());

            if (isSuccess) {
                mHandler.post(userCenterRunnable);
            } else {
                mHandler.post(userErrHintRunnable);
            }
        }
    };
    /**
     * Success path on the main thread: clears both login fields, refreshes the application's user,
     * shows user info with the new name and marks the user as no longer temporary.
     */
    public Runnable userCenterRunnable = new Runnable() {
        public void run() {
            resetLoginPwd();
            resetLoginName();
            progressDialog.dismiss();
            ((MainApplication) getApplication()).updateUser();
            initUserInfo(((MainApplication) getApplication()).getLoginUser().getName());
            mLlLogin.setVisibility(View.GONE);
            isTmpUser=false;
        }
    };
    /**
     * Failure path on the main thread. startLogon posted its toast and field reset first, so they
     * run before this dismiss.
     */
    public Runnable userErrHintRunnable = new Runnable() {
        public void run() {
            resetLoginPwd();
            progressDialog.dismiss();
        }
    };

    /**
     * Sends the credentials through UpdateDatabase and treats statuscode "0" as success. On
     * failure it keeps the error text in mStrErrHint and posts a main-thread reset that shows it,
     * clears both fields and turns the submit button off.
     */
    private boolean startLogon(String account, String password) {
        boolean isSuccess = false;

        Map<String, String> map = new HashMap<String, String>();
        map = mUpdateDatabase.startLogon(account, password);
        if (map.get("statuscode").equals("0")) {
            isSuccess = true;
        } else {
            mStrErrHint = map.get("error");
            mHandler.post(new Runnable() {
                public void run() {
                    MyToast.toast(mContext, mStrErrHint, Toast.LENGTH_SHORT);
                    mEt_Login_Mobile.setText("");
                    mEt_Login_Pwd.setText("");
                    mBtn_Login_Submit.setEnabled(false);
                }
            });
        }

        return isSuccess;
    }

    /**
     * Sends the register call, which also has the SMS code sent. On statuscode "0" it refreshes
     * the application's user and records the sign-up before posting a confirmation toast.
     * Otherwise it posts the server's error text.
     */
    private boolean startRegister(String account, String password,
                                  String email) {
        boolean isSuccess = false;

        Map<String, String> map = new HashMap<String, String>();
        map = mUpdateDatabase.startRegister(account, password, email);
        if (map.get("statuscode").equals("0")) {
            ((MainApplication) getApplication()).updateUser();
            ((MainApplication) getApplication()).signup();
            isSuccess = true;
            mHandler.post(new Runnable() {
                public void run() {
                    MyToast.toast(mContext, "验证码发送成功！", Toast.LENGTH_SHORT);
                }
            });
        } else {
            mStrErrHint = map.get("error");
            mHandler.post(new Runnable() {
                public void run() {
                    MyToast.toast(mContext, mStrErrHint, Toast.LENGTH_SHORT);
                }
            });
        }
        return isSuccess;
    }

    private void resetRegMobile() {
        // The register panel may never have been opened, so the field can still be null here.
        if (mEt_Reg_Mobile != null) {
            mEt_Reg_Mobile.setText("");
        }
    }

    private void resetRegPwd() {
        mEt_Reg_Pwd.setText("");
        mEt_Reg_SMSCode.setText("");
    }

    private void resetLoginPwd() {
        mEt_Login_Pwd.setText("");
    }

    private void resetLoginName() {
        mEt_Login_Mobile.setText("");
    }

    private void resetChangePwd() {
        et_oldpwd.setText("");
        et_newpwd.setText("");
        et_newrepwd.setText("");
    }

    /**
     * Asks for another validation SMS and treats an "exception" value of "0" as success. Both
     * outcomes clear isFirstRegister on the main thread and show a toast.
     */
    private boolean reSendSms(String mobile) {
        boolean isSuccess = false;
        final Map<String, String> params = new HashMap<String, String>();
        new HashMap<String, String>();
        params.put("mobile", mobile);
        if ("0".equals(mUpdateDatabase.sendValidationSms(params).get("exception"))) {
            isSuccess = true;
            UiHelper.sUiHandler.post(new Runnable() {
                public void run() {
                    isFirstRegister = false;
                    MyToast.toast(mContext, params.get("error"), Toast.LENGTH_SHORT);
                }
            });
        } else {
            isSuccess = false;
            UiHelper.sUiHandler.post(new Runnable() {
                public void run() {
                    isFirstRegister = false;
                    MyToast.toast(mContext, "验证码发送失败，请稍候重新发送！", Toast.LENGTH_SHORT);
                }
            });
        }
        return isSuccess;
    }

    public void getCode() {
        new Thread(getCodeRunnable).start();
    }

    /**
     * Runs startRegister on a worker and then, on the main thread, always dismisses the dialog and
     * clears isFirstRegister. Success also starts the 60-second countdown, and failure clears the
     * password and code.
     */
    public Runnable getCodeRunnable = new Runnable() {
        public void run() {
            boolean isSuccess = startRegister(mEt_Reg_Mobile.getText().toString().trim(), mEt_Reg_Pwd.getText()
                    .toString().trim(), null);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    if (isSuccess) {
                        isTmpUser = false;
                        isFirstRegister = false;
                        mTimePhone.start();
                    } else {
                        isFirstRegister = false;
                        resetRegPwd();
                    }
                }
            });
        }
    };

    /**
     * Checks the typed SMS code against the mobile on a new thread, which runs
     * validateMobileRunnable.
     */
    private void validateMobile() {
        new Thread(validateMobileRunnable).start();
    }

    /**
     * Sends the mobile and code to the store. On success, a mobile with no local user only shows a
     * toast asking for login. A local user is made the single logged-in user: every other user is
     * logged out, the state is set to 1, the user is saved and logged on, and the panel switches
     * to user info.
     */
    public Runnable validateMobileRunnable = new Runnable() {
        public void run() {
            final String mobile = mEt_Reg_Mobile.getText().toString().trim();
            final String code = mEt_Reg_SMSCode.getText().toString().trim();

            final Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", mobile);
            params.put("code", code);
            final BaseModel validation = mUpdateDatabase.getValidationMobile(params);
            UiHelper.sUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Status "0" means the code matched. isFirstRegister is set back to true so a
                    // later registration starts with a full register call again.
                    if (validation.statuscode.equals("0")) {
                        isFirstRegister = true;
                        User user = mUserDataControl.getUserWithName(mobile);
                        if (user == null) {
                            progressDialog.dismiss();
                            MyToast.toast(mContext, "注册成功，请进行登录！", Toast.LENGTH_SHORT);
                        } else {
                            progressDialog.dismiss();
                            mUserDataControl.logoutAllUser();
                            user.setLoginState(1);
                            mUserDataControl.saveUser(user);

                            // The numeric user id is turned into text by string concatenation.
                            mUserDataControl.logonUser(user.getUserId() + "", mobile, null);
                            ((MainApplication) getApplication()).updateUser();

                            if (mobile != null) {
                                mLlRegist.setVisibility(View.GONE);
                                initUserInfo(mobile);
                                resetRegMobile();
                                resetRegPwd();
                            }
                        }

                    } else {
                        progressDialog.dismiss();
                        resetRegPwd();
                        // An empty server error falls back to a fixed mismatch message, so the
                        // toast is never blank.
                        if (validation.error.isEmpty()) {
                            MyToast.toast(mContext, "注册失败， 验证码与手机号不匹配！", Toast.LENGTH_SHORT);
                        } else {
                            MyToast.toast(mContext, validation.error, Toast.LENGTH_SHORT);
                        }

                    }
                }
            });

        }
    };

    /**
     * Seconds left in the find-password countdown; runnable decrements it and sets it back to 60
     * when the countdown ends.
     */
    private int time = 60;

    /**
     * Main-thread handler for loading messages: what 13 shows a non-cancelable wait dialog, and
     * what 14 closes it and shows a toast chosen by arg1.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 13:
                    // The dialog is created once and reused; its content is set only when it is
                    // not already showing.
                    if (mDialog == null)
                        mDialog = new Dialog(mContext, R.style.Theme_Dialog);
                    if (!mDialog.isShowing()) {
                        mDialog.setContentView(R.layout.dialog_wait);
                        mDialog.setCancelable(false);
                        TextView tv = (TextView) mDialog.findViewById(R.id.tv_toast);
                        tv.setText(mContext.getResources().getString(R.string.loading));
                        UiHelper.setTypeFace(tv);
                        try {
                            mDialog.show();
                        } catch (Exception e) {
                        }
                    }
                    break;

                case 14:
                    // The dialog is closed only while it is showing and the activity is not
                    // finishing.
                    if (mDialog != null && mDialog.isShowing()
                            && LoginActivity.this != null && !isFinishing()) {
                        mDialog.dismiss();
                    }

                    switch (msg.arg1) {
                        case 1:
                            MyToast.toast(mContext, "取得优惠券优惠商品的信息失败", Toast.LENGTH_LONG);
                            break;
                        case 3:// 本书已经下载
                            MyToast.toast(mContext, "本书已经下载", Toast.LENGTH_LONG);
                            break;
                        case 5:
                            MyToast.toast(mContext, getResources().getString(R.string.no_sdcard), Toast.LENGTH_LONG);
                            break;
                        case 4: {
                            if (null == mErrorstr || "".equals(mErrorstr)) {
                                MyToast.toast(mContext, getResources().getString(R.string.str_coupon_activite_error), Toast.LENGTH_LONG);
                            } else {
                                MyToast.toast(mContext, mErrorstr, Toast.LENGTH_LONG);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Resets the password of the account in the forgot-password panel to the new one typed there,
     * with the SMS code sent to it (revisePwd with start 3). Success is reported through
     * mModifyPwdHandler; a refusal shows the store's reason, a failed request the error string.
     */
    private void retrievePwd() {
        // Parameters are read from the fields on the main thread, so the worker thread never reads
        // the views.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("start", "3");
        params.put("username", mEt_Find_Mobile.getText().toString().trim());
        params.put("mobile", mEt_Find_Mobile.getText().toString().trim());
        params.put("newpwd", mEt_Find_Pwd.getText().toString());
        params.put("code", mEt_Find_SMSCode.getText().toString().trim());
        new Thread() {
            @Override
            public void run() {
                BaseModel result = mUpdateDatabase.revisePwd(params);
                if ("0".equals(result.getStatuscode())) {
                    mModifyPwdHandler.sendEmptyMessage(MESSAGE_PASSWORD_RESET_SUCCESS);
                } else if (result.getError() != null) {
                    UiHelper.showToast(mContext, result.getError());
                } else {
                    UiHelper.showToast(mContext, R.string.setting_detail_toast_reset_password_error);
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread. Success hides the change-password panel if it is visible and shows
     * user info if that panel exists. Every other code clears the three change-password fields and
     * shows its own toast.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mModifyPwdHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PASSWORD_CONFIRM_ERROR:
                    resetChangePwd();
                    MyToast.toast(mContext,
                            getResources().getString(R.string.setting_detail_toast_confirm_password),
                            Toast.LENGTH_SHORT);
                    break;

                case MESSAGE_PASSWORD_RESET_SUCCESS:
                    if (mLlModifypwd != null
                            && mLlModifypwd.getVisibility() == View.VISIBLE) {
                        mLlModifypwd.setVisibility(View.INVISIBLE);
                        resetChangePwd();

                    }
                    if (mLluserinfo != null) {
                        mLluserinfo.setVisibility(View.VISIBLE);
                    }
                    MyToast.toast(mContext,
                            getResources().getString(R.string.setting_detail_toast_reset_password_success),
                            Toast.LENGTH_SHORT);
                    break;

                case MESSAGE_PASSWORD_RESET_FAILED:
                    resetChangePwd();
                    MyToast.toast(mContext,
                            getResources().getString(R.string.setting_detail_toast_reset_password_failed),
                            Toast.LENGTH_SHORT);
                    break;
                case MESSAGE_PASSWORD_RESET_ERROR:
                    resetChangePwd();
                    MyToast.toast(mContext,
                            getResources().getString(R.string.setting_detail_toast_reset_password_error),
                            Toast.LENGTH_SHORT);

                    break;
                case MESSAGE_PASSWORD_INPUT_ERROR:
                    resetChangePwd();
                    MyToast.toast(mContext,
                            getResources().getString(
                                    R.string.setting_detail_toast_reset_password_input_error),
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Gates the find-password panel; only the three find fields have this listener. A mobile
     * shorter than 11 characters turns off both the code field and submit. Example: an 11-digit
     * mobile, a 6-character password and a 6-digit code turn submit on; with a 5-character
     * password both stay off. During a countdown the code field keeps its current state.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(mEt_Find_Mobile.getText())
                ||mEt_Find_Mobile.getText().length()<11) {
            mBtn_Find_Submit.setEnabled(false);
            mEt_Find_SMSCode.setEnabled(false);
        } else {
            if (TextUtils.isEmpty(mEt_Find_Pwd.getText())) {
                mBtn_Find_Submit.setEnabled(false);
                mEt_Find_SMSCode.setEnabled(false);
            } else {
                if (TextUtils.isEmpty(mEt_Find_SMSCode.getText())) {
                    mBtn_Find_Submit.setEnabled(false);
                } else {
                    if (mEt_Find_SMSCode.getText().length() == 6&&mEt_Find_Pwd.getText().length()>5) {
                        mBtn_Find_Submit.setEnabled(true);
                    } else {
                        mBtn_Find_Submit.setEnabled(false);
                    }
                }
                if (mEt_Find_Pwd.getText().length() > 5) {
                    if (!isTiming) {
                        mEt_Find_SMSCode.setEnabled(true);
                    }

                } else {
                    mEt_Find_SMSCode.setEnabled(false);
                }
            }
        }
    }

    /**
     * Countdown for the register SMS button. Each tick makes the button unclickable and shows the
     * whole seconds left, so 4500 ms shows 4. onFinish sets the retry label and makes it clickable
     * again.
     */
    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mBtn_Reg_SMSCode.setText("重新验证");
            mBtn_Reg_SMSCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mBtn_Reg_SMSCode.setClickable(false);
            mBtn_Reg_SMSCode.setText((millisUntilFinished / 1000) + "秒");
        }
    }

    /**
     * Shared between the login send-code timer and the find-password countdown; watcher and
     * afterTextChanged read it to keep the code controls off while a countdown runs.
     */
    private boolean isTiming = false;
    /**
     * Reposts itself every 1000 ms on UiHelper.sHandler. It shows time and then decrements it, so
     * the label runs from 60s down to 0s and then -1s. After -1s, time becomes -2, which is below
     * -1, so the same run replaces the label with the default text, sets time back to 60 and turns
     * the button on.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            mBtn_Find_SMSCode.setText(time-- + "s");
            if (time < -1) {
                isTiming = false;
                time = 60;
                mBtn_Find_SMSCode.setText(getString(R.string.str_btn_checkcode));
                mBtn_Find_SMSCode.setEnabled(true);

            } else {
                isTiming = true;
                UiHelper.sHandler.postDelayed(this, 1000);
            }

        }
    };

    /**
     * One watcher serves all three panels and branches on which panel is visible. On login, the
     * send-code button turns on only for a valid mobile while no countdown runs; an empty mobile
     * leaves it as it was. On register and find-password, the SMS button needs both the mobile and
     * password fields.
     */
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isVisibility(mLlLogin)) {
                if (!isEditTextNull(mEt_Login_Mobile)) {
                    String txt = mEt_Login_Mobile.getText().toString().trim();
                    mBtnSendInviteCode.setEnabled(
                            RegexUtils.checkMobile(txt) && !isTiming ? true : false);
                }
                mBtn_Login_Submit.setEnabled(shouldLoginBtnEnabled());
            } else if (isVisibility(mLlRegist)) {
                if (isEditTextNull(mEt_Reg_Mobile) || isEditTextNull(mEt_Reg_Pwd)) {
                    mBtn_Reg_SMSCode.setEnabled(false);
                } else {
                    mBtn_Reg_SMSCode.setEnabled(true);
                }
            } else if (isVisibility(mLlFindPwd)) {
                if (!isEditTextNull(mEt_Find_Mobile)
                        && !isEditTextNull(mEt_Find_Pwd)) {
                    mBtn_Find_SMSCode.setEnabled(true);
                } else {
                    mBtn_Find_SMSCode.setEnabled(false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 60-second login code timer with a 100 ms tick, so the label follows the whole seconds left;
     * for example 12345 ms shows "12s". Each tick marks isTiming, and onFinish clears it and turns
     * the button back on.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 100) {
        public void onTick(long millisUntilFinished) {
            isTiming = true;
            mBtnSendInviteCode.setText(((millisUntilFinished / 1000) + "s"));
        }

        public void onFinish() {
            isTiming = false;
            mBtnSendInviteCode.setText(getString(R.string.str_btn_checkcode));
            mBtnSendInviteCode.setEnabled(true);
        }
    };

    /**
     * The application's current login user decides whether the user tab opens on login or on user
     * info.
     */
    private boolean isTempUser() {
        User user = ((MainApplication) getApplication()).getLoginUser();
        return Utils.isTempUser(mContext, user);
    }

    /**
     * A null view counts as not visible, so panels that were never set up are skipped.
     */
    private boolean isVisibility(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void setVisibilityGone(View view) {
        if (isVisibility(view)) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Back navigation between panels. Only the first visible panel in this order moves: register
     * to login; change password to register or user info; login to user info for a real user; user
     * info to login; find password to login; agreement to register. The login button is then
     * resized by whether the back button ended up visible.
     */
    private void backFunction() {
        // Set before the switch; initRegist and initUserInfo set it again, so the size check at
        // the end follows the panel just shown.
        mBtn_login_back.setVisibility(isTmpUser ? View.GONE : View.VISIBLE);
        resetRegMobile();
        if (isVisibility(mLlRegist)) {
            mLlRegist.setVisibility(View.GONE);
            initLogin();
        } else if (isVisibility(mLlModifypwd)) {
            mLlModifypwd.setVisibility(View.GONE);
            if (isTmpUser) {
                initRegist();
            } else {
                initUserInfo(((MainApplication) getApplication()).getLoginUser().getName());
            }
        } else if (isVisibility(mLlLogin)) {
            mLlLogin.setVisibility(View.GONE);
            if (!isTmpUser) {
                initUserInfo(((MainApplication) getApplication())
                        .getLoginUser().getName());
            }
        } else if (isVisibility(mLluserinfo)) {
            mLluserinfo.setVisibility(View.GONE);
            initLogin();
        } else if (isVisibility(mLlFindPwd)) {
            mLlFindPwd.setVisibility(View.GONE);
            initLogin();
        } else if (isVisibility(mLlAgreement)) {
            mLlAgreement.setVisibility(View.GONE);
            initRegist();
        }
        // With the back button visible, the login button takes the small 67x25 dp size and the
        // selector drawables. Example: a real user leaving user info lands on login with the back
        // button shown. Otherwise the button gets the 120x35 dp size from initView again.
        if (mBtn_login_back.getVisibility() == View.VISIBLE) {
            mBtn_Login_Submit.setText("");
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBtn_Login_Submit
                    .getLayoutParams();
            lp.width = Utils.dip2px(67, this);
            lp.height = Utils.dip2px(25,this);
            mBtn_Login_Submit.setLayoutParams(lp);
            // A value of 0 clears horizontal centering, so the left margin set below places the
            // button.
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL,0);

            RelativeLayout.LayoutParams paramsExit = (RelativeLayout.LayoutParams) mBtn_login_back
                    .getLayoutParams();
            paramsExit.leftMargin = getResources()
                    .getDimensionPixelOffset(R.dimen.exit_btn_back1);
            lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.exit_btn_back2);

            switch (mCurrentIndex) {
                case 0:
                    mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selector1);
                    break;
                case 1:
                    mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selector2);
                    break;
                case 2:
                    mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selector3);
                    break;
                case 3:
                    mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selector4);
                    break;
                default:
                    break;
            }
        }else{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
					mBtn_Login_Submit.getLayoutParams();
			lp.width = Utils.dip2px(120, this);
			lp.height = Utils.dip2px(35,this);
			mBtn_Login_Submit.setLayoutParams(lp);
			switch (mCurrentIndex) {
				case 0:
					mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selecor1);
					break;
				case 1:
					mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selecor2);
					break;
				case 2:
					mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selecor3);
					break;
				case 3:
					mBtn_Login_Submit.setBackgroundResource(R.drawable.btn_login_submit_selecor4);
					break;
				default:
					break;
			}
		}
    }

    /**
     * Handles only the Back key's down action. On user info, on about, or on login for a temporary
     * user, the default handling runs. Every other panel goes through backFunction, and the event
     * is reported as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isVisibility(mLluserinfo)) {
                result = super.dispatchKeyEvent(event);
            } else if (isVisibility(mLlAbout)) {
                result = super.dispatchKeyEvent(event);
            } else {
                if (isVisibility(mLlLogin)) {
                    if (isTmpUser) {
                        result = super.dispatchKeyEvent(event);
                    } else {
                        backFunction();
                    }
                } else {
                    backFunction();
                }

            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Enables login only when the agreement is checked, both fields are non-blank and the trimmed
     * mobile passes RegexUtils.checkMobile.
     */
    private boolean shouldLoginBtnEnabled() {
        return mCbUserAgreement.isChecked() &&
                !isEditTextNull(mEt_Login_Mobile) && !isEditTextNull(mEt_Login_Pwd) &&
                RegexUtils.checkMobile(mEt_Login_Mobile.getText().toString().trim());
    }

    /**
     * A missing field and text that is blank after trimming both count as empty; for example "   "
     * counts as empty.
     */
    private boolean isEditTextNull(EditText editText) {
        return editText == null || Utils.isEmpty(editText.getText().toString().trim());
    }


}
