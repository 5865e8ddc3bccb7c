/*
 * Talks to the book store's web service and copies what it returns into the local database. Each
 * request method builds a URL from fixed paths plus ids, path segments or a sorted key/value
 * suffix, and gets a fresh client from getHttpClient. It sends one GET, POST or PUT, reads the
 * whole body into a string and parses it as JSON, and the "statuscode" field decides success.
 * Results are written to local records through BookDataControl, UserDataControl and Session, and
 * reported as int codes, strings, maps or BaseModel objects. Many methods are synchronized, so
 * those calls on one instance run one at a time; the others are not serialized.
 */
package com.neusoft.neuchild.series.syhb.onlineupdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.CoreConnectionPNames;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.HTTP;

import com.neusoft.neuchild.series.syhb.common.Info;
import com.neusoft.neuchild.series.syhb.common.Logger;
import com.neusoft.neuchild.series.syhb.data.BaseModel;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.data.BookGallery;
import com.neusoft.neuchild.series.syhb.data.BookPackage;
import com.neusoft.neuchild.series.syhb.data.Series;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.syhb.orm.Session;
import com.neusoft.neuchild.series.syhb.utils.GetDeviceId;
import com.neusoft.neuchild.series.syhb.utils.NeuLog;
import com.neusoft.neuchild.series.syhb.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器连接，获取在线资源，更新本地数据
 *
 */
@SuppressLint("DefaultLocale")
public class UpdateDatabase {
	private final String TAG = "UpdateDatabase";
	public static final int UPDATE_DATA_NO = 0;
	public static final int UPDATE_DATA_YES = 1;
	/** 客户端 **/
	private static final String CLIENT_ID = "/shuangyu/";
	/** 网站 **/
	public static final String NET = System.getProperty("syhb.store.url", "http://www.kidsbooks.example/store/");
	/**
	 * Reads the same system property and the same fallback as NET, so the two bases always resolve
	 * to the same store root. All endpoint paths below are appended to it without an extra slash,
	 * so the base must end in "/".
	 */
	private static final String NET_WWW = System.getProperty("syhb.store.url", "http://www.kidsbooks.example/store/");
	/** 书籍包 **/
	private static final String NET_PACKAGE_LINK = NET_WWW + "bookstoreserver/bundles/format/json/client" + CLIENT_ID;

	// 单本书籍信息连接
	private final String NET_SINGLE_BOOK_URL = NET + "children/book/category/8/goods/#/user/%/format/json";

	/** 注册 **/
	private static final String REGISTER_LINK = NET_WWW + "userserver/userRegister/format/json";
	/** 邀请码登陆 **/
	private static final String LOGON_INVITE_CODE = NET_WWW + "users/login_by_invite_code/format/json";
	/** 购买接口 **/
	private static final String NET_PURCHASE_LINK = NET_WWW + "transaction/purchase/format/json/type/0/";
	/** 注册推送token **/
	private static final String NET_REGISTER_NOTIFICATION_TOKEN_LINK = NET_WWW + "notification/register/format/json/platform/android/client" + CLIENT_ID;
	/** 修改密码 **/
	private final String NET_RESET_PASSWORD = NET_WWW + "userserver/modifyPwd/format/json";
	/** 根据手机号获取验证码 **/
	private final String NET_MOBILE_CODE = NET_WWW + "vipofflinesales/sendMobileCheckCode/format/json/platform/android/category/8/client/sanguo/version/3.0.0/mobile/";
	/** 获取商品编号 **/
	private final String NET_GOODS_ID = NET_WWW + "bookstoreserver/addOrder/format/json";
	/** 已购买的图书列表 **/
	private final String NET_USER_BOOKS_URI = NET_WWW + "bookstoreserver/boughtBook/userid/#/format/json";
	/** 更新收藏，下载次数**/
	private final String NET_UPDATE_DOWNLOAD_OR_COLLECTION_NUM = NET_WWW + "bookstoreserver/updateNum/bookid/#/type/%/format/json";
	/** 注册临时用户 ****/
	private final String SIGNUP_TEMP = NET_WWW + "userserver/signup/format/json";
	/** 按系列获取书籍列表 ****/
	private final String NET_GOOD_PATH = NET_WWW + "children/goods/format/json" +
			"/client/shuangyu/category/8" +
			"/order_by/publishing_time/sort/asc/offset/0/limit/50";
	/** 微信支付状态**/
	private static final String NET_GOOD_WXPAY_STATUE= NET_WWW+"children/is_paid/client/shuangyu/format/json/";

    /**
     * 发送短信接口
     */
    private static final String NET_SEND_MSG = NET_WWW + "userserver/send_message/format/json/mobile/";
	/**发送短信接口二 ****/
	private final static String NET_SEND_VALIDATION_SMS = NET_WWW + "userserver/send_validation_sms/format/json";
	/** 校验手机号 **/
	private final static String NET_GET_VALIDATE_MOBILE = NET_WWW + "userserver/validate_mobile/format/json";
	/** 重置密码 **/
	private static final String NET_REVISE_PWD = NET_WWW + "userserver/revisePwd/format/json";

	/** 连接超时***/
	private static final int REQUEST_TIMEOUT = 20000;
	/**
	 * Both timeouts are in milliseconds, so 20000 is 20 seconds. getHttpClient applies the first
	 * as the connect timeout and this one as the socket read timeout.
	 */
	private static final int SO_TIMEOUT = 20000;

	/**
	 * Kept for the life of this object and used to create BookDataControl, UserDataControl and
	 * Session instances and to reach system services such as the telephony, wifi and package
	 * manager.
	 */
	private final Context mContext;
	/**
	 * Shared helper for book reads and writes in getGoodsId and getSingleBundle; several other
	 * methods create their own local BookDataControl instead.
	 */
	private BookDataControl mBookDataControl = null;
	/**
	 * Records logins, registrations and bought books on this device after successful server
	 * replies.
	 */
	private UserDataControl mUserDataControl = null;

	/**
	 * Both data-control helpers are built once here from the same context, so methods can use them
	 * without further setup.
	 */
	public UpdateDatabase(Context context) {
		mContext = context;
		mBookDataControl = new BookDataControl(mContext);
		mUserDataControl = new UserDataControl(mContext);
	}

	/**
	 * 获取单本书籍信息
	 *
	 * @param p_toBookId
	 * @param p_toUserId
	 * @param book       已存在的book数据，如果book数据是一本新的，那么传入空
	 * @return 0 执行成功 1 网络异常 2 其他异常 3 服务器返回错误
	 */
	@SuppressLint("DefaultLocale")
	public synchronized int requestSingleBook(int p_toBookId, int p_toUserId, Book book) {
		// Return codes: 0 success or a non-200 reply, 1 a SocketException, 2 any other exception,
		// 3 when the server reports statuscode 1.
		int response = 0;

		// "#" in the template is replaced by the book id and "%" by the user id. For example, book
		// 42 and user 7 give ".../goods/42/user/7/format/json".
		String conBookPath = NET_SINGLE_BOOK_URL.replace("#", String.valueOf(p_toBookId));
		conBookPath = conBookPath.replace("%", String.valueOf(p_toUserId));

		try {
			// A new BookDataControl is created for this call instead of reusing mBookDataControl.
			BookDataControl bookDataControl = new BookDataControl(mContext);

			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Only an HTTP 200 body is parsed. Any other status skips straight to releasing the
			// connection and still returns 0.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				// The body is read line by line with the platform default charset, and line breaks
				// are dropped before the string is parsed as one JSON object.
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) == 1) {
					// Only statuscode 1 is treated as an error here. Any other value goes on to
					// read the "book" object, and a missing key then throws JSONException, which
					// returns 2.
					response = 3;
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
					return response;
				}
				JSONObject objBook = obj.getJSONObject("book");

				String id = objBook.getString("id");
				String desc = objBook.getString("desc");
				String name = objBook.getString("name");
				String imagePath = objBook.getString("image");
				// On a tablet the full-size "file" and "size" fields are used; otherwise the "_sd"
				// variants are read.
				String filePath = objBook.getString((Info.getInstance().isTablet()) ? "file" : "file_sd");
				String size = objBook.getString((Info.getInstance().isTablet()) ? "size" : "size_sd");
				String price = objBook.getString("price");
				String pubdate = objBook.getString("pubdate");
				String publisher = objBook.getString("publisher_name");
				String publisher_short_name = objBook.getString("publisher_short_name");
				String ages_to = objBook.getString("ages_to");
				String ages_from = objBook.getString("ages_from");
				String ages = objBook.getString("ages_text");
				String pay_status = objBook.getString("pay_status");
				String fileupdatetime = objBook.getString("fileupdatetime");
				String ext = objBook.getString("ext");

				// The caller's Book is filled in place when given, so its fields not listed below
				// keep their old values; null makes a fresh Book.
				if(book == null){
					book = new Book();
				}
				book.setId(Integer.valueOf(id));
				book.setDesc(desc);
				book.setName(name);
				book.setImagePath(imagePath);
				// The server path is applied only when it is non-empty and is not the text "empty"
				// or "null" in any case. Otherwise the book keeps whatever file path it already
				// had.
				if (!TextUtils.isEmpty(filePath) && !filePath.toLowerCase().equals("empty") && !filePath.toLowerCase().equals("null")) {
					book.setFilePath(filePath);
				}
                book.setTotalSize(size);
				book.setPrice(price);
				book.setPublisher(publisher);
				book.setPublisher_short_name(publisher_short_name);
				book.setPubdate(pubdate);
				book.setAges(ages);
				book.setAges_from(ages_from);
				book.setAges_to(ages_to);
                // Once the local pay status is 1, the server value is ignored, so a bought book is
                // never set back to unpaid here.
                if(book.getPay_status() != 1){
					if (pay_status != null && pay_status.equals("1")) {
						book.setPay_status(1);
					} else {
						book.setPay_status(0);
					}
                }
				book.setFileupdatetime(fileupdatetime);
				book.setExt(ext);

				// "gallery" is required in this overload: if it is missing, getJSONArray throws
				// and the method returns 2 before the book is saved.
				JSONArray jsonArray = objBook.getJSONArray("gallery");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject gallery = jsonArray.getJSONObject(i);

					boolean tmp_default = gallery.getBoolean("default");
					String tmp_thumbnail_url = gallery.getString("thumbnail_url");
					String tmp_url = gallery.getString("url");
					String tmp_or_url = gallery.getString("original_url");
					// Gallery ids are derived from the book id and position: book 123 with its
					// third image (i = 2) gives 123 * 10 + 2 = 1232. An existing row with that id
					// is updated rather than duplicated.
					BookGallery bookGallery = bookDataControl.getGallerys(Integer.valueOf(id) * 10 + i);
					if(bookGallery == null){
						bookGallery = new BookGallery();
						bookGallery.setId(Integer.valueOf(id) * 10 + i);
					}
					// The gallery is linked to the requested book id, not to the id in the
					// response.
					bookGallery.setBookId(p_toBookId);
					if (tmp_default) {
						bookGallery.setDefaultImg(1);
					} else {
						bookGallery.setDefaultImg(0);
					}
					bookGallery.setUrlPath(tmp_url);
					bookGallery.setThumbnail_urlPath(tmp_thumbnail_url);
					bookGallery.setOriginal_urlPath(tmp_or_url);
					bookDataControl.saveGallery(bookGallery);

					// Each saved gallery is also appended to the book's in-memory list so that the
					// Session save below can store the book with its galleries.
					book.getBookGallerys().add(bookGallery);
				}

				//记录图书数据
				bookDataControl.addBook(book);

				// The Session save runs only when the server sent at least one gallery image. The
				// session is destroyed right after its single save.
				if(jsonArray.length() > 0){
					Session session = new Session(mContext);
					ArrayList<BookGallery> galleries = book.getBookGallerys();
					session.prepareSave(book, galleries, BookGallery.class).save();
					session.destroy();
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {
			response = 1;
		} catch (Exception e) {
			response = 2;
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 修改密码
	 */
	public synchronized int resetPassword(String p_userName, String p_oldPwd, String p_newPwd) {
		// -1 is returned when the server answers with a status other than 200.
		int response = -1;

		try {
			HttpPost httpRequest = new HttpPost(NET_RESET_PASSWORD);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", p_userName));
			params.add(new BasicNameValuePair("oldpwd", p_oldPwd));
			params.add(new BasicNameValuePair("newpwd", p_newPwd));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

			httpRequest.setEntity(entity);

			HttpClient httpclient = getHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// The server statuscode is returned as is. The catch blocks below also use 1 and
				// 2, for socket and other failures.
				response = Integer.valueOf(statuscode);
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {
			response = 1;
		} catch (Exception e) {
			response = 2;
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 获取网络连接
	 */
	public HttpClient getHttpClient() {
		// Builds a new client with its own pool on every call. Callers own it and shut down its
		// connection manager when they are done.
		HttpParams httpParams = new BasicHttpParams();

		// 设置参数
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParams, "HttpComponents/1.1");
		// With expect-continue on, a request that has a body first sends its headers and waits for
		// the server's 100 Continue before sending the body.
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);

		// 支持HTTP HTTPS两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		// Registers plain sockets for http on port 80 and the library's default TLS socket factory
		// for https on port 443.
		schReg.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		// 使用线程安全的连接管理来创建HttpClient
		PoolingClientConnectionManager connectionManager
				= new PoolingClientConnectionManager(schReg);
		// Allows 20 connections per host and 100 in total. Because each call builds its own
		// manager, these limits apply to one client only.
		connectionManager.setDefaultMaxPerRoute(20);
		connectionManager.setMaxTotal(100);

		return new DefaultHttpClient(connectionManager, httpParams);
	}

	/**
	 * 获取商品编号
	 */
	public synchronized String getGoodsId(int p_userId, int p_bookId) {
		// Stays null unless the server returns statuscode 0. This includes a non-200 reply, a
		// socket error (caught silently) and any other exception.
		String response = null;

		try {
			// The book and user ids are sent as a UTF-8 form body in a PUT request.
			HttpPut httpRequest = new HttpPut(NET_GOODS_ID);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("bookid", String.valueOf(p_bookId)));
			params.add(new BasicNameValuePair("userid", String.valueOf(p_userId)));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

			httpRequest.setEntity(entity);

			HttpClient httpclient = getHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			Log.e("chin", "httpResponse.getStatusLine().getStatusCode() = " + httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String error = obj.getString("statuscode");
				int er_num = Integer.valueOf(error);
				// On success the local book's price is replaced by the server's "order_amount"
				// before the "payid" is returned. The price update is skipped when the book is not
				// stored locally.
				if (er_num == 0) {
					String order_amount = obj.getString("order_amount");

					Book book = mBookDataControl.getBookMsg(p_bookId);
					if (book != null) {
						book.setPrice(order_amount);
						mBookDataControl.updateBookMsg(book, true);
					}

					response = obj.getString("payid");
				} else {
					response = null;
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 获取已经购买的书籍信息
	 */
	public synchronized int requestUserBook(int p_userId, int p_from, int p_other, List<Book> p_bookList) {
		// Returns 0 on success or a non-200 reply, 1 when the server reports no bought books or on
		// a socket error, and 2 on any other failure.
		int response = 0;

		String conBookPath = NET_USER_BOOKS_URI.replace("#", String.valueOf(p_userId));
		// -1 leaves a segment out. For example, user 7 with 10 and 20 gives
		// ".../userid/7/format/json/limit/10/offset/20", while -1 and -1 leaves only
		// ".../userid/7/format/json".
		if(p_from != -1){
			conBookPath += "/limit/" + p_from;
		}
		if(p_other != -1){
			conBookPath += "/offset/" + p_other;
		}
		try {
			BookDataControl bookDataControl = new BookDataControl(mContext);

			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				int er_num = Integer.valueOf(statuscode);
				// 已经购买的书籍信息不存在
				if (er_num == 1) {
					// Statuscode 1 means no bought books, and 1 is returned here before anything
					// is written locally.
					response = 1;
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();

					return response;
				}
				JSONArray jsonArray = obj.getJSONArray("boughtbook");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject objBook = jsonArray.getJSONObject(i);

					String id = objBook.getString("id");
					String desc = objBook.getString("desc");
					String name = objBook.getString("name");
					// "thumb" is read into imagePath. Further down it is stored as the thumbnail,
					// and the image path is then replaced by the "image" field.
					String imagePath = objBook.getString("thumb");
					String filePath = objBook.getString((Info.getInstance().isTablet()) ? "file" : "file_sd");
					String size = objBook.getString((Info.getInstance().isTablet()) ? "size" : "size_sd");
					String price = objBook.getString("price");
					String publisher = objBook.getString("pubcompany");
					String pubdate = objBook.getString("pubdate");
					String fileupdatetime = objBook.getString("fileupdatetime");
					// These three keys are optional: getJsonString gives "" when one is missing,
					// while the getString calls above throw and end the method with 2.
					String ext = getJsonString(objBook, "ext");
					String image = getJsonString(objBook, "image");
					String orientation = getJsonString(objBook, "orientation");
					// The existing local record is loaded first, so fields this reply does not
					// carry, such as ages or galleries, survive the save.
					Book book = bookDataControl.getBookMsg(Integer.valueOf(id));
					if(book == null){
						book = new Book();
					}
					book.setOrientation(orientation);
					book.setId(Integer.valueOf(id));
					book.setDesc(desc);
					book.setName(name);
					book.setImagePath(imagePath);
					// Unlike requestSingleBook, the file path is written without filtering, so an
					// "empty" or "null" text from the server is stored as is.
					book.setFilePath(filePath);
                    book.setTotalSize(size);
					book.setPrice(price);
					book.setPublisher(publisher);
					book.setPubdate(pubdate);
					book.setFileupdatetime(fileupdatetime);
					book.setExt(ext);
					book.setThumbPath(imagePath);
					book.setImagePath(image);

					// 记录图书数据
					bookDataControl.addBook(book);
					// The list is optional; when it is given, each saved book is appended in
					// server order.
					if(p_bookList != null){
						p_bookList.add(book);
					}
					// 添加图书购买记录
					mUserDataControl.setBookBought(p_userId, Integer.valueOf(id));
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {
			response = 1;
		} catch (Exception e) {
			response = 2;
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 更新收藏或者下载的数量
	 */
	public synchronized int updateBookDownloadOrCollectionNum(int bookId, int type) {
		// Returns 0 on success or a non-200 reply, 1 when the server reports statuscode 1 or on a
		// socket error, and 2 on other failures.
		int response = 0;

		String conBookPath = NET_UPDATE_DOWNLOAD_OR_COLLECTION_NUM.replace("#", String.valueOf(bookId));
		// "#" becomes the book id and "%" the type value; which numbers mean download or
		// collection is set by the server.
		conBookPath = conBookPath.replace("%", String.valueOf(type));
		try {
			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}

				Log.e("chin", "更新次数：" + sb.toString());

				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) == 1) {
					// Only statuscode 1 counts as failure; the body has no other effect on local
					// data.
					response = 1;
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
					return response;
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {
			response = 1;
		} catch (Exception e) {
			response = 2;
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Returns the value of the key as a string, or "" when the key is missing, so callers can read
	 * optional fields without a try block.
	 */
	private String getJsonString(JSONObject obj, String key) {
		String backString = "";
		try {
			backString = obj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return backString;
	}

	/**
	 * Reads the value as a string and parses it, so both 5 and "5" give 5. A missing key or a
	 * value like "abc" gives -1.
	 */
	private int getJsonInt(JSONObject obj, String key) {
		int backInt = -1;
		try {
			String backString = obj.getString(key);
			backInt = Integer.valueOf(backString);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		return backInt;
	}

	/**
	 * Returns null instead of throwing when the key is missing or is not an array; callers must
	 * check for null.
	 */
	private JSONArray getJSONArray(JSONObject obj, String key) {
		JSONArray array = null;
		try {
			array = obj.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	//注册临时用户
	public String signupTemp(final String user_id, final String username, final String email, final String password) {
		String retStr = "successful";
		try {
			HttpPost httpRequest = new HttpPost(SIGNUP_TEMP);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only non-null, non-empty arguments become form fields, so a call with just a
			// password sends one field.
			if(user_id != null && !"".equals(user_id)) {
				params.add(new BasicNameValuePair("id", user_id));
			}
			if(username != null && !"".equals(username)) {
				params.add(new BasicNameValuePair("username", username));
			}
			if(email != null && !"".equals(email)) {
				params.add(new BasicNameValuePair("email", email));
			}
			if(password != null && !"".equals(password)) {
				params.add(new BasicNameValuePair("password", password));
			}

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

			httpRequest.setEntity(entity);

			HttpClient httpclient = getHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// On statuscode 0 the id sent by the caller is kept; without one, the server's new
				// "user_id" is used, and the user is then stored locally with the given name and
				// email.
				if(statuscode.equals("0")){
					String id = "";
					if(user_id != null && !"".equals(user_id)) {
						id = user_id;
					} else {
						id = obj.getString("user_id");
					}
					mUserDataControl.saveRegisterUser(id, username, email);
					retStr = "successful";
				} else {
					retStr = obj.getString("error");
				}
			} else {
				// A status other than 200 gives the fixed failure text and logs the HTTP code.
				retStr = "网络请求失败，请稍后再试。";
				Log.e(TAG, "注册临时账号失败，失败code = " + httpResponse.getStatusLine().getStatusCode());
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			retStr = "网络请求失败，请稍后再试。";
		}
		return retStr;
	}


	/**
	 * 发起登录
	 */
	public Map<String, String> startLogon(String vip_mobile, String invite_code) {
		// Fills "statuscode" with "0" on success. Otherwise it holds the server code or "1", plus
		// "error" with a message.
		Map<String, String> map = new HashMap<>();

		String deviceId = null;
		// The device id sent as "uid" is the wifi MAC address on devices that isEmulator flags,
		// and the combined id from GetDeviceId otherwise.
		if (isEmulator()) {
			WifiManager wm = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);  //获取wifi服务
			deviceId = wm.getConnectionInfo()
					.getMacAddress();        //获取mac地址作为UID
			if (deviceId==null || deviceId.equals("")) {
				// When no id can be read, one is built from the screen size, for example
				// "unknown_emulator_width:720height:1280", so many devices may share it.
				deviceId = "unknown_emulator_" + "width:" + Utils.getDeviceWidth() + "height:" + Utils.getDeviceHeight();      //没有获取到mac时用屏幕尺寸拼出UID
			}
		} else {
			deviceId = new GetDeviceId(mContext).getCombinedId();              //获取设备唯一识别码
			if (deviceId==null || deviceId.equals("")) {
				deviceId = "unknown_phoneOrPad_" + "width:" + Utils.getDeviceWidth() + "height:" + Utils.getDeviceHeight();       //没有获取到UID时用屏幕尺寸拼出UID
			}
		}

		try {
			HttpPost httpRequest = new HttpPost(LOGON_INVITE_CODE);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", vip_mobile));
			params.add(new BasicNameValuePair("code", invite_code));
			// isEmulator is evaluated again here, so "type" matches the branch taken above unless
			// the telephony answer changes in between.
			params.add(new BasicNameValuePair("type", isEmulator() ? "_vm" : "_pm"));
			params.add(new BasicNameValuePair("uid", deviceId));
			params.add(new BasicNameValuePair("app_login", "1"));
			params.add(new BasicNameValuePair("invite_code", "kidsbooks"));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

			httpRequest.setEntity(entity);

			HttpClient httpclient = getHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				String userName = "";
				// 登录成功
				if (statuscode.equals("0")) {
					String userId = obj.getString("userid");
					// The stored user name prefers "mobile", then "user_truename", else "". Values
					// that isEmpty treats as empty, including the text "null", are skipped.
					if(!isEmpty(obj.getString("mobile"))){
						userName = obj.getString("mobile");
					}else if (!isEmpty(obj.getString("user_truename"))){
						userName = obj.getString("user_truename");
					}
					String userEmail = obj.getString("email");
					// The local login is recorded only after statuscode 0; failures only fill the
					// map.
					mUserDataControl.logonUser(userId, userName, userEmail);
					map.put("statuscode", "0");
				} else { // 登录失败
					map.put("statuscode", statuscode);
					String errorMsg = obj.getString("error");
					map.put("error", errorMsg);
				}
			} else {
				// A status other than 200 and any exception both give statuscode "1" with the same
				// generic error text.
				map.put("statuscode", "1");
				map.put("error", "未知错误");
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			map.put("statuscode", "1");
			map.put("error", "未知错误");
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Returns true when the telephony device id is null or equals the fixed string of zeros. The
	 * answer depends only on that id.
	 */
	public boolean isEmulator() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei == null || imei.equals("000000000000000");
	}

	/**
	 * Treats null, "" and the literal text "null" as empty, since JSON replies can carry the word
	 * "null" as a value.
	 */
	public static boolean isEmpty(String src) {
		return src == null || src.isEmpty() || "null".equals(src);
	}

	/**
	 * 发起注册
	 */
	public Map<String, String> startRegister(String register_phone, String register_psw, String email) {
		// Returns "statuscode" from the server on a 200 reply, or "1" on failure, with "error" set
		// for every case except success.
		Map<String, String> map = new HashMap<>();

		try {
			HttpPost httpRequest = new HttpPost(REGISTER_LINK);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", register_phone));
			params.add(new BasicNameValuePair("password", register_psw));
			params.add(new BasicNameValuePair("email", email));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

			httpRequest.setEntity(entity);

			HttpClient httpclient = getHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 注册成功
				if (statuscode.equals("0")) {
					String userId = obj.getString("userid");
					User user = new User();
					user.setUserId(Integer.valueOf(userId));
					user.setName(register_phone);
					user.setEmail(email);
					// The new user is saved with login state -1 and then logoutAllUser runs, so
					// registering does not leave anyone logged in locally.
					user.setLoginState(-1);
					//保存用户数据
					mUserDataControl.saveUser(user);
					//清理用户登入状态
					mUserDataControl.logoutAllUser();

					map.put("statuscode", statuscode);
				} else { // 注册失败
					map.put("statuscode", statuscode);
					String errorMsg = obj.getString("error");
					map.put("error", errorMsg);
				}
			} else {
				// A status other than 200 gives statuscode "1" and logs the HTTP code.
				map.put("statuscode", "1");
				map.put("error", "未知错误");
				Log.e(TAG, "注册失败，失败code = " + httpResponse.getStatusLine().getStatusCode());
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			map.put("statuscode", "1");
			map.put("error", "网络请求失败，请稍后再试。");
		}

		return map;
	}

	/**
	 * 注册推送设备token
	 */
	public int registerNotificationToken(String device_token) {
		// Returns -1 for a non-200 reply, 0 on success, 3 for any nonzero server code, 1 on a
		// socket error and 2 on other failures.
		int response = -1;
		// The token is appended to the path without URL encoding, right after the
		// "client/shuangyu/" segment.
		String conRecPath = NET_REGISTER_NOTIFICATION_TOKEN_LINK + "token/" + device_token;
		Logger.d(TAG, "请求推荐路径：" + conRecPath);
		try {
			HttpGet httpRequest = new HttpGet(conRecPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) != 0) {
					response = 3;
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
				} else {
					response = 0;
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {
			e.printStackTrace();
			response = 1;
		} catch (Exception e) {
			e.printStackTrace();
			response = 2;
		}
		return response;
	}

	/**
	 * 根据series_id返回书籍信息
	 * */
	public synchronized List<Book> requestBookPackageById(int userId, int series_id) {
		// Returns null on a statuscode of 1, a missing "goods" array or any exception. A non-200
		// reply falls through with an empty list.
		List<Book> bookList = new ArrayList<>();
		try {
			// Series 55 with user 9 gives NET_GOOD_PATH + "/series/55/user/9"; user -1 omits the
			// user segment. The base path already asks for up to 50 books sorted by publishing
			// time.
			String conBookPath = NET_GOOD_PATH + "/series/" + series_id;
			if(userId != -1){
				conBookPath = conBookPath + "/user/" + userId;
			}
			Logger.d(TAG, "请求书籍路径：" + conBookPath);
			BookDataControl bookDataControl = new BookDataControl(mContext);
			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());
				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) == 1) {
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
					return null;
				}
				// getJSONArray returns null instead of throwing, and a missing array ends the call
				// with null after the connection is released.
				JSONArray jsonArray = getJSONArray(obj, "goods");
				if (jsonArray == null) {
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
					return null;
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject objBook = jsonArray.getJSONObject(i);
					// 获取各字段数据
					String id = objBook.getString("id");
					String name = objBook.getString("name");
					String price = objBook.getString("price");
					String orientation = objBook.getString("orientation");
					String image_url = objBook.getString("image_url");
					String thumb_url = objBook.getString("thumb_url");
					String file_url = objBook.getString((Info.getInstance().isTablet()) ? "file_url" : "file_url_sd");
					String file_ext = objBook.getString("file_ext");
					String file_size = objBook.getString((Info.getInstance().isTablet()) ? "file_size" : "file_size_sd");
					String pay_status = objBook.getString("pay_status");
					String published_date = objBook.getString("publishing_time");
					// publisher_id and series_name are optional: a missing id gives -1 and a
					// missing name gives "".
					int publisher_id = getJsonInt(objBook, "publisher_id");
					String series_name = getJsonString(objBook, "series_name");

					Book book = bookDataControl.getBookMsg(Integer.valueOf(id));
					if(book == null){
						book = new Book();
					}
					book.setId(Integer.valueOf(id));
					book.setName(name);
					book.setPrice(price);
					book.setOrientation(orientation);
					book.setImagePath(image_url);
					book.setThumbPath(thumb_url);
					book.setExt(file_ext);
                    book.setTotalSize(file_size);
					book.setPubdate(published_date);
					// Pay status is always overwritten from the server here, unlike the
					// three-argument requestSingleBook, which keeps a local 1.
					if(pay_status.equals("1")){
						book.setPay_status(1);
					} else {
						book.setPay_status(0);
					}
					// The same filter as requestSingleBook: an empty path, or the text "empty" or
					// "null", leaves the stored file path unchanged.
					if (!TextUtils.isEmpty(file_url) && !file_url.toLowerCase().equals("empty") && !file_url.toLowerCase().equals("null")) {
						book.setFilePath(file_url);
					}
					// Links the book to the requested series id and the name from the reply,
					// reusing the book's existing Series object when it has one.
					setSeries(book, series_id, series_name);
					book.setPublisherId(publisher_id);

					// 记录图书数据
					bookDataControl.addBook(book);
					bookList.add(book);
				}
				httpRequest.releaseConnection();
				httpclient.getConnectionManager().shutdown();
			} else {
				Logger.e(TAG, "打印Code:" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// 部分系列按固定的书籍id顺序挑出书籍
		List<Book> orderedBooks = new ArrayList<>();
		// For the series listed below, books are re-picked in a fixed id order and books not in
		// that order are dropped. For example, for series 55 a list with ids 285, 999 and 1070
		// becomes 1070, 285. All other series keep the server order.
		switch (series_id) {
			case 55:
				int[] s = {1070, 285, 3859, 3610, 471, 494, 287, 492, 1071, 488};
				for(int k = 0; k < s.length; k++){
					for(int j = 0; j < bookList.size(); j++){
						if(s[k] == bookList.get(j).getId()){
							orderedBooks.add(bookList.get(j));
						}
					}
				}
				break;
			case 79:
				int[] m = {1007, 1261, 1085, 1244, 1082, 1247, 1257, 1084, 1081, 1256};
				for(int k = 0; k < m.length; k++){
					for(int j = 0; j < bookList.size(); j++){
						if(m[k] == bookList.get(j).getId()){
							orderedBooks.add(bookList.get(j));
						}
					}
				}
				break;
			case 363:
				int[] d = {3013, 3016, 3011, 3012, 3018, 3014, 3017, 3015};
				for(int k = 0; k < d.length; k++){
					for(int j = 0; j < bookList.size(); j++){
						if(d[k] == bookList.get(j).getId()){
							orderedBooks.add(bookList.get(j));
						}
					}
				}
				break;
			case 395:
				orderedBooks = bookList;
				break;
			case 727:
				orderedBooks = bookList;
				break;
			default:
				orderedBooks = bookList;
				break;
		}
		return orderedBooks;
	}

	/**
	 * Returns a filled BookPackage, or null on a nonzero statuscode, a non-200 reply or any
	 * exception.
	 */
	public BookPackage getSingleBundle(int userId, int series_bundle_id){
		BookPackage bundle = new BookPackage();
		try {

			// Asks for one bundle with offset 0 and limit 100; user -1 omits the user segment.
			String conRecPath = NET_PACKAGE_LINK + "offset/" + 0 + "/limit/" + 100 + "/bundle/" + series_bundle_id;
			if(userId != -1){
				conRecPath = conRecPath + "/user/" + userId;
			}
			Logger.d(TAG, "请求推荐路径：" + conRecPath);

			HttpGet httpRequest = new HttpGet(conRecPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) != 0) {
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
					bundle = null;
				} else {
					JSONObject objBundle = obj.getJSONObject("bundle");
					if (objBundle != null) {
						int id = getJsonInt(objBundle, "id");
						int goods_id = getJsonInt(objBundle, "goods_id");
						String name = getJsonString(objBundle, "name");
						String description = getJsonString(objBundle, "description");
						String image_url = getJsonString(objBundle, "image");
						String thum_url = getJsonString(objBundle, "thumb");
						String price = getJsonString(objBundle, "price");
						String original_price = getJsonString(objBundle, "original_price");
						// Numeric fields missing from the reply become -1, and missing text fields
						// become "".
						int purchased = getJsonInt(objBundle, "purchased");
						int pay_status = getJsonInt(objBundle, "pay_status");
						bundle.setId(id);
						bundle.setGoods_id(goods_id);
						bundle.setName(name);
						bundle.setDescription(description);
						bundle.setImage_url(image_url);
						bundle.setThum_url(thum_url);
						bundle.setPrice(price);
						bundle.setOriginal_price(original_price);
						bundle.setPurchased(purchased);
						bundle.setPay_status(pay_status);
						// The bundle's books, as this device holds them from the series lists.
						JSONArray goods = getJSONArray(objBundle, "goods");
						// The books are looked up by id in the local database in the server's
						// order. The loop is guarded against a missing array, and ids not stored
						// locally are skipped.
						for (int i = 0; goods != null && i < goods.length(); i++) {
							Book book = mBookDataControl.getBookForId(getJsonInt(goods.getJSONObject(i), "id"));
							if (book != null) {
								bundle.getBooks().add(book);
							}
						}
					}
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
				}
			} else {
				Logger.e(TAG, "打印Code:" + httpResponse.getStatusLine().getStatusCode());
				bundle = null;
			}
		} catch (SocketException e) {
			e.printStackTrace();
			bundle = null;
		} catch (Exception e) {
			e.printStackTrace();
			bundle = null;
		}
		return bundle;
	}

	/**
	 * 判断微信支付是否完成
	 */
	public int is_paid(int userId, String goodsId, String orderId, String tradeId, String orderType) {
		// Returns -1 for a non-200 reply, the server statuscode on a 200 reply, 1 on a socket
		// error and 2 on other failures.
		int response = -1;
		try {
			String conBookPath = NET_GOOD_WXPAY_STATUE;
			if(userId != -1){
				conBookPath = conBookPath + "user/" + userId;
			}
			// goodsId must be non-null, because equals is called on it; null throws and returns 2.
			// Example: user 5, goods "12" and the rest empty give the base plus "user/5/goods/12".
			if (!goodsId.equals("")) {
				conBookPath = conBookPath + "/goods/" + goodsId;
			}
			if(orderId != null && !orderId.equals("")) {
				conBookPath = conBookPath + "/orderId/" + orderId + "/";
			}
			if(tradeId != null && !tradeId.equals("")) {
				conBookPath = conBookPath + "tradeId/" + tradeId + "/";
			}
			if(orderType != null && !orderType.equals("")) {
				conBookPath = conBookPath + "orderType/" + orderType + "/";
			}
			Logger.d(TAG, "请求书籍路径：" + conBookPath);
			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) == 1) {
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
				}
				// The parsed server code is the result, so callers read 0 or any other server
				// value directly.
				response = Integer.parseInt(statuscode);
				// 释放资源
				httpRequest.releaseConnection();
				httpclient.getConnectionManager().shutdown();
			} else {
				Logger.e(TAG, "打印Code:" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (SocketException e) {
			e.printStackTrace();
			response = 1;
		} catch (Exception e) {
			e.printStackTrace();
			response = 2;
		}
		return response;
	}

	/**
	 * 发送验证短信，结果写回params：statuscode、error、exception
	 * @param params
	 * @return 写入结果后的params
	 */
	public synchronized Map<String, String> sendValidationSms(Map<String, String> params) {
		// The query comes from getParams as sorted "/key/value" segments. Results are written back
		// into the same map the caller passed in, which is also returned.
		String conBookPath = NET_SEND_VALIDATION_SMS + getParams(params);
		try {
			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				String error = obj.getString("error");
				// On a 200 reply the server's code and error text are stored and "exception" is
				// set to "0". A non-200 reply adds none of these keys.
				params.put("statuscode", statuscode);
				params.put("error", error);
				params.put("exception", "0");
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {
			// "exception" becomes "-1" on any thrown error, and any statuscode or error values
			// already in the map are left as they were.
			params.put("exception", "-1");
		} catch (Exception e) {
			e.printStackTrace();
			params.put("exception", "-1");
		}
		return params;
	}



	/**
	 * Turns a map into path segments sorted by key. For example, {b: "x y", a: "1", c: ""} gives
	 * "/a/1/b/x+y": c is skipped because it is empty, and the space is encoded as "+".
	 */
	public static String getParams(Map<String, String> map) {
		// Copying into a TreeMap sorts the keys by their natural string order, so the same map
		// always yields the same path.
		TreeMap<String, String> treeMap = new TreeMap<String, String>(map);
		Set<String> keys = treeMap.keySet();
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			String value = treeMap.get(key);
			if(value == null || "".equals(value)) {
				continue;
			}
			try {
				// Only values are URL-encoded with UTF-8; keys are appended as given.
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append("/").append(key).append("/").append(value);
		}
		return sb.toString();
	}

	/**
	 * 校验手机号码，成功后记录登录用户
	 * @return statuscode:错误码 error:错误信息
	 */
	public synchronized BaseModel getValidationMobile(Map<String, String> params) {
		// statuscode is "0" on success, the server code with its error text on failure, or "-1"
		// with a fixed message on an exception.
		BaseModel baseModel = new BaseModel();
		String conBookPath = NET_GET_VALIDATE_MOBILE + getParams(params);
		try {
			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				baseModel.statuscode = obj.getString("statuscode");
				if(baseModel.statuscode.equals("0")){
					// On success the login is recorded with an empty id and email and with the
					// "mobile" value from the request map as the name.
					mUserDataControl.logonUser("", params.get("mobile"), "");
				}else{
					baseModel.error = obj.getString("error");
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException se) {
			baseModel.statuscode = "-1";
			baseModel.error = "网络请求失败，请稍后再试。";
		} catch (Exception e) {
			e.printStackTrace();
			baseModel.statuscode = "-1";
			baseModel.error = "网络请求失败，请稍后再试。";
		}
		return baseModel;
	}

	/**
	 * 获取商品购买信息
	 */
	public int getPurchasedInfo(int mBookId, int mUserId) {
		// Returns -1 for a non-200 reply, 0 on success, 3 for a nonzero server code, 1 on a socket
		// error and 2 on other failures.
		int response = -1;
		// "3.0.0" is used only when the app's own package info cannot be read; otherwise the
		// installed versionName is sent.
		String version = "3.0.0";
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Example: user 7, book 42 and version 3.1 give NET_PURCHASE_LINK +
		// "user/7/receipt/42/version/3.1".
		String conRecPath = NET_PURCHASE_LINK + "user/" + mUserId + "/receipt/" + mBookId + "/version/" + version;
		NeuLog.d(TAG, "请求推荐路径：" + conRecPath);
		try {
			BookDataControl bookDataControl = new BookDataControl(mContext);
			HttpGet httpRequest = new HttpGet(conRecPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) != 0) {
					response = 3;
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
				} else {
					JSONArray jsonArray = getJSONArray(obj, "goods_files");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject objBook = jsonArray.getJSONObject(i);
						// Each entry in "goods_files" updates one book; a missing goods_id gives
						// -1, which is then used as the book id.
						int id = getJsonInt(objBook, "goods_id");
						String filePath = getJsonString(objBook, (Info.getInstance().isTablet()) ? "file" : "file_sd");
						String ext = getJsonString(objBook, "ext");
						String size = getJsonString(objBook, (Info.getInstance().isTablet()) ? "size" : "size_sd");

						Book book = bookDataControl.getBookMsg(Integer.valueOf(id));
						if(book == null){
							book = new Book();
						}
						book.setId(id);
						book.setFilePath(filePath);
						book.setExt(ext);
                        book.setTotalSize(size);
						// Every book returned here is marked paid and saved with its download
						// path, extension and size; a book not stored yet is created with only
						// these fields.
						book.setPay_status(1);

						// 记录图书数据
						bookDataControl.addBook(book);
					}
					response = 0;
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
				}
			} else {
				NeuLog.e(TAG, "打印Code:" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (SocketException e) {
			e.printStackTrace();
			response = 1;
		} catch (Exception e) {
			e.printStackTrace();
			response = 2;
		}
		return response;
	}

	/**
	 * Reuses the book's existing Series object when present, so only its id and name change.
	 */
	private void setSeries(Book book, int id, String name) {
		Series series = book.getSeries();
		if(series == null){
			series = new Series();
		}
		series.setId(id);
		series.setName(name);
		book.setSeries(series);
	}


	/**
	 * 获取单本书籍信息
	 *
	 * @param p_toBookId
	 * @param p_toUserId
	 * @return 0 执行成功 1 网络异常 2 其他异常 3 服务器返回错误
	 */
	@SuppressLint("DefaultLocale")
	public synchronized int requestSingleBook(int p_toBookId, int p_toUserId) {
		// Same return codes as the three-argument overload: 0 success or non-200, 1 socket error,
		// 2 other failure, 3 server statuscode 1.
		int response = 0;

		String conBookPath = NET_SINGLE_BOOK_URL.replace("#", String.valueOf(p_toBookId));
		conBookPath = conBookPath.replace("%", String.valueOf(p_toUserId));

		try {
			BookDataControl bookDataControl = new BookDataControl(mContext);

			HttpGet httpRequest = new HttpGet(conBookPath);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());

				String statuscode = obj.getString("statuscode");
				// 错误
				if (Integer.valueOf(statuscode) == 1) {
					response = 3;
					// 释放资源
					httpRequest.releaseConnection();
					httpclient.getConnectionManager().shutdown();
					return response;
				}
				JSONObject objBook = obj.getJSONObject("book");

				String id = objBook.getString("id");
				String desc = objBook.getString("desc");
				String name = objBook.getString("name");
				String imagePath = objBook.getString("image");
				String filePath = objBook.getString((Info.getInstance().isTablet()) ? "file" : "file_sd");
				String size = objBook.getString((Info.getInstance().isTablet()) ? "size" : "size_sd");
				String price = objBook.getString("price");
				String pubdate = objBook.getString("pubdate");
				String publisher = objBook.getString("publisher_name");
				String publisher_short_name = objBook.getString("publisher_short_name");
				String ages_to = objBook.getString("ages_to");
				String ages_from = objBook.getString("ages_from");
				String ages = objBook.getString("ages_text");
				String pay_status = objBook.getString("pay_status");
				String fileupdatetime = objBook.getString("fileupdatetime");
				String ext = objBook.getString("ext");
				// The book is loaded from the local database by the requested id instead of being
				// passed in, so stored fields the reply does not cover are kept.
				Book book = bookDataControl.getBookMsg(p_toBookId);

				if(book == null){
					book = new Book();
				}
				book.setId(Integer.valueOf(id));
				book.setDesc(desc);
				book.setName(name);
				book.setImagePath(imagePath);
				// Unlike the other overload, the file path is stored without filtering out empty,
				// "empty" or "null" values.
				book.setFilePath(filePath);
                book.setTotalSize(size);
				// The price is normalized to two decimals; a non-numeric price throws and the
				// method returns 2 before saving.
				book.setPrice(formatPrice(price));
				book.setPublisher(publisher);
				book.setPublisher_short_name(publisher_short_name);
				book.setPubdate(pubdate);
				book.setAges(ages);
				book.setAges_from(ages_from);
				book.setAges_to(ages_to);
				// The server's pay status replaces the local one in every case, and a non-numeric
				// value throws and gives 2.
				book.setPay_status(Integer.valueOf(pay_status));
				book.setFileupdatetime(fileupdatetime);
				book.setExt(ext);

				// "gallery" is optional here: a missing array skips gallery handling and the
				// Session save, while the book itself is still saved.
				JSONArray jsonArray = getJSONArray(objBook, "gallery");
				if(jsonArray != null){
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject gallery = jsonArray.getJSONObject(i);

						boolean tmp_default = gallery.getBoolean("default");
						String tmp_thumbnail_url = gallery.getString("thumbnail_url");
						String tmp_url = gallery.getString("url");
						String tmp_or_url = gallery.getString("original_url");
						// The same id scheme as the other overload: book id * 10 + index, so book
						// 50 with its first image gives 500.
						BookGallery bookGallery = bookDataControl.getGallerys(Integer.valueOf(id) * 10 + i);
						if(bookGallery == null){
							bookGallery = new BookGallery();
							bookGallery.setId(Integer.valueOf(id) * 10 + i);
						}
						bookGallery.setBookId(p_toBookId);
						if (tmp_default) {
							bookGallery.setDefaultImg(1);
						} else {
							bookGallery.setDefaultImg(0);
						}
						bookGallery.setUrlPath(tmp_url);
						bookGallery.setThumbnail_urlPath(tmp_thumbnail_url);
						bookGallery.setOriginal_urlPath(tmp_or_url);
						bookDataControl.saveGallery(bookGallery);

						book.getBookGallerys().add(bookGallery);
					}
				}


				//记录图书数据
				bookDataControl.addBook(book);

				if(jsonArray != null && jsonArray.length() > 0){
					Session session = new Session(mContext);
					ArrayList<BookGallery> galleries = book.getBookGallerys();
					session.prepareSave(book, galleries, BookGallery.class).save();
					session.destroy();
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (SocketException e) {
			response = 1;
		} catch (Exception e) {
			response = 2;
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 格式化价格
	 * @param price
	 * */
	private String formatPrice(String price){
		// Pattern "0.00" always shows two decimals: "12.5" gives "12.50" and "3" gives "3.00".
		DecimalFormat dcmFmt = new DecimalFormat("0.00");
		return dcmFmt.format(Double.valueOf(price));
	}

	/**
	 * 重置密码
	 * 参数：
	 *start:注册：1注册，2设置，3重置密码
	 *oldpwd:需要更改密码，旧密码，忘记密码和注册不传递
	 *newpwd:需要更改密码，新密码
	 *userid:注册或者更改密码需要
	 *username:忘记密码需要
	 *mobile:忘记密码以及注册需要
	 */
	public synchronized BaseModel revisePwd(Map<String,String> params) {
		// statuscode is the server value on a 200 reply and "-1" on any exception. error is set
		// only when the server reports failure.
		BaseModel baseModel = new BaseModel();

		try {
			HttpPost httpRequest = new HttpPost(NET_REVISE_PWD);

			ArrayList<NameValuePair> paramLists = new ArrayList<NameValuePair>();

			// Every map entry is sent as a form field, so the caller decides which of the fields
			// listed above are included.
			for (java.util.Map.Entry<String, String> lists : params.entrySet()) {
				paramLists.add(new BasicNameValuePair(lists.getKey(), lists.getValue()));
			}


			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramLists, HTTP.UTF_8);

			httpRequest.setEntity(entity);

			HttpClient httpclient = getHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());
				baseModel.statuscode = obj.getString("statuscode");

				if(baseModel.statuscode.equals("0")){
					// After success, the current login user is loaded and saved again, but only
					// when the request map held a "user_id" key.
					if(params.get("user_id") != null) {
						User user = mUserDataControl.getLoginUser();
						mUserDataControl.saveUser(user);
					}
				} else {
					baseModel.error = obj.getString("error");
				}
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			baseModel.statuscode = "-1";
		}


		return baseModel;
	}

	/**
	 * 发送短信
	 * @param mobile
	 * @param user_id
	 * @param bindingFlag
	 * @return
	 */
	public synchronized BaseModel sendMsg(String mobile, String user_id, String bindingFlag) {
		// statuscode is the server value on a 200 reply, the HTTP status as text otherwise (for
		// example "500"), or "-1" on an exception.
		BaseModel baseModel = new BaseModel();
		try {
			// The mobile number is appended to the path without encoding; user_id and bindingFlag
			// are added only when non-empty.
			String url = NET_SEND_MSG + mobile;
			if(!TextUtils.isEmpty(user_id)){
				url += "/user_id/" + user_id;
			}
			if(!TextUtils.isEmpty(bindingFlag)){
				url += "/bindingFlag/" + bindingFlag;
			}
			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpclient = getHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					line = rd.readLine();
				}
				JSONObject obj = new JSONObject(sb.toString());
				// getJsonString turns a missing statuscode into "", which is not "0", so the error
				// text is then read.
				baseModel.setStatuscode(getJsonString(obj, "statuscode"));
				if(!baseModel.getStatuscode().equals("0")){
					baseModel.setError(obj.getString("error"));
				}
			} else {
				baseModel.setStatuscode(httpResponse.getStatusLine().getStatusCode() + "");
				baseModel.setError("网络请求失败，请稍后再试。");
			}
			// 释放资源
			httpRequest.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			baseModel.statuscode = "-1";
			baseModel.error = "网络请求失败，请稍后再试。";
		}
		return baseModel;
	}


    /**
     * 获取手机验证码
     * @param mobile
     * @return
     */
    public synchronized int sendMobileCode(String mobile) {
        // Returns -1 for a non-200 reply, the server statuscode on a 200 reply, 1 on a socket
        // error and 2 on other failures.
        int response = -1;

        String conBookPath = NET_MOBILE_CODE + mobile;
        try {
            // The request is a POST with no body; the mobile number travels at the end of the
            // path.
            HttpPost httpRequest = new HttpPost(conBookPath);

            HttpClient httpclient = getHttpClient();

            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                StringBuilder sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));
                String line = rd.readLine();
                while (line != null) {
                    sb.append(line);
                    line = rd.readLine();
                }
                JSONObject obj = new JSONObject(sb.toString());

                String error = obj.getString("statuscode");
                int er_num = Integer.valueOf(error);
                // Both branches return the server code, so 0 is success and any other value is the
                // server's error number.
                if (er_num == 0) {
                    response = 0;
                } else {
                    response = er_num;
                }
            }
            // 释放资源
            httpRequest.releaseConnection();
            httpclient.getConnectionManager().shutdown();
        } catch (SocketException e) {
            response = 1;
        } catch (Exception e) {
            response = 2;
            e.printStackTrace();
        }

        return response;
    }
	
}
