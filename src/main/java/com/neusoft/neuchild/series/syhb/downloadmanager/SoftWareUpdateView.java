/*
 * Binds the update service, requests version info and compares it with the installed versionName.
 * The result goes to a registered UpdateRequestListener as text with Html-style tags, instead of
 * as an update dialog. updateApp shows a checking dialog and starts the flow. The service reply
 * runs checkCurrentVersion and closes that dialog, and errors show a toast only for user-started
 * checks. The caller starts the download with downloadSoftware once the service is bound.
 */
package com.neusoft.neuchild.series.syhb.downloadmanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.onlineupdate.SoftWareUpdateService;

/**
 * 负责在线更新apk的处理流程
 * 
 */
public class SoftWareUpdateView {

	private SoftWareUpdateService mSoftWareUpdateService; // 管理apk版本更新的service

	private boolean mIsServiceConnection = false; // service是否连接的标志

	private boolean mIsClickByUser = false;

	private Context mContext;

	private ProgressDialog mWaitDialog;

	private Dialog mDialog = null;

	private Handler handler;

	// 返回版本信息
	private UpdateRequestListener mUpdateRequestListener;

	private final int MSG_SHOW_WAIT_DIALOG = 1;
	private final int MSG_DISMISS_WAIT_DIALOG = 2;
	/**
	 * Filled by checkCurrentVersion and used in both content strings.
	 */
	String mCurrentVersion = "";

	public SoftWareUpdateView(Context context) {
		mContext = context;
		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SHOW_WAIT_DIALOG:
					if (mDialog == null) {
						mDialog = new Dialog(mContext, R.style.Theme_Dialog);
						mDialog.setCancelable(false);
					}
					if (!mDialog.isShowing()) {
						mDialog.setContentView(R.layout.dialog_wait);
						TextView tv = (TextView) mDialog
								.findViewById(R.id.tv_toast);
						tv.setText(mContext.getResources().getString(
								R.string.download_state_downloading));
						try {
							mDialog.show();
						} catch (Exception e) {
						}
					}
					break;
				case MSG_DISMISS_WAIT_DIALOG:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

	}

	// 用户触发检查更新
	public void updateApp() {
		// Here the flag is cleared only by onResponseError, so it only affects the failure toast.
		mIsClickByUser = true;
		// 显示等待dialog
		displayWaitDialog();
		// 启动service
		startSoftWareDownloadService();

	}

	/**
	 * The first call binds the service, and onServiceConnected then requests version info. Later
	 * calls request info from the service that is already bound.
	 */
	public void startSoftWareDownloadService() {
		if (mSoftWareUpdateService == null) {
			Intent intent = new Intent(mContext.getApplicationContext(),
					SoftWareUpdateService.class);
			mIsServiceConnection = mContext.getApplicationContext().bindService(intent, mConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			mSoftWareUpdateService.requestVersionInfo();
		}
	}

	// 检查当前的安装版本
	private void checkCurrentVersion() {
		String versionOnServer = "";
		if (mIsServiceConnection) {
			versionOnServer = mSoftWareUpdateService
					.getSoftWareVersionOnServer();
		}

		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			mCurrentVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String[] serverSubVersions = versionOnServer.split("\\.");
		String[] currentSubVersions = mCurrentVersion.split("\\.");
		// 比较版本的子版本号，安装版本缺少的子版本号按0计
		for (int i = 0; i < serverSubVersions.length; i++) {
			// Example: installed "1.3" against server "1.2" matches at i=0, then 3>2 at i=1, so
			// the no-update text is reported. Installed "1.2" against "1.3" posts
			// displayUpdateDialog.
			int currentSubVersion = i < currentSubVersions.length ? Integer.valueOf(currentSubVersions[i]) : 0;
			if (currentSubVersion < Integer
					.valueOf(serverSubVersions[i])) { // 需要更新
				handler.post(new Runnable() {

					@Override
					public void run() {
						displayUpdateDialog();

					}
				});
				break;
			} else {
				// A newer installed part settles it as well: no update is needed.
				if (i == serverSubVersions.length - 1 || currentSubVersion > Integer
						.valueOf(serverSubVersions[i])) { // 检查到最后一个子版本号仍不需要更新
					String pre = mContext.getResources().getString(
							R.string.update_current_version);
					String cur_ver = pre + mCurrentVersion;
					String new_ver = mSoftWareUpdateService
							.getSoftWareVersionOnServer();
					// In the no-update text the server version appears inside a red font tag, and
					// no description is included.
					String newVersionString = mContext.getResources()
							.getString(R.string.update_new_version_set)
							+ "<font color='red'>"
							+ mContext.getResources().getString(
									R.string.neumedia_name) + new_ver + "</font>";
					String content = cur_ver + "<br/><br/>" + newVersionString
							+ "<br/><br/>";

					// The no-update and update cases use the same listener method. Only the
					// content text tells them apart.
					if (mUpdateRequestListener != null) {
						mUpdateRequestListener
								.onVersionInfoResponse(content, new_ver);
					}
					break;
				}
			}
		}
	}

	private void displayWaitDialog() {
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(mContext);
		}
		mWaitDialog.show();
		mWaitDialog.setMessage(mContext.getResources().getString(
				R.string.update_checking));
	}

	// 关闭等待dialog
	private void closeWaitDialog() {
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}

	// 关闭所有的dialog
	public void closeAllDialog() {
		closeWaitDialog();
	}

	// 显示有更新版本的dialog
	public void displayUpdateDialog() {

		String pre = mContext.getResources().getString(
				R.string.update_current_version);
		String cur_ver = pre + mCurrentVersion;
		String new_ver = mSoftWareUpdateService.getSoftWareVersionOnServer();
		String newVersionString = mContext.getResources().getString(
				R.string.update_new_version_set)
				+ mContext.getResources().getString(R.string.neumedia_name)
				+ new_ver;
		String description = mSoftWareUpdateService
				.getSoftWareVersionDescription();
		String content = cur_ver + "<br/>" + newVersionString + "<br/>"
				+ description;

		if (mUpdateRequestListener != null) {
			mUpdateRequestListener.onVersionInfoResponse(
					content, new_ver);
		}

	}

	public void downloadSoftware() {
		// Must be called only after the service has connected, because it uses
		// mSoftWareUpdateService directly.
		mSoftWareUpdateService.requestNewVersion();
	}

	/**
	 * Set this before a check replies. Otherwise the result is dropped.
	 */
	public void setOnUpdateRequestListener(
			UpdateRequestListener updateRequestListener) {
		mUpdateRequestListener = updateRequestListener;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSoftWareUpdateService = ((SoftWareUpdateService.MyBinder) service)
					.getService();
			// The listener is registered before the first requestVersionInfo, so the first reply
			// reaches it.
			mSoftWareUpdateService
					.setOnRequestListener(new SoftWareUpdateService.RequestListener() {

						@Override
						public void onVersionInfoResponse() {
							// The versions are compared first, and then the checking dialog is
							// closed.
							checkCurrentVersion();
							closeWaitDialog();
						}

						@Override
						public void onApkDownloadSuccess() {
						}

						@Override
						public void onResponseError(String errorCode) {
							// Only a user-started check gets the failure toast.
							if (mIsClickByUser) {
								mIsClickByUser = false;
								handler.post(new Runnable() {

									@Override
									public void run() {
										MyToast.toast(
												mContext,
												mContext.getResources()
														.getString(
																R.string.setting_update_app_failed),
												Toast.LENGTH_SHORT);
									}
								});
							}
							closeWaitDialog();
						}
					});
			mSoftWareUpdateService.requestVersionInfo();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public interface UpdateRequestListener {

		/**
		 * content is text with br and font tags; new_ver is the raw server version string.
		 */
		void onVersionInfoResponse(String content, String new_ver);

		void onApkDownloadSuccess();

		void onResponseError(String errorCode);
	}
}
