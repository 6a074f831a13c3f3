/*
 * Lets the user edit their nickname, with a text watcher cutting input to 16 characters. On
 * submit, an empty or whitespace-only name is rejected and an unchanged name simply closes the
 * screen. A changed name is sent through ApiClient.updateUserInfo with the cached user's id, sex
 * and city and no image. Success reloads user info; that second request's listener posts a refresh
 * event and closes the screen, with the progress dialog spanning both requests.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.android.volley.VolleyError;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.EditTextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户信息Activity
 */
public class ChangeUserNameActivity extends BaseActivity implements
        CustomActionBar.OnMenuClickListener {
    private EditTextView mEtNickname;
    /**
     * mOldNickname starts as "" but initView replaces it with the cached alias name, which may be
     * null; equals(null) is then false, so any entry counts as a change.
     */
    private String mNickname, mOldNickname = "";
    private UserInfoChangListener mUserInfoChangListener;// 刷新用户信息
    private ChangeUserInfoListener mChangeUserInfoListener;// 更改用户信息
    /**
     * Length is counted in Java chars, so each Chinese character counts as 1.
     */
    private static final int NICKNAME_LENTH = 16;//昵称长度

    private TextWatcher mNickNameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Pasting 20 characters keeps the first 16 and puts the cursor at the end. The setText
            // call re-enters this watcher, but the text is then exactly 16 long, so it stops.
            if (s.toString().length() > NICKNAME_LENTH) {
                String nickname = s.toString().substring(0, NICKNAME_LENTH);
                mEtNickname.setText(nickname);
                mEtNickname.setSelection(NICKNAME_LENTH);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_username);
        initView();
        initListener();
    }

    private void initListener() {
        mChangeUserInfoListener = new ChangeUserInfoListener();
        mUserInfoChangListener = new UserInfoChangListener();
    }

    private void initView() {

        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("昵称");
        mCustomActionBar.setHomeButtonEnabled(true);
        mEtNickname = (EditTextView) findViewById(R.id.et_username);
        findViewById(R.id.btn_next).setOnClickListener(this);

        mOldNickname = GlobalUserInfo.getUserInfo().getAliasname();
        // The watcher is attached before setText, so an old nickname over 16 characters is shown
        // cut short. That shortened text no longer equals mOldNickname, so submitting it counts as
        // a change.
        mEtNickname.addTextChangedListener(mNickNameTextWatcher);
        mEtNickname.setText(mOldNickname);
        // Clamps the cursor to the same 16-character limit so it never lands past the end of the
        // possibly shortened text.
        mEtNickname.setSelection(TextUtils.isEmpty(mOldNickname) ? 0 : (mOldNickname.length() > NICKNAME_LENTH ? NICKNAME_LENTH
                : mOldNickname.length()));

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next: {
                mNickname = mEtNickname.getText().toString();
                // Only the emptiness check trims; mNickname keeps any leading or trailing spaces
                // when sent.
                if (TextUtils.isEmpty(mEtNickname.getText().toString().trim())) {// 判断昵称是否为空
                    ToastUtils.showMsg(mContext, R.string.change_nickname_empty);
                    break;
                }
                // 判断昵称和原来的昵称是否一致 如果一致，直返回
                if (mNickname.equals(mOldNickname)) {
                    finish();
                    break;
                }

                // 如果提交的昵称和原来的昵称不一致，则需要提交数据到接口修改用户信息
                if (!mNickname.equals(mOldNickname)) {
                    UserInfo userinfo = GlobalUserInfo.getUserInfo();
                    String imgPath = "";
                    if (!TextUtils.isEmpty(userinfo.getAvatar())) {
                        imgPath = userinfo.getAvatar();
                    }
                    int sex = userinfo.getSex();
                    // The image argument is null, and the other fields are resent from the cached
                    // user info.
                    ApiClient.updateUserInfo(mContext, userinfo.getUserid(),
                            mNickname, null, sex, userinfo.getCity(),
                            mChangeUserInfoListener);

                }
                break;
            }
            default:
                break;

        }
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode, so any child activity returning 200 closes this
        // screen.
        switch (resultCode) {
            case 200: {
                finish();
                break;
            }

            default:
                break;
        }
    }

    private class ChangeUserInfoListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.no_network));
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // Code 0 is success and 40004 shows the unregistered-phone hint; any other code
                // shows the server's reason. "reason" is read before the switch, so a missing
                // reason goes to the catch even on success.
                int state = jsonObject.getInt("error");
                String msg = jsonObject.getString("reason");
                switch (state) {
                    case 0: {//请求成功
                        // The dialog stays open here; UserInfoChangListener dismisses it when the
                        // reload finishes.
                        GlobalUserInfo.getUserInfo(GlobalUserInfo.getUserInfo(), mUserInfoChangListener);
                        break;
                    }
                    case 40004: {
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext,
                                getResources().getString(R.string.hint_phone_unregister));
                        break;
                    }
                    default: {
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, msg);
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mProgressDialog.dismiss();
                ToastUtils.showMsg(mContext,
                        getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onReqStart() {
            mProgressDialog.setMessage(getResources().getString(R.string.reqing));
            mProgressDialog.show();
        }
    }

    /**
     * Second stage: handles the user-info reload after a successful change. Its onReqStart is
     * empty because the first stage's dialog is already showing.
     */
    private class UserInfoChangListener extends BaseListener {
        @Override
        public void onNoNetWork() {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.req_error));
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.change_nickname_success));
            // Other screens listening on EventBus reload user info so the new nickname shows
            // before this screen closes.
            EventBus.getDefault().post(new
                    MessageEvent("event_message_refresh_userinfo"));
            finish();
        }

        @Override
        public void onReqStart() {
        }
    }

}
