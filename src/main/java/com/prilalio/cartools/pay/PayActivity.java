/*
 * Runs WeChat payments started from a web page in the inherited browser and confirms them with the
 * server. Page script calls pay on the JavaScript object named "apppay", which records the order
 * number and prepay id and sends a signed PayReq through the WeChat API. When a success notice
 * with the same prepay id arrives, by broadcast or EventBus event, the order status is queried.
 * PayStatuseQueryListener keeps re-querying on errors or unpaid results until the payment shows as
 * done or its retry count runs out. Both ids are kept across instance-state saves so a late notice
 * can still be matched.
 */
package com.prilalio.cartools.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.webkit.JavascriptInterface;

import com.android.volley.VolleyError;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.BrowserActivity;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.CryptoUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BrowserActivity {

	private String mOrderNum;
	private String mPrepayId;
	private IWXAPI api;
	private PayBroadCastReceiver mBroadCast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// registerApp is skipped if no API object was created; both pay methods send through this
		// same api field.
		api = WXAPIFactory.createWXAPI(mContext ,"YOUR_WECHAT_APP_ID");
		if(api != null){
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
		if (savedInstanceState != null) {
			mOrderNum = savedInstanceState.getString("ordernum");
			mPrepayId = savedInstanceState.getString("prepayid");
		}
		// The receiver stays registered from onCreate until onDestroy, where unregisterReceiver
		// removes it.
		IntentFilter mFilter = new IntentFilter("event_message_weixin_pay_success");
		mBroadCast = new PayBroadCastReceiver();
		registerReceiver(mBroadCast,mFilter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		outState.putString("ordernum", mOrderNum);
		outState.putString("prepayid", mPrepayId);
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadCast);
		super.onDestroy();
	}

	/**
	 * EventBus接收消息方法
	 * 支付状态查询
	 *
	 * @param event
	 */
	@Subscribe
	public void onEvent(MessageEvent event) {
		if (event.message.equals("event_message_weixin_pay_success")) {
			String prepayid = (String) event.obj;
			// Only a notice for the payment this screen started triggers a status query, and each
			// such query begins with a retry count of 0.
			if (prepayid.equals(mPrepayId)) {
				ApiClient.queryWeixinOrder(mOrderNum, new PayStatuseQueryListener(0, mOrderNum));
			}
		}
	}

	@Override
	protected void addJavascriptInterface(WebView mWebView) {
		mWebView.addJavascriptInterface(new PayAppInterface(getApplicationContext()), "apppay");
	}

	private class PayBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String prepayid = intent.getStringExtra("prepayid");
			// A missing extra is ignored; otherwise this follows the same path as onEvent.
			if (prepayid != null && prepayid.equals(mPrepayId)) {
				ApiClient.queryWeixinOrder(mOrderNum, new PayStatuseQueryListener(0, mOrderNum));
			}
		}
	}

	/**
	 * Each retry creates a new listener carrying the count so far, so the count rises across
	 * requests rather than per object. Example: starting at 0, error responses retry at counts 0
	 * to 9, giving 11 queries 1 s apart before failure is shown; no-network retries continue up to
	 * count 19, 2 s apart. Both kinds share one counter.
	 */
	private class PayStatuseQueryListener extends BaseListener {

		private int mTimes;
		private String mOrderNum;

		public PayStatuseQueryListener(int times, String ordernum) {
			mTimes = times;
			mOrderNum = ordernum;
		}

		@Override
		public void onReqStart() {
			// The dialog stays up across retries and is dismissed only on success or when the
			// retries run out.
			mProgressDialog.show();
			mProgressDialog.setMessage(getResources().getString(R.string.lookuping));
		}

		@Override
		public void onNoNetWork() {
			if (mTimes < 20) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mTimes++;
						ApiClient.queryWeixinOrder(mOrderNum, new PayStatuseQueryListener(mTimes, mOrderNum));
					}
				}, 2000);
			} else {
				mProgressDialog.dismiss();
				ToastUtils.showMsg(mContext, getResources().getString(R.string.pay_failed));
			}

		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			if (mTimes < 10) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mTimes++;
						ApiClient.queryWeixinOrder(mOrderNum, new PayStatuseQueryListener(mTimes, mOrderNum));
					}
				}, 1000);
			} else {
				mProgressDialog.dismiss();
				ToastUtils.showMsg(mContext, getResources().getString(R.string.pay_failed));
			}
		}

		@Override
		public void onResponse(JSONObject s) {
			try {
				int error = s.getInt("error");
				switch (error) {
					case 0:
						int paystate = s.getJSONObject("result").getInt("paystate");
						// Any paystate other than 1, a non-zero error or unparsable JSON is
						// handled like a network error, so the order is polled again.
						if (paystate == 1) {
							mProgressDialog.dismiss();
							ToastUtils.showMsg(mContext, getResources().getString(R.string.pay_success));
							// Calls the inherited reload() once payment is confirmed.
							reload();
                        } else {
                            onErrorResponse(new VolleyError());
                        }
                        break;
                    default:
                        onErrorResponse(new VolleyError());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onErrorResponse(new VolleyError());
            }
        }

    }

    public class PayAppInterface {
        private Context mContext;

        public PayAppInterface() {
        }

        public PayAppInterface(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public void pay(String appId, String partnerId, String prepayid, String packageValue, String nonceStr, String timeStamp, String sign) {
            ToastUtils.showMsg(mContext, "appId:" + appId + " partnerId:" + partnerId + " prepayId:" + prepayid + " packageValue:" + packageValue + " nonceStr:" + nonceStr + " timeStamp:" + timeStamp + " sign:" + sign);

            PayReq request = new PayReq();
            request.appId = "YOUR_WECHAT_APP_ID";
            request.partnerId = "YOUR_WECHAT_PARTNER_ID";
            request.prepayId = prepayid;
            request.packageValue = "Sign=WXPay";
            request.nonceStr = nonceStr;
            request.timeStamp = timeStamp;
            request.sign = sign;
            api.sendReq(request);
        }

        @JavascriptInterface
        public void pay(String prepayid, String noncestr, String ordernum) {
            // Recorded first so the success notice and status query that follow can be matched to
            // this payment.
            mOrderNum = ordernum;
            mPrepayId = prepayid;
            // The timestamp is in whole seconds, so 1234567890123 ms becomes "1234567890".
            long timeStamp=System.currentTimeMillis()/1000;
            PayReq request = new PayReq();
            request.appId = "YOUR_WECHAT_APP_ID";
            request.partnerId = "YOUR_WECHAT_PARTNER_ID";
            request.prepayId = prepayid;
            request.packageValue = "Sign=WXPay";
            request.nonceStr = noncestr;
            request.timeStamp = timeStamp+"";
            // Fields appear in alphabetical key order, joined as key=value with &; the key is then
            // appended, the whole string is hashed, and the upper-cased MD5Encode result becomes
            // request.sign.
            String stringA = String.format("appid=%s&noncestr=%s&package=%s&partnerid=%s&prepayid=%s&timestamp=%s",
                    request.appId, request.nonceStr, request.packageValue , request.partnerId, request.prepayId, request.timeStamp);
            String stringSignTemp = stringA + "&key=YOUR_WECHAT_API_KEY";
            String sign = CryptoUtils.MD5Encode(stringSignTemp).toUpperCase();
            request.sign = sign;
            api.sendReq(request);
        }
    }
}
