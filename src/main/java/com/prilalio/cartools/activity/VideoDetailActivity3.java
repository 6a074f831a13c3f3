/*
 * Shows one recorded event video with its place on a map and lets the user download it. loadData
 * first looks the clip up in the local ORM table by the "file" extra and the current user id. When
 * no row is found and the phone is on car Wi-Fi, executeRequest asks the server instead. Both
 * paths end in refreshView, which sets the player source, the status icon and the progress ring.
 * The FileDownloadUtils singleton then reports size, progress and status by file name, and
 * full-screen callbacks request an orientation that onConfigurationChanged turns into layout
 * changes.
 */
package com.prilalio.cartools.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.adapter.DownloadProgressListener;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.bean.VideoInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.LoadingCover;
import com.prilalio.cartools.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoDetailActivity3 extends BaseActivity implements ViewPager.OnPageChangeListener,
        CustomActionBar.OnMenuClickListener, LoadingCover.OnLoadingCoverRefreshListener, DownloadProgressListener,
        AMap.OnMapLoadedListener,IjkVideoViewOldFullScreen.FullScreenListener {

    /**
     * Read once in initView and used as the video height when the screen turns to landscape.
     */
    private int mScreenWidth;
    /**
     * Portrait height of the video box, restored whenever the screen returns to portrait.
     */
    private int mVideoDefaultHeight;
    private IjkVideoViewOldFullScreen mVideoView;
    private VideoDetailListener mVideoDetailListener;
    /**
     * Stays null until refreshView runs; the download callbacks, onClick and onEvent all check for
     * null before using it.
     */
    private VideoInfo mVideoInfo;
    private RoundProgressBar mProgressBar;
    private ImageView mIvStatus;
    private RelativeLayout mRlDownloadNotify;
    private RelativeLayout mFlUnconnectToCar;
    /**
     * Set by the back key or the action-bar back button; onStop reads it to choose between
     * background play and a full release of the player.
     */
    private boolean mBackPressed;
    private FrameLayout mFlFileDeleted;
    private LinearLayout mLlFileDeleted;
    /**
     * May be a full URL or a path relative to the car host; initView tells them apart by looking
     * for "http".
     */
    private String mThumbUrl;
    private DisplayImageOptions mOptions;
    private int mSearchType = SEARCH_START;
    private static final int SEARCH_START = 0;
    private static final int SEARCH_END = 1;
    private FrameLayout mFlMapLayout;
    private MapView mapView;
    private AMap aMap;
    private Marker regeoMarker;
    private int mReqType = -1;
    private RelativeLayout mRlVideoLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail3);
        initListener();
        initView(savedInstanceState);
        loadData();
        // Registers for download callbacks keyed by file name; onDestroy releases this listener
        // again.
        FileDownloadUtils.getInstance(mContext).setListener(this);
        // Lets onEvent receive Wi-Fi messages; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }

    private void loadData() {
        // The database query runs on a worker thread, and all view changes are made in
        // onPostExecute on the main thread.
        AsyncTask<String, Void, VideoInfo> task = new AsyncTask<String, Void, VideoInfo>() {
            @Override
            protected VideoInfo doInBackground(String... params) {
                String srcpath = params[0];
                Dao<VideoInfo, Integer> dao = VideoInfo.getDao();
                try {
                    List<VideoInfo> list = dao.queryForAll();
                    // Matches on srcPath, which is the "file" extra, and on the logged-in user's
                    // id. Only the first match is used, so any extra rows are ignored.
                    list = dao.queryBuilder().where().eq("srcPath", srcpath).and()
                            .eq("uid", GlobalUserInfo.getUserInfo().getUserid()).query();

                    if (list.size() > 0) {
                        return list.get(0);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Returned both on SQLException and when nothing matches, and onPostExecute treats
                // either case as "not cached".
                return null;
            }

            @Override
            protected void onPostExecute(VideoInfo videoFileInfo) {
                if (videoFileInfo != null) {
                    // The record goes through the download singleton's setVideoFileStatus before
                    // refreshView reads its status.
                    FileDownloadUtils.getInstance(mContext).setVideoFileStatus(videoFileInfo);
                    refreshView(videoFileInfo);
                } else {
                    // The server lookup only runs on car Wi-Fi. Otherwise the not-connected layout
                    // is shown, and onEvent retries once Wi-Fi connects.
                    if (WifiUtils.isConnectToCar(mContext)) {
                        onLoadingCoverRefresh();
                    } else {
                        mFlUnconnectToCar.setVisibility(View.VISIBLE);
                        mVideoView.hidePlayBtn();
                    }
                }
            }
        };
        // The same "file" extra is the srcPath queried here and the id sent by executeRequest.
        task.execute(getIntent().getStringExtra("file"));
    }

    private void initListener() {
        mVideoDetailListener = new VideoDetailListener();
    }

    private void initView(Bundle savedInstanceState) {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle(getResources().getString(R.string.eventdetail));

        mScreenWidth = Tools.getScreenWidth(mContext);
        mVideoDefaultHeight = getResources().getDimensionPixelOffset(R.dimen.fragment_event_video_height);
        mThumbUrl = getIntent().getStringExtra("thumb");
        initVideoView();
        mOptions = ImageUtils.getOptionsForVideo();

        // Clicks on the download area go to onClick.
        findViewById(R.id.fl_download).setOnClickListener(this);
        mProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        mIvStatus = (ImageView) findViewById(R.id.iv_download_status);
        mRlDownloadNotify = (RelativeLayout) findViewById(R.id.rl_download_notify);
        mFlUnconnectToCar = (RelativeLayout) findViewById(R.id.rl_unconnect_to_car);
        mFlFileDeleted = (FrameLayout) findViewById(R.id.fl_file_deleted);
        mLlFileDeleted = (LinearLayout) findViewById(R.id.ll_deleted);
        mFlMapLayout = (FrameLayout) findViewById(R.id.fl_map);
        mRlVideoLayout = (RelativeLayout) findViewById(R.id.rl_video_layout);
        mapView = (MapView) findViewById(R.id.bmapView);
        // MapView needs onCreate with the saved state before getMap. Its other lifecycle calls are
        // forwarded from onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapLoadedListener(this);//初始化完成监听器

        // The 0.5, 0.5 anchor puts the centre of the icon, not its corner, on the coordinate.
        regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_marker_red)));
        if (mThumbUrl.contains("http")) {
            ImageLoader.getInstance().displayImage(mThumbUrl, mVideoView.thumbImageView, mOptions);
        } else {
            // A relative thumbnail path is prefixed with the car host so the image loader gets a
            // full URL.
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + mThumbUrl,
                    mVideoView.thumbImageView, mOptions);
        }
        // Missing extras default to 0, 0. The GPS coordinates are converted for AMap before the
        // camera zooms to level 16 and the marker is placed there.
        LatLonPoint latLonPoint = Tools.fromGpsToAmap(getIntent().getDoubleExtra("lat", 0),
                getIntent().getDoubleExtra("lng", 0), mContext);
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()), 16.0f));
        regeoMarker.setPosition(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
    }

    private void initVideoView() {
        // Native player libraries are loaded before the view is looked up. native_profileBegin is
        // paired with native_profileEnd in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView = (IjkVideoViewOldFullScreen) findViewById(R.id.video_view);
        mVideoView.setFullScreenListener(this);
    }

    /**
     * Called through onLoadingCoverRefresh; the reply is handled by VideoDetailListener.
     */
    @Override
    protected void executeRequest() {
        //事件的videoId就是它的srcpath
        ApiClient.getVideoDetails(getIntent().getStringExtra("file"), mVideoDetailListener);
    }

    /**
     * The ViewPager callbacks do nothing.
     */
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
     * Handles replies to getVideoDetails. Every outcome except a JSONException resets mReqType to
     * -1.
     */
    private class VideoDetailListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mReqType = -1;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mReqType = -1;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Code 0 means success with a "result" object; any other code shows the
                // file-deleted overlay. If "error" or "reason" is missing, getInt or getString
                // throws and the catch block runs.
                int error = response.getInt("error");
                response.getString("reason");
                mReqType = -1;
                switch (error) {
                    case 0:
                        JSONObject result = response.getJSONObject("result");
                        // fastjson maps the result onto VideoInfo. The file name is derived from
                        // srcPath because the download callbacks match on file name.
                        VideoInfo videoInfo = JSON.parseObject(result.toString(), VideoInfo.class);
                        videoInfo.setFilename(FileUtils.getFileName(videoInfo.getSrcPath()));
                        FileDownloadUtils.getInstance(mContext).setVideoFileStatus(videoInfo);
                        refreshView(videoInfo);
                        break;
                    default:
                        mFlFileDeleted.setVisibility(View.VISIBLE);
                        mLlFileDeleted.setVisibility(View.VISIBLE);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }


        @Override
        public void onReqStart() {

        }
    }

    @Override
    public void onLoadingCoverRefresh() {
        executeRequest();
    }

    @Override
    public void setFileSize(String fileName, int filesize) {
        // Callbacks for other files, or any that arrive before a video is loaded, are ignored.
        if (mVideoInfo != null) {
            if (fileName.equals(mVideoInfo.getFilename())) {
                // Kept as the denominator that setProgress uses.
                mVideoInfo.setSize(filesize);
            }
        }
    }

    @Override
    public void onDownloadProgress(String fileName, int progress) {

        if (mVideoInfo != null) {
            if (fileName.equals(mVideoInfo.getFilename())) {
                // Shows the ring and recomputes the percentage from the new byte count.
                mVideoInfo.setCurrentsize(progress);
                mProgressBar.setVisibility(View.VISIBLE);
                setProgress();
            }
        }
    }

    @Override
    public void setDownloadStatus(String fileName, int status) {
        if (mVideoInfo != null) {
            if (fileName.equals(mVideoInfo.getFilename())) {
                mVideoInfo.setStatus(status);
                // The status number is used directly as the drawable level, so the icon changes
                // with each status value.
                mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
            }
        }
    }

    @Override
    public void onDeleteDownload(List<String> fileName) {

    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                // In full screen the back button only asks for portrait; the layout then shrinks
                // in onConfigurationChanged.
                if (mVideoView.isFullScreen()) {
                    onShrik();
                } else {
                    // Marks this as a real exit so onStop releases the player instead of moving it
                    // to the background.
                    mBackPressed = true;
                    finish();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onMapLoaded() {

    }

    /**
     * Only requests landscape; the status bar, action bar, map and video sizes change later in
     * onConfigurationChanged.
     */
    @Override
    public void onExpend() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onShrik() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * mVideoInfo must be assigned first because setProgress reads the field, not the argument.
     */
    private void refreshView(VideoInfo videoInfo) {
        mVideoInfo = videoInfo;
        // status 3: already downloaded, play the local copy
        if (videoInfo.getStatus() == 3) {
            // Status 3 plays the local file; every other status streams from the car host path
            // built from srcPath.
            mVideoView.setVideoPath(videoInfo.getLocalpath());
        } else {
            mVideoView.setVideoPath(NetworkUrls.CAR_HTTP_HOST_FILE + videoInfo.getSrcPath());
        }
        mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
        setProgress();
    }


    /**
     * Turns byte counts into a whole percentage. For example, 512 of 2048 gives 512 × 1.0 / 2048 ×
     * 100 = 25.0, and the cast makes it 25. Doing the maths in double avoids integer division,
     * which would give 0.
     */
    private void setProgress() {
        if (mVideoInfo.getSize() > 0) {
            int progress = (int) (mVideoInfo.getCurrentsize() * 1.0d / mVideoInfo.getSize() * 100d);
            // A 0% result leaves the ring as it was. A size of zero or less resets the ring to 0
            // without changing its visibility.
            if (progress > 0) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(progress);
            }
        } else {
            mProgressBar.setProgress(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Status 0 starts a new download; any other status passes the file name to the singleton's
        // onDownLoad. Nothing happens before a video is loaded.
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
            default:
                break;
        }
    }


    /**
     * Shows a notice for 3000 ms, builds a download record from the event, marks status 1 at once,
     * then saves the record off the main thread and queues it.
     */
    private void downloadFile(final VideoInfo eventinfo) {
        mRlDownloadNotify.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlDownloadNotify.setVisibility(View.GONE);
            }
        }, 3000);
        final VideoFileInfo videoFileInfo = new VideoFileInfo();
        videoFileInfo.setOrgpath(eventinfo.getSrcPath());
        videoFileInfo.setFilename(eventinfo.getFilename());
        videoFileInfo.setLocalpath(VideoFileInfo.getCachFileName(mContext, eventinfo.getSrcPath()));
        videoFileInfo.setUid(GlobalUserInfo.getUserInfo().getUserid());
        videoFileInfo.setThumbnail(NetworkUrls.CAR_HTTP_HOST_FILE + eventinfo.getThumbnail());
        videoFileInfo.setEventtype(eventinfo.getEventType());
        videoFileInfo.setStatus(1);
        videoFileInfo.setStarttime(eventinfo.getStartTime());
        videoFileInfo.setEndtime(eventinfo.getEndTime());
        videoFileInfo.setLat(eventinfo.getStartLat());
        videoFileInfo.setLng(eventinfo.getStartLng());
        // Updates mVideoInfo and the icon right away, before the database write finishes.
        setDownloadStatus(videoFileInfo.getFilename(), 1);


        AsyncTask<VideoFileInfo, Void, VideoFileInfo> task = new AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {

            @Override
            protected VideoFileInfo doInBackground(VideoFileInfo... params) {
                VideoFileInfo info = null;
                try {
                    Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                    // If an equal row already exists, it is returned instead of a new one. On
                    // SQLException the result is null, and that null is still passed to addTask.
                    info = dao.createIfNotExists(params[0]);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            protected void onPostExecute(VideoFileInfo videoFileInfo) {
                // Runs on the main thread after the row is saved, so the queued task holds the
                // saved record.
                FileDownloadUtils.getInstance(mContext).addTask(videoFileInfo);
            }
        };
        task.execute(videoFileInfo);
    }

    @Override
    protected void onDestroy() {
        // The listener and EventBus registration are removed before super.onDestroy; the map is
        // destroyed after it.
        FileDownloadUtils.getInstance(mContext).releseListener(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Every pause stops and releases the player.
        closeMediaPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Reacts only while no video is loaded and the phone is really on car Wi-Fi. It then hides
        // the not-connected view, restores the play button and fetches the details.
        if (event.message.equals("event_message_connect_wifi_success")) {
            if (mVideoInfo == null) {
                if (WifiUtils.isConnectToCar(mContext)) {
                    mFlUnconnectToCar.setVisibility(View.GONE);
                    mVideoView.showPlayBtn();
                    onLoadingCoverRefresh();
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Background play is used only when the activity is not being left through back and the
        // view allows it. Otherwise the player is stopped before release, as the existing comment
        // says.
        if (!mBackPressed && mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.enterBackground();
        } else {
            // release之前要stop
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        // Ends the native profiling started in initVideoView.
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation comes from the current resources configuration rather than from
        // newConfig.
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Tools.showStatusBar(this);
            mCustomActionBar.setVisibility(View.VISIBLE);
            mFlMapLayout.setVisibility(View.VISIBLE);
            // 刷新视图界面
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRlVideoLayout.getLayoutParams();
            params.height = mVideoDefaultHeight;
            RelativeLayout.LayoutParams videoparams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            videoparams.height = mVideoDefaultHeight;
            mVideoView.setFullScreen(false);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Tools.hideStatusBar(this);
            mCustomActionBar.setVisibility(View.GONE);
            mFlMapLayout.setVisibility(View.GONE);
            // 刷新视图界面
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRlVideoLayout.getLayoutParams();
            params.height = mScreenWidth;
            RelativeLayout.LayoutParams videoparams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            videoparams.height = mScreenWidth;
            mVideoView.setFullScreen(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The hardware back key in full screen returns to portrait and consumes the event; every
        // other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mVideoView.isFullScreen()) {
            onShrik();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void closeMediaPlay() {
        // The null check lets this run safely even if the view was never found.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
    }


}
