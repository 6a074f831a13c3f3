/*
 * Lets the user crop an image and either preview the crop or upload it as their new avatar. The
 * image path comes from the launching intent's "imgPath" extra, or from saved state after
 * recreation, and is shown in a ClipImageView. The preview button compresses the crop to JPEG
 * bytes and hands them to AvatarCropPreviewActivity. The done button sends the crop through
 * ApiClient.updateUserInfo along with the cached user's other fields. A successful update starts a
 * reload of user info, and only when that reload finishes does its listener post a refresh event
 * and close the screen; both listeners share the inherited progress dialog.
 */
package com.prilalio.cartools.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.ClipImageView;
import com.prilalio.cartools.widget.CustomActionBar;

import java.io.ByteArrayOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头像裁剪
 */
public class AvatarCropActivity extends BaseActivity implements View.OnClickListener,
        CustomActionBar.OnMenuClickListener {
    private static final String TAG = AvatarCropActivity.class.getSimpleName();
    /**
     * Byte limit of 1024 * 1024 on the crop's uncompressed pixel size; above it, JPEG quality is
     * lowered in proportion.
     */
    private static final int INTENT_BITMAP_MAX_SZIZE = 1048576;
    private ClipImageView mClipImageView;
    private Bitmap mClipedBitmap;//裁减后的文件
    private String mImgPath;
    /**
     * This field hides BaseActivity's mContext, which holds the application context. Here it is
     * set to the activity itself in initData, so every toast and intent in this class uses the
     * activity.
     */
    private Context mContext;
    private UserInfoChangListener mUserInfoChangListener;
    private UserInfoUpdataListener mUserInfoUpdataListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_crop);
        // Must run before initViews, because initViews reads mImgPath to load the bitmap.
        initData(savedInstanceState);
        initViews();
        initListener();

    }


    private void initListener() {
        mUserInfoUpdataListener = new UserInfoUpdataListener();
        mUserInfoChangListener = new UserInfoChangListener();

    }

    /**
     * 初始化数据
     *
     * @param savedInstanceState
     */
    private void initData(Bundle savedInstanceState) {
        mContext = this;
        // After recreation the saved value wins over the intent extra. The two sources use
        // different keys, "mImgPath" and "imgPath".
        if (null != savedInstanceState) {
            mImgPath = savedInstanceState.getString("mImgPath");
        } else {
            mImgPath = getIntent().getStringExtra("imgPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the source path across recreation so initData can restore it.
        outState.putString("mImgPath", mImgPath);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        setupActionBar();

        mClipImageView = (ClipImageView) findViewById(R.id.src_pic);
        // With no path the view is left without a bitmap and the problem is only logged.
        if (null != mImgPath) {
            Bitmap bitmap = ImageUtils.getResizeBitMap(mContext, mImgPath);
            mClipImageView.setImageBitmap(bitmap);
        } else {
            GlobalLog.E("mImgPath is NULL ");
        }
        findViewById(R.id.btn_preview).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);
    }

    private void setupActionBar() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("头像裁剪");
        mCustomActionBar.setHomeButtonEnabled(true);
    }


    /**
     * overridePendingTransition must follow finish so that the slide-out animation applies to this
     * exit.
     */
    private void exit() {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, and exit then applies the slide transition.
        super.onBackPressed();
        exit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_preview:


                mClipedBitmap = mClipImageView.clip();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // getByteCount is the raw pixel memory (width × height × bytes per pixel), not the
                // JPEG size, so it only roughly bounds the bytes placed in the intent.
                int bitmapSize = mClipedBitmap.getByteCount();
                if (bitmapSize > INTENT_BITMAP_MAX_SZIZE) {

                    // The quality ratio is limit / raw size. A 4,194,304-byte crop gives 1048576 /
                    // 4194304 = 0.25, so quality 25; the int cast truncates any fraction.
                    float quality = (float) INTENT_BITMAP_MAX_SZIZE / (float) bitmapSize;
                    quality = quality * 100;
                    mClipedBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, baos);


                } else {
                    // Crops at or under the limit are compressed at the top quality, 100.
                    mClipedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                }
                byte[] bitmapByte = baos.toByteArray();
                GlobalLog.V(TAG, "bitmapbyte:" + bitmapByte.length);
                Intent intent = new Intent(mContext, AvatarCropPreviewActivity.class);
                // AvatarCropPreviewActivity reads these bytes back from the "bitmap" extra.
                intent.putExtra("bitmap", bitmapByte);
                startActivity(intent);

                break;
            case R.id.btn_done:

                // Clips again rather than reusing an earlier preview, so the current crop frame is
                // the one submitted.
                mClipedBitmap = mClipImageView.clip();
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

                int bitmapSize2 = mClipedBitmap.getByteCount();
                if (bitmapSize2 > INTENT_BITMAP_MAX_SZIZE) {

                    float quality = (float) INTENT_BITMAP_MAX_SZIZE / (float) bitmapSize2;
                    quality = quality * 100;
                    mClipedBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, baos2);
                    byte[] bitmapByte2 = baos2.toByteArray();

                    // Decoding the JPEG back into a Bitmap means an oversized crop is uploaded
                    // with its quality loss. At or under the limit, the raw crop is submitted
                    // without compression.
                    Bitmap bitmaps = BitmapFactory.decodeByteArray(bitmapByte2, 0, bitmapByte2.length);

                    handleSubmit(bitmaps);


                } else {
                    handleSubmit(mClipedBitmap);

                }


                break;
            default:
                break;
        }
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                exit();
                break;

            default:
                break;
        }
    }

    /**
     * Resends the cached user's id, alias name, sex and city unchanged, with the new bitmap as the
     * image. The response goes to mUserInfoUpdataListener, which runs the first stage.
     */
    private void handleSubmit(Bitmap clipedBitmap) {
        UserInfo info = GlobalUserInfo.getUserInfo();
        ApiClient.updateUserInfo(mContext, info.getUserid(), info.getAliasname(),
                clipedBitmap, info.getSex(), info.getCity(), mUserInfoUpdataListener);
    }

    /**
     * Second stage: handles the user-info reload started after a successful update, and dismisses
     * the dialog that the first stage left open.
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
                    getResources().getString(R.string.change_header_success));
            // Tells EventBus subscribers to reload user info before this screen closes.
            EventBus.getDefault().post(new
                    MessageEvent("event_message_refresh_userinfo"));
            finish();
        }

        /**
         * Nothing to show here, because the first stage's dialog is still visible.
         */
        @Override
        public void onReqStart() {

        }
    }


    /**
     * First stage: handles the update response and shows the progress dialog when the request
     * starts.
     */
    public class UserInfoUpdataListener extends BaseListener {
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
                // A response needs both "error" and "reason". If "reason" is missing, the catch
                // runs even when the code is 0.
                int error = jsonObject.getInt("error");
                String reason = jsonObject.getString("reason");
                switch (error) {
                    case 0:
                        // On success the dialog stays open while user info is reloaded;
                        // UserInfoChangListener finishes the flow.
                        GlobalUserInfo.getUserInfo(GlobalUserInfo.getUserInfo(), mUserInfoChangListener);
                        break;

                    default:
                        mProgressDialog.dismiss();
                        // Any nonzero code shows the server's reason text as it is.
                        ToastUtils.showMsg(mContext, reason);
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

}
