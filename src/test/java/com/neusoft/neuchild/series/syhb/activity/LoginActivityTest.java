/*
 * Drives LoginActivity the way a user would, after setUp opens it from the shelf's login button.
 * Small helpers type into fields, click and then call mHost.run(300) before anything is checked,
 * and read a view's visibility or text by its id. SMS codes are never guessed: the tests read them
 * back from mHost.store after the send-code button is clicked, and read stored passwords there to
 * confirm that a register or reset reached the store. Every toast is read from the tv_toast view
 * inside the latest toast's custom view.
 */
package com.neusoft.neuchild.series.syhb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.neuchild.series.syhb.Host;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Logging in, registering and resetting a password on LoginActivity, opened from the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LoginActivityTest {
    private Host mHost;
    private MainActivity mShelf;
    private LoginActivity mLogin;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mShelf = mHost.openShelf();
        // The login activity is whatever the shelf starts after this click, picked up through
        // mHost.follow, so each test begins on the login panel of a fresh host.
        mShelf.findViewById(R.id.btn_login).performClick();
        mLogin = mHost.follow(mShelf);
    }

    private void type(int id, String text) {
        ((EditText) mLogin.findViewById(id)).setText(text);
    }

    private void click(int id) throws InterruptedException {
        // Each click is followed by mHost.run(300) so that work the click sets off can finish
        // before the caller asserts; tests that need longer call run again.
        mLogin.findViewById(id).performClick();
        mHost.run(300);
    }

    private boolean shown(int id) {
        return mLogin.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) mLogin.findViewById(id)).getText().toString();
    }

    /** The text of the last toast (MyToast shows it in its own view). */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** Registers through the panel and leaves the new user logged in. */
    private void register(String name, String password) throws InterruptedException {
        click(R.id.tv_login_regist);
        type(R.id.et_regist_name, name);
        type(R.id.et_regist_psw, password);
        // The code typed into et_regist_psw_sure is the one the store issued for this name, so the
        // send-code click must come before it; the name also serves as the mobile number.
        click(R.id.btn_regist_get_code);
        type(R.id.et_regist_psw_sure, mHost.store.smsCode(name));
        click(R.id.btn_regist);
    }

    @Test
    public void logInWithTheSmsCodeShowsTheUserAndRefetchesTheShelf() throws Exception {
        assertTrue(shown(R.id.ll_login));
        type(R.id.et_account, "13911112222");
        // An eleven-digit number enables the send-code button; the input-check test shows that
        // five digits do not.
        assertTrue(mLogin.findViewById(R.id.btn_send_invite_code).isEnabled());
        click(R.id.btn_send_invite_code);
        // After sending, the button shows a countdown, so its label ends in "s" and the button
        // stays disabled while it runs.
        assertTrue(text(R.id.btn_send_invite_code).endsWith("s"));
        assertFalse(mLogin.findViewById(R.id.btn_send_invite_code).isEnabled());

        type(R.id.et_password, mHost.store.smsCode("13911112222"));
        // With the account and code filled in, submit stays disabled until the user agreement box
        // is checked.
        assertFalse(mLogin.findViewById(R.id.btn_login_submit).isEnabled());
        ((CheckBox) mLogin.findViewById(R.id.cb_user_agreement)).setChecked(true);
        assertTrue(mLogin.findViewById(R.id.btn_login_submit).isEnabled());
        click(R.id.btn_login_submit);
        // The extra 700 on top of the click's 300 gives the login, and the shelf refetch that
        // follows it, time to complete.
        mHost.run(700);

        assertTrue(shown(R.id.ll_userinfo));
        assertEquals("13911112222", text(R.id.tv_username));
        User user = ((MainApplication) mLogin.getApplication()).getLoginUser();
        assertEquals("13911112222", user.getName());
        // The logged-in user is held both by the application and in the local user table, and both
        // must carry the same id.
        assertEquals(user.getUserId(), new UserDataControl(mLogin).getLoginUser().getUserId());
        // Three local books for series 1 show that the shelf's books were fetched again for the
        // new user.
        assertEquals(3, ((MainApplication) mLogin.getApplication()).getLocalBooks(1).size());
    }

    @Test
    public void registerWithTheCodeLogsTheNewUserIn() throws Exception {
        register("13922223333", "secret1");

        assertTrue(shown(R.id.ll_userinfo));
        assertEquals("13922223333", text(R.id.tv_username));
        assertEquals("13922223333", new UserDataControl(mLogin).getLoginUser().getName());
        // The store keeps the password given at registration, so the form's password field reaches
        // the server unchanged.
        assertEquals("secret1", mHost.store.password("13922223333"));
    }

    @Test
    public void forgotPasswordSetsTheNewOneInTheStore() throws Exception {
        register("13933334444", "oldpass");
        // Changing user returns to the login panel, where the find-password link opens the reset
        // panel.
        click(R.id.btn_change_user);
        click(R.id.tv_login_findpwd);
        assertTrue(shown(R.id.ll_find_pwd));

        type(R.id.et_find_mobile, "13933334444");
        type(R.id.et_find_psw, "newpass");
        click(R.id.btn_find_get_code);
        assertFalse(mLogin.findViewById(R.id.btn_find_get_code).isEnabled());
        assertFalse(mLogin.findViewById(R.id.btn_findpwd).isEnabled());
        // Picks a code that is sure to be wrong: if the store's code is 000000 the test types
        // 111111, otherwise 000000. The first submit must therefore fail and leave oldpass in
        // place.
        type(R.id.et_find_psw_sure, "000000".equals(mHost.store.smsCode("13933334444")) ? "111111" : "000000");
        click(R.id.btn_findpwd);
        mHost.run(300);
        assertEquals("验证码错误", toast());
        assertEquals("oldpass", mHost.store.password("13933334444"));

        type(R.id.et_find_psw_sure, mHost.store.smsCode("13933334444"));
        // After a failed submit, the reset button is enabled again once a code is filled in.
        assertTrue(mLogin.findViewById(R.id.btn_findpwd).isEnabled());
        click(R.id.btn_findpwd);
        mHost.run(300);
        assertEquals("newpass", mHost.store.password("13933334444"));
        assertEquals("密码修改成功", toast());
    }

    @Test
    public void sidePanelsShowTheAgreementVersionsAndUserAndExitCloses() throws Exception {
        click(R.id.tv_user_agreement);
        assertTrue(shown(R.id.ll_agreement));
        assertTrue(shadowOf((WebView) mLogin.findViewById(R.id.web_agreement)).getLastLoadedUrl().endsWith("user_agreement.html"));
        click(R.id.btn_back);
        assertTrue(shown(R.id.ll_login));

        Utils.setNewVersion(mLogin, "1.0.0.1");
        click(R.id.linear_btn_about);
        assertTrue(shown(R.id.ll_about));
        assertEquals("v1.0.0", text(R.id.tv_cur_version));
        assertEquals("v1.0.0.1", text(R.id.tv_new_version));
        // The about tab is marked selected while its panel is shown.
        assertTrue(mLogin.findViewById(R.id.linear_btn_about).isSelected());

        click(R.id.linear_btn_user);
        register("13944445555", "secret1");
        click(R.id.btn_change_user);
        assertTrue(shown(R.id.ll_login));

        // The standalone agreement activity loads the same page as the agreement panel.
        UserAgreementActivity agreement = mHost.launch(UserAgreementActivity.class, new Intent());
        assertTrue(shadowOf((WebView) agreement.findViewById(R.id.agreeWebview)).getLastLoadedUrl().endsWith("user_agreement.html"));

        click(R.id.btn_login_exit);
        assertTrue(mLogin.isFinishing());
    }

    @Test
    public void inputChecksShowTheirOwnMessages() throws Exception {
        // Five digits do not count as a phone number, so the send-code button stays disabled.
        type(R.id.et_account, "12345");
        assertFalse(mLogin.findViewById(R.id.btn_send_invite_code).isEnabled());

        click(R.id.tv_login_regist);
        type(R.id.et_regist_name, "ab");
        type(R.id.et_regist_psw, "secret1");
        click(R.id.btn_regist_get_code);
        // Name and password are checked before a code is sent: first "ab" is rejected as a name,
        // then "123" as a password.
        assertEquals("用户名须为6-30位字母、数字或下划线", toast());
        type(R.id.et_regist_name, "13955556666");
        type(R.id.et_regist_psw, "123");
        click(R.id.btn_regist_get_code);
        assertEquals("密码须为6-20位字符", toast());

        // These steps pin the order of the register checks. With only the password empty, the
        // password message shows. With both empty, the name message wins, so the name is checked
        // first, then the password, then the code, then the agreement.
        type(R.id.et_regist_psw, "");
        click(R.id.btn_regist);
        assertEquals("密码不能为空", toast());
        type(R.id.et_regist_name, "");
        click(R.id.btn_regist);
        assertEquals("用户名不能为空", toast());
        type(R.id.et_regist_name, "13955556666");
        type(R.id.et_regist_psw, "secret1");
        click(R.id.btn_regist);
        assertEquals("请输入验证码", toast());
        type(R.id.et_regist_psw, "secret1");
        type(R.id.et_regist_psw_sure, "123456");
        // After btn_check_agreement is clicked, a form with every field filled is expected to fail
        // only on the agreement.
        click(R.id.btn_check_agreement);
        click(R.id.btn_regist);
        assertEquals("请先同意用户协议", toast());
    }
}
