/*
 * Shows a cut video clip in a player and lets the user share it as a link. On creation it reads a
 * VideoFileInfo from the launching intent and runs ffmpeg in the background to grab the first
 * frame as a thumbnail. It then stores the record through its ORMLite DAO and posts an EventBus
 * message once the row exists. The first share request fetches an upload token, uploads the local
 * file with the Qiniu UploadManager and caches the resulting share URL in mVideoShareUrl, so later
 * shares in the same activity skip the upload. The player's full-screen callbacks request an
 * orientation, and onConfigurationChanged resizes the layouts to match.
 */
package com.prilalio.cartools.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.cut.FFmpegcore;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.ShareUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.IOException;
import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;

public class VideoCutShareActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener,
        SharePopupWindow.SharePopupClickListener, IjkVideoViewOldFullScreen.FullScreenListener {

    private static final String TAG = VideoCutShareActivity.class.getSimpleName();

    private IjkVideoViewOldFullScreen mVideoView;
    /**
     * mVideoShareUrl stays null until an upload completes; onShareClick uses its emptiness to
     * choose between uploading and sharing directly.
     */
    private String mVideoPath, mVideoBaseurl, mVideoShareUrl;
    private VideoFileInfo mVideoFileInfo;
    private DisplayImageOptions mOptions;
    private FFmpegcore mFFmpegcore;
    private SharePopupWindow mSharePopupWindow;
    private View mRootView;
    /**
     * Set only in the thumbnail task's onPostExecute; while it is empty, shareVideo falls back to
     * the app logo.
     */
    private String mThumbPic;
    private RelativeLayout mRlVideoViewLayout;
    private TokenUpdateListener mTokenUpdateListener;
    /**
     * These three sizes are captured once in initSize and used only by onConfigurationChanged.
     */
    private int mScreenWidth;
    private int mVideoViewLayoutHeight;
    private int mVideoViewHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut_share);
        mRootView = findViewById(R.id.ll_root);
        initView(savedInstanceState);
        initListener();
    }

    private void initListener() {
        mTokenUpdateListener = new TokenUpdateListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initView(Bundle savedInstanceState) {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle(getResources().getString(R.string.video_share));

        // The intent must carry a VideoFileInfo under "info"; its local path feeds the player, the
        // ffmpeg command and the upload.
        mVideoFileInfo = getIntent().getParcelableExtra("info");
        mVideoPath = mVideoFileInfo.getLocalpath();
        mVideoView = (IjkVideoViewOldFullScreen) findViewById(R.id.custom_videoplayer_standard);
        mVideoView.setFullScreenListener(this);
        mOptions = ImageUtils.getOptionsForVideo();
        mFFmpegcore = new FFmpegcore();
        findViewById(R.id.btn_share).setOnClickListener(this);
        mSharePopupWindow = new SharePopupWindow(mContext);
        mSharePopupWindow.setSharePopupClickListener(this);
        mRlVideoViewLayout = (RelativeLayout) findViewById(R.id.rl_videoview_layout);
        // Runs asynchronously and reads mVideoPath, so it must come after the path is assigned
        // above.
        getThumbPic();
        // The Handler is bound to the UI thread's looper, so setVideoPath runs on the UI thread
        // 800 ms after initView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setVideoPath(mVideoPath);
            }
        }, 800);

        initSize();
    }

    private void initSize() {
        mScreenWidth = Tools.getScreenWidth(mContext);
        // Pixel heights for the portrait layout, restored whenever the device returns to portrait.
        mVideoViewLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.videocut_video_layout_height);
        mVideoViewHeight = getResources().getDimensionPixelOffset(R.dimen.fragment_event_video_height);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is stopped and released on every pause.
        closeMediaPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                // The popup is anchored to the root view; the chosen target comes back through
                // onShareClick.
                mSharePopupWindow.showAtLocation(mRootView);
                break;
        }
    }

    @Override
    public void onShareClick(int type, int scene) {
        // With no cached URL, the type and scene are parked on the listener so the upload callback
        // can finish this same share; with a URL already cached, sharing happens immediately with
        // no network call.
        if (TextUtils.isEmpty(mVideoShareUrl)) {
            mTokenUpdateListener.mScene = scene;
            mTokenUpdateListener.mType = type;
            ApiClient.upload_token(mTokenUpdateListener);
        } else {
            shareVideo(this, mVideoShareUrl, type, scene);
        }
    }

    /**
     * 分享视频
     */
    private void shareVideo(Activity activity, String shareurl, int type, int scene) {
        Bitmap bitmap;
        // decodeFile returns null for a missing or unreadable file, such as when ffmpeg produced
        // nothing, so the null check below falls back to the logo.
        if (TextUtils.isEmpty(mThumbPic)) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_logo_forshare);
        } else {
            bitmap = BitmapFactory.decodeFile(mThumbPic);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_logo_forshare);
        }
        // The source is scaled first and then recycled, and the scaled logo is combined onto it
        // with toConformBitmap to form the share thumbnail.
        Bitmap resizeBmp = ImageUtils.scaleCenterBitmap(bitmap, 120);
        bitmap.recycle();
        Bitmap logobitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video_share_logo);
        logobitmap = ImageUtils.scaleBitmap(logobitmap, 80);
        bitmap = ImageUtils.toConformBitmap(resizeBmp, logobitmap);
        String title = activity.getResources().getString(R.string.event_video_share_title);
        // Description reads "shared by <alias>", using the logged-in user's alias name.
        String des = "来自" + GlobalUserInfo.getUserInfo().getAliasname() + "的分享";

        // QQ and Qzone take a file path, so the thumbnail is written to a temp JPEG at quality 100
        // first; WeChat and Weibo take the bitmap directly. An unmatched type shares nothing, but
        // the bitmap is still recycled.
        switch (type) {
            case SharePopupWindow.SHARE_TO_WEIXIN:
                ShareUtils.getInstance(activity).shareUrlToWeiXin(shareurl, title, des, bitmap, scene);
                break;
            case SharePopupWindow.SHARE_TO_QQ:
                try {
                    // The same temp file name is reused, so each QQ or Qzone share overwrites the
                    // previous thumbnail.
                    String thumbnailpath = FileUtils.getTempFilePath(activity, "videothumbnail.jpg");
                    ImageUtils.saveImageToSD(activity, thumbnailpath, bitmap, 100);
                    ShareUtils.getInstance(activity).shareUrlToQQ(activity, title, des, shareurl, thumbnailpath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            case SharePopupWindow.SHARE_TO_QZONE:
                try {
                    String thumbnailpath = FileUtils.getTempFilePath(activity, "videothumbnail.jpg");
                    ImageUtils.saveImageToSD(activity, thumbnailpath, bitmap, 100);
                    ShareUtils.getInstance(activity).shareUrlToQzone(activity, title, des, shareurl, thumbnailpath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            case SharePopupWindow.SHARE_TO_WEIBO:
                ShareUtils.getInstance(activity).shareUrlToWeiBo(activity, title, des, bitmap, shareurl);
                break;
        }
        // The composed bitmap is recycled right after the share call returns.
        bitmap.recycle();
    }

    /**
     * 获取视频首帧图
     */
    public void getThumbPic() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The current time in milliseconds makes the output name unique per run.
                String path = VideoFileInfo.getCachFileThumbnailName(mContext, System.currentTimeMillis() + "");
                // Seeks to 0 s, overwrites any existing output (-y) and writes a single frame in
                // image2 format. Splitting on spaces assumes neither path contains a space.
                String cmdshell = "ffmpeg -ss 0 -i " + mVideoPath + " -y -f image2 -vframes 1 " + path;
                String[] cmds = cmdshell.split(" ");
                mFFmpegcore.ffmpegcore(cmds.length, cmds);
                // The path is returned whether or not ffmpeg succeeded, so mThumbPic may name a
                // file that does not exist.
                return path;

            }

            @Override
            protected void onPostExecute(String path) {
                if (!TextUtils.isEmpty(path)) {
                    mThumbPic = path;

                    ImageLoader.getInstance().displayImage("file://" + path, mVideoView.thumbImageView);
                    // Saving happens only after a thumbnail path exists, so the stored record
                    // carries it.
                    saveCutVideoToLocalVideoList(path);
                }
            }
        }.execute();
    }

    /**
     * 将剪切的视频保存到本地视频列表
     */
    private void saveCutVideoToLocalVideoList(String localthumbnail) {
        new AsyncTask<String, Void, VideoFileInfo>() {
            @Override
            protected VideoFileInfo doInBackground(String... params) {
                VideoFileInfo info = null;
                try {
                    // The thumbnail is written onto the shared mVideoFileInfo before saving.
                    // ORMLite's createIfNotExists returns the existing row when one with the same
                    // id is present, and creates it otherwise.
                    mVideoFileInfo.setLocalthumbnail(params[0]);
                    Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                    info = dao.createIfNotExists(mVideoFileInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return info;
            }

            @Override
            protected void onPostExecute(VideoFileInfo info) {
                if (info != null) {
                    EventBus.getDefault().post(new MessageEvent("event_message_cut_video_success", info));
                }
            }
        }.execute(localthumbnail);
    }

    @Override
    public void onExpend() {
        // Only requests landscape; the layout change happens in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onShrik() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is read from the activity's resources rather than newConfig; by the time
        // this callback runs, both reflect the new configuration.
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Tools.showStatusBar(this);
            mCustomActionBar.setVisibility(View.VISIBLE);
            // Portrait restores the dimension-based heights and shows the action bar and status
            // bar.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRlVideoViewLayout.getLayoutParams();
            params.height = mVideoViewLayoutHeight;
            RelativeLayout.LayoutParams videoparams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            videoparams.height = mVideoViewHeight;
            mVideoView.setFullScreen(false);

        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Tools.hideStatusBar(this);
            mCustomActionBar.setVisibility(View.GONE);
            // In landscape both heights become mScreenWidth, the width measured at creation. If
            // the activity was created in portrait, that width equals the landscape screen height,
            // filling the screen.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRlVideoViewLayout.getLayoutParams();
            params.height = mScreenWidth;
            RelativeLayout.LayoutParams videoparams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            videoparams.height = mScreenWidth;
            mVideoView.setFullScreen(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the player is full screen, Back returns to portrait instead of leaving the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mVideoView != null && mVideoView.isFullScreen()) {
            onShrik();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 关闭媒体
     */
    private void closeMediaPlay() {
        if (mVideoView != null) {
            // Stops playback, releases the player and ends any background playback, in that order.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to ShareUtils before the normal handling.
        ShareUtils.getInstance(mContext).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drives the token request for a pending share: onReqStart shows the progress dialog, and each
     * completion path below dismisses it, either after sharing or with an error toast.
     */
    private class TokenUpdateListener extends BaseListener {

        /**
         * Target and scene of the pending share, set by onShareClick just before the token
         * request.
         */
        public int mType;
        public int mScene;

        @Override
        public void onNoNetWork() {
            mProgressDialog.dismiss();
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
                // An error code of 0 means success. Any other code goes through onErrorResponse,
                // so the user sees the same request-error toast.
                int error = jsonObject.getInt("error");
                switch (error) {
                    case 0:
                        JSONObject result = jsonObject.getJSONObject("result");
                        String token = result.getString("token");
                        // The base URL is kept on the activity so the upload callback can prefix
                        // the stored key with it.
                        mVideoBaseurl = result.getString("baseurl");
                        UploadManager uploadManager = new UploadManager();
                        // Uploads the whole local clip with the fetched token; the key argument is
                        // null.
                        uploadManager.put(mVideoPath, null, token, new UpCompletionHandler() {
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                // a failed upload delivers no response body
                                if (res == null) {
                                    mProgressDialog.dismiss();
                                    ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
                                    return;
                                }
                                try {
                                    // The public location is the base URL, a slash, then the key
                                    // from the upload response: for example, base "B" and key "K"
                                    // give "B/K". That location is turned into a share page URL.
                                    String url = mVideoBaseurl + "/" + res.getString("key");
                                    mVideoShareUrl = ApiClient.getShareEventVideoUrl(url);
                                    // Caching the URL here is what lets every later share skip the
                                    // upload.
                                    shareVideo(VideoCutShareActivity.this, mVideoShareUrl, mType, mScene);
                                    mProgressDialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mProgressDialog.dismiss();
                                    ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
                                }
                            }

                        }, null);
                        break;

                    default:
                        onErrorResponse(new VolleyError());
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response, such as one missing "result" or "token", is reported like
                // a network error.
                onErrorResponse(new VolleyError());
            }
        }

        @Override
        public void onReqStart() {
            // The dialog stays up through both the token request and the upload, until a
            // completion path dismisses it.
            mProgressDialog.show();
            mProgressDialog.setMessage(getResources().getString(R.string.file_uploading));
        }
    }

}
