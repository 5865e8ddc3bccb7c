/*
 * Starts book and package downloads for a list screen and reports progress through a main-thread
 * handler. The constructor reads the logged-in user and the application's shared download
 * controller, so the context must be an Activity whose application is MainApplication.
 * downloadBook checks the book's download queue record and, when a download is needed or a type-12
 * record must be replaced, goes through onClickDownload. That method uploads the download count on
 * a background thread, optionally deletes old files, then queues the download. Messages with what
 * 1000 reach the callback set by setTempHelperCallback.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.activity.MainApplication;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookPackage;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;

import java.util.List;

public class DownloadHelper {

	private Context mContext;
	private BaseAdapter mCallBackAdapter;

	private User mUser;
	private BookDataControl mBookDataControl;
	private UpdateDatabase mUpdateDatabase;

	private DownloadAndReadControler mDownloadAndReadControler;

	private BuyHelper.TempHelperCallback mTempHelperCallback;

	private DownloadStateChangeListener mDownloadStateChangeListener;

	public DownloadHelper(Context context, BaseAdapter callBackAdapter,
			DownloadStateChangeListener downloadStateChangeListener) {
		mContext = context;
		// The user is read once here, and every later user id comes from this stored object.
		mUser = new UserDataControl(mContext).getLoginUser();
		mUpdateDatabase = new UpdateDatabase(mContext);
		mBookDataControl = new BookDataControl(mContext);
		mCallBackAdapter = callBackAdapter;
		// This cast needs an Activity context; any other context type throws ClassCastException.
		mDownloadAndReadControler = ((MainApplication) (((Activity) mContext)
				.getApplication())).getDownloadAndReadControler();

		mDownloadStateChangeListener = downloadStateChangeListener;
	}

	/**
	 * 
	 * @Title: setTempHelperCallback
	 * @Description: 设置下载的回调接口
	 * @param tempHelperCallback
	 */
	public void setTempHelperCallback(
			BuyHelper.TempHelperCallback tempHelperCallback) {
		mTempHelperCallback = tempHelperCallback;
	}

	public void downloadPackage(BookPackage bookPackage) {
		List<Book> books = bookPackage.getBooks();
		if (books != null && books.size() > 0) {
			for(int i = 0; i < books.size(); i++) {
				DownloadUtils.todoDownload(books.get(i), mBookDataControl,
						mUpdateDatabase, mContext.getApplicationContext(),
						mDownloadAndReadControler, Utils.getBookType(false),
						mUser.getUserId());
			}
		}
	}
	
	public void downloadBook(Book book) {
		downloadBook(book, 0);
	}
	
	/**
	 * Type 12 with no deletion flag always takes the direct queueing branch of onClickDownload.
	 */
	public void downloadForTrial(Book book) {
		onClickDownload(book, 12, false);
	}

	/**
	 * 
	 * @Title: downloadBook
	 * @Description: 下载图书的前的预计算
	 * @param book
	 *            图书
	 * @param area
	 */
	private void downloadBook(final Book book, int area) {
	
		Utils.createFolder(Utils.LOCAL_PATH);

		boolean isNeedDownload = false;
		boolean isNeedDelTR = false;
		
		DownloadQueue downloadQueue = mBookDataControl.getDownloadQueueByBookid(book.getId());
		
		// No record, or state 0, means a fresh download. A record in any other state with type 12
		// means the existing files must be deleted and replaced. Any other record queues nothing,
		// but the adapter is still refreshed.
		if (downloadQueue == null || downloadQueue.getState() == 0) {
			isNeedDownload = true;
		} else {
			if (downloadQueue.getType() == 12) {
				isNeedDelTR = true;
			}
		}

		if (isNeedDownload || isNeedDelTR) {
			onClickDownload(book, Utils.getBookType(false), isNeedDelTR);
			// Tells the callback with arg1 0 and no bundle that a download was started.
			handler.sendMessage(handler.obtainMessage(1000, 0, -1, null));	
		}

		// Posted in every case, even when nothing was queued, so the list redraws on the main
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mCallBackAdapter.notifyDataSetChanged();
			}
		});
	}

	private void onClickDownload(final Book book, final int type, boolean isNeedDelTR) {		
		// Without an SD card only a toast is shown and nothing is queued.
		if (!Utils.hasSdCard()) {
			showToast(R.string.no_sdcard);
		} else {
			DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(book.getId());
			if (queue == null
					|| queue.getState() == 0) {
				// 另起线程将下载次数更新到服务器端
				uploadDownloadTimes(book.getId());
			}

			final Book tempBook = mBookDataControl.getBookForId(book.getId());
			// Type 12, or no files to delete, queues at once. Otherwise the old local files are
			// deleted first, and only in onComplete is the old book record removed and the
			// non-trial download queued.
			if (type == 12 || !isNeedDelTR) {
				onClickDownload(book, type);
			} else {
				DownloadUtils.deleteDirectoryOrFile(tempBook.getFilePathLocal(),new DownloadUtils.OnDeleteListener() {
							@Override
							public void onComplete() {
								DownloadUtils.delBook(mContext,
										mBookDataControl,
										mDownloadAndReadControler, tempBook,
										mUser.getUserId(),
										12);
								onClickDownload(book,
										Utils.getBookType(false));
							}
						});
				
			}
		}
	}
	
	private void onClickDownload(Book book, int type) {
		// Stores the book record, notifies the application, hands the work to dealDownload with
		// the adapter and listener, then reports arg1 1 with the type under key TYPE.
		mBookDataControl.addBook(book);
		
		((MainApplication) (mContext.getApplicationContext())).download(book.getId(),
				book.getPublisherId(), book.getSeries().getId());
		
		DownloadUtils.dealDownload(book, mBookDataControl,
				mContext.getApplicationContext(), mDownloadAndReadControler, true,
				mCallBackAdapter, type, mDownloadStateChangeListener);
		
		Bundle bundle = new Bundle();
		bundle.putInt("TYPE", type);
		handler.sendMessage(handler.obtainMessage(1000, 1, -1, bundle));
	}

	/**
	 * 
	 * @Title: uploadDownloadTimes
	 * @Description: 给服务器端上传图书被下载次数
	 * @param bookId
	 *            图书id
	 */
	private void uploadDownloadTimes(final int bookId) {
		// Runs on a new thread each call, and its result is not reported back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mUpdateDatabase.updateBookDownloadOrCollectionNum(bookId, 0);
			}
		}).start();
	}


	/**
	 * Bound to the main looper, so messages sent from any thread are handled on the UI thread.
	 * What 23 shows msg.obj as a long toast. What 1000 passes arg1 and the bundle to the callback
	 * only if one is set. Other values are ignored.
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
				MyToast.toast(mContext, (String)msg.obj, Toast.LENGTH_LONG);
				break;
			case 1000:
				if (mTempHelperCallback != null) {
					mTempHelperCallback.callback(msg.arg1, (Bundle) msg.obj);
				}
				break;
			}
		};

	};

	private void showToast(int id) {
		showToast(mContext.getString(id));
	}
	
	/**
	 * Posts through the handler instead of toasting directly, so it can be called off the main
	 * thread.
	 */
	private void showToast(String s) {
		handler.sendMessage(handler.obtainMessage(23, s));
	}

}
