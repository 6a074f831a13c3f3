/*
 * Sets a new password for the phone number passed in the "phone" intent extra, using an SMS
 * verification code. A Handler-driven countdown runs from 60 seconds as soon as the screen opens.
 * The resend text stays unclickable until the countdown reaches zero. Resend calls
 * ApiClient.reqVerifyCode and restarts the countdown when the server answers error 0. Confirm
 * validates the code and password locally, then sends the password's MD5 hash. On success it
 * returns result code 200 and finishes. onDestroy removes any pending countdown tick.
 */
package com.prilalio.cartools.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.util.CryptoUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.PhoneUtils;
import com.prilalio.cartools.util.SoftInputUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码 界面(登录界面 重置密码)
 * 
 */
public class ResetPassordActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
	
	private static final String TAG = ResetPassordActivity.class.getSimpleName();
	private String mPhoneNum;
	private TextView mTvReSendVerify;
	private EditTextView mEtPassword;
	/**
	 * Seconds left on the resend countdown; it is reset to 60 before each start.
	 */
	private int mCountDown = 60;
	private EditTextView mEtVerifyCode;
	private VerifyCodeListener mVerifyCodeListener;
	private PasswordSetListener mPasswordSetListener;
	/**
	 * The Handler is created with the activity on the UI thread, so the posted countdown ticks may
	 * update views.
	 */
	private Handler mHandler = new Handler();
	
	
	//启动  倒计时
	private Runnable countDownRunnable = new Runnable() {

		@Override
		public void run() {
			// Each tick shows the current value, decrements it and schedules the next tick one
			// second later. Starting from 60 it shows 60 down to 1, and the 61st run, at 0,
			// restores the text and makes resend clickable.
			if (mCountDown != 0) {
				mTvReSendVerify.setText("倒计时" + mCountDown + "s");
				mTvReSendVerify.setTextColor(getResources().getColor(R.color.red));
				mCountDown--;
				mHandler.postDelayed(countDownRunnable, 1000);
			}else {
				mTvReSendVerify.setText("重新获取");
				mTvReSendVerify.setClickable(true);
				mTvReSendVerify.setTextColor(getResources().getColor(R.color.blue));
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		
		initView();
		initListener();
	}
	
	private void initListener() {
		mVerifyCodeListener = new VerifyCodeListener();
		mPasswordSetListener = new PasswordSetListener();
	}

	/**
	 * 获取控件 初始化
	 */
	private void initView() {
		//自定义标题
		mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
		mCustomActionBar.setOnMenuClickListener(this);
		mCustomActionBar.setTitle("设置新密码");
		mCustomActionBar.setHomeButtonEnabled(true);
		
		//手机号码
		mPhoneNum = getIntent().getStringExtra("phone");
		//重新获取 按钮
		mTvReSendVerify = (TextView) findViewById(R.id.tv_resend_verify);
		mTvReSendVerify.setOnClickListener(this);
		// Kept unclickable because the countdown starts at the end of initView.
		mTvReSendVerify.setClickable(false);
		//密码
		mEtPassword = (EditTextView) findViewById(R.id.et_password);
		//验证码
		mEtVerifyCode = (EditTextView) findViewById(R.id.et_verifycode);
		//提交 按钮
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		//切换密码类型 按钮
		findViewById(R.id.iv_change_passwordtype).setOnClickListener(this);
		
		//倒计时开启
		mCountDown = 60;
		// post runs the first tick at once, so "60s" appears without a one-second delay.
		mHandler.post(countDownRunnable);
	}
	
	@Override
	public void onMenuClick(int menuId) {
		switch (menuId) {
		case R.id.iv_customactionbar_back:
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_change_passwordtype:
			//改变 密码类型
			mEtPassword.switchPassordAndText();
			break;
		case R.id.tv_resend_verify:
			//隐藏键盘
			SoftInputUtils.hideSoftInput(this);
			//重新获取验证码
			ApiClient.reqVerifyCode(mPhoneNum, 1, mVerifyCodeListener);
			break;
		case R.id.btn_confirm:
			//隐藏键盘
			SoftInputUtils.hideSoftInput(this);
			//提交
			String verifyCode = mEtVerifyCode.getText().toString();
			String mOriginalPwd = mEtPassword.getText().toString();
			// The && short-circuits: the password is checked only after the code passes, and the
			// request is sent only if both pass.
			if (PhoneUtils.isVerifyCodeValid(mContext, verifyCode) && PhoneUtils.isPsswordValid(mContext, mOriginalPwd)) {
				// Only the MD5 hash of the typed password is sent, never the plain text.
				ApiClient.setPassword(mPhoneNum, CryptoUtils.MD5Encode(mOriginalPwd), verifyCode, mPasswordSetListener);
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending tick so the runnable does not keep rescheduling itself or touch views
		// after the activity is destroyed.
		mHandler.removeCallbacks(countDownRunnable);
	}
	
	/**
	 * 封装 密码重置
	 */
	private class PasswordSetListener extends BaseListener {

		@Override
		public void onNoNetWork() {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			mProgressDialog.dismiss();
			GlobalLog.V(TAG, volleyError.getMessage());
			ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			try {
				int error = jsonObject.getInt("error");
				// reason is read before the switch, so a response without it throws and goes to
				// the catch, even when error is 0.
				String reason = jsonObject.getString("reason");
				mProgressDialog.dismiss();
				switch (error) {
				case 0:
					ToastUtils.showMsg(mContext, getResources().getString(R.string.change_password_success));
					// Result code 200 tells an activity that started this one for a result that
					// the reset succeeded.
					setResult(200);
					finish();
					break;

				default:
					ToastUtils.showMsg(mContext, reason);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
			}
		}

		@Override
		public void onReqStart() {
			mProgressDialog.setMessage(getResources().getString(R.string.reqing));
			mProgressDialog.show();
		}
		
	}
	
	//获取验证码
	private class VerifyCodeListener extends BaseListener {

		@Override
		public void onNoNetWork() {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
		}

		@Override
		public void onReqStart() {
			mProgressDialog.setMessage(getResources().getString(R.string.reqing));
			mProgressDialog.show();
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			mProgressDialog.dismiss();
			GlobalLog.V(TAG, volleyError.getMessage());
			ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			try {
				int error = jsonObject.getInt("error");
				// As above, a missing reason field sends even a successful answer to the catch
				// block.
				String reason = jsonObject.getString("reason");
				mProgressDialog.dismiss();
				switch (error) {
				case 0:
					//重新启动倒计时
					mTvReSendVerify.setClickable(false);
					mCountDown = 60;
					mHandler.post(countDownRunnable);
					break;
				default:
					ToastUtils.showMsg(mContext, reason);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
			}
		}

		
	}
	
}
