/*
 * Plays one video described by the VideoInfo passed in the intent under "info", and lets the user
 * start a download of that same file. The video plays from the local path when there is one;
 * otherwise it streams from the car's HTTP file host, but only while wifi is connected to the car.
 * initView registers the activity with FileDownloadUtils and EventBus, and onDestroy unregisters
 * both; download callbacks change the progress ring and status icon only when their filename
 * matches this video. The full-screen callbacks request an orientation, and onConfigurationChanged
 * then applies the window flags and the player's full-screen state. mBackPressed decides in onStop
 * whether playback moves to the background or the player is released.
 */
package com.prilalio.cartools.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMap;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.adapter.DownloadProgressListener;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.bean.VideoInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.LoadingCover;
import com.prilalio.cartools.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放
 */
public class VideoPlayerActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CustomActionBar.OnMenuClickListener, LoadingCover.OnLoadingCoverRefreshListener, DownloadProgressListener, AMap.OnMapLoadedListener, IjkVideoViewOldFullScreen.FullScreenListener, IjkVideoViewOldFullScreen.BackClickListener {

    private static final int SEARCH_START = 0;
    private static final int SEARCH_END = 1;
    private IjkVideoViewOldFullScreen mVideoView;
    private String mThumbUrl;
    private DisplayImageOptions mOptions;
    private VideoInfo mVideoInfo;
    private RoundProgressBar mProgressBar;
    private ImageView mIvStatus;
    private RelativeLayout mRlDownloadNotify;
    private RelativeLayout mFlUnconnectToCar;
    private FrameLayout mFlFileDeleted;
    private LinearLayout mLlFileDeleted;
    private RelativeLayout mRlVideoLayout;
    /**
     * Set to true by the system back key, the player's back button and the action bar back item.
     * onStop reads it: while it is false and background play is enabled, playback continues in the
     * background instead of the player being released.
     */
    private boolean mBackPressed;
    private int mSearchType = SEARCH_START;
    private int mReqType = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        initView(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * initVideoView must run first because mVideoView is used below for the thumbnail. The intent
     * must carry a VideoInfo under "info" with a non-null thumbnail, since both are dereferenced
     * directly.
     */
    private void initView(Bundle savedInstanceState) {
        initVideoView();
        mOptions = createImageOptions();
        findViewById(R.id.fl_download).setOnClickListener(this);
        mProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        mIvStatus = (ImageView) findViewById(R.id.iv_download_status);
        mRlDownloadNotify = (RelativeLayout) findViewById(R.id.rl_download_notify);

        mFlUnconnectToCar = (RelativeLayout) findViewById(R.id.rl_unconnect_to_car);
        mFlFileDeleted = (FrameLayout) findViewById(R.id.fl_file_deleted);
        mLlFileDeleted = (LinearLayout) findViewById(R.id.ll_deleted);
        mRlVideoLayout = (RelativeLayout) findViewById(R.id.rl_video_layout);


        FileDownloadUtils.getInstance(mContext).setListener(this);
        EventBus.getDefault().register(this);
        mVideoInfo = getIntent().getParcelableExtra("info");

        mVideoView.setThumbImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
        // A thumbnail that contains "http" is used as a full URL; any other value is treated as a
        // path on the car, so "a/b.jpg" becomes CAR_HTTP_HOST_FILE + "a/b.jpg".
        if (mVideoInfo.getThumbnail().contains("http")) {
            ImageLoader.getInstance().displayImage(mVideoInfo.getThumbnail(), mVideoView.thumbImageView, mOptions);
        } else {
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + mVideoInfo.getThumbnail(), mVideoView.thumbImageView, mOptions);
        }

        // The download status number is used as the drawable level, so the icon shown depends on
        // the level ranges the status drawable defines.
        mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
        setProgress();

        // A local path always wins. Without one, playback streams from the car only when connected
        // to it; otherwise the notice is shown and the play button hidden until onEvent sees a
        // wifi connection to the car.
        if (TextUtils.isEmpty(mVideoInfo.getLocalpath())) {
            if (WifiUtils.isConnectToCar(mContext)) {
                mVideoView.setVideoPath(NetworkUrls.CAR_HTTP_HOST_FILE + mVideoInfo.getSrcPath());
            } else {
                mFlUnconnectToCar.setVisibility(View.VISIBLE);
                mVideoView.hidePlayBtn();
            }

        } else {
            mVideoView.setVideoPath(mVideoInfo.getLocalpath());
        }


    }

    /**
     * The native player libraries are loaded before the view is used; the profiling started here
     * is ended in onStop.
     */
    private void initVideoView(){
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView = (IjkVideoViewOldFullScreen) findViewById(R.id.video_view);
        mVideoView.setFullScreenListener(this);
        mVideoView.showBackBtnAlwaysShow(true);
        mVideoView.setBackClickListener(this);
    }


    /**
     * All three placeholder cases use transparent colour, so nothing shows over the player until
     * the thumbnail decodes; decoded images are kept in memory and on disk.
     */
    private DisplayImageOptions createImageOptions() {
        DisplayImageOptions options;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.transparent) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.color.transparent)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.color.transparent) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();// 构建完成
        return options;
    }

    @Override
    protected void executeRequest() {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * executeRequest has an empty body in this class, so a refresh from the loading cover, or the
     * call from onEvent, changes nothing here.
     */
    @Override
    public void onLoadingCoverRefresh() {
        executeRequest();
    }


    private void closeVideo() {
        JCVideoPlayer.releaseAllVideos();

    }


    /**
     * FileDownloadUtils reports on every file it handles, so the filename check limits updates to
     * the video shown here.
     */
    @Override
    public void setFileSize(String filename, int size) {
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setSize(size);
        }
    }

    /**
     * Stores the downloaded byte count, forces the ring visible and recomputes the percentage.
     */
    @Override
    public void onDownloadProgress(String filename, int size) {
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setCurrentsize(size);
            mProgressBar.setVisibility(View.VISIBLE);
            setProgress();
        }

    }

    @Override
    public void setDownloadStatus(String filename, int status) {
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setStatus(status);
            mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
        }
    }

    @Override
    public void onDeleteDownload(List<String> files) {

    }


    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                mBackPressed = true;
                finish();
                break;

            default:
                break;
        }

    }


    @Override
    public void onMapLoaded() {

    }


    /**
     * Only requests landscape; the window flags and player full-screen state follow in
     * onConfigurationChanged once the orientation actually changes.
     */
    @Override
    public void onExpend() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }



    @Override
    public void onShrik() {
        // Also called from onKeyDown to leave full screen with the back key.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The percentage is computed in double to avoid integer division: 250 of 1000 gives 0.25 * 100
     * = 25. The ring is only made visible once the value is above 0; when the file size is 0 or
     * less the progress is reset to 0 and visibility is left unchanged.
     */
    private void setProgress() {
        if (mVideoInfo.getFileSize() > 0) {
            int p = (int) (mVideoInfo.getCurrentsize() * 1.0 / mVideoInfo.getFileSize() * 100);
            if (p > 0) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(p);
            }
        } else {
            mProgressBar.setProgress(0);
        }
    }

    /**
     * Status 0 starts a new download of this video; any other status just passes the filename to
     * onDownLoad of FileDownloadUtils.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_download:
                if (mVideoInfo != null) {
                    if (mVideoInfo.getStatus() == 0) {
                        downloadFile(mVideoInfo);
                    } else {
                        FileDownloadUtils.getInstance(mContext).onDownLoad(mVideoInfo.getFilename());
                    }
                }
                break;
        }
    }


    /**
     * Shows the download notice and hides it after 3 * 1000 ms, then builds the database record
     * for the download queue.
     */
    private void downloadFile(VideoInfo eventinfo) {
        mRlDownloadNotify.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlDownloadNotify.setVisibility(View.GONE);
            }
        }, 3 * 1000);


        VideoFileInfo info = new VideoFileInfo();
        info.setOrgpath(eventinfo.getSrcPath());
        info.setFilename(eventinfo.getFilename());
        info.setLocalpath(VideoFileInfo.getCachFileName(mContext, eventinfo.getSrcPath()));
        info.setUid(GlobalUserInfo.getUserInfo().getUserid());
        // Unlike initView, the host prefix is added here whether or not the thumbnail already
        // contains "http".
        info.setThumbnail(NetworkUrls.CAR_HTTP_HOST_FILE + eventinfo.getThumbnail());
        info.setEventtype(eventinfo.getEventType());
        info.setStatus(1);

        info.setStarttime(eventinfo.getStartTime());
        info.setEndtime(eventinfo.getEndTime());
        info.setLat(eventinfo.getStartLat());
        info.setLng(eventinfo.getStartLng());

        // The status is set to 1 on screen before the database write finishes, so the icon changes
        // at once.
        setDownloadStatus(info.getFilename(), 1);
        // The insert runs off the main thread with createIfNotExists. On SQLException
        // doInBackground returns null, and onPostExecute hands that value to addTask as is.
        AsyncTask<VideoFileInfo, Void, VideoFileInfo> task = new AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {
            @Override
            protected VideoFileInfo doInBackground(VideoFileInfo... params) {
                VideoFileInfo info = null;
                try {
                    Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                    info = dao.createIfNotExists(params[0]);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            protected void onPostExecute(VideoFileInfo videoFileInfo) {
                FileDownloadUtils.getInstance(mContext).addTask(videoFileInfo);
            }
        };
        task.execute(info);
    }


    /**
     * Both listener registrations from initView are dropped before the activity is torn down;
     * closeVideo then releases all JCVideoPlayer videos.
     */
    @Override
    protected void onDestroy() {
        FileDownloadUtils.getInstance(mContext).releseListener(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        closeVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Subscribe
    public void onEvent(MessageEvent event) {
        // This reacts only to a successful wifi connection while the not-connected notice is
        // shown, and it loads the video only if that connection reaches the car.
        if (event.message.equals("event_message_connect_wifi_success") &&
                mVideoInfo != null && mFlUnconnectToCar.getVisibility() == View.VISIBLE) {
            if (WifiUtils.isConnectToCar(mContext)) {
                mFlUnconnectToCar.setVisibility(View.GONE);
                // Uses the same car URL that initView would have set had the car been reachable at
                // start.
                mVideoView.setVideoPath(NetworkUrls.CAR_HTTP_HOST_FILE + mVideoInfo.getSrcPath());
                mVideoView.showPlayBtn();
                onLoadingCoverRefresh();
            }

        }
    }

    /**
     * Marks the exit as deliberate so onStop releases the player instead of moving it to the
     * background.
     */
    @Override
    public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
    }

    /**
     * Leaving without back while background play is enabled keeps playback running through
     * enterBackground; in every other case the player is stopped, released and its background play
     * stopped. native_profileEnd pairs with native_profileBegin in initVideoView.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!mBackPressed && mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.enterBackground();
        } else {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }

        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * The orientation is read from the current resources rather than from newConfig. Portrait
     * clears FLAG_FULLSCREEN with a bitwise and-not, clears FLAG_LAYOUT_NO_LIMITS and leaves
     * player full screen; landscape sets both flags and enters player full screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = getResources().getConfiguration().orientation;

        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT){
            Log.i("onConfigurationChanged", "portrait");
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().setAttributes(attr);
            // 显示状态
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            mVideoView.setFullScreen(false);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("onConfigurationChanged", "landscape");
            //隐藏状态栏// 全屏
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            getWindow().setAttributes(lp);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            mVideoView.setFullScreen(true);
        }
    }

    @Override
    public void onBackClick() {
        mBackPressed = true;
        finish();
    }

    /**
     * In full screen the back key only requests portrait and returns true, which consumes the
     * event, so onBackPressed is not reached and mBackPressed stays false. Outside full screen the
     * key goes to the normal handling, which leads to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode ==KeyEvent.KEYCODE_BACK && mVideoView.isFullScreen()){
            onShrik();
            return true;
        }else {
            return  super.onKeyDown(keyCode, event);
        }
    }
}
