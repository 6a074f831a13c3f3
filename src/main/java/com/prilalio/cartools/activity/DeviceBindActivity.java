/*
 * Binds a device to the current user. The device number is typed in or read from the QR scanner.
 * Binding sends the number to the server and shows a progress dialog. When the server reports
 * success, the returned objectid is saved on the local UserInfo row on a background task, and the
 * user is sent back to the main screen. The action-bar back button, the hardware Back key and a
 * successful bind all leave through enterMainActivity, which also posts a refresh event.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.EditTextView;
import com.prilalio.zxing.activity.CaptureActivity;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:添加设备
 */

public class DeviceBindActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener
{
    /** 设备编号 */
    private EditTextView mEtDeviceNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bind);
        initView();
        initListener();
    }

    private void initListener()
    {
    }

    private void initView()
    {
        // The activity listens for action-bar menu clicks, and only the back id does anything.
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("添加设备");
        mCustomActionBar.setHomeButtonEnabled(true);

        mEtDeviceNumber = (EditTextView) findViewById(R.id.et_device_number);

        findViewById(R.id.iv_san).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    public void onMenuClick(int menuId)
    {
        switch (menuId)
        {
            case R.id.iv_customactionbar_back:
                enterMainActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the main screen and posts the "event_message_refresh_main_pagers" event, then closes
     * this screen.
     */
    private void enterMainActivity()
    {
        startActivity(new Intent(mContext, MainActivity.class));
        EventBus.getDefault().post(new MessageEvent("event_message_refresh_main_pagers"));
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_san:
                // The scanner is started with request code 200, which onActivityResult checks for.
                startActivityForResult(new Intent(mContext, CaptureActivity.class), 200);
                break;
            case R.id.btn_add:
                String objectid = mEtDeviceNumber.getText().toString();
                // An empty number shows a hint and sends nothing.
                if (TextUtils.isEmpty(objectid))
                {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.bind_device_hint));
                    return;
                }
                // The typed number goes to the listener, and the server's reply decides which
                // objectid is saved.
                ApiClient.bindOrUnbindDevice(objectid, 0, new DeviceBindListener(objectid));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 200:
                // Only result code 100 is read, and its "result" extra replaces the typed number.
                // An empty result leaves the field unchanged.
                if (resultCode == 100)
                {
                    Bundle extras = data.getExtras();
                    String result = extras.getString("result");
                    if (!TextUtils.isEmpty(result))
                    {
                        mEtDeviceNumber.setText(result);
                        mEtDeviceNumber.setSelection(result.length());
                    }
                }
                break;
        }
    }

    /**
     * Handles the bind request from start to end. onReqStart shows the progress dialog. Every
     * failure path except no-network dismisses it and shows a toast. On success the dialog stays
     * up while updateUserInfo runs.
     */
    private class DeviceBindListener extends BaseListener
    {
        private String objectId;

        public DeviceBindListener(String objectId)
        {
            this.objectId = objectId;
        }

        @Override
        public void onNoNetWork()
        {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
        }

        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject jsonObject)
        {
            try
            {
                // "reason" is read before the switch, so a reply without it, even with error 0,
                // goes to the JSONException branch and is shown as a request error.
                int error = jsonObject.getInt("error");
                String reason = jsonObject.getString("reason");
                switch (error)
                {
                    // Error 0 means success. The saved objectid comes from "result.objectid" in
                    // the reply, not from the typed text.
                    case 0:
                        JSONObject result = jsonObject.getJSONObject("result");
                        updateUserInfo(result.getString("objectid"));
                        break;
                    default:
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, reason);
                        break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                mProgressDialog.dismiss();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onReqStart()
        {
            mProgressDialog.setMessage(getResources().getString(R.string.reqing));
            mProgressDialog.show();
        }
    }

    /**
     * Saves the server's objectid as a one-element JSON array; for example, "abc" is stored as
     * ["abc"], which replaces any earlier value. It then calls GlobalUserInfo.getUserinfo(true).
     * On success it returns to the main screen. On a database error it dismisses the dialog and
     * shows a toast.
     */
    private void updateUserInfo(String objectid)
    {
        new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... params)
            {
                Dao<UserInfo, Integer> dao = UserInfo.getDao();
                JSONArray array = new JSONArray();
                array.put(objectid);
                UserInfo userinfo = GlobalUserInfo.getUserInfo();
                userinfo.setObjectid(array.toString());
                try
                {
                    dao.update(userinfo);
                    GlobalUserInfo.getUserinfo(true);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                if (aBoolean)
                {
                    enterMainActivity();
                }
                else
                {
                    mProgressDialog.dismiss();
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
                }
            }
        }.execute(objectid);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back goes through enterMainActivity first, which already calls finish(). The key
            // event is then still passed to the base class.
            enterMainActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

}
