/*
 * Shows a five-page book shelf in a ViewFlipper, where each BookImageButton's look and click
 * listener reflect a book's state: unpublished, locked, unlocked, downloading, waiting, paused,
 * error or downloaded. Book lists reach the buttons through update(), which the application's
 * notify observer calls with a page and data type. Download events arrive through the bookshelf
 * listener on the shared DownloadAndReadControler and are posted to the main thread. Taps open
 * BookDetailActivity with request code 3, and its returned map is applied to the shown page.
 * Arrows and flings move mCurrentIndex, which every mBtnsList lookup and the per-page series
 * purchase depend on.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.customerview.BookImageButton;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookPackage;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.syhb.downloadmanager.SoftWareUpdateControler;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.syhb.utils.BackgroundLoader;
import com.neusoft.neuchild.series.syhb.utils.BuyHelper;
import com.neusoft.neuchild.series.syhb.utils.InternetUtils;
import com.neusoft.neuchild.series.syhb.utils.NotifyDataChangedUtils;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Serves as the Observer of the application's notify observer and as the listener that turns
 * flings into page changes; finish() deletes every observer of that notify observer.
 */
public class MainActivity extends Activity implements Observer, GestureDetector.OnGestureListener {
    public static final String TAG = "MainActivity";
    /**
     * Context alias that the anonymous listeners and worker threads use to reach this activity.
     */
    private Context mContext = this;

    /**
     * Passed to HomeInfoActivity as its "url" extra; setAdMsg can replace it at run time.
     */
    private String mAdUrl = "http://imtt.dd.qq.com/16891/5EBAC8601EC45E26C2818DC9D495E76C.apk?fsname"
            + "=com.neusoft.neuchild_4.12.0_88.apk&csr=1bbd";
    private String mAdUrl_xyj = "http://imtt.dd.qq.com/16891/4CCF44667B021AE6048B54B55E7C129B.apk?fsname"
            + "=com.neusoft.neuchild.series.syhb_1.3.3_8.apk&csr=1bbd";
    /**
     * The five page views, in mPageIds order; filled in initView and handed to BackgroundLoader
     * for their backgrounds.
     */
    private List<View> mPageList = new ArrayList<View>();

    private DownloadAndReadControler mDownloadAndReadControler;

    private User mUser = null;
    private UpdateDatabase mUpdateDatabase = null;
    private UserDataControl mUserDataControl;
    private BookDataControl mBookDataControl;
    private SoftWareUpdateControler mSoftWareUpdateControler = null;

    private final int[] mBtnIds = { R.id.btn_webisode_1, R.id.btn_webisode_2,
            R.id.btn_webisode_3, R.id.btn_webisode_4, R.id.btn_webisode_5,
            R.id.btn_webisode_6, R.id.btn_webisode_7, R.id.btn_webisode_8,
            R.id.btn_webisode_9, R.id.btn_webisode_10, R.id.btn_webisode_11,
            R.id.btn_webisode_12, R.id.btn_webisode_13, R.id.btn_webisode_14,
            R.id.btn_webisode_15, R.id.btn_webisode_16, R.id.btn_webisode_17,
            R.id.btn_webisode_18, R.id.btn_webisode_19, R.id.btn_webisode_20,
            R.id.btn_webisode_21, R.id.btn_webisode_22, R.id.btn_webisode_23,
            R.id.btn_webisode_24, R.id.btn_webisode_25, R.id.btn_webisode_26,
            R.id.btn_webisode_27, R.id.btn_webisode_28, R.id.btn_webisode_29,
            R.id.btn_webisode_30, R.id.btn_webisode_31, R.id.btn_webisode_32,
            R.id.btn_webisode_33, R.id.btn_webisode_34, R.id.btn_webisode_35,
            R.id.btn_webisode_36, R.id.btn_webisode_37 };

    /**
     * One id per shelf page; these five pages match the 0 to 4 range that previousPage, nextPage
     * and changeBtnEnable allow for mCurrentIndex.
     */
    private final int[] mPageIds = { R.id.page_1, R.id.page_2, R.id.page_3,
            R.id.page_4, R.id.page_5 };
    /**
     * Per-page button lists, indexed first by page (mPageIds order) and then by position among
     * that page's BookImageButton children; getButtonByBookId and setBooks rely on the i-th button
     * matching the i-th book of the page.
     */
    private final List<List<BookImageButton>> mBtnsList = new ArrayList<List<BookImageButton>>();
    /**
     * Last data type received; setBooks only updates buttons when the type it is given equals this
     * field. It starts as TYPE_NONE so initData knows to run the first load.
     */
    private NotifyDataChangedUtils.DateType mCurrentDateType = NotifyDataChangedUtils.DateType.TYPE_NONE;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when download callbacks arrive from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Each callback maps the book id to a button on the current page only, so events for books on
     * other pages change no view.
     */
    private final DownloadAndReadControler.OnDownloadLocalListener mOnDownloadLocalListener = new DownloadAndReadControler.OnDownloadLocalListener() {
        @Override
        public void onProcessChanged(int bookId, final int process) {
            final BookImageButton button = getButtonByBookId(bookId);
            if (button != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress updates touch only the progress display; the button's listener
                        // stays as it was.
                        button.changeProgress(process);
                    }
                });
            }
        }

        @Override
        public void onDownloadError(int bookId, int errorCode) {
            // A failed download drops progress to 0 and routes taps to the pause listener, so a
            // tap opens the detail screen with state 4.
            final BookImageButton button = getButtonByBookId(bookId);
            if (button != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        button.changeProgress(0);
                        button.setOnClickListener(mClickPauseListener);
                    }
                });
            }
        }

        @Override
        public void onDownloadComplete(int bookId) {
            final BookImageButton button = getButtonByBookId(bookId);
            // Recorded in the application before the button check, so a book that finishes while
            // its page is not shown is still marked downloaded.
            getMainApplication().downloaded(bookId);
            if (button != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        button.setDownloadOverStatus();
                        button.setOnClickListener(mClickDownloadOverListener);
                    }
                });
            }
        }

        @Override
        public void onDownloadNextBook(int bookId) {
            // Called when the queue moves on to another book; its button turns to downloading and
            // taps open the detail screen with state 3.
            final BookImageButton button = getButtonByBookId(bookId);
            if (button != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        button.setDownloadingStatus();
                        button.setOnClickListener(mClickDownloadingListener);
                    }
                });
            }
        }
    };
    /**
     * Index of the shown page, 0 to 4; saved in onSaveInstanceState and restored before onResume
     * moves the flipper to it.
     */
    private int mCurrentIndex = 0;

    private final String CURRENT_PAGE = "current_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen metrics are stored before the layout is inflated so Utils and BackgroundLoader
        // know the device size from the start.
        initDeviceSize();
        // Phones and tablets use different layouts; both must contain every view id looked up
        // below.
        if (!Utils.isTablet(this)) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main_4_3);
        }

        // umeng push
        PushAgent pushAgent = PushAgent.getInstance(mContext);
        // Enables the push agent and reports the app start before views and data are set up.
        pushAgent.enable();
        PushAgent.getInstance(this).onAppStart();

        ((MainApplication) getApplication()).setDuringStartActivity(false);

        // initView must run first: it builds mBtnsList and finds mViewFlipper, which the download
        // listener and observer registered in initData use.
        initView();
        initData();

        // Polls for the push registration id every ten seconds until it is non-null, then sends it
        // once through mUpdateDatabase; an interrupt is printed and the loop keeps waiting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待推送注册完成后再上报 device token
                String device_token = UmengRegistrar.getRegistrationId(mContext);
                while (device_token == null) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    device_token = UmengRegistrar.getRegistrationId(mContext);
                }
                mUpdateDatabase.registerNotificationToken(device_token);
            }
        }).start();

        // Without external storage the user gets a long toast and the activity is finished.
        if (!Utils.hasSdCard()) {
            MyToast.toast(mContext,
                    getResources().getString(R.string.no_sdcard), Toast.LENGTH_LONG);
            finish();
        }

        // Starts the software update check on a worker thread, only when a network is active.
        initVersionAndUser();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page index so a recreated activity reopens on the same page.
        outState.putInt(CURRENT_PAGE, mCurrentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, whose setDisplayedChild call then brings the
        // flipper to this page; 0 when nothing was saved.
        mCurrentIndex = savedInstanceState.getInt(CURRENT_PAGE, 0);
    }

    @Override
    protected void onStart() {
        // The application's startUp and background music follow this activity's visibility; onStop
        // calls quit and stops the music.
        super.onStart();
        ((MainApplication) getApplicationContext()).startUp();
        ((MainApplication) getApplicationContext()).startPlayMusic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MainApplication) getApplicationContext()).quit();
        ((MainApplication) getApplicationContext()).stopPlayMusic();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Besides closing, deletes every observer of the shared notify observer and clears the
        // bookshelf download listener, so later updates and download events no longer reach this
        // activity's views.
        getMainApplication().getNotifyObserver().deleteObservers();
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookShelf(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests the current page's books each time the activity returns to the front, so states
        // changed on other screens are refreshed.
        initBooks(mCurrentDateType, mCurrentIndex, false);
        // Only moves the flipper when it differs, e.g. after a restore with mCurrentIndex 2 while
        // the flipper still shows child 0.
        if (mViewFlipper.getDisplayedChild() != mCurrentIndex) {
            mViewFlipper.setDisplayedChild(mCurrentIndex);
        }
        UiHelper.setCurrentActivity(this);
        MobclickAgent.onResume(this);

        // Queries is_paid on a worker thread for the login user and a fixed product id; a result
        // of 0 disables the buy-package button and any other value enables it. That enabled state
        // is later sent to BookDetailActivity and gates series buying in onActivityResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int state = mUpdateDatabase.is_paid(getLoginUser().getUserId(), "9664", "",
                        "", "");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (state == 0) {
                            buyPackageBtn
                                    .setEnabled(false);
                        } else {
                            buyPackageBtn
                                    .setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initData() {
        // 初始化数据库更新
        mUpdateDatabase = new UpdateDatabase(getApplicationContext());
        mBookDataControl = new BookDataControl(getApplicationContext());
        mDownloadAndReadControler = ((MainApplication) getApplication()).getDownloadAndReadControler();
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookShelf(mOnDownloadLocalListener);
        ((MainApplication) getApplication()).getNotifyObserver().addObserver(this);
        // First creation only: the type moves from TYPE_NONE to TYPE_FRIST_INIT and page 0's books
        // are requested.
        if (mCurrentDateType == NotifyDataChangedUtils.DateType.TYPE_NONE) {
            mCurrentDateType = NotifyDataChangedUtils.DateType.TYPE_FRIST_INIT;
            initBooks(NotifyDataChangedUtils.DateType.TYPE_FRIST_INIT, 0, false);
        }
        // Refreshes the cached series price when Utils says it is due. The package price is cut at
        // its first dot, e.g. "12.00" becomes "12", while a price without a dot is kept whole; the
        // timestamp is stored only when a price arrives.
        if (Utils.isUpdateSeriesPrice(mContext)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mUser = getLoginUser();
                    mBookPackage = mUpdateDatabase.getSingleBundle(mUser.getUserId(), 269);
                    if (mBookPackage != null && mBookPackage.getPrice() != null) {
                        Utils.setSeriesPriceTimestamp(mContext, Utils.getDayTimestamp());
                        int index = mBookPackage.getPrice().indexOf(".");
                        String tmp_price = index >= 0 ? mBookPackage.getPrice().substring(0, index)
                                : mBookPackage.getPrice();
                        Utils.setSeriesPrice(mContext, tmp_price);
                    }
                }
            }).start();
        }
    }

    private ViewFlipper mViewFlipper;
    private GestureDetector mDetector;
    private Animation mLeftInAnimation;
    private Animation mLeftOutAnimation;
    private Animation mRightInAnimation;
    private Animation mRightOutAnimation;
    private ImageButton mPreviousPage;
    private ImageButton mNextPage;
    /**
     * Button bar whose vertical alignment rules changeBtnEnable rewrites for each page.
     */
    private RelativeLayout layout;
    private ImageButton buyPackageBtn;

    private void initView() {
        if (!(mPageList.isEmpty())) {
            mPageList.clear();
        }

        // Collects the pages in mPageIds order, which fixes the page index used by mBtnsList and
        // the flipper.
        for (int i = 0; i < mPageIds.length; i++) {
            mPageList.add(this.findViewById(mPageIds[i]));
        }

        BackgroundLoader.getInstance().loadMainBitmap(getApplicationContext(), mPageList);

        layout = (RelativeLayout) findViewById(R.id.btnLayout);
        Button btn_more = (Button) findViewById(R.id.btn_more);
        ImageButton btn_login = (ImageButton) findViewById(R.id.btn_login);

        mPreviousPage = (ImageButton) findViewById(R.id.btn_previous_page);
        mNextPage = (ImageButton) findViewById(R.id.btn_next_page);

        mViewFlipper = (ViewFlipper) findViewById(R.id.page_parent);
        mDetector = new GestureDetector(mContext, this);

        mLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_left_in);
        mLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_left_out);
        mRightInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right_in);
        mRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right_out);

        // Both arrows sway 10 pixels sideways over two seconds and back, forever: the previous
        // arrow moves right, the next arrow moves left.
        TranslateAnimation alphaAnimation1 = new TranslateAnimation(0.0f, 10.0f, 0.0f, 0.0f);
        alphaAnimation1.setDuration(2000);
        alphaAnimation1.setRepeatCount(Animation.INFINITE);
        alphaAnimation1.setRepeatMode(Animation.REVERSE);
        mPreviousPage.setAnimation(alphaAnimation1);
        alphaAnimation1.start();

        TranslateAnimation alphaAnimation2 = new TranslateAnimation(0.0f, -10.0f, 0.0f, 0.0f);
        alphaAnimation2.setDuration(2000);
        alphaAnimation2.setRepeatCount(Animation.INFINITE);
        alphaAnimation2.setRepeatMode(Animation.REVERSE);
        mNextPage.setAnimation(alphaAnimation2);
        alphaAnimation2.start();

        btn_more.setOnClickListener(btn_OnclickListener);
        btn_login.setOnClickListener(btn_OnclickListener);
        mPreviousPage.setOnClickListener(btn_OnclickListener);
        mNextPage.setOnClickListener(btn_OnclickListener);

        // Needs mPreviousPage, mNextPage and layout, which are assigned above; it looks up
        // buyPackageBtn itself.
        changeBtnEnable();
        // Every BookImageButton child starts unpublished, with a listener that opens the home
        // screen, until setBooks gives it a real state.
        for (int p = 0; p < mPageList.size(); p++) {
            ViewGroup viewGroup = (ViewGroup) mPageList.get(p);
            List<BookImageButton> btns = new ArrayList<BookImageButton>();

            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                View child = viewGroup.getChildAt(j);
                if (child instanceof BookImageButton) {
                    BookImageButton btn = (BookImageButton) child;
                    btn.setOnClickListener(mClickUnpublishedListener);

                    btn.setUnpublishedStatus();
                    // The tag is the child's position within its page's ViewGroup; the state
                    // listeners read it back and send it to BookDetailActivity as the book index.
                    btn.setTag(j);
                    btns.add(btn);
                }
            }
            // A list is added for each page even if it holds no book buttons, keeping mBtnsList
            // indexes equal to page indexes.
            mBtnsList.add(btns);
        }

        buyPackageBtn = (ImageButton) findViewById(R.id.btn_buy_package);
        ImageButton homeBtn = (ImageButton) findViewById(R.id.btn_home);
        homeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isFastClick makes rapid repeated taps be ignored, here and in the other click
                // handlers.
                if (!Utils.isFastClick()) {
                    MobclickAgent.onEvent(mContext, "click_more_content");
                    startHomeActivity();
                }
            }
        });
        buyPackageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastClick()) {
                    onClickBuy();
                }
            }
        });
    }

    /**
     * 初始化屏幕宽，高
     */
    private void initDeviceSize() {

        // Stores the display's pixel width and height in Utils, then initialises BackgroundLoader
        // with the tablet flag and device type.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Utils.setDeviceWidth(dm.widthPixels);
        Utils.setDeviceHeight(dm.heightPixels);

        BackgroundLoader.getInstance().initBackgroundLoader(Utils.isTablet(getApplicationContext()), Utils.getDeviceType());
    }

    /**
     * 版本更新
     */
    private void initVersionAndUser() {
        boolean isNetWorkActive = InternetUtils.isNetworkActive(this);
        if (isNetWorkActive) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The controller is created lazily on the worker thread and reused if this
                    // runs again.
                    if (mSoftWareUpdateControler == null) {
                        mSoftWareUpdateControler = new SoftWareUpdateControler(mContext);
                    }
                    mSoftWareUpdateControler.startSoftWareDownloadService();
                }
            }).start();
        }
    }

    private void previousPage() {
        // Only moves back while not on the first page. The index changes before changeBtnEnable so
        // the side buttons match the new page; the right in/out animations are used, while
        // nextPage uses the left ones.
        if (mCurrentIndex > 0) {
            mCurrentIndex--;
            changeBtnEnable();
            mViewFlipper.setInAnimation(mRightInAnimation);
            mViewFlipper.setOutAnimation(mRightOutAnimation);
            mViewFlipper.showPrevious();
        }
    }

    private void nextPage() {
        // Moves forward only below the last page and while Utils.IS_PAGE is set. Books are
        // requested for the new page except for page 4, the last one.
        if (mCurrentIndex < 4 && Utils.IS_PAGE) {
            mCurrentIndex++;
            changeBtnEnable();
            mViewFlipper.setInAnimation(mLeftInAnimation);
            mViewFlipper.setOutAnimation(mLeftOutAnimation);
            mViewFlipper.showNext();
            if (mCurrentIndex != 4) {
                initBooks(NotifyDataChangedUtils.DateType.TYPE_FRIST_INIT, mCurrentIndex, true);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed, to show the exit dialog; every other key
        // event goes through normal dispatch.
        boolean flag = false;
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            onDisplayOnExitDlg();
            flag = true;
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 3, from startDetailActivity, is handled; results from the settings (1)
        // and login (2) screens fall to default.
        switch (requestCode) {
            case 3:
                if (data == null) {
                    break;
                }
                // A series purchase asked for on the detail screen runs buyRunnable only while the
                // buy-package button is enabled, the same flag onResume sets.
                boolean buySeries = data.getBooleanExtra("key_buy_series", false);
                if (buySeries) {
                    if (buyPackageBtn.isEnabled()) {
                        new Thread(buyRunnable).start();
                    }
                } else {

                    // The map pairs a button position on the current page with a detail-screen
                    // state code; a missing book id (-1) or a null or empty map ends handling.
                    @SuppressWarnings("unchecked")
                    HashMap<Integer, Integer> map = (HashMap<Integer, Integer>) data
                            .getSerializableExtra("uiChangedMap");
                    int bookId = data.getIntExtra("book_id", -1);
                    if (bookId == -1 || map == null || map.isEmpty())
                        break;
                    // RESULT_OK applies every entry, e.g. {2: 3} turns the third button of the
                    // shown page to downloading. RESULT_CANCELED instead gives the book's button
                    // the unpublished listener.
                    if (resultCode == RESULT_OK) {
                        Set<Integer> keySet = map.keySet();
                        for (Iterator<Integer> iterator = keySet.iterator(); iterator.hasNext();) {
                            int index = (Integer) iterator.next();
                            int state = map.get(index);
                            changeUiByState(index, state);
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        final BookImageButton button = getButtonByBookId(bookId);
                        if (button != null) {
                            button.setOnClickListener(mClickUnpublishedListener);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps detail-screen codes to status and listener: 3 downloading, 4 paused, 6 waiting, 2
     * unlocked, 1 unlocked look with the lock listener; 5 or any other code leaves the button as
     * it is. These codes are those sent by startDetailActivity, not the download queue codes read
     * in setBooks.
     */
    private void changeUiByState(int index, int state) {
        BookImageButton imageButton = mBtnsList.get(mCurrentIndex).get(index);
        if (state == 3) {
            imageButton.setDownloadingStatus();
            imageButton.setOnClickListener(mClickDownloadingListener);
        } else if (state == 4) {
            imageButton.setPauseStatus();
            imageButton.setOnClickListener(mClickPauseListener);
        } else if (state == 6) {
            imageButton.setWaitingStatus();
            imageButton.setOnClickListener(mClickWaitingListener);
        } else if (state == 2) {
            imageButton.setUnlockStatus();
            imageButton.setOnClickListener(mClickUnlockListener);
        } else if (state == 1) {
            imageButton.setUnlockStatus();
            imageButton.setOnClickListener(mClickLockListener);
        }
    }

    View.OnClickListener btn_OnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id: settings opens with request code 1, login with code 2 and the
            // current page, and the arrows page back or forward.
            if (!Utils.isFastClick()) {
                switch (v.getId()) {
                    case R.id.btn_more: {
                        Intent intent = new Intent(mContext, SettingActivity.class);
                        startActivityForResult(intent, 1);
                        break;
                    }
                    case R.id.btn_login: {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.putExtra("page", mCurrentIndex);
                        startActivityForResult(intent, 2);
                        break;
                    }
                    case R.id.btn_previous_page:
                        previousPage();
                        break;
                    case R.id.btn_next_page:
                        nextPage();
                        break;
                }
            }
        }
    };

    public void onDisplayOnExitDlg() {
        // The dialog is shown before its content is set, and its buttons are looked up afterwards.
        // Confirming dismisses it, releases the application's media player and finishes the
        // activity; cancel only dismisses.
        final Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog);
        dialog.show();
        dialog.setContentView(R.layout.dialog_exit);
        final Button btnSure = (Button) dialog.findViewById(R.id.btn_sure_1);
        btnSure.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((MainApplication) getApplication()).releaseMediaPlayer();
                finish();
            }
        });
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        UiHelper.setTypeFace(btnSure);
        UiHelper.setTypeFace(btnCancel);
        UiHelper.setTypeFace((TextView) dialog.findViewById(R.id.btn_title));
    }

    @Override
    public void update(Observable observable, Object data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> mapData = (Map<String, Object>) data;
        final int page = (Integer) mapData.get("page");

        mCurrentDateType = (NotifyDataChangedUtils.DateType) mapData.get("data_type");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Book> books = ((MainApplication) getApplication()).getLocalBooks(page);
                setBooks(books, mCurrentDateType, page, false);
            }
        });
    }

    private void startHomeActivity() {
        // Opens the home screen with the current url and page; used by the home button and by taps
        // on unpublished books.
        Intent intent = new Intent(mContext, HomeInfoActivity.class);
        intent.putExtra("url", mAdUrl);
        intent.putExtra("page", mCurrentIndex);
        startActivity(intent);
    }

    /**
     * Only asks the application for the page's books; msg and flag are not used. Buttons change
     * when setBooks runs, which update() calls with the application's local books.
     */
    private synchronized void initBooks(NotifyDataChangedUtils.DateType msg, int page, boolean flag) {
        getMainApplication().getBooks(page);
    }

    /**
     * First walks the flipper's pages, adding up their child views until the total covers the book
     * count, then refreshes the side buttons. Then, while the type matches, it sets the first
     * min(books, buttons) buttons of the page: 10 books on a page of 8 buttons sets 8.
     */
    private void setBooks(List<Book> books, NotifyDataChangedUtils.DateType message, int page, boolean flag) {
        if (books != null) {
            int bookSize = books.size();
            int childViewCount = 0;
            for (int i = 0; mViewFlipper != null && i < mViewFlipper.getChildCount(); i++) {
                FrameLayout view = (FrameLayout) mViewFlipper.getChildAt(i);
                childViewCount += view.getChildCount();
                if (childViewCount >= bookSize) {
                    changeBtnEnable();
                    break;
                }
            }
            int buttonSize = mBtnsList.get(page).size();
            for (int i = 0; mCurrentDateType == message && i < bookSize && i < buttonSize; i++) {
                BookImageButton button = mBtnsList.get(page).get(i);
                Book book = books.get(i);

                DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(book.getId());
                // A book is open when its pay status is 1 or its price parses to zero, otherwise
                // locked; the price must be numeric or Float.valueOf throws NumberFormatException.
                // For open books the queue state decides: none or 0 unlocked, 5 downloaded, 1
                // downloading, 4 waiting, 2 paused, 6 error with the pause listener; other values
                // leave the button unchanged.
                if (book.getPay_status() == 1 || Float.valueOf(book.getPrice()) == 0.0f) {
                    if (queue == null) {
                        button.setOnClickListener(mClickUnlockListener);
                        button.setUnlockStatus();
                    } else {
                        int state = queue.getState();
                        if (state == 0) {
                            button.setOnClickListener(mClickUnlockListener);
                            button.setUnlockStatus();
                        } else if (state == 5) {
                            button.setOnClickListener(mClickDownloadOverListener);
                            button.setDownloadOverStatus();
                        } else if (state == 1) {
                            button.setOnClickListener(mClickDownloadingListener);
                            button.setDownloadingStatus();
                        } else if (state == 4) {
                            button.setOnClickListener(mClickWaitingListener);
                            button.setWaitingStatus();
                        } else if (state == 2) {
                            button.setOnClickListener(mClickPauseListener);
                            button.setPauseStatus();
                        } else if (state == 6) {
                            button.setOnClickListener(mClickPauseListener);
                            button.setErrorStatus();
                        }
                    }
                } else {
                    button.setOnClickListener(mClickLockListener);
                    button.setLockStatus();
                }

            }
        }
    }

    private MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }

    @Nullable
    private BookImageButton getButtonByBookId(int bookId) {
        List<Book> books = getMainApplication().getLocalBooks(mCurrentIndex);
        for (int i = 0; books != null && i < books.size(); i++) {
            if (books.get(i).getId() == bookId) {
                return mBtnsList.get(mCurrentIndex).get(i);
            }
        }
        return null;
    }

    /**
     * Unpublished books have no detail screen; a tap is logged as an analytics event and opens the
     * home screen.
     */
    private final View.OnClickListener mClickUnpublishedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(mContext, "click_unpublish_btn");
            startHomeActivity();
        }
    };

    /**
     * Each state listener opens BookDetailActivity with the button's tag and a fixed code: lock 1,
     * unlock 2, downloading 3, waiting 6, pause 4, downloaded 5.
     */
    private final View.OnClickListener mClickLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 1);
        }
    };

    private final View.OnClickListener mClickUnlockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 2);
        }
    };
    private final View.OnClickListener mClickDownloadingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 3);
        }
    };

    private final View.OnClickListener mClickWaitingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 6);
        }
    };

    private final View.OnClickListener mClickPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 4);
        }
    };
    private final View.OnClickListener mClickDownloadOverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 5);
        }
    };

    /**
     * Sends the tag as "book_index", the current page and the buy-package button state, using
     * request code 3 so onActivityResult applies the returned changes.
     */
    private void startDetailActivity(int bookId, int bookState) {
        Intent intent = new Intent(mContext, BookDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("book_index", bookId);
        // page goes straight onto the intent while the rest go in the bundle; putExtras merges the
        // bundle into the same extras.
        intent.putExtra("page", mCurrentIndex);
        bundle.putInt("book_state", bookState);
        bundle.putBoolean("key_buy_series_button_state", buyPackageBtn.isEnabled());
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not consumed by child views go to the gesture detector, whose onFling turns
        // horizontal swipes into page changes.
        return mDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        boolean result = false;

        // Only horizontal distance counts and must exceed 120 pixels: a finger moving from x 400
        // to 250 (difference 150) goes to the next page, from 250 to 400 to the previous one;
        // velocity is ignored.
        if (e1.getX() - e2.getX() > 120) {
            nextPage();
            result = true;
        } else if (e1.getX() - e2.getX() < -120) {
            previousPage();
            result = true;
        }
        return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Replaces the url that startHomeActivity passes to HomeInfoActivity.
     */
    public void setAdMsg(String adMsg) {
        mAdUrl = adMsg;
    }

    /**
     * Refreshes arrows, home, login and buy buttons for mCurrentIndex. Page 4 or above hides next,
     * home, login and buy; page 0 hides previous. Each page gets its own images, and the bar sits
     * at the parent's bottom except on page 2, where it moves to the top; addRule with 0 removes
     * the opposite rule first.
     */
    private void changeBtnEnable() {
        ImageButton btn_home = (ImageButton) findViewById(R.id.btn_home);
        ImageButton btn_login = (ImageButton) findViewById(R.id.btn_login);

        buyPackageBtn = (ImageButton) findViewById(R.id.btn_buy_package);

        if (mCurrentIndex >= 4) {
            mNextPage.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
            mNextPage.setVisibility(View.INVISIBLE);
            btn_home.setVisibility(View.INVISIBLE);
            btn_login.setVisibility(View.INVISIBLE);
            buyPackageBtn.setVisibility(View.INVISIBLE);
        } else if (mCurrentIndex == 3) {
            mNextPage.setImageResource(R.drawable.btn_next_page2);
            mNextPage.setVisibility(View.VISIBLE);
            btn_home.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            buyPackageBtn.setVisibility(View.VISIBLE);
        } else {
            mNextPage.setVisibility(View.VISIBLE);
            btn_home.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            buyPackageBtn.setVisibility(View.VISIBLE);
        }

        if (mCurrentIndex <= 0) {
            mPreviousPage
                    .setImageDrawable(getResources().getDrawable(android.R.color.transparent));
            mPreviousPage.setVisibility(View.INVISIBLE);
        } else {
            mPreviousPage.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
                .getLayoutParams();
        switch (mCurrentIndex) {
            case 0:
                mNextPage.setImageResource(R.drawable.btn_next_page);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                btn_login.setImageResource(R.drawable.btn_usercenter_0);
                btn_home.setImageResource(R.drawable.btn_home);
                buyPackageBtn.setImageResource(R.drawable.btn_buy_package_0);
                break;
            case 1:
                mPreviousPage.setImageResource(R.drawable.btn_previous_page_yhc);
                mNextPage.setImageResource(R.drawable.btn_next_page_yhc);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                btn_login.setImageResource(R.drawable.btn_usercenter_yhc);
                btn_home.setImageResource(R.drawable.btn_home_yhc);
                buyPackageBtn.setImageResource(R.drawable.btn_buy_package_yhc);
                break;
            case 2:
                mPreviousPage.setImageResource(R.drawable.btn_previous_page_sj);
                mNextPage.setImageResource(R.drawable.btn_next_page_sj);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                btn_login.setImageResource(R.drawable.btn_usercenter_sj);
                btn_home.setImageResource(R.drawable.btn_home_sj);
                buyPackageBtn.setImageResource(R.drawable.btn_buy_package_sj);
                break;
            case 3:
                mPreviousPage.setImageResource(R.drawable.btn_previous_page_a);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                btn_login.setImageResource(R.drawable.btn_usercenter_a);
                btn_home.setImageResource(R.drawable.btn_home_a);
                buyPackageBtn.setImageResource(R.drawable.btn_buy_package_a);
                break;
            case 4:
                mPreviousPage.setImageResource(R.drawable.btn_previous_page_wwdv);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            default:
                break;
        }
    }

    /**
     * Last fetched series package, written by initData's price thread and by buyRunnable; each
     * reads it right after its own query.
     */
    private BookPackage mBookPackage = null;

    private void onClickBuy() {
        // The selected state marks a purchase in progress, so taps while it is set are ignored;
        // buyRunnable clears it on the main thread once the query returns. A user who is not
        // logged in gets a toast and nothing starts.
        if (!buyPackageBtn.isSelected()) {
            mUser = getLoginUser();
            if (!Utils.isLogin(mContext)) {
                MyToast.toast(this, getResources().getString(R.string.please_logon_buy_book),
                        Toast.LENGTH_LONG);
                return;
            }
            buyPackageBtn.setSelected(true);
            new Thread(buyRunnable).start();
        }
    }

    Runnable buyRunnable = new Runnable() {
        @Override
        public void run() {
            mUser = getLoginUser();
            // 每一页对应的系列包 ID
            int bundleId = 0;
            // Each of pages 0 to 3 has its own series package id; any other index keeps 0 for the
            // query.
            switch (mCurrentIndex) {
                case 0:
                    bundleId = 271;
                    break;
                case 1:
                    bundleId = 272;
                    break;
                case 2:
                    bundleId = 273;
                    break;
                case 3:
                    bundleId = 274;
                    break;
            }
            // The network query runs on this worker thread; its result is handled through
            // UiHelper.sHandler.
            mBookPackage = mUpdateDatabase.getSingleBundle(mUser.getUserId(), bundleId);
            UiHelper.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    buyPackageBtn.setSelected(false);
                    // A missing package, name or price gives a network error toast; otherwise
                    // BuyHelper starts the purchase with mBuyHelperCallback attached.
                    if (mBookPackage == null || mBookPackage.getName() == null
                            || mBookPackage.getPrice() == null) {
                        MyToast.toast(getApplicationContext(), "网络连接异常，请稍后再试!", Toast.LENGTH_LONG);
                        return;
                    }
                    BuyHelper buyHelper = new BuyHelper(mContext, mBookPackage.getId(), true,
                            mBookPackage.getId(), mBookPackage.getName(), mBookPackage.getPrice(),
                            mBookPackage.getPay_status(), null, -1, -1);
                    buyHelper.setTempHelperCallback(mBuyHelperCallback);
                    buyHelper.clickDownload();
                }
            });
        }
    };

    private BuyHelper.TempHelperCallback mBuyHelperCallback = new BuyHelper.TempHelperCallback() {
        @Override
        public void callback(int msgid, Bundle bundle) {
            // Only message 3 is acted on, with a completion toast; other messages are ignored.
            switch (msgid) {
                case 3:
                    MyToast.toast(getApplicationContext(), "系列购买完成!", Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates a fresh UserDataControl on each call, keeps it in mUserDataControl and returns its
     * login user; called from both the main and worker threads.
     */
    private User getLoginUser() {
        mUserDataControl = new UserDataControl(this);
        return mUserDataControl.getLoginUser();
    }

    /**
     * Scans every installed package for an exact name match; returns false when the list is null
     * or no name matches.
     */
    public static boolean isPackageInstalled(Context context, String pn) {

        final PackageManager packageManager = context.getPackageManager(); //获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);   //获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn1 = pinfo.get(i).packageName;
                if (pn1.equals(pn)) {
                    return true;
                }
            }
        }
        return false;
    }
}
