/*
 * Registers a new account by phone number in two server calls. First a verification code is
 * requested for the typed number; then the number, the code and the MD5-hashed password are
 * submitted. Each call has its own BaseListener subclass, created in onCreate, and both share the
 * progress dialog. A successful code request starts countDownRunnable on mHandler, which ticks
 * once a second on the button and re-enables it at zero. If the number is already registered, a
 * dialog offers to open LoginActivity with the number.
 */
package com.prilalio.cartools.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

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

/*
* 注册
* */
public class RegisterActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private EditTextView mEtPhone;
    private Button mBtnGetVerify;
    private EditTextView mEtVerifyCode;
    private EditTextView mEtPassword;
    private VerifyCodeListener mVerifyCodeListener;
    private RegisterListener mRegisterListener;
    /**
     * Stored at submit time so the already-registered dialog can pass the number to LoginActivity.
     */
    private String mTelNum;
    /**
     * Holds the password as typed. Only its MD5 hash is sent.
     */
    private String mOriginalPwd;
    /**
     * Created with the activity, so the countdown runs on the UI thread and can update the button.
     */
    private Handler mHandler = new Handler();
    /**
     * Seconds left in the countdown. Each successful code request resets it to 60.
     */
    private int mCountDown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        initListener();
    }

    private void initListener() {
        mVerifyCodeListener = new VerifyCodeListener();
        mRegisterListener = new RegisterListener();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("手机快速注册");
        mCustomActionBar.setHomeButtonEnabled(true);

        mEtPhone = (EditTextView) findViewById(R.id.et_register_phone_num);
        mBtnGetVerify = (Button) findViewById(R.id.btn_register_getcode);
        mBtnGetVerify.setOnClickListener(this);

        mEtVerifyCode = (EditTextView) findViewById(R.id.et_verifycode);
        mEtPassword = (EditTextView) findViewById(R.id.et_password);
        findViewById(R.id.iv_change_passwordtype).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    //actionbar点击事件
    @Override
    public void onMenuClick(int menuid) {
        switch (menuid) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_register_getcode://获取验证码
                SoftInputUtils.hideSoftInput(this);
                // The keyboard is hidden first either way. The code request is sent only when
                // PhoneUtils accepts the number.
                if (PhoneUtils.validatePhoneNum(this, mEtPhone.getText().toString(), mEtPhone)) {
                    ApiClient.reqVerifyCode(mEtPhone.getText().toString(), 0, mVerifyCodeListener);
                }
                break;
            case R.id.iv_change_passwordtype://切换显示密码方式
                mEtPassword.switchPassordAndText();
                break;
            case R.id.btn_register://注册
                SoftInputUtils.hideSoftInput(this);
                register();
                break;
        }
    }

    //注册
    private void register() {
        mTelNum = mEtPhone.getText().toString();
        String verifyCode = mEtVerifyCode.getText().toString();
        mOriginalPwd = mEtPassword.getText().toString();
        // The && checks short-circuit, so once one check fails the later ones are skipped and no
        // request is sent.
        if (PhoneUtils.validatePhoneNum(this, mTelNum, mEtPhone) && PhoneUtils.isVerifyCodeValid(mContext, verifyCode) && PhoneUtils.isPsswordValid(mContext, mOriginalPwd)) {
            ApiClient.userRegister(mTelNum, verifyCode, CryptoUtils.MD5Encode(mOriginalPwd), mRegisterListener);
        }
    }

    //获取验证码   coutdown倒计时
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 60, the button shows 60s, 59s and so on down to 1s, one second apart.
            // The next run sees 0 and restores the button, so a cycle is 61 runs over about 60
            // seconds.
            if (mCountDown != 0) {
                mBtnGetVerify.setText(mCountDown + "s");
                mBtnGetVerify.setTextColor(getResources().getColor(R.color.red));
                mCountDown--;
                // The runnable re-posts itself each second. The removal in onDestroy ends this
                // chain.
                mHandler.postDelayed(countDownRunnable, 1000);
            } else {
                mBtnGetVerify.setText("重新获取");
                // The button becomes clickable again only here, after the count reaches zero.
                mBtnGetVerify.setClickable(true);
                mBtnGetVerify.setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    //获取验证码请求监听类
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
                String reason = jsonObject.getString("reason");
                // The dialog is dismissed before the switch, so both the success and error codes
                // close it.
                mProgressDialog.dismiss();
                switch (error) {
                    case 0://成功发送验证码，请注意查收
                        // The button is disabled before the countdown starts, so no second request
                        // can be sent until the countdown ends.
                        mBtnGetVerify.setClickable(false);
                        // The reset means a request made after an earlier countdown ended counts
                        // down the full 60 seconds again.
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

    //注册信息请求监听类
    private class RegisterListener extends BaseListener {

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
                String reason = jsonObject.getString("reason");
                mProgressDialog.dismiss();
                switch (error) {
                    case 0://注册成功！
                        ToastUtils.showMsg(mContext, "注册成功！");
                        // On success this screen closes and the user returns to whatever opened
                        // it.
                        finish();
                        break;
                    // Code 2 gets a dialog instead of the reason toast. Its positive button opens
                    // login with the stored number.
                    case 2://该手机号已被注册，请直接登录。
                        new AlertDialog.Builder(RegisterActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(R.string.hint_already_registered)
                                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(mContext, LoginActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes the existing
                                        // task, this screen included, so login becomes the only
                                        // activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtra("telNum", mTelNum);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                        break;
                    default:
                        // Any other non-zero code shows the server's reason text.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending countdown tick is removed, so it cannot run after the activity is destroyed.
        mHandler.removeCallbacks(countDownRunnable);
    }
}
