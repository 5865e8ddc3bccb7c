/*
 * Starts, queues, pauses and deletes book package downloads, and opens downloaded books in the
 * reading engine. Each download entry point builds the local package path from the book's
 * type-specific path and clears any old copy. It then saves a DownloadQueue record through
 * BookDataControl, and the record's state drives the rest: 1 is the active download, 4 is waiting,
 * 2 is paused, and type 12 marks a trial copy. A package task starts on DownloadAndReadControler
 * only when no state-1 record exists; otherwise the request waits. File deletions run on
 * background threads and report back through UiHelper's handler.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.neusoft.bookengine.engine.BookEngine;
import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.activity.MainApplication;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.DownloadQueue;
import com.neusoft.neuchild.series.syhb.data.Goods;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 *
 * 下载相关工具
 *
 */
public class DownloadUtils {

	public static Timer timer = new Timer();
	/**
	 * Set by the listener overload of dealDownload and kept for later calls; addDownloadQueue
	 * reports each new queue state to it when it is non-null.
	 */
	public static DownloadStateChangeListener downloadStateChangeListener;

	/**
	 * Starts a download only if the book has no queue record or its record is in state 0. A record
	 * of trial type 12 is also replaced when the requested type differs: its local files are
	 * deleted first, and then the book is removed and downloaded again. Any other existing record
	 * makes this call do nothing.
	 */
	public static void todoDownload(final Book book,
			final BookDataControl bookDataControl,
			final UpdateDatabase updateDatabase, final Context context,
			final DownloadAndReadControler downloadAndReadControler, final int type, final int userid) {

		boolean needDelKeyBook = false;

		DownloadQueue dq = bookDataControl.getDownloadQueueByBookid(book.getId());
		boolean isNeedDownload = (dq == null || dq.getState() == 0);

		if(!isNeedDownload) {
			// Example: a record of type 12 and a requested type of 1 set needDelKeyBook, but a
			// requested type of 12 leaves it false and nothing happens.
			if(dq.getType() == 12 && type != dq.getType())
				needDelKeyBook = true;
		}

		// 新下载条件： 1. 不是重复下载 2. 或者重复下载 与 之前下载记录为试读
		if (isNeedDownload || needDelKeyBook) {
			if (needDelKeyBook) {
				// delBook and the new download run only in the completion callback, so the old
				// files are gone before new ones are written. The callback comes either on the
				// handler after async deletion or at once if the path does not exist.
				deleteDirectoryOrFile(book.getFilePathLocal(), new OnDeleteListener() {
					@Override
					public void onComplete() {
						// Deletes the trial copy's queue records, package files and book row,
						// passing type 12 so the trial package path is the one removed.
						delBook(context, bookDataControl, downloadAndReadControler, book, userid, 12);
						onClickDownload(updateDatabase, context, book, bookDataControl, downloadAndReadControler, type);
					}
				});
			} else {
				onClickDownload(updateDatabase, context, book,
						bookDataControl, downloadAndReadControler, type);
			}

		}

	}


	/**
	 * 进行下载
	 *
	 * @param updateDatabase
	 * @param context
	 * @param book
	 * @param bookDataControl
	 * @param downloadAndReadControler
	 */
	private static void onClickDownload(final UpdateDatabase updateDatabase,
			final Context context, final Book book,
			final BookDataControl bookDataControl,
			final DownloadAndReadControler downloadAndReadControler,
			final int type) {
		// The counter update runs off the calling thread so the network or database call does not
		// block it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				updateDatabase.updateBookDownloadOrCollectionNum(book.getId(),
						0);
			}
		}).start();
		((MainApplication) context).download(book.getId(),
				book.getPublisherId(),
				book.getSeries() == null ? -1 : book.getSeries().getId());
		// The fourth argument is a Context in this overload's signature, so this call resolves to
		// the public overload; the connectivity result is used there only through autoboxing to
		// the Object callback parameter.
		dealDownload(book, bookDataControl, Utils.isMobileConnecting(context),
				context, downloadAndReadControler, true, null, type);
	}

	/**
	 * Records analytics events, updates the free-download counter, then hands off to the private
	 * overload with the application context.
	 */
	public static void dealDownload(final Book book,
			final BookDataControl bookDataControl, final Context context,
			final DownloadAndReadControler downloadAndReadControler,
			boolean isChangeOperationDate, Object callBackObject, final int type) {

		MobclickAgent.onEvent(context, "download", book.getName());
		TCAgent.onEvent(context, "StartDownloadBook", book.getName());

		Utils.setDownloadFreeBookCount(context);

		// Whichever branch runs below, the private overload receives true for isNeedShowDialog.
		// Whether a confirm dialog appears is decided there by a second mobile-network check.
		if (Utils.isMobileConnecting(context)) {
			dealDownload(book, bookDataControl, true,
					context.getApplicationContext(), downloadAndReadControler,
					isChangeOperationDate, callBackObject,type);
		} else {
			User user = getLoginUser(context);
			if (Utils.isTempUser(context,user)
					&& 5 <= Utils.getDownloadFreeBookCount(context)) {
				dealDownload(book, bookDataControl, true,
				context.getApplicationContext(), downloadAndReadControler,
				isChangeOperationDate, callBackObject,type);
			} else {
				dealDownload(book, bookDataControl, true,
						context.getApplicationContext(),
						downloadAndReadControler, isChangeOperationDate,
						callBackObject, type);
			}
		}

	}

	/**
	 * Same as the overload above, but it first stores the given listener in the shared static
	 * field. Every later addDownloadQueue call reports to this listener until another call
	 * replaces it.
	 */
	public static void dealDownload(final Book book,
			final BookDataControl bookDataControl, final Context context,
			final DownloadAndReadControler downloadAndReadControler,
			boolean isChangeOperationDate, Object callBackObject, final int type,
			DownloadStateChangeListener listener) {

		downloadStateChangeListener = listener;

		MobclickAgent.onEvent(context, "download", book.getName());
		TCAgent.onEvent(context, "StartDownloadBook", book.getName());

		Utils.setDownloadFreeBookCount(context);

		if (Utils.isMobileConnecting(context)) {
			dealDownload(book, bookDataControl, true,
					context.getApplicationContext(), downloadAndReadControler,
					isChangeOperationDate, callBackObject, type);
		} else {
			dealDownload(book, bookDataControl, true,
					context.getApplicationContext(),
					downloadAndReadControler, isChangeOperationDate,
					callBackObject, type);
		}

	}

	private static User getLoginUser(Context context) {
		UserDataControl userDataControl = new UserDataControl(context);
		return userDataControl.getLoginUser();
	}

	/**
	 * Prepares the .ygb package path, resets any old file, and either asks for confirmation on a
	 * mobile connection or queues the download straight away. Other extensions only show an error
	 * toast.
	 */
	private static void dealDownload(final Book book,
			final BookDataControl bookDataControl, boolean isNeedShowDialog,
			final Context context,
			final DownloadAndReadControler downloadAndReadControler,
			boolean isChangeOperationDate, Object callBackObject, final int type) {

		if (book == null) {
			return;
		}

		// Marks the book as on the shelf and stamps the operation time, so the record saved below
		// carries both.
		if (isChangeOperationDate) {
			book.setBooshelfBook(1);
			book.setOperatetime(System.currentTimeMillis());
		}

		if (book.getExt().equals(".ygb")) {

			bookDataControl.updateBookMsg(book, false);

			// Drops the last character of the type-specific path and appends the extension. For
			// example, "books/42/" with ".ygb" becomes "books/42.ygb".
			final String filePath = book.getFilePathByType(type).substring(0,
					book.getFilePathByType(type).length() - 1)
					+ book.getExt();

			// Deletion runs on a background thread, so the old file may still exist while the path
			// is saved and the download is queued.
			deleteDirectoryOrFile(filePath); //重新下载
			book.setFilePathLocal(filePath);
			bookDataControl.updateBookMsg(book, false);

			if (isNeedShowDialog && Utils.isMobileConnecting(context)) {
				// Saves a paused record before the dialog appears, so the book shows as paused
				// even if the user never answers.
				DownloadQueue dq = bookDataControl
						.getDownloadQueueByBookid(book.getId());
				if (dq == null) {
					dq = new DownloadQueue();
				}
				dq.setBookid(book.getId());
				dq.setState(2);
				dq.setType(type);
				bookDataControl.addDownloadQueue(dq);

				// The dialog is built on the UI thread of the current activity because this method
				// may be called from a background thread.
				UiHelper.getCurrentActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UiHelper.showConfirmDownloadDialog(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Confirming queues the package, which starts at once only
										// if nothing else is active, and then refreshes the
										// caller's list.
										dealDownloadPackage(book, filePath,
												bookDataControl,
												downloadAndReadControler, type);
										if (callBackObject instanceof BaseAdapter) {
											((BaseAdapter) callBackObject)
													.notifyDataSetChanged();
										}
									}
								}, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The cancel button keeps the record saved above in
										// state 2.
										DownloadQueue dq = bookDataControl.getDownloadQueueByBookid(book.getId());
										dq.setBookid(book.getId());
										dq.setState(2);
										dq.setType(type);
										bookDataControl.addDownloadQueue(dq);
										if (callBackObject instanceof BaseAdapter) {
											((BaseAdapter) callBackObject)
													.notifyDataSetChanged();
										}
									}
								}, UiHelper.getCurrentActivity());
					}
				});
			} else {
				// Without a dialog, the download is queued directly; the list is refreshed only
				// when the callback object is a BookFragmentAdapter.
				dealDownloadPackage(book, filePath, bookDataControl,
						downloadAndReadControler, type);
				if (callBackObject instanceof BookFragmentAdapter) {
					((BaseAdapter) callBackObject).notifyDataSetChanged();
				}
			}
		} else {
			MyToast.toast(context, context.getResources().getString(R.string.str_detail_file_err), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Deletes in the background without a completion callback.
	 */
	private static void deleteDirectoryOrFile(final String path) {
		deleteDirectoryOrFile(path, null);
	}

	/**
	 * 删除文件或文件夹
	 *
	 * @param path 文件或文件夹路径
	 * @param listener 删除结束后的回调
	 */
	public static void deleteDirectoryOrFile(final String path, OnDeleteListener listener) {
		// A null path does nothing, and the listener is not called.
		if(path != null) {
			final File destDir = new File(path);
			if (destDir.exists()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The type is checked inside the thread, so a path that disappears after
						// the exists check is skipped.
						if (destDir.isDirectory()) {
							Utils.deleteDirectory(path);
						} else if (destDir.isFile()) {
							Utils.deleteFile(path);
						}
						if (listener != null) {
							// The completion callback is posted to UiHelper's handler rather than
							// run on the worker thread.
							UiHelper.sHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onComplete();
								}
							});
						}
					}
				}).start();
			} else {
				// If there is nothing to delete, the listener runs at once on the caller's thread.
				if (listener != null) {
					listener.onComplete();
				}
			}
		}
	}

	/**
	 * Creates a new queue record for the book and picks its state. The state is 2 if Utils reports
	 * the disk full, 1 if no record is in state 1, and 4 otherwise. Returns true only in the
	 * state-1 case, which tells the caller to start the task.
	 */
	private static boolean addDownloadQueue(final Book book,final int type,BookDataControl bookDataControl) {
		DownloadQueue dq = new DownloadQueue();
		dq.setBookid(book.getId());
		DownloadQueue dqFirst = bookDataControl
				.getDownloadQueueByState(1);

		boolean isDiskFull = Utils.isDiskFull(book, type);
		boolean isDownloadingFirst = false;
		if (isDiskFull) {
			// 硬盘存储空间不足
			dq.setState(2);
		} else {
			if (dqFirst == null) {
				dq.setState(1);
				isDownloadingFirst = true;
			} else {
				dq.setState(4);
			}
		}
		dq.setType(type);
		// The record is saved before the listener hears the new state, so a listener reading the
		// queue sees it.
		bookDataControl.addDownloadQueue(dq);
		if (downloadStateChangeListener != null) {
			downloadStateChangeListener.downloadStateChange(dq.getState());
		}
		return isDownloadingFirst;
	}

	/**
	 * Prefers the book's own file path and falls back to the type-specific path when that is null
	 * or empty.
	 */
	public static String getFileURL(Book book,int type) {
		String s = book.getFilePath();
		if (TextUtils.isEmpty(s)) {
			s = book.getFilePathByType(type);
		}
		return s;
	}

	/**
	 * 处理下载包的逻辑
	 *
	 * @param book
	 * @param filePath
	 * @param bookDataControl
	 * @param downloadAndReadControler
	 */
	private static void dealDownloadPackage(final Book book,
			String filePath, BookDataControl bookDataControl,
			DownloadAndReadControler downloadAndReadControler, int type) {
		// A false result means the record was saved as waiting or paused, so no task is started
		// here.
		if (addDownloadQueue(book, type, bookDataControl)) {
			downloadAndReadControler.startPackageDownloadTask(book.getId(),
					filePath);
		}
	}

	/**
	 * 下载被打断时，更新下载状态
	 * @param context
	 * @param book
	 * @param bookDataControl
	 * @param type
	 */
	public static void stopDownloadBook(Context context, Book book,
			BookDataControl bookDataControl, int type) {
		String extName = book.getExt();
		if (extName.equals(".ygb")) {
			bookDataControl.updateBookMsg(book, false);
			String filePath = book.getFilePathByType(type).substring(0,
					book.getFilePathByType(type).length() - 1)
					+ book.getExt();

			deleteDirectoryOrFile(filePath, null);
			book.setFilePathLocal(filePath);
			bookDataControl.updateBookMsg(book, false);

			// 添加下载任务
			DownloadQueue queue = new DownloadQueue();
			queue.setBookid(book.getId());
			queue.setState(2);
			queue.setType(type);
			bookDataControl.addDownloadQueue(queue);
		} else {
			MyToast.toast(context, context.getResources().getString(R.string.str_detail_file_err), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Resumes a shelf download using the type stored in the book's existing queue record, so that
	 * record must exist. The steps are checked in order: disk space, then network, then whether
	 * another download is active.
	 */
	public static void dealDownloadFromShelf(final Book book,
			final BookDataControl bookDataControl, final Context context,
			final DownloadAndReadControler downloadAndReadControler) {

		if (book == null) {
			return;
		}

		boolean hasTask = hasDownloadTask(bookDataControl);
		boolean isDiskFull = Utils.isDiskFull(book, bookDataControl.getDownloadQueueByBookid(book.getId()).getType());
		if (isDiskFull) {
			MyToast.toast(context, context.getResources().getString(R.string.str_disk_full), Toast.LENGTH_LONG);
			// 当前下载队列中所有等待任务置为暂停状态
			List<DownloadQueue> downloadQueueList = bookDataControl.getDownloadQueueListByState(4);
			// Every waiting record in state 4 is paused, not only this book's.
			for (int i = 0; i < downloadQueueList.size(); i++) {
				DownloadQueue queue = downloadQueueList.get(i);
				queue.setState(2);
				bookDataControl.addDownloadQueue(queue);
			}
		} else if(!Utils.checkNetworkInfo(context)) {
			UiHelper.showToast(context, R.string.please_check_net);
		} else if (!hasTask) {
			// With no active download, this book's record becomes the active one and its package
			// task continues from the same derived path.
			DownloadQueue queue = bookDataControl.getDownloadQueueByBookid(book.getId());
			queue.setState(1);
			bookDataControl.addDownloadQueue(queue);
			// 取本地pk包的本地路径
			String extName = book.getExt();
			if (extName.equals(".ygb")) {
				String filePath = book.getFilePathByType(queue.getType()).substring(0,
						book.getFilePathByType(queue.getType()).length() - 1)
						+ book.getExt();
				downloadAndReadControler.continuePackageDownloadTask(book.getId(), filePath);
			}
		} else {
			prepareToDownload(book.getId(), bookDataControl);
		}
	}

	/**
	 * 是否有下载任务
	 *
	 * @param bookDataControl
	 * @return
	 */
	private static boolean hasDownloadTask(BookDataControl bookDataControl) {
		// A record in state 1 counts as the active download.
		DownloadQueue activeDownloadQueue = bookDataControl.getDownloadQueueByState(1);
		return activeDownloadQueue != null;
	}

	/**
	 * 准备进行下载（操作下载队列）
	 *
	 * @param bookId
	 */
	private static void prepareToDownload(int bookId, BookDataControl bookDataControl) {
		// The record is deleted, its id is reset to -1, and it is added back in waiting state 4.
		DownloadQueue downloadQueue = bookDataControl.getDownloadQueueByBookid(bookId);
		bookDataControl.deleteDownloadQueue(downloadQueue);
		downloadQueue.setId(-1);
		downloadQueue.setState(4);
		bookDataControl.addDownloadQueue(downloadQueue);
	}

	/**
	 * 删除
	 *
	 * @param context
	 * @param bookDataControl
	 * @param book
	 * @param userId
	 */
	public static void delBook(Context context,
			BookDataControl bookDataControl,
			DownloadAndReadControler downloadAndReadControler,Book book, int userId, int bookType) {

		ArrayList<DownloadQueue> queue_list = bookDataControl.getDownloadQueueListByBookid(book.getId()); // 获取所有下载任务
		if (queue_list != null && queue_list.size() > 0) {
			// Each record is first saved as paused, then its task is paused using that record's
			// type path, and only then is the record deleted.
			for (DownloadQueue item : queue_list) {
				item.setState(2); // 改状态（下载队列编辑）
				bookDataControl.addDownloadQueue(item); // 更新下载队列
				String filePath = book.getFilePathByType(item.getType()).substring(0,
						book.getFilePathByType(item.getType()).length() - 1)
						+ book.getExt();
				NeuLog.e("filePath", "" + filePath);
				downloadAndReadControler.pausePackageDownloadTask(book.getId(), filePath); //停止下载
				bookDataControl.deleteDownloadQueue(item); //删除下载队列中所有id是该书籍id的项（多版本存在问题）
			}
		}

		if (book.getExt().equals(".ygb")) {

			String filePath = book.getFilePathByType(bookType).substring(0,
					book.getFilePathByType(bookType).length() - 1)
					+ book.getExt();
			NeuLog.e("filePath", "" + filePath);
			// Removes the task for the path of the given bookType, which may differ from the types
			// of the records handled above.
			downloadAndReadControler.removePackageDownloadTask(book.getId(), filePath); // 删除指定的下载任务

			// These deletions are synchronous, unlike deleteDirectoryOrFile, so the files are gone
			// when the book row is deleted.
			deleteFile(book.getFilePathLocal()); //删除解压目录内的文件

			String localPath = getDownloadTempPath(book, bookType); //获取下载包路径
			deleteFile(localPath); //删除压缩包
			// Example: "/data/pkg_42.zip" gives the folder "/data/pkg_42/".
			String folder = localPath.substring(0, localPath.lastIndexOf(".")) + "/";
			deleteFile(folder);
		}

		List<Integer> idList = new ArrayList<Integer>();
		idList.add(book.getId());
		bookDataControl.deleteBook(idList); //删除书（多版本有问题）

		// -1 and a null local path take the book off the shelf; the size is reset to "0" so it no
		// longer looks downloaded.
		book.setBooshelfBook(-1);
		book.setFilePathLocal(null);
		book.setCurrentSize("0"); //删除动作，在删除数据库、文件
		bookDataControl.updateBookMsg(book, false); // 更新书籍信息

		// A userId of -1 means no user, so bookmarks are kept.
		if (userId != -1) {
			deleteAllBookmark(context, book.getId(), userId);
		}
	}

	private static String getDownloadTempPath(final Book book, int bookType) {
		String url = book.getFilePathByType(bookType);
		String postfix = url.substring(url.lastIndexOf("/") + 1).trim();
		if (postfix.equals("")) {
			url = url.substring(0, url.length() - 1);
			postfix = url.substring(url.lastIndexOf("/") + 1).trim();
		}

		postfix = postfix + "_" + book.getId();
		return Utils.LOCAL_PATH + postfix + ".zip";
	}

	/**
	 * Synchronous delete; a missing path is ignored.
	 */
	private static void deleteFile(final String path) {
		final File destDir = new File(path);
		if (destDir.exists()) {
			if (destDir.isDirectory()) {
				Utils.deleteDirectory(path);
			} else if (destDir.isFile()) {
				Utils.deleteFile(path);
			}
		}
	}

	private static void deleteAllBookmark(Context context, int bookId,
			int userId) {
		// Loads all bookmarks of the user and deletes only those whose bookId matches.
		ArrayList<Bookmark> bookmarks = Utils.loadBookMarkData(context, userId);

		for (int i = 0; i < bookmarks.size(); i++) {

			Bookmark bookmark = bookmarks.get(i);
			if (bookId == bookmark.bookId) {
				Utils.deleteBookmark(context, bookmark);
			}
		}
	}

	/**
	 * Opens a downloaded .ygb book in BookEngine, passing its paths, ids, trial flag, orientation
	 * and user data as extras. The local path must be non-null, and the book must have a queue
	 * record, because its type sets the URL and the trial flag.
	 */
	public static void openBook(Activity activity, Book book,
			BookDataControl bookDataControl, User user) {
		// //进入阅读，记录操作时间
		File file = new File(book.getFilePathLocal());
		DownloadQueue downloadQueue = bookDataControl
				.getDownloadQueueByBookid(book.getId());
		if (!file.exists()) {
			MyToast.toast(activity.getApplicationContext(), activity.getResources().getString(R.string.str_file_not_found), Toast.LENGTH_LONG);
		} else if (book.getExt().equals(".ygb")) {
			// The open time is saved so the shelf can order by last operation.
			book.setOperatetime(System.currentTimeMillis());
			bookDataControl.updateBookMsg(book, false);
			Intent engineIntent = new Intent(activity, BookEngine.class);
			// The engine receives a key that Utils derives from the book id.
			String value = Utils.getBookUUID(activity,String.valueOf(book.getId()));
			engineIntent.putExtra("key", value);
			engineIntent.putExtra("isDownloadSee", false);
			engineIntent.putExtra("bookRootPath", book.getFilePathLocal() + "/");
			engineIntent.putExtra("bookId", book.getId());
			engineIntent.putExtra("catId", book.getCateId());
			engineIntent.putExtra("url", getFileURL(book,bookDataControl.getDownloadQueueByBookid(book.getId()).getType()));
			engineIntent.putExtra("exception_path",
					Environment.getExternalStorageDirectory() + "/crash.log");
			int seriesId = 0;
			if (book.getSeries() != null) {
				seriesId = book.getSeries().getId();
			}
			engineIntent.putExtra("seriesId", seriesId); // 添加系列ID
			engineIntent.putExtra("shopId", book.getPublisherId()); // 添加店铺ID
			// 添加是否是试读，boolean类型
			engineIntent.putExtra("probation", downloadQueue.getType() == 12);

			NeuLog.d("DoanloadUtils", "打开书籍的本地路径 = " + book.getFilePathLocal() + "/");

			// Orientation comes from the goods record if one exists, else from the book's
			// orientation string, else it stays 3. For example, no goods and an orientation of "2"
			// give "horizontal", while any value other than 1, 2 or 3 falls back to "vertical".
			int orientationFromGood = 3;
			Goods goods = bookDataControl.getGoodsByID(book.getId());
			if(goods != null) {
				orientationFromGood = goods.getOrientation();
			} else {
				if (!TextUtils.isEmpty(book.getOrientation())){
					// A non-numeric orientation string throws NumberFormatException here.
					orientationFromGood = Integer.valueOf(book.getOrientation());
				}
			}
			if (orientationFromGood == 1) {
				engineIntent.putExtra("orientation", "vertical");
			} else if (orientationFromGood == 2) {
				engineIntent.putExtra("orientation", "horizontal");
			} else if (orientationFromGood == 3) {
				engineIntent.putExtra("orientation", "both");
			} else {
				// 没有获取到默认为竖屏
				engineIntent.putExtra("orientation", "vertical");
			}

			engineIntent.putExtra("userName", user != null ? user.getName() : null); // 添加用户名参数

			// 获取用户书籍阅读最后的页码与章节数
			int userId = -1;
			// Only a user with a non-empty name gets a saved position. A user with an empty name
			// is sent to chapter 0, page 1.
			if (user != null) {
				userId = user.getUserId();
				if (user.getName() != null && !"".equals(user.getName())) {
					ArrayList<Bookmark> bookmarkList = Utils.loadBookMarkData(
							activity, userId, book.getId());
					if (bookmarkList != null && !bookmarkList.isEmpty()) {

						Bookmark bookmark = bookmarkList.get(0);
						// Chapter 0, page 1 is the start of the book, so only a later position is
						// passed and resumed.
						if (bookmark.chapterIndex != 0 || bookmark.pageIndex != 1) {
							engineIntent.putExtra("userId", userId);

							engineIntent.putExtra("chapterIndex", bookmark.chapterIndex);
							engineIntent.putExtra("pageIndex", bookmark.pageIndex);
							// 跳转前都应该停止音频播放
							((MainApplication) activity.getApplicationContext()).stopPlayMusic();
							((MainApplication) activity.getApplication()).resetReadId();
							// This resume path returns before UiHelper.setCurrentActivity is
							// called; request code 4 matches the normal path below.
							activity.startActivityForResult(engineIntent, 4);
							return;
						}
					}
				} else {
					// 适应游客登录模式，重新阅读直播页面为第一页
					engineIntent.putExtra("chapterIndex", 0);
					engineIntent.putExtra("pageIndex", 1);
				}
			}
			// Reached when there is no user, no bookmark, or a bookmark at the start; userId stays
			// -1 when there is no user.
			engineIntent.putExtra("userId", userId);

			// 跳转前都应该停止音频播放
			((MainApplication) activity.getApplication()).stopPlayMusic();
			((MainApplication) activity.getApplication()).resetReadId();// 设置直播页面静音
			// The activity is recorded so later dialogs and UI-thread work in this class run
			// against it.
			UiHelper.setCurrentActivity(activity);
			activity.startActivityForResult(engineIntent, 4);

		} else {
			MyToast.toast(activity, activity.getResources().getString(R.string.str_file_err), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Callback run after deleteDirectoryOrFile finishes or finds nothing to delete.
	 */
	public interface OnDeleteListener {
		void onComplete();
	}

}
