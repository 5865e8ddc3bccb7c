/*
 * Checks the installed app version against the version reported by a bound update service, then
 * shows the matching update dialogs. A check begins in updateApp or startSoftWareDownloadService,
 * which bind the service on first use. On connection a request listener is registered and version
 * info is requested. The reply runs checkCurrentVersion, which fills mCurrentVersion and posts
 * either the update dialog or a "latest" toast to a main-looper handler. Confirming the update
 * dialog starts the download; a forced update first deletes the local database and shows a
 * blocking wait dialog until the service reports completion.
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.activity.MainActivity;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.onlineupdate.SoftWareUpdateService;
import com.neusoft.neuchild.series.syhb.orm.OrmConfig;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;

import java.io.File;

/**
 * Dialogs are built on the Context passed in, while the service is bound through its application
 * context.
 */
public class SoftWareUpdateControler {

    private SoftWareUpdateService mSoftWareUpdateService; // 管理apk版本更新的service

    private boolean mIsServiceConnection = false; // service是否连接的标志

    private boolean mIsClickByUser = false;

    private Context mContext;

    /**
     * Progress dialog for a pending version check. It is created once and reused, and either the
     * reply callback or the error callback closes it.
     */
    private ProgressDialog mWaitDialog;

    /**
     * Non-cancelable wait dialog for a forced download, separate from mWaitDialog. Only the
     * handler creates, shows and dismisses it.
     */
    private Dialog mDialog = null;

    private Handler handler;

    /**
     * Message codes for the handler: 1 shows the download wait dialog and 2 dismisses it.
     */
    private final int MSG_SHOW_WAIT_DIALOG = 1;
    private final int MSG_DISMISS_WAIT_DIALOG = 2;
    /**
     * Set by checkCurrentVersion. displayUpdateDialog and checkIfForceUpdate read it, so both
     * depend on a check having run first.
     */
    String mCurrentVersion = "";


    public SoftWareUpdateControler(Context context) {
        mContext = context;
        // The handler is tied to the main looper, so messages sent from any thread do their dialog
        // work on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_WAIT_DIALOG:
                        // The dialog is created lazily once. Its content view is set again each
                        // time it is about to be shown.
                        if (mDialog == null) {
                            mDialog = new Dialog(mContext, R.style.Theme_Dialog);
                            mDialog.setCancelable(false);
                        }
                        if (!mDialog.isShowing()) {
                            mDialog.setContentView(R.layout.dialog_wait);
                            TextView tv = (TextView) mDialog.findViewById(R.id.tv_toast);
                            tv.setText(mContext.getResources().getString(R.string.download_state_downloading));
                            // If show throws, the exception is swallowed and the dialog just stays
                            // hidden.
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
        // This flag separates a user-started check from a silent one. Only a user-started check
        // shows the "latest" or "failed" toasts, and it stays true until its reply or an error
        // clears it.
        mIsClickByUser = true;
        // 显示等待dialog
        displayWaitDialog();
        // 启动service
        startSoftWareDownloadService();

    }

    /**
     * Despite its name, this method only runs a version check. The first call binds, and
     * onServiceConnected then requests version info. Later calls reuse the bound service.
     */
    public void startSoftWareDownloadService() {
        if (mSoftWareUpdateService == null) {
            Intent intent = new Intent(mContext.getApplicationContext(), SoftWareUpdateService.class);
            // The flag holds bindService's return value. The service reference itself arrives
            // later, in onServiceConnected.
            mIsServiceConnection = mContext.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            // The reply goes to the listener that was registered at connect time.
            mSoftWareUpdateService.requestVersionInfo();
        }
    }

    // 检查当前的安装版本
    private void checkCurrentVersion() {
        // The flag is copied into a final local, so the posted runnables see the value for this
        // check. It is then reset, so later silent checks show no toasts.
        final boolean isClickByUser = mIsClickByUser;
        mIsClickByUser = false;
        String versionOnServer = "";
        if (mIsServiceConnection) {
            versionOnServer = mSoftWareUpdateService.getSoftWareVersionOnServer();
        }

        // If the lookup fails, mCurrentVersion keeps its earlier value, which is "" before any
        // successful check.
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            mCurrentVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Versions are compared part by part as integers, so "1.10" is newer than "1.9". The loop
        // runs over the server's parts, and an installed part that is missing counts as 0. A part
        // that is not a number throws NumberFormatException. If the service is not bound the
        // server string stays "", and Integer.valueOf("") throws.
        String[] serverSubVersions = versionOnServer.split("\\.");
        String[] currentSubVersions = mCurrentVersion.split("\\.");
        // 比较版本的子版本号
        for (int i = 0; i < serverSubVersions.length; i++) {
            // Example: installed "1.2" against server "1.3" matches at i=0, then 2<3 at i=1, so
            // the update dialog is posted. Installed "1.2.3" against server "1.2" matches every
            // server part and takes the "latest" path, because extra installed parts are never
            // checked.
            int currentSubVersion = i < currentSubVersions.length ? Integer.valueOf(currentSubVersions[i]) : 0;
            if (currentSubVersion < Integer.valueOf(serverSubVersions[i])) { // 需要更新
                // Posted to the handler so the dialog is built on the main thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        displayUpdateDialog();

                    }
                });
                break;
            } else if (currentSubVersion > Integer.valueOf(serverSubVersions[i])) { // 当前版本较新
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (isClickByUser) {
                            MyToast.toast(mContext, mContext.getResources().getString(R.string.update_lastest), Toast.LENGTH_SHORT);
                        }
                    }
                });
                break;
            } else {
                // This branch is reached only when every server part up to this one matched.
                if (i == serverSubVersions.length - 1) { // 检查到最后一个子版本号时相等，表明版本号相等，不需要更新
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (isClickByUser) {
                                MyToast.toast(mContext, mContext.getResources().getString(R.string.update_lastest), Toast.LENGTH_SHORT);
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * The same ProgressDialog is reused across checks. Its message is set after show.
     */
    private void displayWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(mContext);
        }
        mWaitDialog.show();
        mWaitDialog.setMessage(mContext.getResources().getString(R.string.update_checking));
    }

    // 关闭等待dialog
    private void closeWaitDialog() {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
    }

    // 关闭所有的dialog
    public void closeAllDialog() {
        // Only the checking dialog is closed here. The download wait dialog is closed by the
        // completion message.
        closeWaitDialog();
    }

    // 显示有更新版本的dialog
    public void displayUpdateDialog() {
        // This needs a bound service. The minimum version decides whether the update is forced.
        String minVersion = mSoftWareUpdateService.getSoftWareMinVersionForForceUpdate();
        // Each call builds a new non-cancelable dialog. It is kept in no field, so only its own
        // buttons can dismiss it.
        final Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_software_update);
        // 显示当前版本，从 versionName 获取
        TextView currentVersion = (TextView) dialog.findViewById(R.id.update_app_current_version);
        UiHelper.setTypeFace(currentVersion);
        UiHelper.setTypeFace((TextView) dialog.findViewById(R.id.update_app_new_version_pre));
        String pre = mContext.getResources().getString(R.string.update_current_version);
        currentVersion.setText(pre + mCurrentVersion);

        // 显示新版本的版本号
        TextView newVersion = (TextView) dialog.findViewById(R.id.update_app_new_version);
        UiHelper.setTypeFace(newVersion);
        UiHelper.setTypeFace((TextView) dialog.findViewById(R.id.update_app_description_titile));
        // A fixed title prefix followed by the server version.
        String newVersionString = "三国演义-哪吒看书" + mSoftWareUpdateService.getSoftWareVersionOnServer();
        newVersion.setText(newVersionString);
        // 显示新版本的description
        TextView description = (TextView) dialog.findViewById(R.id.update_app_description);
        UiHelper.setTypeFace(description);
        description.setText(mSoftWareUpdateService.getSoftWareVersionDescription());

        // 显示新版本确认按钮
        Button btnSure = (Button) dialog.findViewById(R.id.btn_sure);
        // Worked out once, when the dialog is built. The Sure listener and the button setup below
        // both use this value.
        final boolean isForceUpdate = checkIfForceUpdate(minVersion);
        btnSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 强制更新
                if (isForceUpdate) {
                    // Forced path: the database file is deleted and the blocking wait dialog is
                    // queued before the download starts. The update dialog stays open.
                    delDb();
                    handler.sendEmptyMessage(MSG_SHOW_WAIT_DIALOG);
                    // 更新完成的回调
                    mSoftWareUpdateService.setOnUpdateCompleteListener(new UpdateCompleteListener() {

                        @Override
                        public void onComplete() {
                            handler.sendEmptyMessage(MSG_DISMISS_WAIT_DIALOG);
                        }
                    });
                    mSoftWareUpdateService.requestNewVersion();
                } else {// 非强制更新
                    // Non-forced path: dismissal is posted to the handler, and the download is
                    // requested at once.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                    mSoftWareUpdateService.requestNewVersion();
                }
            }
        });
        // 显示新版本取消按钮
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btnExit = (Button) dialog.findViewById(R.id.btn_exit);
        try {
            // In a forced update Cancel is hidden and Exit is disabled. Together with
            // setCancelable(false), this leaves Sure as the only active button.
            if (isForceUpdate) {
                btnCancel.setVisibility(View.GONE);
                btnExit.setEnabled(false);
            } else {
                btnCancel.setVisibility(View.VISIBLE);
                btnExit.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Drops the last dotted part of the installed version and compares the rest part by part as
     * integers against minVersion, a missing part counting as 0. For example, installed "2.1.5"
     * gives 2.1, and with minVersion "2.2" the result is forced, while installed "2.10.0" against
     * "2.2" is not. Any parse failure, a null minVersion, or a version with no dot gives false,
     * meaning not forced.
     */
    private boolean checkIfForceUpdate(String minVersion) {
        boolean result = false;
        try {
            String tempVersion = mCurrentVersion;
            tempVersion = mCurrentVersion.substring(0, tempVersion.lastIndexOf("."));
            String[] currentSubVersions = tempVersion.split("\\.");
            String[] minSubVersions = minVersion.split("\\.");
            for (int i = 0; i < Math.max(currentSubVersions.length, minSubVersions.length); i++) {
                int current = i < currentSubVersions.length ? Integer.valueOf(currentSubVersions[i]) : 0;
                int min = i < minSubVersions.length ? Integer.valueOf(minSubVersions[i]) : 0;
                if (current != min) {
                    result = current < min;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void delDb() {
        // The path is this package's own database directory. A failed delete is ignored.
        File file = mContext.getDatabasePath(OrmConfig.DATABASE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Connection callbacks for the update service. onServiceConnected stores the service and
     * starts the first version request.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns its MyBinder from onBind.
            mSoftWareUpdateService = ((SoftWareUpdateService.MyBinder) service).getService();
            // The listener is registered before requestVersionInfo is called, so the first reply
            // reaches it.
            mSoftWareUpdateService.setOnRequestListener(new SoftWareUpdateService.RequestListener() {

                @Override
                public void onVersionInfoResponse() {
                    // The ad message is passed on only when the Context is a MainActivity.
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).setAdMsg(mSoftWareUpdateService.getAdMsg());
                    }
                    // The versions are compared before the checking dialog closes. The dialog or
                    // toast that results is posted to the handler.
                    checkCurrentVersion();
                    closeWaitDialog();
                }

                @Override
                public void onApkDownloadSuccess() {
                }

                @Override
                public void onResponseError(String errorCode) {
                    // Only a user-started check gets the failure toast, and the flag is cleared
                    // here.
                    if (mIsClickByUser) {
                        mIsClickByUser = false;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                MyToast.toast(mContext, mContext.getResources().getString(R.string.setting_update_app_failed), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                    // The checking dialog is closed for silent checks too.
                    closeWaitDialog();
                }
            });
            mSoftWareUpdateService.requestVersionInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * 更新完成回调接口
     */
    public interface UpdateCompleteListener {
        public void onComplete();
    }

}
