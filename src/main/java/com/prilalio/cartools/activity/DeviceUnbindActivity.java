/*
 * Shows the stored device IMEI with a QR code of it, and lets the user unbind that device. On
 * creation the IMEI is read from preferences, a QR image is written to a temp file on a background
 * thread, and the image is then loaded into the image view from that file. Pressing the unbind
 * button sends the IMEI to the server. On success the listener clears the user's objectid in the
 * local database, resets preferences while keeping the current user id, posts a refresh event, and
 * asks whether to bind a new device or just close.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.zxing.utls.QRCodeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备解绑
 *
 */

public class DeviceUnbindActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {

    /**
     * Filled from the "peference_location_imei" preference; the same key feeds the QR code and the
     * unbind request.
     */
    private TextView mTvImei;
    private ImageView mIvQr;
    /**
     * Temp file path shared by the background QR writer in createQrCode and the image loader that
     * shows the result; it is set in initView before createQrCode runs.
     */
    private String mQrCodePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_unbind);

        initView();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) this.findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle(getResources().getString(R.string.device_manager));

        mTvImei = (TextView) findViewById(R.id.tv_imei);
        mTvImei.setText(PreferenceUtil.getString("peference_location_imei", ""));
        mIvQr = (ImageView) findViewById(R.id.iv_qr);
        // onClick handles this button by sending the unbind request.
        this.findViewById(R.id.btn_unbind).setOnClickListener(this);

        mQrCodePath = FileUtils.getTempFilePath(mContext, "qrcode.jpg");
        createQrCode();
    }

    /**
     * Display options for the QR image: transparent placeholders while loading, for an empty URI
     * and on failure, with no memory or disk cache. Each display therefore reads the file just
     * written rather than a bitmap cached earlier for the same file URI.
     */
    public DisplayImageOptions getRoundOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.transparent)
                .showImageForEmptyUri(R.color.transparent)
                .showImageOnFail(R.color.transparent)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
        return options;
    }

    private void createQrCode() {
        // With no stored IMEI nothing is encoded and the image view keeps its layout content.
        if (!TextUtils.isEmpty(PreferenceUtil.getString("peference_location_imei", ""))) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the main thread before the background write, so a QR file left from
                    // an earlier visit is gone and cannot be shown if the new write fails.
                    File file = new File(mQrCodePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                @Override
                protected String doInBackground(Void... params) {
                    // The image is square, with both sides taken from one dimension resource; the
                    // launcher icon bitmap and the activity background color are also passed to
                    // QRCodeUtil.
                    int wh = getResources().getDimensionPixelSize(R.dimen.divice_imei_qr_size);
                    QRCodeUtil.createQRImage(
                            PreferenceUtil.getString("peference_location_imei", ""),
                            wh, wh, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                            mQrCodePath, getResources().getColor(R.color.activity_bg));
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    ImageLoader.getInstance().displayImage("file://" + mQrCodePath, mIvQr, getRoundOptions());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            // The action bar back button closes the screen.
            case R.id.iv_customactionbar_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_unbind:
                // Sends the stored IMEI with the flag 1; DeviceBindListener shows progress when
                // the request starts and handles the reply.
                ApiClient.bindOrUnbindDevice(PreferenceUtil.getString("peference_location_imei", ""),
                        1, new DeviceBindListener());
                break;

            default:
                break;
        }
    }

    /**
     * Shown after a successful unbind: confirm opens DeviceBindActivity, and cancel just closes
     * this screen.
     */
    private void showBindDeviceWarmDialog() {
        new MGWarmDialog(this)
                .setConfirmText(getResources().getString(R.string.bind_device_now))
                .setCancelText(getResources().getString(R.string.bind_device_later))
                .setContent(getResources().getString(R.string.bind_new_device_content))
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
     * 跳转到绑定设置界面
     */
    private void bindDevice() {
        Intent intent = new Intent(mContext, DeviceBindActivity.class);
        startActivity(intent);
        // Finishing here keeps the unbind screen off the back stack once the bind screen opens.
        finish();
    }

    /**
     * 进入主界面
     */
    private void enterMainPager() {
        finish();
    }

    /**
     * Drives the progress dialog across one request: onReqStart shows it, and the error and
     * response branches dismiss it.
     */
    private class DeviceBindListener extends BaseListener {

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
                int err = response.getInt("error");
                String reason = response.getString("reason");

                switch (err) {
                    case 0:
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                // Kept off the main thread because the ORMLite update touches the
                                // database.
                                Dao<UserInfo, Integer> dao = UserInfo.getDao();
                                JSONArray devicearry = new JSONArray();
                                UserInfo userinfo = GlobalUserInfo.getUserInfo();
                                // The text of an empty JSON array, "[]", is stored as the user's
                                // objectid before the record is written back.
                                userinfo.setObjectid(devicearry.toString());
                                try {
                                    dao.update(userinfo);
                                    // Called with true after the update. A SQLException skips this
                                    // call and is only printed, and onPostExecute still runs.
                                    GlobalUserInfo.getUserinfo(true);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // The uid is read before removeAll wipes every preference, then
                                // written back along with first-use set to false, so only those
                                // two values survive the reset.
                                int current_user_id = PreferenceUtil.getInt("peference_current_user_uid", 0);
                                PreferenceUtil.removeAll();
                                PreferenceUtil.commitInt("peference_current_user_uid", current_user_id);
                                PreferenceUtil.commitBoolean("peference_first_use_app", false);

                                mProgressDialog.dismiss();
                                // Subscribers to this message can reload after the unbind; the
                                // bind dialog comes last, after the progress dialog is dismissed.
                                EventBus.getDefault().post(new MessageEvent("event_message_refresh_main_pagers"));
                                showBindDeviceWarmDialog();
                            }
                        }.execute();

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

}
