/*
 * Runs the first step of password recovery: the user enters a phone number, the app checks that it
 * is registered, asks the server to send a verification code, and then opens the reset screen. A
 * click on the next button validates the number and calls checkPhoneRegisted. CheckPhoneListener
 * chains into reqVerifyCode on success, and VerifyCodeListener starts ResetPassordActivity. Both
 * listeners share mPhoneNum and the inherited progress dialog. The check listener leaves that
 * dialog open on success, so one dialog spans both requests.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.util.PhoneUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    private EditTextView mEtPhone;
    /**
     * Read from the input field on each click. Both listeners use it when their responses arrive,
     * so the code request and the reset screen get the value that passed validation.
     */
    private String mPhoneNum;
    private VerifyCodeListener mVerifyCodeListener;
    private CheckPhoneListener mCheckPhoneListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initView();
        initListener();
    }

    private void initListener() {
        // Built once in onCreate and reused for every request, so each click does not create new
        // listener objects.
        mVerifyCodeListener = new VerifyCodeListener();
        mCheckPhoneListener = new CheckPhoneListener();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("找回密码");
        mCustomActionBar.setHomeButtonEnabled(true);

        mEtPhone = (EditTextView) findViewById(R.id.et_phone_num);

        // The activity itself receives the click, and onClick dispatches on the view id.
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next:
                mPhoneNum = mEtPhone.getText().toString();
                //检查非法号码
                if (PhoneUtils.validatePhoneNum(mContext, mPhoneNum, mEtPhone)) {
                    ApiClient.checkPhoneRegisted(mPhoneNum, mCheckPhoneListener);
                }
                break;
        }
    }

    @Override
    public void onMenuClick(int viewId) {
        switch (viewId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code: a 200 returned by the reset screen
        // means the password was changed, so this screen closes too.
        switch (resultCode) {
            case 200:
                //密码修改成功
                finish();
                break;
        }
    }

    /**
     * 查询手机号是否注册的监听器
     */
    private class CheckPhoneListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mProgressDialog.dismiss();

            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Both error and reason must be present. A missing reason throws even when error
                // is 0, which falls into the catch and shows the generic request error.
                int err = response.getInt("error");
                String reason = response.getString("reason");
                switch (err) {
                    case 0:
                        //发送验证码
                        ApiClient.reqVerifyCode(mPhoneNum, 1, mVerifyCodeListener);
                        break;
                    // 40004 is the code this screen treats as an unregistered number, and it
                    // answers with a local hint instead of the server reason.
                    case 40004:
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, getResources().getString(R.string.hint_phone_unregister));
                        break;
                    default:
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, reason);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mProgressDialog.dismiss();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onReqStart() {
            mProgressDialog.setMessage(getResources().getString(R.string.reqing));
            mProgressDialog.show();
        }
    }

    /**
     * 验证码接口返回监听器
     */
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
        public void onErrorResponse(VolleyError error) {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int err = response.getInt("error");
                String reason = response.getString("reason");
                // The dialog is closed before branching, so every parsed response ends the wait,
                // whether it succeeded or not.
                mProgressDialog.dismiss();
                switch (err) {
                    case 0: //验证码发送成功
                        Intent intent = new Intent(mContext, ResetPassordActivity.class);
                        intent.putExtra("phone", mPhoneNum);
                        // Request code 100 is not checked on return; onActivityResult acts on
                        // result code 200 alone.
                        startActivityForResult(intent, 100);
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
