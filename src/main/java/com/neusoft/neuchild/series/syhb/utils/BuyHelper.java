/*
 * Buys and downloads either one book or a book bundle. clickDownload checks SD card and network,
 * refreshes the goods from the server on a worker thread, then downloads right away if the goods
 * are free, already paid or just bought; otherwise it asks the server whether they are paid and,
 * if not, offers a WeChat payment dialog. After payment, mOnPayListener checks the result with the
 * server, records each purchase and refreshes the database through updateData, which starts the
 * download. Worker threads reach the UI only through two handlers: handler (main looper; codes 13,
 * 14, 23, 25, 1000) and mPayHandler (payment result dialogs). mGoodsId, mBook, mBookPackage,
 * mPayStatus and mIsBuySuccess are shared between these threads.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.activity.MainApplication;
import com.neusoft.neuchild.series.syhb.common.SafeThread;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookPackage;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.syhb.wecharpay.PayHandler;
import com.neusoft.neuchild.series.syhb.wecharpay.WecharPay;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 购买情况的帮助类
 */

public class BuyHelper {
	/**
	 * Returned unchanged by getSignType().
	 */
	private static final String SIGN_TYPE = "sign_type=\"RSA\"";
	private final Context mContext;

	private final BookDataControl mBookDataControl;

	private final UpdateDatabase mUpdateDatabase;

	private final DownloadAndReadControler mDownloadAndReadControler;

	private final User mUser;

	/**
	 * Never null: when the caller passes null, a no-op adapter with zero items is used, so
	 * DownloadHelper and the confirm dialog always get an adapter.
	 */
	private final BaseAdapter mCallBackAdapter;

	private final int mBundleId;

	private final String mName;

	private final String mPrice;

	private int mPayStatus;

	private TempHelperCallback mTempHelperCallback;

	private final int mPublisherId;

	private final int mSeriesId;

	private DownloadHelper mDownloadHelper;

	/**
	 * Set to true only in onPayComplate after is_paid returns 0; the download paths then skip the
	 * paid check.
	 */
	private boolean mIsBuySuccess = false;

	private BookPackage mBookPackage;

	private String tradeStatus;
	@SuppressLint("HandlerLeak")
	private final Handler mPayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9000:
				BaseHelper.showDialog(mContext, mContext.getResources().getString(R.string.pay_hint), mContext
						.getResources().getString(R.string.pay_succeed), R.drawable.infoicon);
				break;
			case 4006:
				BaseHelper.showDialog(mContext, mContext.getResources().getString(R.string.pay_hint), mContext
						.getResources().getString(R.string.pay_failed), R.drawable.infoicon);
				break;
			case 6001:
				break;
			case -2:
				BaseHelper.showDialog(mContext, mContext.getString(R.string.pay_hint),
						mContext.getString(R.string.buy_failed), R.drawable.infoicon);
				break;
			case 6002:
				BaseHelper.showDialog(mContext, mContext.getResources().getString(R.string.pay_hint),
						mContext.getResources().getString(R.string.net_error), R.drawable.infoicon);
				break;
			case 9002:
				// 9002 also closes the wait dialog, because the failing path can leave it open.
				UiHelper.dismissWaitDialog();
				BaseHelper.showDialog(mContext, mContext.getString(R.string.pay_hint),
						mContext.getString(R.string.buy_failed_sys), R.drawable.infoicon);
				break;
			default:
				BaseHelper.showDialog(mContext, mContext.getResources().getString(R.string.pay_hint), mContext
						.getResources().getString(R.string.buy_failed_code)
						+ tradeStatus, R.drawable.infoicon);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private PayHandler.OnPayListener mOnPayListener = new PayHandler.OnPayListener() {

		@Override
		public void onPayComplate(int resultCode) {
			// The server checks block, so they run off the UI thread and report back only through
			// the two handlers.
			new Thread(new Runnable() {
				@Override
				public void run() {
					int id = -1;
					// A bundle is checked by its goods id, as it was ordered, or -1 if the package
					// was never loaded; a single book by mBook's id.
					if (mIsBundle) {
						if (mBookPackage != null) {
							id = mBookPackage.getGoods_id();
						}
					} else {
						id = mBook.getId();
					}
					// 0 means paid. -2 and any other code become failure dialogs. The other
					// callers treat -8 as not yet paid.
					int result = mUpdateDatabase.is_paid(mUser.getUserId(), id + "", null, null, null);
					if (result == 0) {
						mIsBuySuccess = true;
						if (mIsBundle) {
							if (mBookPackage != null) {
								List<Book> books = mBookPackage.getBooks();
								for (Book book : books) {
									((MainApplication) mContext.getApplicationContext()).purchase(book.getId(),
											Float.valueOf(book.getPrice()), book.getPublisherId(),
											book.getSeries() == null ? -1 : book.getSeries().getId());
								}
							}
							int state = mUpdateDatabase.getPurchasedInfo(mGoodsId, mUser.getUserId());
							if (state == 0) {
								updateData();
								jumpShareView();
								mPayHandler.sendEmptyMessage(9000);
							} else {
								dismissWaitingDialog();
								mPayHandler.sendEmptyMessage(4006);
							}
						} else {
							((MainApplication) mContext.getApplicationContext()).purchase(mGoodsId,
									Float.valueOf(mPrice), mPublisherId, mSeriesId);
							// Refreshes the user's book list. getBuyInfo runs whether or not this
							// succeeds.
							int state = mUpdateDatabase.requestUserBook(mUser.getUserId(), -1, -1, null);
							if (state == 0) {
								updateData();
							} else {
								dismissWaitingDialog();
							}
							getBuyInfo();
						}
					} else if (-2 == result) {
						mPayHandler.sendEmptyMessage(-2);
					} else {
						mPayHandler.sendEmptyMessage(9002);
					}
				}
			}).start();
		}

		@Override
		public void onOrderComplate() {
			dismissWaitingDialog();
		}

		@Override
		public void onOrderStart() {
			showWaitingDialog();
		}
	};

	/**
	 * Decides which branch every step takes: bundle (mBookPackage, mBundleId) or single book
	 * (mGoodsId, mBook).
	 */
	private final boolean mIsBundle;

	/**
	 * For bundles this is replaced by the package goods id once the package is loaded.
	 */
	private int mGoodsId;

	private Book mBook;

	private Dialog mDialogBuyMode = null;

	/**
	 * 购买
	 */
	private View.OnClickListener linearOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Utils.playMusic(mContext);
			// The choice dialog is closed before payment starts. Only the WeChat option is
			// handled.
			mDialogBuyMode.dismiss();
			switch (view.getId()) {
			case R.id.linear_buy_mode_3:
				payByWeChat();
				break;
			}
		}
	};

	public interface TempHelperCallback {
		public void callback(int tag, Bundle data);
	}

	/**
	 * context is cast to Activity, so it must be one. mUser is the logged-in user, read once here
	 * and reused for every server call.
	 */
	public BuyHelper(Context context, int goodsId, boolean isBundle, int bundleId, String name, String price,
			int payStatus, BaseAdapter callBackAdapter, int publisherId, int seriesId) {
		mContext = context;
		mGoodsId = goodsId;
		mIsBundle = isBundle;

		mBookDataControl = new BookDataControl(mContext);
		mUpdateDatabase = new UpdateDatabase(mContext);
		mDownloadAndReadControler = ((MainApplication) ((Activity) mContext).getApplication())
				.getDownloadAndReadControler();
		mUser = new UserDataControl(mContext).getLoginUser();
		if (callBackAdapter != null) {
			mCallBackAdapter = callBackAdapter;
		} else {
			mCallBackAdapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return null;
				}

				@Override
				public long getItemId(int index) {
					return 0;
				}

				@Override
				public Object getItem(int index) {
					return null;
				}

				@Override
				public int getCount() {
					return 0;
				}
			};
		}
		mBundleId = bundleId;
		mName = name;
		mPrice = price;
		mPayStatus = payStatus;
		mPublisherId = publisherId;
		mSeriesId = seriesId;
		mDownloadHelper = new DownloadHelper(mContext, mCallBackAdapter, null);
	}

	/**
	 * Same as the other constructor, except that downloadStateChangeListener is passed to
	 * DownloadHelper instead of null.
	 */
	public BuyHelper(Context context, int goodsId, boolean isBundle, int bundleId, String name, String price,
			int payStatus, BaseAdapter callBackAdapter, int publisherId, int seriesId,
			DownloadStateChangeListener downloadStateChangeListener) {
		mContext = context;
		mGoodsId = goodsId;
		mIsBundle = isBundle;

		mBookDataControl = new BookDataControl(mContext);
		mUpdateDatabase = new UpdateDatabase(mContext);
		mDownloadAndReadControler = ((MainApplication) ((Activity) mContext).getApplication())
				.getDownloadAndReadControler();
		mUser = new UserDataControl(mContext).getLoginUser();
		if (callBackAdapter != null) {
			mCallBackAdapter = callBackAdapter;
		} else {
			mCallBackAdapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return null;
				}

				@Override
				public long getItemId(int index) {
					return 0;
				}

				@Override
				public Object getItem(int index) {
					return null;
				}

				@Override
				public int getCount() {
					return 0;
				}
			};
		}
		mBundleId = bundleId;
		mName = name;
		mPrice = price;
		mPayStatus = payStatus;
		mPublisherId = publisherId;
		mSeriesId = seriesId;
		mDownloadHelper = new DownloadHelper(mContext, mCallBackAdapter, downloadStateChangeListener);
	}

	/**
	 * Passes the same callback on to DownloadHelper, so tag messages from both helpers reach one
	 * receiver.
	 */
	public void setTempHelperCallback(TempHelperCallback tempHelperCallback) {
		this.mTempHelperCallback = tempHelperCallback;
		mDownloadHelper.setTempHelperCallback(mTempHelperCallback);
	}

	/**
	 * 微信支付入口
	 * 
	 * */
	private void payByWeChat() {
		// ////////////////////////交易埋点开始 Start///////////////////////////////
		Map<String, String> map = new HashMap<String, String>();
		// Needs mBookPackage (bundle) or mBook (single book), which the path that showed the buy
		// dialog loads first.
		map.put("bookName", mIsBundle ? mBookPackage.getName() : mBook.getName());
		map.put("bookPrice", mIsBundle ? mBookPackage.getPrice() : mBook.getPrice());

		TCAgent.onEvent(mContext, "PurchaseBookAnalytics", "PurchaseBookAnalytics", map);
		// ////////////////////////交易埋点结束 end///////////////////////////////

		PayHandler.getInstance().setPayListener(mOnPayListener);

		WecharPay pay = new WecharPay(mContext);
		pay.pay(mUser.getUserId(), mGoodsId);
	}

	String getSignType() {
		return SIGN_TYPE;
	}

	/**
	 * 购买成功后，更新数据库操作
	 */
	private void updateData() {
		// 更新数据库
		SafeThread thread = new SafeThread() {

			public void run() {
				// SafeThread's cancel flag is checked once, before any work starts.
				if (!isCancel()) {
					if (!mIsBundle) { // 当更新单本书信息时：
						final int stateBookMsg = mUpdateDatabase.requestSingleBook(mGoodsId, mUser.getUserId());

						// The outcome is posted to mPayHandler's thread. The nested post queues
						// the download behind the current message instead of running it inline.
						mPayHandler.post(new Runnable() {
							@Override
							public void run() {
								if (stateBookMsg == 0) {
									if (mIsBuySuccess) {
										mPayHandler.post(new Runnable() {
											@Override
											public void run() {
												todoClickDownLoadSingleBook();
											}
										});
									}
								} else if (stateBookMsg == 3) {
									AlertDialog.Builder tDialog = new AlertDialog.Builder(mContext);
									tDialog.setMessage(R.string.magazine_put_off);
									tDialog.setCancelable(false);
									tDialog.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
									tDialog.show();
								} else {
									showToast(R.string.update_failed);
								}
							}
						});

					} else {// 当更新一系列的图书信息时：
						List<Book> books = mBookPackage.getBooks();
						mBookPackage.setPay_status(1);
						// On mobile data the user confirms the bundle download in a dialog;
						// otherwise each book is queued directly.
						if (Utils.isMobileConnecting(mContext.getApplicationContext())) {
							dismissWaitingDialog();
							UiHelper.showConfirmDownloadDialog(books, true, false, mDownloadAndReadControler,
									mBookDataControl, mUpdateDatabase, mContext.getApplicationContext(),
									mCallBackAdapter, Utils.getBookType(false), mUser.getUserId());
						} else {
							if (books != null) {
								for (int i = 0; i < books.size(); i++) {
									Book tempBook = books.get(i);
									Book book = mBookDataControl.getBookMsg(tempBook.getId());
									// The package's Book objects take their file path from the
									// locally stored record for the current book type before being
									// queued.
									tempBook.setFilePath(book.getFilePathByType(Utils.getBookType(false)));
									DownloadUtils.todoDownload(tempBook, mBookDataControl, mUpdateDatabase,
											mContext.getApplicationContext(), mDownloadAndReadControler,
											Utils.getBookType(false), mUser.getUserId());
								}
							}
						}
						dismissWaitingDialog();
					}

					// Sends tag 3 with no data to mTempHelperCallback on the main thread, for
					// bundles and single books alike.
					handler.sendMessage(handler.obtainMessage(1000, 3, -1, null));
				}
			}
		};

		thread.start();
	}

	/**
	 * Works from the local record, so it needs a successful requestSingleBook first. A
	 * NullPointerException anywhere inside is caught and only logged.
	 */
	private void todoClickDownLoadSingleBook() {
		try {
			final Book book = mBookDataControl.getBookForId(mGoodsId);
			if (book != null) {
				mPayStatus = Integer.valueOf(book.getPay_status());
				// Example: price "0.00" with pay status 0 downloads without an analytics event;
				// pay status 1 logs the event and then downloads; anything else goes to
				// getPrivilegeGoods.
				if (isFree(mPrice) || mPayStatus == 1 || mIsBuySuccess) {

					// ////////////////////////统计购买单本书籍数目start///////////////////////////////
					if (mPayStatus == 1 || mIsBuySuccess) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("bookName", book.getName());
						TCAgent.onEvent(mContext, "BuybookBtnClick", "单本购买", map);

					}

					// ////////////////////////统计购买单本书籍数目end///////////////////////////////
					mDownloadHelper.downloadBook(book);
					dismissWaitingDialog();
				} else {
					getPrivilegeGoods();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断购买状态
	 */
	private void getPrivilegeGoods() {
		// Temporary users get message 25, which closes the wait dialog and shows an error toast.
		if (Utils.isTempUser(mContext, mUser)) {
			handler.sendEmptyMessage(25);
			return;
		}

		DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(mGoodsId);
		if (queue != null) {
			// An existing queue entry with nonzero state, type other than 12 and mPayStatus other
			// than 0 ends the flow here, with no server check.
			if (queue.getState() != 0 && queue.getType() != 12 && mPayStatus != 0) {
				dismissWaitingDialog();
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				int result = mUpdateDatabase.is_paid(mUser.getUserId(), mGoodsId + "", null, null, null);
				// -8 means not paid. mBook is loaded for payByWeChat, and the dialog is built on
				// the main thread through handler.
				if (-8 == result) {
					mBook = mBookDataControl.getBookForId(mGoodsId);
					dismissWaitingDialog();
					handler.post(new Runnable() {
						@Override
						public void run() {
							showBuyDialog();
						}
					});
				} else if (-2 == result) {
					mPayHandler.sendEmptyMessage(-2);
				} else {
					mPayHandler.sendEmptyMessage(9002);
				}

			}
		}).start();

	}

	/**
	 * 显示购买对话框
	 */
	private void showBuyDialog() {
		// Closes any buy dialog still showing, so only one is open at a time.
		if (mDialogBuyMode != null && mDialogBuyMode.isShowing()) {
			mDialogBuyMode.dismiss();
		}
		mDialogBuyMode = new Dialog(mContext, R.style.Theme_Dialog);
		mDialogBuyMode.setContentView(R.layout.dialog_buy_mode);
		mDialogBuyMode.setCancelable(true);
		LinearLayout linear_buy_mode_3 = (LinearLayout) mDialogBuyMode.findViewById(R.id.linear_buy_mode_3);

		// Only the third option row gets a click listener.
		linear_buy_mode_3.setOnClickListener(linearOnClickListener);

		mDialogBuyMode.show();
	}

	/**
	 * 试读
	 */
	public void downloadForTrial(Book book) {
		mDownloadHelper.downloadForTrial(book);
		dismissWaitingDialog();
	}

	/**
	 * The SD card and network checks run on the caller's thread; the server request and everything
	 * after it run on a new thread.
	 */
	public void clickDownload() {
		if (!Utils.hasSdCard()) {
			showToast(R.string.no_sdcard);
			return;
		}

		if (!Utils.checkNetworkInfo((Activity) mContext)) {
			showToast(R.string.please_check_net);
			return;
		}
		showWaitingDialog();

		new Thread(new Runnable() {
			public void run() {
				if (!mIsBundle) { // 下载单本
					int ret = mUpdateDatabase.requestSingleBook(mGoodsId, mUser.getUserId());

					// 0 means the local book record was refreshed from the server.
					if (ret == 0) {
						todoClickDownLoadSingleBook();
					} else {
						dismissWaitingDialog();
						showToast(R.string.net_connection_err);
					}
				} else {
					todoClickDownLoadBundle();
				}
			}
		}).start();
	}

	/**
	 * Runs the same SD card and network checks as clickDownload() before showing the wait dialog.
	 */
	public void clickDownload(final int area, final Book book) {
		if (!Utils.hasSdCard()) {
			showToast(R.string.no_sdcard);
			return;
		}

		if (!Utils.checkNetworkInfo((Activity) mContext)) {
			showToast(R.string.please_check_net);
			return;
		}
		showWaitingDialog();

		new Thread(new Runnable() {
			public void run() {

			}
		}).start();
	}

	private void todoClickDownLoadBundle() {
		// Temporary-user check using a freshly read login user, not mUser.
		if (Utils.isTempUser(mContext, new UserDataControl(mContext).getLoginUser())) {
			handler.sendEmptyMessage(25);
			return;
		}
		mBookPackage = mUpdateDatabase.getSingleBundle(mUser.getUserId(), mBundleId);
		if (mBookPackage == null) {
			dismissWaitingDialog();
			showToast(R.string.update_failed);
		} else {

			// From here on, is_paid, payByWeChat and getPurchasedInfo use the package goods id,
			// not the id passed to the constructor.
			mGoodsId = mBookPackage.getGoods_id();
			// Free, just bought, or pay status 1: download the whole package and notify tag 3.
			// Otherwise ask the server whether it is paid.
			if (isFree(mBookPackage.getPrice()) || mIsBuySuccess || mBookPackage.getPay_status() == 1) {
				mDownloadHelper.downloadPackage(mBookPackage);
				handler.sendMessage(handler.obtainMessage(1000, 3, -1, null));
				dismissWaitingDialog();
			} else {
				// ////////////////////////统计购买系列书籍数目start///////////////////////////////
				Map<String, String> map = new HashMap<String, String>();
				map.put("seriesName", mBookPackage.getName());
				TCAgent.onEvent(mContext, "BuybookBtnClick", "系列购买", map);
				// ////////////////////////统计购买系列书籍数目end///////////////////////////////
				new Thread(new Runnable() {
					public void run() {
						int result = mUpdateDatabase.is_paid(mUser.getUserId(), mGoodsId + "", null, null, null);
						if (-8 == result) {
							dismissWaitingDialog();
							handler.post(new Runnable() {
								@Override
								public void run() {
									showBuyDialog();
								}
							});
						} else if (-2 == result) {
							mPayHandler.sendEmptyMessage(-2);
						} else {
							mPayHandler.sendEmptyMessage(9002);
						}
					}
				}).start();
			}
		}
	}

	private void getBuyInfo() {
		int state = mUpdateDatabase.getPurchasedInfo(mGoodsId, mUser.getUserId());
		if (state == 0) {
			jumpShareView();
		}
	}

	private void jumpShareView() {
	}

	/**
	 * Exact text match, so price must not be null. "0.00" and "0" count as free, but "0.0" does
	 * not.
	 */
	private boolean isFree(String price) {
		return price.equals("0.00") || price.equals("0");
	}

	/**
	 * Codes 13 and 14 go through the main-looper handler, so worker threads can show or hide the
	 * wait dialog.
	 */
	private void showWaitingDialog() {
		handler.sendEmptyMessage(13);
	}

	private void dismissWaitingDialog() {
		handler.sendEmptyMessage(14);
	}

	private void showToast(int id) {
		showToast(mContext.getString(id));
	}

	private void showToast(String text) {
		// Code 23 carries the toast text as the message object.
		handler.sendMessage(handler.obtainMessage(23, text));
	}

	/**
	 * Bound to the main looper, so any thread can post UI work here.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13:
				UiHelper.showWaitDialog(mContext);
				break;
			case 14:
				UiHelper.dismissWaitDialog();
				break;
			case 23:
				MyToast.toast(mContext, (String) msg.obj, 1);
				break;
			case 1000:
				if (mTempHelperCallback != null) {
					// Forwards arg1 as the tag and obj as a Bundle, which may be null. Nothing
					// happens when no callback is set.
					mTempHelperCallback.callback(msg.arg1, (Bundle) msg.obj);
				}
				break;
			case 25:
				// Code 25 first closes the wait dialog left open by the caller, then shows the
				// temporary-user error toast.
				UiHelper.dismissWaitDialog();
				MyToast.toast(mContext,
						mContext.getResources().getString(R.string.str_store_temp_user_error),
						0);
				break;
			}
		}
	};

}
