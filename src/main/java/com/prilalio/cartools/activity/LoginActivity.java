/*
 * Runs the login screen, which signs a user in with a phone number and password or through Weixin
 * authorization, saves the signed-in user locally, and moves on. On creation it loads earlier
 * accounts with login type 0 from the ORMLite database off the main thread, to fill the phone
 * dropdown and autofill saved passwords. Both login paths call ApiClient.login with
 * PhoneLoginListener. On success that listener sets the auth token and chains into
 * ApiClient.getUserInfo with UserinfoGetListener, which merges profile fields into mUserinfo,
 * replaces the stored row for that user id, and then either finishes toward the main pages or
 * offers device binding. Weixin results arrive through EventBus, so the activity registers in
 * onCreate and unregisters in onDestroy.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.CartoolsApplication;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.RequestUtils;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.eventmessage.WeixinMessageEvent;
import com.prilalio.cartools.util.CryptoUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.PhoneUtils;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.SoftInputUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.WeixinAuthUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.EditTextView;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.MyAutoCompleteTextView;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditTextView mEtPassword;
    private MyAutoCompleteTextView mEtPhone;
    /**
     * Plain password from the latest phone login attempt. PhoneLoginListener copies it into the
     * user record so it is saved and can be autofilled later. weixinLogin never assigns it.
     */
    private String mPassword;
    /**
     * Shared by both listeners: PhoneLoginListener builds it from the login result, and
     * UserinfoGetListener adds profile fields to it and saves it. The getUserInfo request is only
     * sent after it is assigned.
     */
    private UserInfo mUserinfo;
    /**
     * Both listeners are created once in initListener and reused for every request.
     */
    private UserinfoGetListener mUserinfoGetListener;
    private PhoneLoginListener mPhoneLoginListener;
    /**
     * Holds only usernames of exactly 11 digits, while mUserInfos holds every stored row with
     * logintype 0.
     */
    private ArrayList<String> mUserNameList;
    private List<UserInfo> mUserInfos;
    private SendAuth.Req req;
    /**
     * Created in initData and used by sendAuth to send the authorization request.
     */
    private IWXAPI api;
    /**
     * Scope and state are sent with each SendAuth request.
     */
    private final static String WEIXIN_SCOPE = "snsapi_userinfo";
    private final static String WEIXIN_STATE = "login_state";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initData starts an async query whose onPostExecute uses mEtPhone. That callback runs on
        // the main thread after onCreate returns, so initView has already set the view by then.
        initData();
        initView();
        initListener();
        // Needed to receive WeixinMessageEvent after sendAuth; undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void initData() {
        mUserInfos = new ArrayList<>();
        mUserNameList = new ArrayList<>();
        // The field starts null for each new activity instance, so the API object is created and
        // registered once per instance.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
            api.registerApp("YOUR_WEIXIN_APP_ID");
        }
        // Loads stored phone-login accounts in the background; the UI is updated in onPostExecute
        // on the main thread.
        new AsyncTask<Void, Void, List<UserInfo>>() {
            @Override
            protected List<UserInfo> doInBackground(Void... params) {
                List<UserInfo> userInfos = null;
                Dao<UserInfo, Integer> dao = UserInfo.getDao();
                try {
                    // logintype 0 matches the type that login() passes to ApiClient.login.
                    userInfos = dao.queryBuilder().where().eq("logintype", 0).query();
                } catch (SQLException e) {
                    // On a query failure null is returned, and onPostExecute then leaves the
                    // dropdown unset.
                    e.printStackTrace();
                }
                return userInfos;
            }

            @Override
            protected void onPostExecute(List<UserInfo> userInfos) {
                // With no stored accounts, neither the adapter nor the autofill listeners are
                // installed.
                if (userInfos != null && userInfos.size() > 0) {
                    mUserInfos.clear();
                    mUserInfos.addAll(userInfos);
                    for (UserInfo user : userInfos) {
                        // Only exact 11-digit strings are offered, e.g. "12345678901" is added
                        // while "1234567890" or "+12345678901" is not.
                        if (user.getUsername().matches("^\\d{11}$")) {
                            mUserNameList.add(user.getUsername());
                        }
                    }
                    mEtPhone.setAdapter(new ArrayAdapter<String>(LoginActivity.this,
                            android.R.layout.simple_dropdown_item_1line, mUserNameList));

                    mEtPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Finds the chosen name's index in mUserNameList and reads the
                            // password at the same index of mUserInfos. An empty stored password
                            // fills the field with "".
                            String username = (String) parent.getItemAtPosition(position);
                            if (mUserNameList != null && mUserNameList.contains(username)) {
                                int userPos = mUserNameList.indexOf(username);
                                if (mUserInfos != null) {
                                    mEtPassword.setText(TextUtils.isEmpty(mUserInfos.get(userPos).getLoginpassword()) ? ""
                                            : mUserInfos.get(userPos).getLoginpassword());
                                }
                            }
                        }
                    });
                    // Registered through the custom view's setTextWatcher, so it is only in place
                    // once stored accounts exist.
                    mEtPhone.setTextWatcher(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any phone text shorter than 11 characters clears the password. For
                            // example, deleting one digit from an autofilled 11-digit number
                            // leaves 10 characters and wipes the autofilled password.
                            if (s.toString().length() < 11) {
                                mEtPassword.setText("");
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    private void initListener() {
        mPhoneLoginListener = new PhoneLoginListener();
        mUserinfoGetListener = new UserinfoGetListener();
    }

    /**
     * Each button routes to this activity's onClick, which dispatches by view id. The weixin icon
     * and its row both start authorization.
     */
    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle(LoginActivity.this.getResources().getString(R.string.login));
        mCustomActionBar.setHomeButtonEnabled(true);
        findViewById(R.id.btn_login_register).setOnClickListener(this);
        findViewById(R.id.btn_login_login).setOnClickListener(this);
        findViewById(R.id.iv_login_weixin).setOnClickListener(this);
        findViewById(R.id.rl_login_weixin).setOnClickListener(this);
        mEtPhone = (MyAutoCompleteTextView) findViewById(R.id.et_login_phone_num);//显示手机号的输入框
        mEtPassword = (EditTextView) findViewById(R.id.et_login_password);//显示密码的输入框
        findViewById(R.id.iv_login_change_passwordtype).setOnClickListener(this);
        findViewById(R.id.iv_show_userlist).setOnClickListener(this);
        findViewById(R.id.tv_login_forget_password).setOnClickListener(this);
    }

    @Override
    public void onMenuClick(int id) {
        switch (id) {
            // Back in the action bar takes the same route as the hardware back key.
            case R.id.iv_customactionbar_back://返回
                backToMainPager();
                finish();
                break;
        }
    }

    /**
     * 如果没有上一个界面，即返回重新启动主界面
     */
    private void backToMainPager() {
        // When the application records no previous activity, MainActivity is started before this
        // screen finishes, so closing login still leads somewhere.
        if (((CartoolsApplication) getApplication()).getLastActivity() == null) {
            startActivity(new Intent(mContext, MainActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the activity finishes here before the super call runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMainPager();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_show_userlist:
                // The keyboard is hidden first so the dropdown is not covered by it.
                SoftInputUtils.hideSoftInput(this);
                if (mUserInfos != null && mUserNameList != null) {
                    mEtPhone.showDropDown();
                }
                break;
            case R.id.iv_login_change_passwordtype:
                // Toggles the password field between masked and visible text.
                mEtPassword.switchPassordAndText();
                break;
            case R.id.btn_login_register://注册
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                break;
            case R.id.btn_login_login://登录
                // Hiding the keyboard first keeps it out of the way of the progress dialog and
                // toasts that follow.
                SoftInputUtils.hideSoftInput(this);
                login();
                break;
            case R.id.tv_login_forget_password://忘记密码
                startActivity(new Intent(mContext, ForgetPasswordActivity.class));
                break;
            case R.id.rl_login_weixin:
            case R.id.iv_login_weixin:
                sendAuth();
                break;
        }
    }

    /**
     * 微信授权
     */
    private void sendAuth() {
        // A new request is built on each tap. The reply comes back later as a WeixinMessageEvent
        // handled in onEvent.
        req = new SendAuth.Req();
        //授权读取用户信息
        req.scope = WEIXIN_SCOPE;
        //自定义信息
        req.state = WEIXIN_STATE;
        //向微信发送请求
        api.sendReq(req);
        // The dialog stays up until onEvent or one of the login listeners dismisses it.
        mProgressDialog.setMessage("请求中...");
        mProgressDialog.show();
    }


    /**
     * 登录
     */
    private void login() {
        //输入的电话号码
        String phonenum = mEtPhone.getText().toString();
        //输入的密码
        mPassword = mEtPassword.getText().toString();
        //电话号码的验证
        boolean isPhoneNum = PhoneUtils.validatePhoneNum(this, phonenum, mEtPhone);
        // When validatePhoneNum returns false, nothing more happens here.
        if (isPhoneNum) {
            //判断密码是否为空
            if (TextUtils.isEmpty(mPassword)) {
                ToastUtils.showMsg(mContext, R.string.account_check_info_password_error_null);
            } else if (mPassword.length() < 6 || mPassword.length() > 20) {//判断密码长度
                ToastUtils.showMsg(mContext, R.string.account_check_info_password_error);
            } else {
                // Sends the MD5 of the password with login type 0; the progress dialog appears in
                // PhoneLoginListener.onReqStart.
                ApiClient.login(mContext, phonenum, CryptoUtils.MD5Encode(mPassword.toString()), 0, mPhoneLoginListener);
            }
        }
    }
    /**
     * Weixin login uses the unionid as the account with login type 2, plus the nickname and
     * avatar, and shares PhoneLoginListener with phone login.
     */
    private void weixinLogin(String unionid,String encodedPwd,String name,String avatar) {
        ApiClient.login(mContext, unionid,encodedPwd, 2,name,avatar, mPhoneLoginListener);
    }

    /**
     * 登录监听器
     */
    private class PhoneLoginListener extends BaseListener {

        /**
         * Shared by phone and Weixin login, so both paths handle failures the same way.
         */
        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mProgressDialog.dismiss();
            GlobalLog.V(TAG, volleyError.getMessage());
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The response must hold an int "error" and a string "reason". A missing key
                // throws JSONException and ends in the catch below.
                int error = response.getInt("error");
                String reason = response.getString("reason");
                switch (error) {
                    case 0:
                        // Only error 0 reads "result", parsed with fastjson into a UserInfo.
                        mUserinfo = JSON.parseObject(response.getJSONObject("result").toString(), UserInfo.class);
                        GlobalLog.V(TAG, mUserinfo.toString());
                        // Keeps the typed password on the record so the saved row can autofill it
                        // on the next visit.
                        mUserinfo.setLoginpassword(mPassword);
                        //设置自定义token值
                        RequestUtils.setToken(mUserinfo.getAuthtoken());
                        //设置完token后，请求用户信息
                        ApiClient.getUserInfo(mUserinfo.getUserid(), mUserinfoGetListener);
                        // The progress dialog is left open here, because UserinfoGetListener
                        // dismisses it once the chained request and the save finish.
                        break;
                    // Any nonzero error shows the server's reason text as the toast.
                    default://err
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
            // Runs when a login request starts, for phone and Weixin alike.
            mProgressDialog.setMessage(getResources().getString(R.string.reqing));
            mProgressDialog.show();
        }

    }

    /**
     * 登录成功，返回的用户信息
     */
    private class UserinfoGetListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            mProgressDialog.dismiss();

            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mProgressDialog.dismiss();
            GlobalLog.V(TAG, volleyError.getMessage());
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        /**
         * Nothing to show here: the dialog opened for the login request is still visible.
         */
        @Override
        public void onReqStart() {

        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int error = response.getInt("error");
                String reason = response.getString("reason");
                switch (error) {
                    case 0://获取成功
                        // Every field below is read as required, so one missing key throws
                        // JSONException and the whole login reports a request error.
                        JSONObject result = response.getJSONObject("result");
                        String name = result.getString("name");
                        String idcard = result.getString("idcard");
                        String avatar = result.getString("avatar");
                        int driveyear = result.getInt("driveyear");
                        int sex = result.getInt("sex");
                        String city = result.getString("city");
                        String level = result.getString("level");
                        String integral = result.getString("integral");
                        String fullIntegral = result.getString("fullIntegral");

                        //设置用户信息
                        mUserinfo.setAliasname(name);//昵称
                        mUserinfo.setIdcard(idcard);//身份证
                        mUserinfo.setAvatar(avatar);//头像
                        mUserinfo.setDriveryear(driveyear);//驾龄
                        mUserinfo.setSex(sex);//性别
                        mUserinfo.setCity(city);//城市
                        mUserinfo.setLevel(level);//等级
                        mUserinfo.setIntegral(integral);//积分
                        mUserinfo.setFullIntegral(fullIntegral);//总积分

                        //用户信息保存到数据库
                        new AsyncTask<UserInfo, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(UserInfo... userInfos) {
                                boolean isSaveSuccess = false;
                                // The single argument is the mUserinfo passed to execute.
                                if (userInfos != null && userInfos.length > 0) {
                                    UserInfo tempInfo = userInfos[0];
                                    Dao<UserInfo, Integer> dao = UserInfo.getDao();
                                    try {
                                        // The current user id is written to preferences before the
                                        // database rows change.
                                        PreferenceUtil.commitInt("peference_current_user_uid", tempInfo.getUserid());
                                        // Existing rows with the same userid are deleted before
                                        // insertion, so each user id keeps exactly one stored row
                                        // after a successful save.
                                        List<UserInfo> infos = dao.queryBuilder().where().eq("userid", tempInfo.getUserid()).query();
                                        if (infos != null && infos.size() > 0) {
                                            dao.delete(infos);
                                        }
                                        dao.createIfNotExists(tempInfo);
                                        GlobalUserInfo.getUserinfo(true);
                                        isSaveSuccess = true;
                                    } catch (SQLException e) {
                                        // Any database failure leaves the result false, and
                                        // onPostExecute shows the error toast.
                                        e.printStackTrace();
                                    }
                                }
                                return isSaveSuccess;
                            }

                            @Override
                            protected void onPostExecute(Boolean isSuccess) {
                                // Closes the dialog opened at login start, whatever the save
                                // result.
                                mProgressDialog.dismiss();
                                if (isSuccess) {
                                    GlobalUserInfo.getUserInfo().getObjectid();
                                    // A user with a bound device goes straight to the main pages;
                                    // otherwise the binding prompt is shown.
                                    boolean isBindDevice = GlobalUserInfo.isBindDevice();
                                    if (isBindDevice) {
                                        enterMainPager();
                                    } else {
                                        showBindDeviceWarmDialog();
                                    }
                                } else {
                                    ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
                                }
                            }
                        }.execute(mUserinfo);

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
    }

    /**
     * 登录成功后提示绑定设备，弹出框
     */
    private void showBindDeviceWarmDialog() {
        // Confirm opens device binding and cancel goes to the main pages. Both paths finish this
        // activity.
        new MGWarmDialog(this).setConfirmText(getResources().getString(R.string.bind_device_now))
                .setCancelText(getResources().getString(R.string.bind_device_later))
                .setContent(getResources().getString(R.string.bind_device_content))
                .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                    @Override
                    public void onConfirmClickListener() {
                        bindDevice();
                    }

                    @Override
                    public void onCancelClickListener() {
                        enterMainPager();
                    }
                }).show();
    }

    /**
     * 进入主界面
     */
    private void enterMainPager() {
        // The main pages refresh in response to this event, since login finishes here without
        // starting a new activity.
        EventBus.getDefault().post(new MessageEvent("event_message_refresh_main_pagers"));//刷新界面
        finish();
    }

    /**
     * 绑定设备
     */
    private void bindDevice() {
        // Finishing after the start means back from the binding screen does not return to login.
        startActivity(new Intent(mContext, DeviceBindActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(WeixinMessageEvent event) {
        // On success, event.message is passed to getAccessToken, and weixinAuthListener carries
        // the result on to weixinLogin.
        if (event.getErrCode() == 0) {//成功
            WeixinAuthUtils.getAccessToken(mContext, event.message, weixinAuthListener);
        } else if (event.getErrCode() == -2) {//用户取消授权
            // Cancel and any other error code only close the dialog, with no toast.
            mProgressDialog.dismiss();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Receives the outcome of the token and user-info exchange started in onEvent.
     */
    private WeixinAuthUtils.WeixinAuthListener weixinAuthListener = new WeixinAuthUtils.WeixinAuthListener() {


        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onNoNetWork() {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
        }

        @Override
        public void onResponse(String nickname,String unionid,int sex,String headimgurl) {
            // Continues into the shared login request with the unionid as the account and a fixed
            // password string.
            weixinLogin(unionid,"123456",nickname,headimgurl);
        }

        @Override
        public void onReqStart() {

        }
    };
}
