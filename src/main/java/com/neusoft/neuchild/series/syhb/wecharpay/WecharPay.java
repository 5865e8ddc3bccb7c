/*
 * Starts a WeChat Pay payment for one goods item. pay checks the installed WeChat's supported API
 * level, notifies the PayHandler listener, and then runs prepay on a new thread. prepay fetches
 * order data from the shop server, checks the JSON reply, fills a PayReq from its prepay object
 * and passes it to the WeChat API. Each failure becomes a toast posted through UiHelper, because
 * prepay runs off the main thread.
 */
package com.neusoft.neuchild.series.syhb.wecharpay;

import android.content.Context;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WecharPay {
	/**
	 * Both base URLs read the system property syhb.shop.url and fall back to the built-in shop
	 * address when it is unset.
	 */
	private static final String NET_WWW = System.getProperty("syhb.shop.url", "https://shop.example/store/");
	
	private static final String NET = System.getProperty("syhb.shop.url", "https://shop.example/store/");
	
	/**
	 * prepay appends client, user and goods; client "shuangyu", user 7 and goods 42 give a path
	 * ending ".../client/shuangyu/user/7/goods/42".
	 */
	private static final String URL_ORDER = NET_WWW + "index.php/transaction/wx_prepay/format/json/client/";
	
	/**
	 * Key names expected in the server's JSON reply.
	 */
	private static String RESULT_STATUS_CODE = "statuscode";
	// 成功后的返回字段
	private static String RESULT_PREPAY_INFO = "prepay";
	// 支付信息
	private static String RESULT_APP_ID = "appid"; // 应用ID：唯一标识
	private static String RESULT_PARTNER_ID = "partnerid"; // 商户号
	private static String RESULT_PREPAY_ID = "prepayid"; // 预支付交易会话ID
	private static String RESULT_NONCESTR = "noncestr"; // 随机字符串
	private static String RESULT_TIMESTAMP = "timestamp"; // 时间戳
	private static String RESULT_PACKAGE = "package"; // 扩展字段
	private static String RESULT_PAY_SIGNATURE = "paysignature"; // 签名
	private final IWXAPI api;
	private final Context mContext;

	/**
	 * 构造器
	 * 
	 * @param context
	 */
	public WecharPay(final Context context) {
		mContext = context;
		// The API object is created here and registered with the order's app id before each
		// request is sent.
		api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID");
	}

	/**
	 * 为商品开始支付动作
	 * 
	 * @param userId
	 *            用户ID
	 * @param GoodsId
	 *            商品ID
	 */
	public void pay(final int userId,final int GoodsId) {
		// 微信客户端支持支付的最低API版本
		boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
		if (isPaySupported) {
			// Read once here, so the worker thread reports to this same instance even if
			// setPayListener runs meanwhile.
			final PayHandler.OnPayListener payListener=PayHandler.getInstance().getPayListener();
			if(payListener!=null){
				payListener.onOrderStart();
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					prepay("shuangyu",userId,GoodsId);
					if(payListener!=null){
						// Fires after prepay returns, whether or not the request was sent.
						payListener.onOrderComplate();
					}
				}
			});
			thread.start();
		} else {
			// Unsupported WeChat gets no listener callback, only a toast.
			UiHelper.sHandler.post(new Runnable() {
				@Override
				public void run() {
					MyToast.toast(mContext,mContext.getResources().getString(R.string.str_wechat_pay_not_supported), 500);
				}
			});
		}
	}

	/**
	 * 向服务器请求预支付ID，此方法不可运行在主线程
	 * 
	 * @param client
	 *            客户ID
	 * @param userId
	 *            用户ID
	 * @param GoodsId
	 *            商品ID
	 * @return 支付请求是否已发送
	 */
	private boolean prepay(String client,int userId,int GoodsId) {
		String url = URL_ORDER + client+"/user/"+userId+"/goods/"+GoodsId;
		boolean sendResult = false;
		byte[] result = Util.httpGet(url);
		// A null or empty body shows the order-failed toast and returns false.
		if (null == result || result.length==0) {
			UiHelper.showToast(mContext, R.string.str_order_failed);
			return sendResult;
		}
		String jsonStr = new String(result);
		try {
			JSONObject json = new JSONObject(jsonStr);
			if (!_checkData(json)) {
				UiHelper.showToast(mContext, R.string.str_json_fomat_error);
			} else {
				// A nonzero statuscode shows the server's "error" text; if "error" is absent,
				// getString throws JSONException, which is caught below.
				if (json.getInt(RESULT_STATUS_CODE) != 0) {
					UiHelper.showToast(mContext, json.getString("error"));
				} else {
					PayReq req = new PayReq();
					json = json.getJSONObject(RESULT_PREPAY_INFO);
					req.appId = json.getString(RESULT_APP_ID);
					req.partnerId = json.getString(RESULT_PARTNER_ID);
					req.prepayId = json.getString(RESULT_PREPAY_ID);
					req.nonceStr = json.getString(RESULT_NONCESTR);
					req.timeStamp = json.getString(RESULT_TIMESTAMP);
					// For example, a package value "WXPay" becomes "Sign=WXPay".
					req.packageValue = "Sign="
							+ json.getString(RESULT_PACKAGE);
					req.sign = json.getString(RESULT_PAY_SIGNATURE);

					// Registers the app right before sendReq, as WeChat delivers requests only
					// from a registered app.
					api.registerApp(req.appId);
					// sendReq's answer becomes prepay's result; every error path returns false.
					sendResult = api.sendReq(req);
				}
			}
		} catch (JSONException e) {
			UiHelper.showToast(mContext, R.string.str_json_fomat_error);
		}
		return sendResult;
	}

	/**
	 * 检查返回数据是否准确
	 * 
	 * @param json
	 * @return 是否包含状态码和支付信息
	 */
	private boolean _checkData(JSONObject json) {
		// Checks only that both keys exist; a wrong type or missing field inside prepay throws
		// later in getJSONObject or getString and lands in the catch.
		if (!json.has(RESULT_STATUS_CODE) || !json.has(RESULT_PREPAY_INFO))
			return false;
		return true;
	}
	
	
}
