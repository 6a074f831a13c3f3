/*
 * Lets a logged-in user change their password. The two fields are checked locally, then the old
 * and new passwords are MD5-hashed and sent with the current user's id and name through
 * ApiClient.reSetPassword. A single PasswordResetListener takes the request lifecycle: it shows
 * the shared progress dialog when the request starts and dismisses it on failure. On a success
 * code the global user info is cleared and Tools.reLogin is called. Both init calls run in
 * onCreate before any click can arrive, so the listener field is already set when resetPassword
 * runs.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.util.CryptoUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码
 */
public class PasswordReSetActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    private EditTextView mEtOldPassword;// 旧密码
    private EditTextView mEtNewPassword;//新密码
    /**
     * One listener instance is reused by every reset request made from this screen.
     */
    private PasswordResetListener mPasswordResetListener;//重置密码监听

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initView();
        initListener();
    }

    private void initListener() {
        mPasswordResetListener = new PasswordResetListener();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("修改当前密码");
        mCustomActionBar.setHomeButtonEnabled(true);
        mEtOldPassword = (EditTextView) findViewById(R.id.et_old_password);
        mEtNewPassword = (EditTextView) findViewById(R.id.et_new_password);
        // These three views route their clicks to this activity's onClick.
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.iv_change_passwordtype1).setOnClickListener(this);
        findViewById(R.id.iv_change_passwordtype2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity handles the click first, then the ids below are dispatched.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next:
                resetPassword();
                break;
            case R.id.iv_change_passwordtype1:
                mEtOldPassword.switchPassordAndText();
                break;
            case R.id.iv_change_passwordtype2:
                mEtNewPassword.switchPassordAndText();
                break;
            default:
                break;
        }
    }

    private void resetPassword() {
        String oldPassword = mEtOldPassword.getText().toString();
        String newPassword = mEtNewPassword.getText().toString();
        // The checks run in order and stop at the first failure, so only one toast is shown: empty
        // old password, then empty new password, then a new-password length check. The old
        // password's length is never checked.
        if (TextUtils.isEmpty(oldPassword)) {
            ToastUtils.showMsg(mContext, R.string.oldpassword_empty);
        } else if (TextUtils.isEmpty(newPassword)) {
            ToastUtils.showMsg(mContext, R.string.newpassword_empty);
        } else if (newPassword.length() < 6 || newPassword.length() > 20) {
            ToastUtils.showMsg(mContext, R.string.account_check_info_password_error);
        } else {
            // 修改当前密码
            ApiClient.reSetPassword(GlobalUserInfo.getUserInfo().getUserid(), GlobalUserInfo.getUserInfo().getUsername(), CryptoUtils.MD5Encode(oldPassword), CryptoUtils.MD5Encode(newPassword), mPasswordResetListener);
        }
    }

    @Override
    public void onMenuClick(int menuid) {
        switch (menuid) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 接收重置密码返回结果
     */
    private class PasswordResetListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // getInt and getString throw JSONException when their key is absent, so both keys
                // must be present even on success. A missing key falls into the catch and shows
                // the generic request error.
                int error = jsonObject.getInt("error");
                String reason = jsonObject.getString("reason");
                switch (error) {
                    case 0:
                        ToastUtils.showMsg(mContext, getResources().getString(R.string.reset_password_success));
                        // The stored user is cleared before reLogin, so the old session's info is
                        // gone when the user signs in again.
                        GlobalUserInfo.clear();
                        Tools.reLogin(PasswordReSetActivity.this);
                        break;
                    default:
                        mProgressDialog.dismiss();
                        // Any non-zero code shows the server's reason text as it is.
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
            // This runs at the start of the request, so the dialog is visible before any response
            // callback dismisses it.
            mProgressDialog.setMessage(getResources().getString(R.string.reqing));
            mProgressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 200 from any activity started from here closes this screen as well.
        // Every other code is ignored.
        switch (resultCode) {
            case 200:
                finish();
                break;
            default:
                break;
        }
    }
}
