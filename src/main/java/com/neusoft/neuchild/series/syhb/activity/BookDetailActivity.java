/*
 * Shows one book's detail screen and drives its buy, download, pause, resume, delete and open
 * actions. onCreate reads the book from the application's local list by page and index, themes the
 * views for that page, fills in the text and cover, then starts a background request whose result
 * refreshes the content and loads the gallery strip. The book's UI state is kept in mBookState,
 * and refreshDownloadState rebuilds it from the stored download queue before redrawing through
 * refresh. Worker threads hand their UI work back through handler or UiHelper.sHandler, and
 * handler's message 20 closes the wait dialog only after the load, request and file-deletion flags
 * are all set. When the screen finishes with a result, it returns the book id and a map of changed
 * shelf indices to its caller.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.bookengine.engine.BookEngine;
import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.common.Logger;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.customerview.RoundProgressBar;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookGallery;
import com.neusoft.neuchild.series.syhb.data.BookPackage;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.syhb.utils.BuyHelper;
import com.neusoft.neuchild.series.syhb.utils.InternetUtils;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;
import com.neusoft.neuchild.series.syhb.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 书籍详情页面实现 具有以下 特点：<br>
 * 1. 初始会刷新UI，然后再进行访问网络</br>
 * 2. 访问网络，获取书籍的gallery并显示</br>
 * 3. 对防抖进行了设计
 */
@SuppressLint("NewApi")
public class BookDetailActivity extends Activity {

    /**
     * Log tag passed to Logger for cover errors and for the local path of an opened book.
     */
    public static final String TAG = "BookDetailActivity";

    // 单位 M
    private static final String UNIT_M = "M";

    /**
     * Refers to the same activity as the context field below; it is passed to BuyHelper, toasts
     * and the purchase code.
     */
    private Context mContext = this;

    private ImageView mBookCover;

    private Button mBtn_series;

    /**
     * Used for the single-book request, the series bundle lookup and the download-count update,
     * each of which is called off the UI thread here.
     */
    private UpdateDatabase mUpdateDatabase;

    /**
     * 返回Button
     */
    private Button btn_exit;
    /**
     * priceBtn shows the price or the current download action, while btnLoad carries the
     * buy-or-load label and replaces priceBtn after a first tap in state 1; touching the
     * background swaps them back.
     */
    private Button priceBtn, btnLoad;

    /**
     * 背景控件
     */
    private RelativeLayout relative_bg;

    /**
     * 出版社名称控件
     */
    private TextView tv_publishername;
    private TextView tv_issuedate;
    private TextView tv_booksize;
    private TextView tv_age;
    private TextView tv_content;
    private TextView tv_title;


    // 重下
    private final int DLG_REDOWNLOAD = 0;

    // 删除
    private final int DLG_DEL = 1;
    /**
     * Frame around the round progress bar, visible in states 3, 4 and 6; tapping it pauses or
     * resumes the download the same way the price button does.
     */
    private FrameLayout mProgressParent;

    // 圆形进度条
    private RoundProgressBar mProgress;
    /**
     * Shows downloaded and total size in whole megabytes, as written by setPercentText.
     */
    private TextView tv_progress_persent;
    /**
     * A second reference to this activity; the wait dialog in handler and most toasts use it.
     */
    Context context = this;
    private LinearLayout bookLinear = null;
    private LayoutInflater mInflater = null;
    /**
     * Logged-in user, loaded in initData and again before each series purchase; its id is used by
     * the purchase check, the book request and bookmark deletion.
     */
    private User mUser = null;
    /**
     * Shared controller taken from MainApplication; this screen registers mOnDownloadLocalListener
     * on it and clears it again in finish.
     */
    private DownloadAndReadControler mDownloadAndReadControler;
    /**
     * Copy of mBook's id that is put into the result intent; it stays -1 until initData finds the
     * book.
     */
    private int mBookId = -1;
    private Book mBook;
    /**
     * Position of the book in the application's local list for mCurrentIndex, and the key under
     * which this book's new state is stored in mUiChanged.
     */
    private int mIndex = 0;
    /**
     * Replaced on each getLoginUser call; setDetailContent uses it to ask whether the user has
     * already bought the book.
     */
    private UserDataControl mUserDataControl;
    /**
     * Wait dialog, created lazily on message 13 and then reused; messages 14 and 20 dismiss it.
     */
    private Dialog mDialog = null;
    /**
     * Worker that runs the single-book request in updateData; a new thread is created on each
     * call.
     */
    private Thread mSafeThread;

    /*** 是否终止线程 */
    private boolean isStop = false;

    /**
     * Local store for books, galleries and download-queue rows; every queue state change in this
     * screen is written through it.
     */
    private BookDataControl mBookDataControl;

    /**
     * Gallery entries for the book, read from the local store in updateZazhiCol; the download
     * threads index into this list, and onDestroy clears it.
     */
    private List<BookGallery> mBookGallerys = null;

    /**
     * 是否停止线程
     */
    private boolean mIsStop = false;

    /**
     * 标记是否加载完成
     **/
    private boolean mIsFinish_Load = false;
    /**
     * 标记网络请求是否完成
     **/
    private boolean mIsFinish_Http = false;
    /**
     * 标记旧文件是否删除完成
     **/
    private boolean mIsFinish_File = false;

    /** 标记是否购买成功  **/
    private boolean mIsBuySuccess = false;

    // 1:未购买 2:未下载 3:下载中 4:已暂停 5:已下载 6:等待中
    private int mBookState = 0;

    /**
     * Taken from the intent extra key_buy_series_button_state; it sets whether the series button
     * is enabled and is checked again on each tap.
     */
    private boolean mSeriesBtnEnable = false;

    /**
     * Page index from the intent extra page; it selects the local book list, the colour theme in
     * initView and the bundle id in buyRunnable.
     */
    private int mCurrentIndex = 0;

    /**
     * Maps a local-list index to the state value the caller should show for that book, for example
     * {2: 3} after the book at index 2 starts downloading. A later put for the same index
     * overwrites the earlier one, and the whole map is returned in finish.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Integer> mUiChanged = new HashMap<>();

    /**
     * Callbacks from the download controller about any book; each one ignores ids other than
     * mBook's and posts its view changes to handler, while field updates happen on the calling
     * thread.
     */
    private DownloadAndReadControler.OnDownloadLocalListener mOnDownloadLocalListener = new DownloadAndReadControler.OnDownloadLocalListener() {

        @Override
        public void onProcessChanged(int bookId, final int process) {
            // The reported progress is divided by ten in integer arithmetic before it is used as a
            // percent, so a value of 455 shows as 45.
            if (mBook != null && mBook.getId() == bookId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPercentText(process / 10);

                    }
                });
            }
        }


        @Override
        public void onDownloadError(int bookId, int errorCode) {

            if (mBook != null && mBook.getId() == bookId) {
                // An error moves the book to state 4 (paused), so the next tap on the price button
                // resumes the download; the progress text is reset to zero.
                mBookState = 4;

                handler.post(new Runnable() {


                    @Override
                    public void run() {
                        priceBtn.setText(getResources().getString(R.string.str_btn_continue_download));
                        setPercentText(0);
                    }
                });
            }

        }


        @Override
        public void onDownloadComplete(int bookId) {
            if (mBook != null && mBook.getId() == bookId) {
                mBookState = 5;
                // The queue row for this book must exist, because it is read and saved with state
                // 5 so that a later refreshDownloadState keeps showing Open.
                final DownloadQueue lo_queue = mBookDataControl.getDownloadQueueByBookid(bookId);
                lo_queue.setState(mBookState);
                mBookDataControl.addDownloadQueue(lo_queue);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        priceBtn.setText(getResources().getString(R.string.str_btn_open));
                        mProgressParent.setVisibility(View.GONE);
                    }
                });
            }
        }


        @Override
        public void onDownloadNextBook(int bookId) {
            // Called when the controller moves on to this book; the screen switches to state 3 and
            // the price button shows Pause.
            if (mBook != null && mBook.getId() == bookId) {
                mBookState = 3;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        priceBtn.setText(getResources().getString(R.string.str_btn_pause));

                    }
                });
            }
        }
    };

    /**
     * Buys the whole series for the current page. The series button runs it on a new thread so the
     * user and bundle lookups stay off the UI thread, and the BuyHelper work is posted to
     * UiHelper.sHandler. The field is package-visible so that SeriesBuyRunnable can start it.
     */
    Runnable buyRunnable = new Runnable() {

        @Override
        public void run() {
            mUser = getLoginUser();
            int pkId = 0;
            // Page index 0 to 3 maps to a fixed bundle id; any other page leaves pkId at 0.
            switch (mCurrentIndex) {
                case 0:
                    pkId = 271;
                    break;
                case 1:
                    pkId = 272;
                    break;
                case 2:
                    pkId = 273;
                    break;
                case 3:
                    pkId = 274;
                    break;
                default:
                    break;
            }
            // A logged-in user must exist, because its id is read directly here.
            final BookPackage bookPackage = mUpdateDatabase.getSingleBundle(mUser.getUserId(), pkId);
            UiHelper.sHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A bundle without a name or price is treated as a failed lookup, and only a
                    // toast is shown.
                    if (bookPackage != null && bookPackage.getName() != null && bookPackage.getPrice() != null) {
                        // The bundle id is passed in both id positions with the series flag set to
                        // true; completion is reported back through mBuyHelperCallback.
                        BuyHelper buyHelper = new BuyHelper(mContext, bookPackage.getId(), true, bookPackage.getId(), bookPackage.getName(),
                                bookPackage.getPrice(), bookPackage.getPay_status(), null, -1, -1);
                        buyHelper.setTempHelperCallback(mBuyHelperCallback);
                        buyHelper.clickDownload();
                    } else {
                        MyToast.toast(getApplicationContext(), "网络连接异常，请稍后再试!", Toast.LENGTH_LONG);
                    }
                }
            });
        }
    };

    private Bitmap mBitmap = null;

    /**
     * isRegisterPackageInstallationListener（是否注册了安装包的监听器）
     */
    private boolean isRegisterPackageInstallationListener = false;

    /**
     * mPackageInstallationListener（安装包的监听器）
     */
    private final BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {

        // Any broadcast first closes the wait dialog. The receiver is unregistered in onDestroy
        // only when isRegisterPackageInstallationListener is set.
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(14);
            // Only when the data string names this one package is a single-book purchase started
            // for mBook, which needs the book's series to be set.
            if (TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app")) {
                BuyHelper buyHelper = new BuyHelper(mContext, mBook.getId(), false, -1, mBook.getName(), mBook.getPrice(), mBook.getPay_status(),
                        null, mBook.getPublisherId(), mBook.getSeries().getId(), null);
                buyHelper.setTempHelperCallback(mTempHelperCallback);
                buyHelper.clickDownload();
            }
        }
    };


    /**
     * 加载gallery并刷新界面
     */
    Runnable getDataRunnable = new Runnable() {

        // Posted to handler; it starts a worker that posts two tasks back in order, first the
        // gallery rebuild and then refreshRunnable, so the strip is filled before the refresh
        // closes the dialog. isStop is checked on the worker and again on the UI thread, because
        // onStop may run between the post and its execution.
        @Override
        public void run() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (!isStop) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!isStop) {
                                    updateZazhiCol();
                                }
                            }
                        });

                        handler.post(refreshRunnable);
                    }
                }
            }).start();
        }
    };

    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // Skipped once the activity has stopped or when no book was loaded; otherwise it
            // redraws the screen and sends 14 to close the wait dialog.
            if (!isStop && mBook != null) {
                refresh();
                handler.sendEmptyMessage(14);
            }
        }
    };

    /**
     * Runs on the main thread. Message 13 shows the wait dialog, 16 fills one gallery cell, 14
     * closes the dialog in every case, and 20 closes it only when mIsFinish_Load, mIsFinish_Http
     * and mIsFinish_File are all true.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 13:

                    if (mDialog == null) {
                        // Created once with the dialog theme and kept in mDialog across messages.
                        mDialog = new Dialog(context, R.style.Theme_Dialog);
                    }
                    // The content view is set again each time the dialog is shown, so the text
                    // resets to the loading string.
                    if (!mDialog.isShowing()) {
                        mDialog.setContentView(R.layout.dialog_wait);
                        TextView tv = (TextView) mDialog.findViewById(R.id.tv_toast);
                        UiHelper.setTypeFace(tv);
                        tv.setText(context.getResources().getString(R.string.loading));
                        mDialog.setCancelable(false);
                        mDialog.show();
                    }
                    break;
                case 16:

                    // mIsStop is set in onDestroy, so gallery messages that arrive late are
                    // dropped.
                    if (!mIsStop) {
                        updateBookCover(msg);
                    }
                    break;

                case 14:
                    // 加载完成
                    if (mDialog != null && mDialog.isShowing()) {
                        if (BookDetailActivity.this != null && !isFinishing()) {
                            mDialog.dismiss();
                        }
                    }
                    break;
                case 20:
                    // Example: a download tap sets mIsFinish_Load; the count-update thread sets
                    // mIsFinish_Http and sends 20; the deletion thread sets mIsFinish_File, or
                    // dealDownload sets it directly when there is nothing to delete. Only a 20
                    // handled after all three flags are set closes the dialog.
                    if (mIsFinish_Load && mIsFinish_Http && mIsFinish_File) {
                        if (mDialog != null && mDialog.isShowing()) {
                            if (BookDetailActivity.this != null && !isFinishing()) {
                                mDialog.dismiss();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles single-book purchase events. Event 1 redraws at once, 2 redraws through
     * refreshRunnable, which also closes the wait dialog, and 3 runs the book request again
     * through updateData; event 0 and any other event change nothing.
     */
    private BuyHelper.TempHelperCallback mTempHelperCallback = new BuyHelper.TempHelperCallback() {

        @Override
        public void callback(int event, Bundle data) {
            switch (event) {
                case 0: {
                    if (Utils.isTablet(mContext)) {
                    }

                    break;
                }
                case 1:
                    refresh();
                    break;
                case 2: {
                    handler.post(refreshRunnable);
                    break;
                }
                case 3:
                    updateData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles series purchase events; only event 3 is handled, with a toast and a rebuild of
     * mBookState from the queue.
     */
    private BuyHelper.TempHelperCallback mBuyHelperCallback = new BuyHelper.TempHelperCallback() {

        @Override
        public void callback(int event, Bundle data) {
            switch (event) {
                case 3: {
                    MyToast.toast(getApplicationContext(), "系列购买完成!", Toast.LENGTH_LONG);
                    //重新刷新下载按钮状态
                    refreshDownloadState();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ((MainApplication) getApplicationContext()).setDuringStartActivity(false);
        // The window features above are requested before setContentView, which the platform
        // requires.
        setContentView(R.layout.activity_detail);
        PushAgent.getInstance(this).onAppStart();

        initData();
        if (mBook == null) {
            return;
        }
        // initView must run before initContent, because initPrice and setDetailContent write into
        // the views that initView looks up.
        initView();
        initContent();
        // 执行其他耗时操作，如更新数据库等
        updateData();
    }

    /**
     * Matches the progress frame and delete button to mBookState. Both are shown in states 3, 4
     * and 6, only the delete button in state 5, and neither otherwise; in that last case the
     * delete button's listener is also cleared.
     */
    private void initProgressView() {
        if (mBookState == 3 || mBookState == 6 || mBookState == 4) {
            // 正在下载 或者 等待中 或者 暂停
            mProgressParent.setVisibility(View.VISIBLE);
            showDeleteButton();
        } else if (mBookState == 5) {
            // 下载完成
            mProgressParent.setVisibility(View.GONE);
            showDeleteButton();
        } else {
            // 未购买或未下载
            mProgressParent.setVisibility(View.GONE);
            Button delBtn = (Button) findViewById(R.id.btn_delete);
            delBtn.setVisibility(View.INVISIBLE);
            delBtn.setOnClickListener(null);
        }

    }

    /**
     * Looks up and themes every view, then wires the buttons. The mBookState value from the intent
     * decides the first progress display, and mCurrentIndex picks one of four colour themes.
     */
    private void initView() {
        Button delBtn = (Button) findViewById(R.id.btn_delete);
        TextView tv_content_tag = (TextView) BookDetailActivity.this.findViewById(R.id.tv_content_tag);
        TextView tv_issuedate_tag = (TextView) BookDetailActivity.this.findViewById(R.id.tv_issuedate_tag);
        TextView tv_age_tag = (TextView) BookDetailActivity.this.findViewById(R.id.tv_age_tag);
        TextView tv_makername = (TextView) BookDetailActivity.this.findViewById(R.id.tv_makername);
        TextView tv_makername_tag = (TextView) BookDetailActivity.this.findViewById(R.id.tv_makername_tag);
        TextView tv_booksize_tag = (TextView) BookDetailActivity.this.findViewById(R.id.tv_booksize_tag);
        TextView tv_publiser = (TextView) BookDetailActivity.this.findViewById(R.id.img_detail_publisher);

        tv_publishername = (TextView) BookDetailActivity.this.findViewById(R.id.tv_publishername);
        tv_issuedate = (TextView) BookDetailActivity.this.findViewById(R.id.tv_issuedate);
        tv_booksize = (TextView) BookDetailActivity.this.findViewById(R.id.tv_booksize);
        tv_age = (TextView) BookDetailActivity.this.findViewById(R.id.tv_age);
        tv_content = (TextView) BookDetailActivity.this.findViewById(R.id.tv_content);
        tv_title = (TextView) BookDetailActivity.this.findViewById(R.id.tv_title);
        UiHelper.setTypeFace(tv_title);
        mBookCover = (ImageView) findViewById(R.id.zazhi_cover);
        btnLoad = (Button) findViewById(R.id.btn_load);
        priceBtn = (Button) findViewById(R.id.btn_price);
        UiHelper.setTypeFace(btnLoad);

        mBtn_series = (Button) findViewById(R.id.btn_series);
        UiHelper.setTypeFace(mBtn_series);
        mBtn_series.setEnabled(mSeriesBtnEnable);
        mBtn_series.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Utils.isFastClick filters out repeated taps; the purchase runs on a new thread
                // because buyRunnable does its lookups synchronously.
                if (!Utils.isFastClick() && mSeriesBtnEnable) {
                    new Thread(buyRunnable).start();
                }
            }
        });

        bookLinear = (LinearLayout) findViewById(R.id.linear_gallery);

        btn_exit = (Button) findViewById(R.id.btn_exit);
        mProgress = (RoundProgressBar) findViewById(R.id.progress);
        mProgressParent = (FrameLayout) findViewById(R.id.rl_progress);
        tv_progress_persent = (TextView) findViewById(R.id.tv_progress_persent);
        // In states 3, 4 and 6 the queue row for this book must exist, since its stored percent is
        // read directly; a stored 730 shows as 73 percent.
        if (mBookState == 3 || mBookState == 6 || mBookState == 4) {
            mProgressParent.setVisibility(View.VISIBLE);
            final DownloadQueue lo_queue = mBookDataControl.getDownloadQueueByBookid(mBook
                    .getId());
            final int progress = lo_queue.getCompletePercent();
            setPercentText(progress / 10);
            showDeleteButton();
        } else if (mBookState == 5) {
            showDeleteButton();
        }
        relative_bg = (RelativeLayout) BookDetailActivity.this.findViewById(R.id.relative_bg);
        LinearLayout detail_linear = null;
        detail_linear = (LinearLayout) findViewById(R.id.detail_linear);
        // These edits happen before the first layout pass, so changing the params objects in place
        // is enough and no setLayoutParams call is needed.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detail_linear.getLayoutParams();
        RelativeLayout.LayoutParams paramsExit = (RelativeLayout.LayoutParams) btn_exit.getLayoutParams();

        // Pages 0 to 3 each get their own background, button art and text colour; any other page
        // keeps the layout defaults.
        switch (mCurrentIndex) {
            case 0:
                relative_bg.setBackground(getResources().getDrawable(R.drawable.bookdetail_bg_1));
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.btn_home_back_right);

                btn_exit.setBackgroundResource(R.drawable.btn_more_back_1);
                mBtn_series.setBackgroundResource(R.drawable.btn_detail_buyall_selector);
                btnLoad.setBackgroundResource(R.drawable.btn_buy_bg_1);
                priceBtn.setBackgroundResource(R.drawable.btn_buy_bg_1);
                btnLoad.setTextColor(Color.parseColor("#c97321"));
                priceBtn.setTextColor(Color.parseColor("#c97321"));
                delBtn.setBackgroundResource(R.drawable.btn_bookdetail_deletebk_1);
                tv_title.setTextColor(Color.parseColor("#ffffff"));
                tv_publiser.setTextColor(Color.parseColor("#ffffff"));
                tv_publishername.setTextColor(Color.parseColor("#ffffff"));
                tv_booksize.setTextColor(Color.parseColor("#ffffff"));
                tv_booksize_tag.setTextColor(Color.parseColor("#ffffff"));
                tv_makername_tag.setTextColor(Color.parseColor("#ffffff"));
                tv_makername.setTextColor(Color.parseColor("#ffffff"));
                tv_age_tag.setTextColor(Color.parseColor("#ffffff"));
                tv_age.setTextColor(Color.parseColor("#ffffff"));
                tv_issuedate_tag.setTextColor(Color.parseColor("#ffffff"));
                tv_issuedate.setTextColor(Color.parseColor("#ffffff"));
                tv_content_tag.setTextColor(Color.parseColor("#ffffff"));
                tv_content.setTextColor(Color.parseColor("#ffffff"));

                break;
            case 1:
                // The background is made square, with a side equal to the larger of 80 percent of
                // the device height and bookdetail_view_width. For example, a height of 1080 gives
                // 864, so a 900-pixel dimension would be used instead.
                int margin = getResources().getDimensionPixelOffset(R.dimen.page2_margin);
                params.setMargins(margin, params.topMargin, margin, params.bottomMargin);
                int bookdetailWidth = getResources().getDimensionPixelOffset(R.dimen.bookdetail_view_width);
                int imgWidth = (int) (Utils.getDeviceHeight() * 0.8f);
                int width = Math.max(imgWidth, bookdetailWidth);
                relative_bg.getLayoutParams().width = width;
                relative_bg.getLayoutParams().height = width;
                // The second setBackgroundResource call on btn_exit below replaces this one.
                btn_exit.setBackgroundResource(R.drawable.btn_more_back_1);
                relative_bg.setBackground(getResources().getDrawable(R.drawable.bookdetail_bg_2));
                btn_exit.setBackgroundResource(R.drawable.btn_more_back_2);
                mBtn_series.setBackgroundResource(R.drawable.btn_detail_buyall_selector1);
                paramsExit.rightMargin = getResources().getDimensionPixelOffset(R.dimen.exit_btn_right);
                paramsExit.topMargin = getResources().getDimensionPixelOffset(R.dimen.exit_btn_top);
                paramsExit.width = getResources().getDimensionPixelOffset(R.dimen.exit_btn_width);
                paramsExit.height = getResources().getDimensionPixelOffset(R.dimen.exit_btn_height);
                btnLoad.setBackgroundResource(R.drawable.btn_buy_bg_2);
                priceBtn.setBackgroundResource(R.drawable.btn_buy_bg_2);
                btnLoad.setTextColor(Color.parseColor("#69240f"));
                priceBtn.setTextColor(Color.parseColor("#69240f"));
                delBtn.setBackgroundResource(R.drawable.btn_bookdetail_deletebk_2);
                tv_title.setTextColor(Color.parseColor("#2f0004"));
                tv_publiser.setTextColor(Color.parseColor("#2f0004"));
                tv_publishername.setTextColor(Color.parseColor("#2f0004"));
                tv_booksize.setTextColor(Color.parseColor("#2f0004"));
                tv_booksize_tag.setTextColor(Color.parseColor("#2f0004"));
                tv_makername_tag.setTextColor(Color.parseColor("#2f0004"));
                tv_makername.setTextColor(Color.parseColor("#2f0004"));
                tv_age_tag.setTextColor(Color.parseColor("#2f0004"));
                tv_age.setTextColor(Color.parseColor("#2f0004"));
                tv_issuedate_tag.setTextColor(Color.parseColor("#2f0004"));
                tv_issuedate.setTextColor(Color.parseColor("#2f0004"));
                tv_content_tag.setTextColor(Color.parseColor("#2f0004"));
                tv_content.setTextColor(Color.parseColor("#2f0004"));

                break;
            case 2:

                relative_bg.setBackground(getResources().getDrawable(R.drawable.bookdetail_bg_3));

                btn_exit.setBackgroundResource(R.drawable.btn_more_back_3);
                mBtn_series.setBackgroundResource(R.drawable.btn_detail_buyall_selector2);
                paramsExit.width = getResources().getDimensionPixelOffset(R.dimen.exit_btn_width);
                paramsExit.height = getResources().getDimensionPixelOffset(R.dimen.exit_btn_height);
                paramsExit.rightMargin = getResources().getDimensionPixelOffset(R.dimen.exit_btn_right2);

                btnLoad.setBackgroundResource(R.drawable.btn_buy_bg_3);
                priceBtn.setBackgroundResource(R.drawable.btn_buy_bg_3);
                btnLoad.setTextColor(Color.parseColor("#291214"));
                priceBtn.setTextColor(Color.parseColor("#291214"));
                delBtn.setBackgroundResource(R.drawable.btn_bookdetail_deletebk_3);
                tv_title.setTextColor(Color.parseColor("#090003"));
                tv_publiser.setTextColor(Color.parseColor("#090003"));
                tv_publishername.setTextColor(Color.parseColor("#090003"));
                tv_booksize.setTextColor(Color.parseColor("#090003"));
                tv_booksize_tag.setTextColor(Color.parseColor("#090003"));
                tv_makername_tag.setTextColor(Color.parseColor("#090003"));
                tv_makername.setTextColor(Color.parseColor("#090003"));
                tv_age_tag.setTextColor(Color.parseColor("#090003"));
                tv_age.setTextColor(Color.parseColor("#090003"));
                tv_issuedate_tag.setTextColor(Color.parseColor("#090003"));
                tv_issuedate.setTextColor(Color.parseColor("#090003"));
                tv_content_tag.setTextColor(Color.parseColor("#090003"));
                tv_content.setTextColor(Color.parseColor("#090003"));
                break;
            case 3:
                relative_bg.setBackground(getResources().getDrawable(R.drawable.bookdetail_bg_4));
                mBtn_series.setBackgroundResource(R.drawable.btn_detail_buyall_selector3);
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.btn_home_back_right);
                btn_exit.setBackgroundResource(R.drawable.btn_more_back_4);
                paramsExit.width = getResources().getDimensionPixelOffset(R.dimen.exit_btn_width3);
                paramsExit.height = getResources().getDimensionPixelOffset(R.dimen.exit_btn_height3);
                paramsExit.rightMargin = getResources().getDimensionPixelOffset(R.dimen.exit_btn_right3);
                paramsExit.topMargin = getResources().getDimensionPixelOffset(R.dimen.exit_btn_top3);

                btnLoad.setBackgroundResource(R.drawable.btn_buy_bg_4);
                priceBtn.setBackgroundResource(R.drawable.btn_buy_bg_4);
                btnLoad.setTextColor(Color.parseColor("#ffffff"));
                priceBtn.setTextColor(Color.parseColor("#ffffff"));
                delBtn.setBackgroundResource(R.drawable.btn_bookdetail_deletebk_4);

                tv_title.setTextColor(Color.parseColor("#020007"));
                tv_publiser.setTextColor(Color.parseColor("#020007"));
                tv_publishername.setTextColor(Color.parseColor("#020007"));
                tv_booksize.setTextColor(Color.parseColor("#020007"));
                tv_booksize_tag.setTextColor(Color.parseColor("#020007"));
                tv_makername_tag.setTextColor(Color.parseColor("#020007"));
                tv_makername.setTextColor(Color.parseColor("#020007"));
                tv_age_tag.setTextColor(Color.parseColor("#020007"));
                tv_age.setTextColor(Color.parseColor("#020007"));
                tv_issuedate_tag.setTextColor(Color.parseColor("#020007"));
                tv_issuedate.setTextColor(Color.parseColor("#020007"));
                tv_content_tag.setTextColor(Color.parseColor("#020007"));
                tv_content.setTextColor(Color.parseColor("#020007"));
                break;
            default:
                break;

        }

        btn_exit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                finish(true);
            }
        });
        priceBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // State 1 (not bought): the first tap only swaps in btnLoad, whose own listener
                // then starts the purchase or download.
                if (mBookState == 1) {
                    if (checkNetWork()) {
                        view.setVisibility(View.GONE);
                        btnLoad.setVisibility(View.VISIBLE);

                    }
                } else if (mBookState == 2) {
                    if (checkNetWork()) {

                        // State 2: the button is disabled while the download starts, the load flag
                        // feeds message 20, and mBookState is rebuilt from the new queue row.
                        view.setEnabled(false);
                        onClickDownload();
                        mIsFinish_Load = true;
                        refreshDownloadState();
                    }
                } else if (mBookState == 5) {
                    // State 5 opens the downloaded book; states 3 and 6 pause the download and
                    // state 4 resumes it, and each of these is followed by a rebuild from the
                    // queue.
                    todoOpenBook();
                } else if (mBookState == 3) {
                    if (checkNetWork()) {
                        todoPause();
                        refreshDownloadState();
                    }
                } else if (mBookState == 6) {
                    if (checkNetWork()) {
                        todoPause();
                        refreshDownloadState();
                    }
                } else if (mBookState == 4) {
                    if (checkNetWork()) {
                        todoDownload();
                        refreshDownloadState();
                    }
                }
            }
        });
        // Follows the same pause and resume rules as the price button, but the network check comes
        // first, and taps in states 1, 2 and 5 do nothing.
        mProgressParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkNetWork()) {
                    if (mBookState != 5) {
                        if (mBookState == 3) {
                            todoPause();
                            refreshDownloadState();
                        } else if (mBookState == 6) {
                            todoPause();
                            refreshDownloadState();
                        } else if (mBookState == 4) {
                            todoDownload();
                            refreshDownloadState();
                        }
                    }
                }
            }
        });

        // Any touch on the background undoes the btnLoad swap; returning false lets the touch go
        // on to other handlers.
        relative_bg.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (btnLoad.getVisibility() == View.VISIBLE) {
                    btnLoad.setVisibility(View.GONE);
                    priceBtn.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });

        // Kept for inflating the gallery cells in updateZazhiCol.
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        UiHelper.setTypeFace((TextView) findViewById(R.id.img_detail_publisher));
        UiHelper.setTypeFace(tv_publishername);
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_booksize_tag));
        UiHelper.setTypeFace(tv_booksize);
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_makername_tag));
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_makername));
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_age_tag));
        UiHelper.setTypeFace(tv_age);
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_issuedate_tag));
        UiHelper.setTypeFace(tv_issuedate);
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_content_tag));
        UiHelper.setTypeFace(tv_content);
        UiHelper.setTypeFace(priceBtn);
        UiHelper.setTypeFace(tv_progress_persent);
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_str_stop));
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_str_start));
        UiHelper.setTypeFace((TextView) findViewById(R.id.tv_str_wait));
    }

    /**
     * Makes the delete button visible and attaches a confirmation dialog whose confirm action runs
     * delBook.
     */
    private void showDeleteButton() {
        Button delBtn = (Button) findViewById(R.id.btn_delete);
        delBtn.setVisibility(View.VISIBLE);
        delBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisplayOnReloadDlg(getResources().getString(R.string.del_sure), DLG_DEL, getResources().getString(R.string.del));
            }
        });

        UiHelper.setTypeFace(delBtn);
    }

    /**
     * Needs the intent extras book_index and book_state; if getExtras returned null, the getInt
     * call below would fail.
     */
    private void initData() {

        mUpdateDatabase = new UpdateDatabase(this);
        mDownloadAndReadControler = ((MainApplication) this.getApplication()).getDownloadAndReadControler();
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookSummary(mOnDownloadLocalListener);

        mUser = getLoginUser();

        Intent in = getIntent();
        Bundle bundle = in.getExtras();
        // The page defaults to 0 when the extra is missing.
        mCurrentIndex = in.getIntExtra("page", 0);

        mIndex = bundle.getInt("book_index");

        List<Book> books = ((MainApplication) this.getApplication())
                .getLocalBooks(mCurrentIndex);

        // An out-of-range index finishes the activity and leaves mBook null, so onCreate stops
        // after this method.
        if (books != null && books.size() > mIndex) {
            mBook = books.get(mIndex);
            mBookId = mBook.getId();
        } else {
            finish();
        }

        // The first UI state comes from the caller rather than from the queue;
        // refreshDownloadState recomputes it later.
        mBookState = bundle.getInt("book_state");

        mBookDataControl = new BookDataControl(context);

        mSeriesBtnEnable = bundle.getBoolean("key_buy_series_button_state", false);

    }

    /**
     * Called from onCreate and again after a successful book request, so both steps must work
     * correctly when run more than once.
     */
    private void initContent() {
        initPrice();
        setDetailContent();
    }

    /**
     * 初始化价格
     */
    private void initPrice() {
        // A book counts as free only when its price string is exactly 0.00; a zero price written
        // any other way takes the paid branch here.
        DownloadQueue lo_queue = mBookDataControl.getDownloadQueueByBookid(mBook
                .getId());

        if (mBook.getPrice().equals("0.00")) {
            // 免费的，由于控价，也有可能为收费书籍
            int btnStrResID = getButtonStringResID(lo_queue, true, mBook.getPay_status());
            btnLoad.setText(getResources().getString(btnStrResID));

            String strPrice = getPriceString(true);
            priceBtn.setText(strPrice);
        } else {
            // 收费书籍
            int btnStrResID = getButtonStringResID(lo_queue, false, mBook.getPay_status());
            btnLoad.setText(getResources().getString(btnStrResID));

            String strPrice = getPriceString(false);
            priceBtn.setText(strPrice);
        }
        // Re-enabled on every call, which also undoes the disable applied when a download starts,
        // because refreshDownloadState reaches this method.
        priceBtn.setEnabled(true);
    }


    /**
     * Chooses btnLoad's label. Free books, and paid ones with pay_status 1, start with
     * prepare-load and others with buy; a queue row then overrides the label by its state. State 1
     * or 4 gives loading, 2 gives pause, and 5 gives loaded when pay_status is 1 and buy
     * otherwise; state 0 repeats the default, and unknown states keep it. Example: a free book
     * with a row in state 5 and pay_status 0 gets the buy label, and case 5 then falls through to
     * default, which only breaks.
     */
    private int getButtonStringResID(DownloadQueue lo_queue, boolean is_Free, int payStatus) {
        int btnStrResID = R.string.str_btn_buy;

        // 如果是免费的，显示加载
        if (is_Free) {
            btnStrResID = R.string.str_btn_prepare_load;
        }
        // 如果是收费的 并且 pay_status=1 同样显示加载
        else if (payStatus == 1) {
            btnStrResID = R.string.str_btn_prepare_load;
        }

        if (lo_queue == null) {
        } else {
            int state = lo_queue.getState();
            switch (state) {
                case 0: {
                    if (is_Free) {
                        btnStrResID = R.string.str_btn_prepare_load;
                    } else if (payStatus == 1) {
                        btnStrResID = R.string.str_btn_prepare_load;
                    } else {
                        btnStrResID = R.string.str_btn_buy;
                    }
                    break;
                }
                case 1:
                    btnStrResID = R.string.str_btn_loading;
                    break;
                case 2:
                    btnStrResID = R.string.str_btn_pause;
                    break;
                case 4:
                    btnStrResID = R.string.str_btn_loading;
                    break;
                case 5:
                    if (payStatus == 1) {
                        btnStrResID = R.string.str_btn_loaded;
                    } else {
                        btnStrResID = R.string.str_btn_buy;
                    }
                default: {
                    break;
                }
            }
        }
        return btnStrResID;
    }

    /**
     * Starts from the free or priced label, so a price of 12.00 gives 12.00 followed by the
     * currency string, and then lets mBookState 2 to 6 override it. States 3, 4 and 6 also switch
     * which of the start, stop and wait indicators is visible, so this call changes views as well
     * as returning a string.
     */
    private String getPriceString(boolean isFree) {
        String price;

        if (isFree) {
            price = getResources().getString(R.string.free_price);
        } else {
            price = mBook.getPrice() + getResources().getString(R.string.str_yuan);
        }
        if (mBookState == 2) {
            price = getResources().getString(R.string.str_btn_prepare_load);
        } else if (mBookState == 5) {
            price = getResources().getString(R.string.str_btn_open);
        } else if (mBookState == 3) {
            price = getResources().getString(R.string.str_btn_pause);
            showStopBtn();
        } else if (mBookState == 4) {
            price = getResources().getString(R.string.str_btn_continue_download);
            showStartBtn();
        } else if (mBookState == 6) {
            price = getResources().getString(R.string.str_btn_pause);
            showWaitBtn();
        }

        return price;
    }

    // 设置显示内容
    private void setDetailContent() {

        if (mBook != null) {
            mBookId = mBook.getId();
            if (mBook.getTotalSize() != null) {
                try {
                    // The size is shown in whole megabytes by integer division, so 3,670,016 bytes
                    // gives 3 MB, while anything under 1 MB leaves the previous text. A
                    // non-numeric size is caught and logged.
                    long size = Long.valueOf(mBook.getTotalSize()) / (1024 * 1024);
                    if (size > 0) {
                        tv_booksize.setText(String.valueOf(size) + " MB");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            //set buy btn's text
            boolean isBought = mUserDataControl.isBoughtBook(mUser.getUserId(), mBook.getId());
            // Both initPrice and this method set btnLoad's text, and whichever runs last wins:
            // this method wins in initContent, and initPrice wins in refresh.
            if (mBook.getPrice().equals("0.00") || isBought) {
                // 已经购买过的或者是免费的则在详情界面显示加载
                btnLoad.setText(getResources().getString(R.string.str_btn_prepare_load));
            } else {
                btnLoad.setText(getResources().getString(R.string.str_btn_buy));
            }


            // A new listener is attached on each call; for paid books, onClickBtn checks the
            // network a second time.
            btnLoad.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkNetWork()) {
                        onClickBtn(mBook);
                    }
                }
            });
            // 设置描述
            if (mBook.getDesc() == null) {
                tv_content.setVisibility(View.GONE);
            } else {
                tv_content.setVisibility(View.VISIBLE);
                tv_content.setText(mBook.getDesc());
            }


            // 设置出版商
            tv_publishername.setText(mBook.getPublisher());
            // 设置出版日期
            tv_issuedate.setText(mBook.getPubdate());
            // 设置年龄段

            if (!TextUtils.isEmpty(mBook.getAges())) {
                String temp = mBook.getAges();
                // A range such as 3~6 is shown as 3-6; an empty value leaves the previous text.
                tv_age.setText(temp.replace('~', '-'));
            }

            tv_title.setText(mBook.getName());
        }
        setAboutBookCover();
    }

    /**
     * Sizes and fills the large cover. Without a local path it shows the placeholder at once and
     * downloads on a worker, replacing the cover on the UI thread if the download succeeds; with a
     * local path it decodes the file and falls back to the placeholder when decoding fails.
     */
    private void setAboutBookCover() {
        int dstWidth = getResources().getDimensionPixelSize(
                R.dimen.bookdetail_book_width);

        if (mBook.getImagePathLocal() == null) {
            Drawable drawable = getResources().getDrawable(R.drawable.book_bg);
            BitmapDrawable bd = (BitmapDrawable) drawable;
            mBitmap = bd.getBitmap();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 下载失败了的话，则直接返回
                    if (!downloadBookCover()) {
                        return;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread; the cover is replaced only if a local path
                            // was recorded and the file decodes.
                            if (mBook.getImagePathLocal() != null) {
                                mBitmap = Utils.getLocalBitmap(mBook.getImagePathLocal());
                                if (mBitmap != null) {
                                    mBitmap = Utils.toRoundCorner(mBitmap, 8);
                                    Drawable j_drawable = new BitmapDrawable(
                                            getResources(), mBitmap);
                                    mBookCover.setBackground(j_drawable);
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            mBitmap = Utils.getLocalBitmap(mBook.getImagePathLocal());
            if (mBitmap == null) {
                Drawable drawable = getResources().getDrawable(R.drawable.book_bg);
                BitmapDrawable bd = (BitmapDrawable) drawable;
                mBitmap = bd.getBitmap();
            }

        }
        int tmp_h = getResources().getDimensionPixelSize(
                R.dimen.store_book_cell_top_space);
        int tmp_w = getResources().getDimensionPixelSize(
                R.dimen.store_book_cell_left_space);
        // 设置图片的长宽
        int dstHeight = mBitmap.getHeight() * dstWidth / mBitmap.getWidth();
        // dstHeight keeps the bitmap's aspect ratio at the fixed width, so a 600 by 800 bitmap at
        // width 300 gets a height of 400.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                dstWidth, dstHeight);
        lParams.topMargin = tmp_h;
        mBookCover.setLayoutParams(lParams);

        View book_side = findViewById(R.id.book_side);
        ViewGroup.LayoutParams params = book_side.getLayoutParams();

        // The book_side frame is the cover plus the top and left spacing, and its parent is padded
        // by half the left spacing.
        params.height = dstHeight + tmp_h;
        params.width = dstWidth + tmp_w;

        book_side.setLayoutParams(params);

        RelativeLayout relativeLayout = (RelativeLayout) book_side
                .getParent();
        relativeLayout.setPadding(tmp_w / 2, 0, 0, 0);

        mBitmap = Utils.toRoundCorner(mBitmap, 8);
        Drawable j_drawable = new BitmapDrawable(getResources(), mBitmap);
        try {
            mBookCover.setBackground(j_drawable);
        } catch (Exception e) {
            Logger.e(TAG, "请检查本地书籍封面是否存在");
        }
    }

    /**
     * Fast taps are ignored. A free book starts only when the queue has no row for it or a row
     * with id 0, so another tap on a queued free book does nothing. A paid book downloads when
     * pay_status is 1 and otherwise goes to purchase, and the load button is disabled once a
     * download starts.
     */
    private void onClickBtn(Book mBook) {
        if (!Utils.isFastClick()) {
            // 创建本地目录
            Utils.createFolder(Utils.LOCAL_PATH);
            // The price string must be non-null; here too, free means the exact string 0.00.
            String strPrice = mBook.getPrice();

            if (strPrice.equals("0.00")) {
                DownloadQueue lo_queue = mBookDataControl
                        .getDownloadQueueByBookid(mBook.getId());
                if (lo_queue == null || lo_queue.getId() == 0) {
                    onClickDownload();
                    btnLoad.setText(getResources().getString(
                            R.string.str_btn_loading));
                    btnLoad.setEnabled(false);
                    mIsFinish_Load = true;
                } else {
                    return;
                }
            } else {
                // 已购买 只下载
                if (mBook.getPay_status() == 1) {
                    onClickDownload();
                    btnLoad.setText(getResources().getString(
                            R.string.str_btn_loading));
                    btnLoad.setEnabled(false);
                    mIsFinish_Load = true;
                } else {
                    if (checkNetWork()) {
                        onClickBuy();
                    }
                }
            }
        }
    }

    /**
     * Only a logged-in user can buy; the purchase reports back through mTempHelperCallback, and
     * the book's series must be set because its id is read here.
     */
    private void onClickBuy() {
        if (Utils.isLogin(context)) {
            BuyHelper buyHelper = new BuyHelper(mContext, mBook.getId(), false, -1, mBook.getName(),
                    mBook.getPrice(), mBook.getPay_status(), null, mBook.getPublisherId(), mBook.getSeries().getId(), null);
            buyHelper.setTempHelperCallback(mTempHelperCallback);
            buyHelper.clickDownload();
        } else {
            String toast = getResources().getString(R.string.please_logon_buy_book);
            MyToast.toast(context, toast, Toast.LENGTH_LONG);
        }
    }

    /**
     * Also replaces mUserDataControl on each call, and setDetailContent then uses it; in
     * buyRunnable this happens on a worker thread.
     */
    private User getLoginUser() {
        mUserDataControl = new UserDataControl(this);
        User user = mUserDataControl.getLoginUser();// 登录用户
        return user;
    }

    /**
     * Without external storage only a toast is shown and no flag changes. Otherwise the count
     * update runs on a worker that sets mIsFinish_Http and sends 20, the application is told about
     * the download, and dealDownload queues or starts it.
     */
    private void onClickDownload() {


        if (!Utils.hasSdCard()) {
            String noCardStr = getResources().getString(R.string.no_sdcard);
            MyToast.toast(context, noCardStr, Toast.LENGTH_LONG);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    mUpdateDatabase.updateBookDownloadOrCollectionNum(mBook.getId(), 0);
                    mIsFinish_Http = true;
                    handler.sendEmptyMessage(20);
                }
            }).start();

            ((MainApplication) this.getApplication()).download(mBook.getId());

            // 添加队列或者启动下载
            dealDownload();
        }
    }

    /**
     * 处理下载图书 1.设置操作时间 2.删除之前已下载的图书（解压缩） 3.插入到下载队列中
     */
    private void dealDownload() {
        // Requires a remote file path of at least 87 characters, because the local folder is
        // LOCAL_PATH plus characters 71 to 86 of that path, an underscore and the book id. Any
        // earlier download at that folder is deleted on a worker, the new path is saved with the
        // book, and the new queue row decides whether the task starts now.
        mBook.setOperatetime(System.currentTimeMillis());
        // 存储路径
        String savePath = Utils.LOCAL_PATH + mBook.getFilePath().substring(71, 87) + "_"
                + mBook.getId();
        deleteDirectoryOrFile(savePath);
        mBook.setFilePathLocal(savePath);
        mBookDataControl.updateBookMsg(mBook, false);

        // 添加到下载队列中
        boolean canStart = addDownloadQueue(mBook.getId(), 4);

        // 启动
        if (canStart) {
            // Starts only when addDownloadQueue found no active row and the disk had room;
            // otherwise the row stays waiting or paused.
            Utils.getBookUUID(this, String.valueOf(mBook.getId()));
            mDownloadAndReadControler.startPackageDownloadTask(mBook.getId(), mBook.getFilePath());
        }
    }

    /**
     * Resumes a paused book without deleting its files, and the book's queue row must exist. A
     * full disk pauses every waiting row and records state 4 for those whose book is in this
     * page's list. Otherwise the row becomes active and the task starts when no other row is
     * active, or the book is queued again as waiting.
     */
    private void todoDownload() {
        // 点击就直接下载，上来就不把原来的删除掉
        // 首先判断当前有没有正在下载的图书
        boolean hasTask = hasDownloadTask();

        // 判断磁盘空间是否已满
        boolean result = Utils.isDiskFull(mBook.getTotalSize());

        // 如果磁盘满了话，则将所有等待中的任务置为暂停
        if (result) {
            MyToast.toast(getApplicationContext(), getResources().getString(R.string.str_disk_full), Toast.LENGTH_LONG);
            final List<DownloadQueue> lo_queue_list = mBookDataControl.getDownloadQueueListByState(4);
            for (int i = 0; i < lo_queue_list.size(); i++) {
                final DownloadQueue lo_queue = lo_queue_list.get(i);
                lo_queue.setState(2);
                mBookDataControl.addDownloadQueue(lo_queue);

                int index = getIndexByBookId(lo_queue.getBookid());
                if (index != -1) {
                    mUiChanged.put(index, 4);
                }
            }

        } else {
            // 当前没有任务的话，则允许下载
            if (!hasTask) {
                final DownloadQueue lo_queue = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
                lo_queue.setState(1);
                mBookDataControl.addDownloadQueue(lo_queue);

                // 启动
                Utils.getBookUUID(this, String.valueOf(mBook.getId()));
                mDownloadAndReadControler.startPackageDownloadTask(mBook.getId(), mBook.getFilePath());

                mUiChanged.put(mIndex, 3);
            }
            // 已有任务则置为等待
            else {
                prepareToDownload();
                mUiChanged.put(mIndex, 6);
            }
        }
    }

    /**
     * 由于添加至某个状态会覆盖原来数据，所以根据bookid 将其状态置为等待
     */
    private void prepareToDownload() {
        // The row must exist; it is deleted, its id is set to -1 and its state to 4, and then it
        // is added again.
        DownloadQueue lo_queue = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
        mBookDataControl.deleteDownloadQueue(lo_queue);
        lo_queue.setId(-1);
        lo_queue.setState(4);
        mBookDataControl.addDownloadQueue(lo_queue);
    }

    /**
     * 添加到下载队列中
     *
     * @param bookid 书的id
     * @param type   类型
     * @return 是否可以立即开始下载
     */
    private boolean addDownloadQueue(int bookid, int type) {
        // Builds a new row rather than reading the stored one. With disk space and no row in state
        // 1, it is saved as 1 and true is returned; with another active row it is saved as 4
        // (waiting) and false is returned; with a full disk it is saved as 2 (paused) and false is
        // returned. mUiChanged records 3, 6 or 4 to match.
        final DownloadQueue lo_queue = new DownloadQueue();
        lo_queue.setBookid(bookid);
        boolean result;

        final DownloadQueue lo_queue_1 = mBookDataControl.getDownloadQueueByState(1);

        boolean isDiskFull = Utils.isDiskFull(mBook.getTotalSize());

        if (isDiskFull) {
            // 设置为暂停
            lo_queue.setState(2);
            mUiChanged.put(mIndex, 4);
            result = false;
        } else {
            // 此条件不成立的情况-->1.当前有正在下载  2.已经点击了下载，在等待中
            if (lo_queue_1 == null) {
                // 设置为 "正在下载"
                lo_queue.setState(1);
                mUiChanged.put(mIndex, 3);
                result = true;
            } else {
                lo_queue.setState(4);
                mUiChanged.put(mIndex, 6);
                result = false;
            }

        }
        lo_queue.setType(type);
        mBookDataControl.addDownloadQueue(lo_queue);

        return result;
    }

    /**
     * When the path exists, deletion runs on a worker that then sets mIsFinish_File and sends 20.
     * Otherwise the flag is set at once with no message, so a later 20 from the other steps can
     * close the dialog.
     */
    private void deleteDirectoryOrFile(final String path) {
        final File destDir = new File(path);
        if (destDir.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (destDir.isDirectory()) {
                        Utils.deleteDirectory(path);
                    } else if (destDir.isFile()) {
                        Utils.deleteFile(path);
                    }
                    mIsFinish_File = true;
                    handler.sendEmptyMessage(20);
                }
            }).start();
        } else {
            mIsFinish_File = true;
        }
    }

    /**
     * The gallery in the message is used only for its id; the stored copy is read again to get the
     * local path that the download thread wrote. arg2 is the cell's tag, which equals its child
     * index because updateZazhiCol tags cells in the order it adds them, and failures such as a
     * missing cell are caught and logged.
     */
    private void updateBookCover(Message msg) {
        BookGallery artBookGallery = (BookGallery) msg.getData()
                .get("book_Gallery");
        artBookGallery = mBookDataControl.getGallerys(artBookGallery.getId());
        try {
            int tag = msg.arg2;
            // 通过tag获取对应的cell
            LinearLayout linearLayout = (LinearLayout) bookLinear.getChildAt(tag);
            ImageView bookCover = (ImageView) linearLayout.findViewById(R.id.iv_book_photo);

            int bookW = getResources().getDimensionPixelSize(R.dimen.bookdetail_book_width);
            // The thumbnail is decoded for a width 10 less than bookdetail_book_width with a 3:4
            // aspect ratio, so 160 gives 150 by 200.
            int bookH = (bookW - 10) * 4 / 3;
            mBitmap = Utils.getBitmapByPath(artBookGallery.getUrlLocalPath(), bookW - 10, bookH);

            bookCover.setImageBitmap(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether a network is active, showing a short toast when it is not.
     */
    private boolean checkNetWork() {
        boolean isNetWorkActive = InternetUtils.isNetworkActive(this);
        if (!isNetWorkActive) {
            String tip = getResources().getString(R.string.net_connection_err);
            MyToast.toast(context, tip, Toast.LENGTH_SHORT);
        }
        return isNetWorkActive;
    }

    /**
     * Requests the book on a worker and handles the result on the UI thread, skipping everything
     * if the activity has stopped in the meantime. Code 0 refills the content, loads the gallery
     * and starts the download after a purchase. Code 3 shows a dialog that returns the book id and
     * finishes. Any other code still loads the gallery from local data and shows a failure toast.
     */
    private void updateData() {
        mSafeThread = new Thread() {
            @Override
            public void run() {
                // The request receives mBook itself together with the logged-in user's id, and its
                // int result selects the branch below.
                final int stateBookMsg = mUpdateDatabase.requestSingleBook(mBook.getId(), mUser.getUserId(), mBook);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStop) {
                            // 表示请求成功
                            if (stateBookMsg == 0) {
                                initContent();
                                handler.post(getDataRunnable);

                                // 完成后，如果购买成功 则开始下载
                                if (mIsBuySuccess) {
                                    // Posted after the gallery task above, so the download starts
                                    // only after that task has run.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            priceBtn = (Button) findViewById(R.id.btn_price);
                                            priceBtn.setVisibility(View.VISIBLE);
                                            btnLoad.setVisibility(View.GONE);
                                            priceBtn.setEnabled(false);
                                            onClickDownload();
                                            mIsFinish_Load = true;
                                            //重新刷新下载按钮状态
                                            refreshDownloadState();
                                        }
                                    });
                                }
                            }
                            // 书籍已下架，提示后退出
                            else if (stateBookMsg == 3) {
                                handler.sendEmptyMessage(14);

                                AlertDialog.Builder tDialog = new AlertDialog.Builder(
                                        BookDetailActivity.this);

                                tDialog.setMessage(R.string.magazine_put_off);

                                tDialog.setCancelable(false);

                                tDialog.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Intent intent = new Intent();
                                                intent.putExtra("book_id",
                                                        mBookId);
                                                // setResult(0) followed by finish(false) keeps this
                                                // result, because finish(true) would replace it with
                                                // RESULT_OK and the change map.
                                                setResult(0, intent);
                                                finish(false);
                                            }
                                        });

                                tDialog.show();
                            }
                            // 这种情况下一般为网络异常
                            else {
                                if (!isStop) {
                                    handler.post(getDataRunnable);
                                    handler.sendEmptyMessage(14);
                                    MyToast.toast(context,
                                            getResources().getString(R.string.update_failed),
                                            Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }
                });
            }
        };

        mSafeThread.start();
    }


    /**
     * Rebuilds the gallery strip from the stored galleries, excluding the cover, with one inflated
     * cell per entry tagged with its index. Entries with a local file are decoded now; for the
     * rest, a worker downloads the image and, on success, sends message 16 two seconds later with
     * the cell index and the gallery. Each cell is given the current mBitmap, which stays the
     * placeholder copy until a local file has been decoded.
     */
    private void updateZazhiCol() {
        if (bookLinear != null) {
            // 移除所有的子view
            bookLinear.removeAllViews();

            int bookW = getResources().getDimensionPixelSize(R.dimen.bookdetail_book_width);

            Drawable drawable = getResources().getDrawable(R.drawable.book_bg);
            BitmapDrawable bd = (BitmapDrawable) drawable;

            // A copy, as onDestroy recycles mBitmap and the resource's bitmap is shared.
            mBitmap = bd.getBitmap().copy(bd.getBitmap().getConfig(), false);
            mBookGallerys = mBookDataControl.getBookGallerysWithoutBookCover(mBookId);


            //显示信息
            for (int i = 0; i < mBookGallerys.size(); i++) {
                final int index = i;
                final BookGallery artBookGallery = mBookGallerys.get(i);

                // Inflating with a null parent drops the cell root's layout_ attributes, so
                // addView gives it the strip's default params.
                LinearLayout linearLayout = (LinearLayout) (mInflater
                        .inflate(R.layout.about_book_cell, null));
                linearLayout.setTag(i);

                ImageView bookCover = (ImageView) linearLayout
                        .findViewById(R.id.iv_book_photo);


                bookLinear.addView(linearLayout);
                if (artBookGallery.getUrlLocalPath() == null) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (!mIsStop && !mIsStop && downloadBookCover(index)) {
                                Message msg = handler.obtainMessage();
                                msg.what = 16;
                                msg.arg2 = (Integer) linearLayout.getTag();

                                Bundle data = new Bundle();
                                if (mBookGallerys != null && mBookGallerys.size() > index) {
                                    data.putSerializable("book_Gallery", (Serializable) mBookGallerys.get(index));
                                }
                                msg.setData(data);

                                // onDestroy removes any message 16 still waiting in the queue.
                                handler.sendMessageDelayed(msg, 2000);
                            }
                        }
                    }).start();

                } else {


                    File file = new File(artBookGallery.getUrlLocalPath());
                    if (file.exists()) {
                        int bookH = (bookW - 10) * 4 / 3;
                        mBitmap = Utils.getBitmapByPath(artBookGallery.getUrlLocalPath(), bookW - 10, bookH);
                    }

                }

                try {
                    bookCover.setImageBitmap(mBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 下载封面【并更新到数据库】-->返回boolean的原因是，是不是要发送message来绘制图片，由boolean来说明有没有更新
    private boolean downloadBookCover() {

        // Returns true only after a download was saved and recorded. A missing local path gets a
        // new one under BOOK_COVER_SAVE_LOC_PATH, named by the text after the last slash, so
        // a/b/cover.png becomes cover.png. A recorded path whose file exists returns false without
        // downloading, an image path without a dot returns false at once, and download errors are
        // logged and leave the local path unchanged.
        boolean result = false;
        String urlpath = mBook.getImagePath();
        String savePath = mBook.getImagePathLocal();

        try {
            if (savePath == null) {
                int last = urlpath.lastIndexOf(".");
                if (last < 0) {
                    return result;
                }

                // 获得文件名字
                int capture = urlpath.lastIndexOf("/");
                String filename = urlpath.substring(capture + 1);

                savePath = InternetUtils.BOOK_COVER_SAVE_LOC_PATH + filename;

                InternetUtils.downloadFile(urlpath, savePath);

                mBook.setImagePathLocal(savePath);

                mBookDataControl.addBook(mBook);
                result = true;
            } else {
                File file = new File(savePath);
                if (!file.exists()) {
                    InternetUtils.downloadFile(urlpath, savePath);

                    mBook.setImagePathLocal(savePath);

                    mBookDataControl.addBook(mBook);
                    result = true;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "下载的封面不存在");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    // 下载 Gallery 并更新到数据库
    private boolean downloadBookCover(int index) {

        // Follows the same rules for the gallery entry at index. The dot is checked on the display
        // path, but the file is named after and fetched from the original path, and success
        // updates the stored gallery.
        boolean result = false;
        final BookGallery bookGallery = mBookGallerys.get(index);
        String urlpath = bookGallery.getOriginal_urlPath();
        String savePath = bookGallery.getUrlLocalPath();
        // 如果之前不存在，则存本地
        try {
            if (savePath == null) {
                // 获取后缀
                int last = bookGallery.getUrlPath().lastIndexOf(".");
                if (last < 0) {
                    Logger.e(TAG, "后缀名截取失败！ " + bookGallery.getUrlPath());
                    return result;
                }

                // 获得文件名字
                int capture = urlpath.lastIndexOf("/");
                String filename = urlpath.substring(capture + 1);

                savePath = InternetUtils.BOOK_GALLERY_COVER_SAVE_LOC_PATH + filename;

                InternetUtils.downloadFile(urlpath, savePath);


                bookGallery.setUrlLocalPath(savePath);
                mBookDataControl.updateBookGallery(bookGallery);
                result = true;
            } else {
                File file = new File(savePath);
                if (!file.exists()) {
                    InternetUtils.downloadFile(urlpath, savePath);
                    bookGallery.setUrlLocalPath(savePath);
                    mBookDataControl.updateBookGallery(bookGallery);
                    result = true;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "下载的封面不存在:" + urlpath);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs after a state change; initPrice comes after setDetailContent here, so the queue-based
     * btnLoad label is the one kept.
     */
    private void refresh() {
        setDetailContent();
        initPrice();

        initProgressView();
    }

    /**
     * Rebuilds mBookState from the queue row and then redraws. A book that is neither paid for nor
     * free is state 1. Otherwise no row, or a row in state 0, gives 2, and row states 1, 4, 2, 6
     * and 5 give 3, 6, 4, 4 and 5. Free here means the price parses to 0, so both 0 and 0.00
     * count, and any other row state keeps the previous mBookState.
     */
    private void refreshDownloadState() {
        DownloadQueue lo_queue = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
        if (mBook.getPay_status() == 1 || Float.valueOf(mBook.getPrice()) == 0) {

            if (lo_queue == null) {
                mBookState = 2; // 未下载
            } else {
                int state = lo_queue.getState();
                if (state == 0) {
                    mBookState = 2;
                } else if (state == 5) {
                    mBookState = 5;
                } else if (state == 1) {
                    mBookState = 3;
                } else if (state == 4) {
                    mBookState = 6;
                } else if (state == 2) {
                    mBookState = 4;
                } else if (state == 6) {
                    mBookState = 4;
                }
            }
        } else {
            mBookState = 1;
        }

        refresh();
    }

    /**
     * isStop is cleared here and set in onStop; the posted background tasks check it before
     * touching views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
        UiHelper.setCurrentActivity(this);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Paired with the application's quit call in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((MainApplication) getApplicationContext()).startUp();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ((MainApplication) getApplicationContext()).quit();

        isStop = true;

    }

    /**
     * 释放图片资源
     */
    private void releaseResource() {
        // Recycles view backgrounds and images by id; it is called only from onDestroy.
        Utils.viewBackgroundImageRecycle(this, R.id.btn_exit);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_load);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_load);
        Utils.viewBackgroundImageRecycle(this, R.id.relative_bg);
        Utils.recycleImage(this, R.id.book_side);
        Utils.recycleImage(this, R.id.zazhi_cover);
    }

    /**
     * mIsStop is set first so that gallery workers and pending 16 messages stop updating the
     * strip. The cleanup is wrapped in try because bookLinear is still null when onCreate returned
     * early without a book.
     */
    @Override
    protected void onDestroy() {
        // 停止所有线程

        mIsStop = true;

        try {
            handler.sendEmptyMessage(14);

            handler.removeMessages(16);

            if (isRegisterPackageInstallationListener) {
                unregisterReceiver(mPackageInstallationListener);
            }

            bookLinear.removeAllViews();

            for (int i = 1; i < bookLinear.getChildCount(); i++) {
                ImageView childImg = (ImageView) bookLinear.getChildAt(i);

                Bitmap bitmap = ((BitmapDrawable) childImg.getDrawable())
                        .getBitmap();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                childImg.setImageDrawable(null);
            }
            bookLinear = null;

            if (mBookGallerys != null) {
                mBookGallerys.clear();
                mBookGallerys = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        // Backgrounds are released here, not in onStop, as the activity may return through
        // onStart.
        releaseResource();
        super.onDestroy();
    }

    /**
     * Opens the downloaded folder in the reader with request code 4 after saving the open time,
     * and mBook's local path must be set. When the user has a named account and a first bookmark
     * other than chapter 0 page 1, the user is asked whether to continue there; otherwise reading
     * starts at chapter 0 page 1.
     */
    private void todoOpenBook() {

        File folder = new File(mBook.getFilePathLocal());

        if (!folder.exists()) {
            MyToast.toast(getApplicationContext(), getResources().getString(R.string.str_file_not_found), Toast.LENGTH_LONG);
        } else {
            mBook.setOperatetime(System.currentTimeMillis());
            mBookDataControl.updateBookMsg(mBook, false);

            Intent intent = new Intent(this, BookEngine.class);

            String uuid = Utils.getBookUUID(this, String.valueOf(mBook.getId()));
            intent.putExtra("key", uuid);
            intent.putExtra("isDownloadSee", false);
            intent.putExtra("bookRootPath", mBook.getFilePathLocal() + "/");
            intent.putExtra("bookId", mBook.getId());
            intent.putExtra("catId", mBook.getCateId());
            intent.putExtra("url", mBook.getFilePath());
            intent.putExtra("seriesId", 55);
            intent.putExtra("is_automatic_page", 1);
            intent.putExtra("shopId", 0);

            Logger.d(TAG, "打开书籍的本地路径 = " + mBook.getFilePathLocal() + "/");

            int orientation = 0;
            // Orientation 1 is vertical, 2 is horizontal and 3 is both, and an empty value or any
            // other number falls back to vertical; a non-numeric value would throw from
            // Integer.valueOf.
            if (!TextUtils.isEmpty(mBook.getOrientation())) {
                orientation = Integer.valueOf(mBook.getOrientation());
            }
            if (orientation == 1) {
                intent.putExtra("orientation", "vertical");
            } else if (orientation == 2) {
                intent.putExtra("orientation", "horizontal");
            } else {
                if (orientation == 3) {
                    intent.putExtra("orientation", "both");
                } else {
                    intent.putExtra("orientation", "vertical");
                }
            }

            // userId stays -1 when no user is logged in, and it is still sent to the reader.
            int userId = -1;
            if (mUser != null) {
                userId = mUser.getUserId();
                if (mUser.getName() != null && !"".equals(mUser.getName())) {
                    ArrayList<Bookmark> bookmarks = Utils.loadBookMarkData(context, userId, mBook.getId());
                    if (bookmarks != null && !bookmarks.isEmpty()) {
                        Bookmark bookmark = bookmarks.get(0);
                        if (!(bookmark.chapterIndex == 0 && bookmark.pageIndex == 1)) {
                            intent.putExtra("userId", userId);
                            showContinueReadDialog(intent, bookmark);
                            return;
                        }
                    }
                }
            }
            intent.putExtra("userId", userId);
            // 跳入阅读
            ((MainApplication) getApplicationContext()).stopPlayMusic();
            this.getMainApplication().turnToPage(mBook.getId(), 0, 1);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Both buttons close the dialog, stop the music and start the reader with request 4; Sure adds
     * the bookmark's chapter and page, while Cancel opens at chapter 0 page 1.
     */
    private void showContinueReadDialog(final Intent in, final Bookmark bookmark) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.show();
        dialog.setContentView(R.layout.dialog_continue_read);
        Button btnSure = (Button) dialog.findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                in.putExtra("chapterIndex", bookmark.chapterIndex);
                in.putExtra("pageIndex", bookmark.pageIndex);
                // 跳入阅读
                ((MainApplication) getApplicationContext()).stopPlayMusic();
                getMainApplication().turnToPage(mBook.getId(), bookmark.chapterIndex, bookmark.pageIndex);
                startActivityForResult(in, 4);
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 跳入阅读
                ((MainApplication) getApplicationContext()).stopPlayMusic();
                getMainApplication().turnToPage(mBook.getId(), 0, 1);
                startActivityForResult(in, 4);
            }
        });


        UiHelper.setTypeFace(btnSure);
        UiHelper.setTypeFace(btnCancel);
        UiHelper.setTypeFace((TextView) dialog.findViewById(R.id.btn_title));

    }

    /**
     * 将当前下载的图书设置为暂停
     */
    private void todoPause() {
        // The row must exist. After pausing, if no row is still active, downloadNextBook starts
        // the first waiting book.
        final DownloadQueue lo_queue = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
        lo_queue.setState(2);
        mUiChanged.put(mIndex, 4);
        mBookDataControl.addDownloadQueue(lo_queue);

        mDownloadAndReadControler.pausePackageDownloadTask(mBook.getId(), mBook.getFilePath());

        boolean hasTask = hasDownloadTask();
        if (!hasTask) {
            downloadNextBook();
        }
    }

    /**
     * 当前是否有下载任务
     *
     * @return true--->有 false--->无
     */
    private boolean hasDownloadTask() {
        // A download counts as active when any queue row is in state 1.
        DownloadQueue existTask = mBookDataControl.getDownloadQueueByState(1);
        return existTask != null;
    }

    /**
     * Takes the first waiting row, which starts only if its book is in this page's local list. A
     * full disk instead pauses every waiting row and records state 4 for the listed ones;
     * otherwise the row becomes active and its task starts.
     */
    private void downloadNextBook() {
        List<DownloadQueue> queue_list = mBookDataControl.getDownloadQueueListByState(4);
        if (queue_list != null && queue_list.size() > 0) {

            DownloadQueue lo_queue = queue_list.get(0);
            int nextBookId = lo_queue.getBookid();

            Object[] indexAndBook = getIndexAndBookByBookId(nextBookId);
            int index = (Integer) indexAndBook[0];
            // 存在于书架上的，才进行下载
            if (index != -1) {
                Book book_next = (Book) indexAndBook[1];
                boolean result = Utils.isDiskFull(book_next.getTotalSize());
                if (result) {
                    MyToast.toast(getApplicationContext(), getResources().getString(R.string.str_disk_full), Toast.LENGTH_LONG);
                    // 将所有等待中的任务置为暂停
                    for (int i = 0; i < queue_list.size(); i++) {
                        final DownloadQueue queue = queue_list.get(i);
                        queue.setState(2);
                        mBookDataControl.addDownloadQueue(queue);

                        int index_2 = getIndexByBookId(queue.getBookid());
                        if (index_2 != -1) {
                            mUiChanged.put(index_2, 4);
                        }
                    }
                } else {
                    lo_queue.setState(1);
                    mBookDataControl.addDownloadQueue(lo_queue);

                    // 启动
                    Utils.getBookUUID(this, String.valueOf(nextBookId));
                    mDownloadAndReadControler.startPackageDownloadTask(nextBookId, book_next.getFilePath());

                    mUiChanged.put(index, 3);
                }
            }
        }
    }

    /**
     * 根据bookId 查询下一本书的index
     *
     * @param bookId
     * @return objects[0] 存储下标-->默认值为-1-->为-1表示没有找到对应的   object[1]存储book对象,只有下标不为-1时才有用，否则为空
     */
    private Object[] getIndexAndBookByBookId(int bookId) {
        // Defaults to {-1, null}, and the search stops at the first matching id.
        Object[] objects = new Object[]{-1, null};

        List<Book> books = getMainApplication().getLocalBooks(mCurrentIndex);

        for (int i = 0; books != null && i < books.size(); i++) {
            if (bookId == books.get(i).getId()) {
                objects[0] = i;
                objects[1] = books.get(i);
                break;
            }
        }

        return objects;
    }

    /**
     * 根据bookId 查询下一本书的index
     *
     * @param bookId
     * @return -1表示没有找到对应的   否则为找到
     */
    private int getIndexByBookId(int bookId) {
        List<Book> books = getMainApplication().getLocalBooks(mCurrentIndex);

        for (int i = 0; books != null && i < books.size(); i++) {
            if (bookId == books.get(i).getId()) {
                return i;
            }
        }

        return -1;
    }


    private MainApplication getMainApplication() {
        return (MainApplication) this.getApplication();
    }

    /**
     * A plain finish call, including the one in initData, goes through finish(true), so the caller
     * receives the result map.
     */
    @Override
    public void finish() {
        finish(true);
    }

    private void finish(boolean isNeedSendResult) {
        finish(isNeedSendResult, false);
    }

    /**
     * Clears the local listener field and the summary-screen listener set in initData.
     */
    private void finish(boolean isNeedSendResult, boolean is_series) {
        mOnDownloadLocalListener = null;
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookSummary(null);
        if (isNeedSendResult) {
            Intent intent = new Intent();
            intent.putExtra("book_id", mBookId);
            // The HashMap is stored in the intent as a Serializable; key_buy_series is false on
            // every path shown here.
            intent.putExtra("uiChangedMap", mUiChanged);
            intent.putExtra("key_buy_series", is_series);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * Each of these three methods shows one of the start, stop and wait indicators and hides the
     * other two; getPriceString picks which one.
     */
    private void showStartBtn() {
        View start_parent = findViewById(R.id.parent_btn_start);
        View stop_parent = findViewById(R.id.parent_btn_stop);
        View wait_parent = findViewById(R.id.parent_btn_wait);


        start_parent.setVisibility(View.VISIBLE);
        stop_parent.setVisibility(View.GONE);
        wait_parent.setVisibility(View.GONE);
    }

    private void showStopBtn() {
        View start_parent = findViewById(R.id.parent_btn_start);
        View stop_parent = findViewById(R.id.parent_btn_stop);
        View wait_parent = findViewById(R.id.parent_btn_wait);

        start_parent.setVisibility(View.GONE);
        stop_parent.setVisibility(View.VISIBLE);
        wait_parent.setVisibility(View.GONE);
    }

    private void showWaitBtn() {
        View start_parent = findViewById(R.id.parent_btn_start);
        View stop_parent = findViewById(R.id.parent_btn_stop);
        View wait_parent = findViewById(R.id.parent_btn_wait);


        start_parent.setVisibility(View.GONE);
        stop_parent.setVisibility(View.GONE);
        wait_parent.setVisibility(View.VISIBLE);
    }

    /**
     * The total size is taken in whole megabytes, and the current size is derived from the
     * percent. For example, 52,428,800 bytes at 45 gives 22M/50M, since 50 times 45 divided by 100
     * truncates to 22. The book's total size must be numeric.
     */
    private void setPercentText(int percent) {
        mProgress.setProgress(percent);
        long totalSize = Long.valueOf(mBook.getTotalSize()) / (1024 * 1024);
        long currentSize = (totalSize * percent) / 100;

        String showText = currentSize + UNIT_M + "/" + totalSize + UNIT_M;

        tv_progress_persent.setText(showText);
    }

    /**
     * 显示重新载入dlg
     */
    public void onDisplayOnReloadDlg(String content, int performOpera, String title) {

        // Only the confirm button attaches the dismiss listener, so cancelling changes nothing. On
        // confirm the chosen action runs, and then the dismiss records state 2 for this index and
        // rebuilds mBookState.
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.show();
        dialog.setContentView(R.layout.dialog_reload);
        Button btnSure = (Button) dialog.findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mUiChanged.put(mIndex, 2);
                        refreshDownloadState();
                    }
                });
                switch (performOpera) {
                    case DLG_REDOWNLOAD:
                        reloadBook();
                        break;

                    case DLG_DEL:
                        delBook();
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        UiHelper.setTypeFace(btnSure);
        UiHelper.setTypeFace(btnCancel);
        UiHelper.setTypeFace((TextView) dialog.findViewById(R.id.btn_title));
    }


    /**
     * Clears the book's local download data and every queue row for it, removes the controller's
     * task and then starts the task again.
     */
    private void reloadBook() {


        // 图书具图书当前的下载情况相关的内容初始化
        mBook.setDecompressingFilesSize(null);
        mBook.setFilePathLocal(null);
        mBook.setCurrentSize("0");
        mBookDataControl.updateBookMsg(mBook, false);


        // 删除数据库中的该图书的所有下载队列
        ArrayList<DownloadQueue> queue_list = mBookDataControl.getDownloadQueueListByBookid(mBook.getId());
        if (queue_list != null && queue_list.size() > 0) {
            for (DownloadQueue queue : queue_list) {
                mBookDataControl.deleteDownloadQueue(queue);
            }
        }
        // 首先删除下载
        mDownloadAndReadControler.removePackageDownloadTask(mBook.getId(), mBook.getFilePath());

        //直接开启下载，并启动队列
        Utils.getBookUUID(this, String.valueOf(mBook.getId()));
        mDownloadAndReadControler.startPackageDownloadTask(mBook.getId(), mBook.getFilePath());
    }

    /**
     * 删除数据
     */
    private void delBook() {
        // 首先删除下载
        mDownloadAndReadControler.removePackageDownloadTask(mBook.getId(), mBook.getFilePath());

        // 将图书从书栈中删除
        mBook.setBooshelfBook(-1);
        // The book is taken off the shelf with -1 and its size is reset. Bookmarks are removed
        // only for a user id other than -1, and if nothing is downloading afterwards the next
        // waiting book starts.
        mBook.setCurrentSize("0");
        mBookDataControl.updateBookMsg(mBook, false);

        // 删除数据库中的该图书的所有下载队列
        ArrayList<DownloadQueue> queue_list = mBookDataControl.getDownloadQueueListByBookid(mBook.getId());
        if (queue_list != null && queue_list.size() > 0) {
            for (DownloadQueue queue : queue_list) {
                mBookDataControl.deleteDownloadQueue(queue);
            }
        }

        // 删除所有书签信息
        int userId = mUser.getUserId();
        if (userId != -1) {
            deleteAllBookmark(mBook.getId(), userId);
        }

        // 首先判断当前有没有正在下载的图书
        boolean hasTask = hasDownloadTask();
        if (!hasTask) {
            downloadNextBook();
        }
    }

    @SuppressWarnings("unchecked")
    private void deleteAllBookmark(int bookID, int userId) {
        // Loads every bookmark of the user and deletes those whose book id matches.
        ArrayList<Bookmark> bookmarklist = Utils.loadBookMarkData(this, userId);

        for (int i = 0; i < bookmarklist.size(); i++) {
            Bookmark bookmark = bookmarklist.get(i);
            if (bookID == bookmark.bookId) {
                Utils.deleteBookmark(this, bookmark);
            }
        }
    }

    /**
     * Whatever the request code, the reading session is ended and this screen closes with its
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getMainApplication().quitRead();
        finish(true);
    }
}
