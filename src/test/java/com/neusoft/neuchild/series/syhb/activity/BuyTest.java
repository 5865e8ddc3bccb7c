/*
 * Exercises buying book 285 (shelf index 1) and series 90271, paid through WeChat. logIn goes
 * through the store with the SMS code that the store server reveals. buyWithWeChat taps buy and
 * picks WeChat, after which WXAPIFactory.sLastReq holds the pay request that was sent.
 * weChatAnswers builds the activity the payer started, which must be WXPayEntryActivity; its
 * onResp reaches PayHandler's listener, and the app then asks the store whether the purchase went
 * through. A test makes that check succeed by calling store.recordPurchase before WeChat answers,
 * and makes it fail with setPaymentCheckFailing.
 */
package com.neusoft.neuchild.series.syhb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.neusoft.neuchild.series.syhb.Host;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.Shelf;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.syhb.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Buying a book from its detail and a series from the shelf, paid through the WeChat stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class BuyTest {
    private Host mHost;
    private MainActivity mShelf;
    /**
     * The store's id for the logged-in user, needed by recordPurchase.
     */
    private int mUserId;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mShelf = mHost.openShelf();
    }

    @After
    public void tearDown() {
        // The store server is shared, so a failing payment check must not carry over into other
        // tests.
        mHost.store.setPaymentCheckFailing(false);
    }

    /** Logs in through the store as LoginActivity does. */
    private void logIn(String mobile) throws InterruptedException {
        UpdateDatabase updateDatabase = new UpdateDatabase(mShelf);
        updateDatabase.sendMobileCode(mobile);
        // smsCode reads back the code the store sent to this mobile, and the test requires
        // statuscode "0".
        assertEquals("0", updateDatabase.startLogon(mobile, mHost.store.smsCode(mobile)).get("statuscode"));
        ((MainApplication) mShelf.getApplication()).updateUser();
        // updateUser reloads the user into the application, and 1000 ms let that finish before the
        // id is read.
        mHost.run(1000);
        mUserId = ((MainApplication) mShelf.getApplication()).getLoginUser().getUserId();
    }

    private BookDetailActivity openBook(int index) throws Exception {
        return Shelf.openBook(mHost, mShelf, index);
    }

    /** Taps "buy" on a locked book's detail and picks WeChat in the buy-mode dialog. */
    private void buyWithWeChat(BookDetailActivity detail) throws InterruptedException {
        detail.findViewById(R.id.btn_price).performClick();
        // Both taps are needed; without a login the second tap only shows a toast (see
        // buyingNeedsALogIn).
        detail.findViewById(R.id.btn_load).performClick();
        mHost.run(800);
        ShadowDialog.getLatestDialog().findViewById(R.id.linear_buy_mode_3).performClick();
        mHost.run(800);
    }

    /** WeChat's answer comes back to the app. */
    private void weChatAnswers(Activity payer) throws Exception {
        // follow returns null if the payer started nothing, and then getClass throws.
        Activity entry = mHost.follow(payer);
        assertEquals(WXPayEntryActivity.class, entry.getClass());
        // 1500 ms let the app check the payment with the store after the answer.
        mHost.run(1500);
    }

    private static String dialogMessage() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void aBookPaidWithWeChatStaysUnboughtWhenWeChatAnswersUnpaid() throws Exception {
        logIn("13966661111");
        BookDetailActivity detail = openBook(1);
        buyWithWeChat(detail);
        // The prepay id the store issued starts with "wx", and the package value is Sign=WXPay.
        assertTrue(WXAPIFactory.sLastReq.prepayId.startsWith("wx"));
        assertEquals("Sign=WXPay", WXAPIFactory.sLastReq.packageValue);

        weChatAnswers(detail);
        // No purchase was recorded, so the check fails: pay status stays 0 and nothing is queued.
        assertEquals("购买未完成，请稍后再试", dialogMessage());
        assertEquals(0, new BookDataControl(detail).getBookForId(285).getPay_status());
        assertNull(new BookDataControl(detail).getDownloadQueueByBookid(285));
    }

    @Test
    public void aBookWhosePurchaseTheStoreRecordedIsBoughtAndDownloads() throws Exception {
        logIn("13966662222");
        BookDetailActivity detail = openBook(1);
        buyWithWeChat(detail);
        // Recording the purchase on the store before WeChat answers makes the app's check succeed.
        mHost.store.recordPurchase(mUserId, 285);

        weChatAnswers(detail);
        mHost.run(2000);
        // Pay status 1 marks the book as bought, and its download is queued.
        assertEquals(1, new BookDataControl(detail).getBookForId(285).getPay_status());
        assertNotNull(new BookDataControl(detail).getDownloadQueueByBookid(285));
    }

    @Test
    public void aBookBoughtOnAMobileNetworkDownloadsOnceTheUserConfirms() throws Exception {
        logIn("13966667777");
        BookDetailActivity detail = openBook(1);
        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected mobile network, so the download after the purchase waits in state 2
        // until the user agrees.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        buyWithWeChat(detail);
        mHost.store.recordPurchase(mUserId, 285);
        weChatAnswers(detail);
        mHost.run(2000);
        BookDataControl data = new BookDataControl(detail);
        assertEquals(2, data.getDownloadQueueByBookid(285).getState());

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming lets the download finish, reaching state 5.
        confirm.findViewById(R.id.btn_sure_1).performClick();
        mHost.run(3000);
        assertEquals(5, data.getDownloadQueueByBookid(285).getState());
    }

    @Test
    public void aSeriesBoughtFromTheShelfUnlocksAndDownloadsItsBooks() throws Exception {
        logIn("13966663333");
        // The shelf's series button asks the store first, which takes 1500 ms before the buy-mode
        // dialog appears.
        mShelf.findViewById(R.id.btn_buy_package).performClick();
        mHost.run(1500);
        Dialog buyMode = ShadowDialog.getLatestDialog();
        buyMode.findViewById(R.id.linear_buy_mode_3).performClick();
        mHost.run(800);
        mHost.store.recordPurchase(mUserId, 90271);

        weChatAnswers(mShelf);
        mHost.run(2000);
        assertEquals("支付成功", dialogMessage());
        BookDataControl data = new BookDataControl(mShelf);
        // All four books of series 90271 must have queue entries.
        for (int bookId : new int[] {1070, 285, 3859, 3610}) {
            assertNotNull("book " + bookId + " queued", data.getDownloadQueueByBookid(bookId));
        }
        mShelf.findViewById(R.id.btn_next_page).performClick();
        // Paging away and back redraws the first page, so button 1 (book 285) shows a download
        // state or Waiting.
        mShelf.findViewById(R.id.btn_previous_page).performClick();
        mHost.run(1500);
        assertTrue(Shelf.state(mShelf, 0, 1).startsWith("Download") || Shelf.state(mShelf, 0, 1).equals("Waiting"));
    }

    @Test
    public void theSeriesButtonOnADetailBuysTheSeriesToo() throws Exception {
        logIn("13966664444");
        BookDetailActivity detail = openBook(1);
        // The detail's series button leads to the same buy-mode dialog and payment as the shelf's
        // button.
        detail.findViewById(R.id.btn_series).performClick();
        mHost.run(1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.linear_buy_mode_3).performClick();
        mHost.run(800);
        mHost.store.recordPurchase(mUserId, 90271);
        weChatAnswers(detail);
        mHost.run(1500);
        assertEquals("支付成功", dialogMessage());
    }

    @Test
    public void buyingNeedsALogIn() throws Exception {
        // With no user logged in, neither the shelf's series button nor the detail's buy taps
        // reach a payment; both show the same toast.
        mShelf.findViewById(R.id.btn_buy_package).performClick();
        assertEquals("请先登录再购买", toast());
        BookDetailActivity detail = openBook(1);
        detail.findViewById(R.id.btn_price).performClick();
        detail.findViewById(R.id.btn_load).performClick();
        assertEquals("请先登录再购买", toast());
    }

    @Test
    public void theStoresFailureAnswersShowTheirDialogs() throws Exception {
        logIn("13966665555");
        BookDetailActivity detail = openBook(1);
        // While the store's payment check fails, the buy taps end in the failure dialog.
        mHost.store.setPaymentCheckFailing(true);
        detail.findViewById(R.id.btn_price).performClick();
        detail.findViewById(R.id.btn_load).performClick();
        mHost.run(800);
        assertEquals("购买失败", dialogMessage());

        mHost.store.setPaymentCheckFailing(false);
        buyWithWeChat(detail);
        // Failing only after WeChat's request shows that the check made after WeChat answers gives
        // the same failure dialog.
        mHost.store.setPaymentCheckFailing(true);
        weChatAnswers(detail);
        assertEquals("购买失败", dialogMessage());
    }

    private static String toast() {
        // The toast uses a custom view, so its text is read from tv_toast; with no toast shown,
        // getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }
}
