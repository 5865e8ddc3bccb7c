/*
 * Checks a remote XML file for a newer app version, downloads the APK through the system
 * DownloadManager and opens the package installer once the download completes. Clients bind to
 * reach the service through MyBinder, set a RequestListener and call requestVersionInfo. That call
 * fetches and parses the XML on a new thread, fills the version fields and then calls back.
 * requestNewVersion enqueues a download only after mApkUrl has been filled in. The receiver
 * registered in onCreate and removed in onDestroy handles the download-complete broadcast and
 * passes the finished file to installAPK, which also notifies the UpdateCompleteListener.
 */
package com.neusoft.neuchild.series.syhb.onlineupdate;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.neusoft.neuchild.series.syhb.common.Logger;
import com.neusoft.neuchild.series.syhb.downloadmanager.SoftWareUpdateControler;
import com.neusoft.neuchild.series.syhb.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class SoftWareUpdateService extends Service {
    private static final String TAG = "SoftWareUpdateService";
    // 服务器上的版本信息XML地址
    private static final String URL_CHILD;
    // 请求超时时间10秒
    private static final int SO_TIMEOUT = 10 * 1000;
    /**
     * REQUEST_TIMEOUT limits how long connecting may take, while SO_TIMEOUT limits each wait for
     * response data. Both are applied in getHttpClient.
     */
    private static final int REQUEST_TIMEOUT = 10 * 1000;

    // 服务器上软件版本号
    private String mVersion = "";
    // 版本更新描述
    private String mDescription = "";
    // APK下载地址
    private String mApkUrl = "";
    // 强制升级的最低版本号
    private String mMinVersion = "";
    // 广告信息
    private String mAdMsg = "";

    /**
     * The same binder instance is returned for every bind, and its getService hands clients this
     * service object.
     */
    private MyBinder mBinder = new MyBinder();
    /**
     * Stays null until requestNewVersion runs with a non-empty URL. The download receiver relies
     * on that null to tell whether a download was ever started.
     */
    private DownloadManager mDownloadManager;
    private RequestListener mRequestListener;
    /**
     * Called right after the installer activity is launched, not after the installation finishes.
     */
    private SoftWareUpdateControler.UpdateCompleteListener mUpdateCompleteListener;

    static {
        // The path is appended directly to the property value, so a base given through
        // syhb.update.url must end with a slash.
        URL_CHILD =  System.getProperty("syhb.update.url", "http://www.updates.example/") + "downloads/android/apkversion_app.xml";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here for the whole lifetime of the service and removed in onDestroy, so
        // completion broadcasts are only handled while the service exists.
        registerReceiver(mDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No start-specific work is done here; everything is driven through the bound methods.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 获取服务器上软件版本号
     *
     * @return mVersion
     */
    public String getSoftWareVersionOnServer() {
        // Holds an empty string until a version-swk element has been parsed by requestVersionInfo.
        return mVersion;
    }

    /**
     * 获取服务器上软件版本描述
     *
     * @return mDescription
     */
    public String getSoftWareVersionDescription() {
        // Holds an empty string until an overview-swk element has been parsed.
        return mDescription;
    }

    /**
     * 获取服务器上软件强制更新的最低版本号
     *
     * @return mMinVersion
     */
    public String getSoftWareMinVersionForForceUpdate() {
        // Holds an empty string until a minversion-swk element has been parsed.
        return mMinVersion;
    }

    /**
     * 通过DownloadManager下载apk文件
     */
    public void requestNewVersion() {
        try {
            // An empty URL means version info has not been fetched yet or had no url-swk element,
            // and then nothing is enqueued.
            if (!mApkUrl.equals("")) {
                mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(mApkUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file gets the server version as its suffix and has no extension. For
                // example, version 2.1 is saved as NeuChild_2.1 in the public Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        "NeuChild_" + mVersion);
                mDownloadManager.enqueue(request);
            }

        } catch (Exception e) {
            // Failures are only printed, and the caller gets no signal that the download was not
            // queued.
            e.printStackTrace();
        }
    }

    // 安装apk文件
    private void installAPK(String path) {
        path = path.replace("file:///", "/");
        File apkFile = new File(path);
        if (apkFile.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/vnd.android.package-archive");
            intent.setData(Uri.fromFile(apkFile));
            // On Android, setData and setType each clear the other, so this call is the one that
            // leaves both the URI and the APK MIME type set.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // This flag is needed because the activity is started from a Service context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            if (mUpdateCompleteListener != null) {
                mUpdateCompleteListener.onComplete();
            }
        }

    }

    /**
     * Each call builds a new client that carries both timeouts.
     */
    public HttpClient getHttpClient() {
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);

        return new DefaultHttpClient(httpParameters);
    }

    public void requestVersionInfo() {
        // The request runs on its own thread, so every RequestListener callback arrives on that
        // worker thread and not on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // This same value, 1, is passed to onResponseError for every kind of failure,
                // whether a bad status, a parse error or a network error.
                String statuscode = "1";
                try {
                    HttpGet httpRequest = new HttpGet(URL_CHILD);
                    HttpResponse httpResponse = getHttpClient().execute(httpRequest);
                    // Any status other than 200 goes straight to onResponseError and is not
                    // logged.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        StringBuilder builder = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(httpResponse.getEntity().getContent()));
                        // Lines are joined without separators before parsing, so line breaks in
                        // the XML are dropped.
                        for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
                                .readLine()) {
                            builder.append(s);
                        }
                        // 解析XML文档
                        InputStream inStream = new ByteArrayInputStream(builder.toString()
                                .getBytes());
                        // The parser reads bytes taken from the text with the platform default
                        // charset. The features set below are attempted and skipped if the parser
                        // does not support them.
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {
                            // 禁止解析外部实体
                            factory.setFeature(
                                    "http://xml.org/sax/features/external-general-entities", false);
                            factory.setFeature(
                                    "http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException ignored) {
                            // 解析器不支持这些特性
                        }
                        DocumentBuilder builderDoc;
                        try {
                            builderDoc = factory.newDocumentBuilder();
                            Document dom = builderDoc.parse(inStream);
                            Element root = dom.getDocumentElement();
                            NodeList items = root.getChildNodes();
                            // Only direct children of the root element are examined. Unknown names
                            // are ignored, and a repeated element overwrites the earlier value. An
                            // element with no child node makes getFirstChild return null, and the
                            // resulting exception is reported through the catches below.
                            for (int i = 0; i < items.getLength(); i++) {
                                Node item = items.item(i);
                                if (item.getNodeName().equals("version-swk")) {
                                    mVersion = item.getFirstChild().getNodeValue();
                                    // The server version is also passed to Utils.setNewVersion
                                    // together with the application context.
                                    Utils.setNewVersion(getApplicationContext(), mVersion);
                                } else if (item.getNodeName().equals("overview-swk")) {
                                    mDescription = item.getFirstChild().getNodeValue();
                                } else if (item.getNodeName().equals("url-swk")) {
                                    mApkUrl = item.getFirstChild().getNodeValue();
                                } else if (item.getNodeName().equals("minversion-swk")) {
                                    mMinVersion = item.getFirstChild().getNodeValue();
                                } else if (item.getNodeName().equals("ad-swk")) {
                                    mAdMsg = item.getFirstChild().getNodeValue();
                                }
                            }

                            // This success callback fires only after the whole loop has finished.
                            // If an exception stops the loop, the fields already read keep their
                            // new values.
                            if (mRequestListener != null) {
                                mRequestListener.onVersionInfoResponse();
                            }
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            if (mRequestListener != null) {
                                mRequestListener.onResponseError(statuscode);
                            }
                            Logger.e(TAG, "更新软件版本信息失败,statuscode = " + statuscode);

                        } catch (IOException e) {
                            e.printStackTrace();
                            if (mRequestListener != null) {
                                mRequestListener.onResponseError(statuscode);
                            }
                            Logger.e(TAG, "更新软件版本信息失败,statuscode = " + statuscode);

                        } catch (Throwable e) {
                            e.printStackTrace();
                            if (mRequestListener != null) {
                                mRequestListener.onResponseError(statuscode);
                            }
                            Logger.e(TAG, "更新软件版本信息失败,statuscode = " + statuscode);

                        }

                    } else if (mRequestListener != null) {
                        mRequestListener.onResponseError(statuscode);
                    }
                } catch (Exception e) {
                    if (mRequestListener != null) {
                        mRequestListener.onResponseError(statuscode);
                    }
                    Logger.e(TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Lets a bound client get the running service and call its methods directly.
     */
    public class MyBinder extends Binder {

        public SoftWareUpdateService getService() {
            return SoftWareUpdateService.this;
        }

    }

    /**
     * Reacts only once a download has been started. It looks up the finished download by id and
     * starts installation when the download succeeded.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // 尚未发起下载时忽略其他应用的下载完成广播
                if (mDownloadManager == null) {
                    return;
                }
                // Falls back to -1 if the broadcast carries no id.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downId);
                Cursor c = mDownloadManager.query(query);
                if (c != null) {
                    // Only the first row of the result is read, which is the row for the queried
                    // id.
                    c.moveToFirst();
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String apkPath = null;
                    // Only a successful download leads to any action. Paused, pending, running and
                    // failed states are all ignored, and failures are not reported.
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            apkPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            installAPK(apkPath);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            break;
                        default:
                            break;
                    }
                    // The cursor is closed in every status case once the row has been read.
                    c.close();
                }
            }

        }
    };

    /**
     * Callbacks for the version check. onResponseError receives the fixed status string from
     * requestVersionInfo.
     */
    public interface RequestListener {
        public void onResponseError(String errorCode);

        public void onVersionInfoResponse();

        public void onApkDownloadSuccess();
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    public void setOnRequestListener(RequestListener l) {
        this.mRequestListener = l;
    }

    @Override
    public void onDestroy() {
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
        }

        super.onDestroy();
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    public void setOnUpdateCompleteListener(SoftWareUpdateControler.UpdateCompleteListener l) {
        this.mUpdateCompleteListener = l;
    }

    /**
     * Holds an empty string until an ad-swk element has been parsed.
     */
    public String getAdMsg() {
        return mAdMsg;
    }

}
