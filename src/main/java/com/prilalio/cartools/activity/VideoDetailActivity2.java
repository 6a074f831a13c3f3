/*
 * Shows one recorded video, identified by the "file" intent extra, with its player, download
 * control and start point on a map. loadData first looks for a stored VideoInfo for that path and
 * the current user. If none is found and the phone is on the car's Wi-Fi, executeRequest asks the
 * car for the details instead. Both paths end in refreshView, which sets mVideoInfo. The download
 * callbacks and the click handler then act on that shared state, matched by filename. Listeners
 * registered in onCreate are released in onDestroy, and the MapView is given each lifecycle step
 * it needs.
 */
package com.prilalio.cartools.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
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
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.LoadingCover;
import com.prilalio.cartools.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailActivity2 extends BaseActivity implements ViewPager
        .OnPageChangeListener, CustomActionBar.OnMenuClickListener,
        LoadingCover.OnLoadingCoverRefreshListener, DownloadProgressListener,
        AMap.OnMapLoadedListener {

    /**
     * Receives the result of ApiClient.getVideoDetails; created in initListener before any request
     * can be made.
     */
    private VideoDetailListener mVideoDetailListener;

    private MapView mapView;
    private AMap aMap;

    private final static int SEARCH_START = 0;
    private final static int SEARCH_END = 1;

    private int mSearchType = SEARCH_START;
    /**
     * Set back to -1 by the no-network and error callbacks, and by onResponse once the error code
     * has been read.
     */
    private int mReqType = -1;
    /**
     * The single map marker, created in initView without a position; refreshView moves it to the
     * video's start point.
     */
    private Marker regeoMarker;

    private DisplayImageOptions mOptions;
    private JCVideoPlayerStandard mVideoPlayer;
    private ImageView mIvStatus;
    private RoundProgressBar mProgressBar;
    private RelativeLayout mRlDownloadNotify;
    /**
     * The video currently shown; null until refreshView runs, so every callback that touches it
     * checks for null first.
     */
    private VideoInfo mVideoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail2);
        // The listener is created first so that executeRequest, reachable from loadData's result,
        // never passes a null listener.
        initListener();
        initView(savedInstanceState);
        loadData();
        FileDownloadUtils.getInstance(mContext).setListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the map state lets mapView.onCreate restore it when the activity is recreated.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Runs the database lookup off the UI thread; onPostExecute then runs on the UI thread, where
     * views may be changed.
     */
    private void loadData() {
        AsyncTask<String, Void, VideoInfo> dbTask = new AsyncTask<String,
                Void, VideoInfo>() {

            @Override
            protected VideoInfo doInBackground(String... params) {
                String path = params[0];
                Dao<VideoInfo, Integer> dao = VideoInfo.getDao();
                try {
                    List<VideoInfo> infos = dao.queryForAll
                            ();
                    // Matches both the source path and the logged-in user's id, so records saved
                    // by other users are not shown; the first match is used.
                    infos = dao.queryBuilder().where().eq("srcPath",
                            path).and().eq("uid", GlobalUserInfo.getUserInfo
                            ().getUserid()).query();
                    if (infos.size() > 0) {
                        return infos.get(0);
                    }
                } catch (SQLException e) {
                    // A database error falls through to return null and is handled the same as no
                    // record found.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(VideoInfo videoInfo) {
                if (videoInfo != null) {
                    // The stored record is passed to FileDownloadUtils.setVideoFileStatus before
                    // refreshView reads its status and sizes.
                    FileDownloadUtils.getInstance(mContext)
                            .setVideoFileStatus(videoInfo);
                    refreshView(videoInfo);
                } else {
                    // With no stored record, the details can only come from the car; when not
                    // connected, the overlay stays until onEvent sees a Wi-Fi success message.
                    if (WifiUtils.isConnectToCar(mContext)) {
                        onLoadingCoverRefresh();
                    } else {
                        mFlUnconnectToCar.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // The same "file" extra is read again by executeRequest, so both lookups use one path.
        dbTask.execute(getIntent().getStringExtra("file"));
    }

    private void initListener() {
        mVideoDetailListener = new VideoDetailListener();
    }

    private void initView(Bundle savedInstanceState) {
        mCustomActionBar = (CustomActionBar) findViewById(R.id
                .customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle(getResources().getString(R
                .string.eventdetail));
        mVideoPlayer = (JCVideoPlayerStandard) findViewById(R.id
                .custom_videoplayer_standard);
        mOptions = createImageOptions();

        findViewById(R.id.fl_download).setOnClickListener(this);
        mProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        mIvStatus = (ImageView) findViewById(R.id.iv_download_status);

        mRlDownloadNotify = (RelativeLayout) findViewById(R.id
                .rl_download_notify);

        mFlUnconnectToCar = (FrameLayout) findViewById(R.id
                .fl_unconnect_to_car);
        mFlFileDeleted = (FrameLayout) findViewById(R.id.fl_file_deleted);
        mLlFileDeleted = (LinearLayout) findViewById(R.id.ll_deleted);


        mapView = (MapView) findViewById(R.id.bmapView);
        // Forwarding onCreate with the saved state lets the MapView restore itself after
        // recreation.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapLoadedListener(this);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.poi_marker_red);
        // Anchor 0.5, 0.5 centres the red icon on the coordinate instead of placing its corner
        // there.
        regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                .icon(bitmapDescriptor));
    }


    private DisplayImageOptions createImageOptions() {
        // Gray fills the thumbnail while loading, for an empty URI and on failure; images are
        // cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.gray)
                .showImageForEmptyUri(R.color.gray)
                .showImageOnFail(R.color.gray)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        return options;
    }

    @Override
    protected void executeRequest() {
        // The response arrives in VideoDetailListener, which calls refreshView on success.
        ApiClient.getVideoDetails(getIntent().getStringExtra("file"),
                mVideoDetailListener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int
            positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onLoadingCoverRefresh() {
        // Also called from loadData and onEvent whenever the details must come from the car.
        executeRequest();
    }

    private class VideoDetailListener extends BaseListener {

        @Override
        public void onReqStart() {
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R
                    .string.no_network));
            mReqType = -1;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string
                    .req_error));
            mReqType = -1;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int error = jsonObject.getInt("error");
                // getString throws when "reason" is absent, so such a response ends in the catch
                // block with the req_error toast.
                jsonObject.getString("reason");
                mReqType = -1;
                switch (error) {
                    case 0:
                        JSONObject result = jsonObject.getJSONObject
                                ("result");
                        VideoInfo videoinfo = JSON.parseObject(result
                                .toString(), VideoInfo.class);
                        // The filename is derived from srcPath; every download callback compares
                        // against this name, so it must match what FileDownloadUtils reports.
                        videoinfo.setFilename(FileUtils.getFileName
                                (videoinfo.getSrcPath()));
                        FileDownloadUtils.getInstance(mContext)
                                .setVideoFileStatus(videoinfo);
                        refreshView(videoinfo);
                        break;
                    // Any non-zero error code is treated as the file no longer existing, and both
                    // deleted-file views are shown.
                    default:
                        mFlFileDeleted.setVisibility(View.VISIBLE);
                        mLlFileDeleted.setVisibility(View.VISIBLE);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showMsg(mContext, getResources().getString(R
                        .string.req_error));
            }
        }
    }

    private void closeVideo() {
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void setFileSize(String filename, int size) {
        // Callbacks for other files are ignored, because only the shown video's name matches.
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setSize(size);
        }
    }

    @Override
    public void onDownloadProgress(String filename, int currentsize) {
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setCurrentsize(currentsize);
            mProgressBar.setVisibility(View.VISIBLE);
            // Recomputes the percentage from the size stored earlier by setFileSize.
            setProgress();
        }
    }

    @Override
    public void setDownloadStatus(String filename, int status) {
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setStatus(status);
            // The status code is used directly as the drawable level, so the icon drawable must
            // define a level for each status value.
            mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
        }
    }

    @Override
    public void onDeleteDownload(List<String> filenames) {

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
    public void onMapLoaded() {
    }

    /**
     * Plays the local file or streams from the car, loads the thumbnail, syncs the status icon and
     * progress, then centres the map.
     */
    private void refreshView(VideoInfo videoInfo) {
        mVideoInfo = videoInfo;
        // status 3: file already downloaded, play the local copy
        if (videoInfo.getStatus() == 3) {
            mVideoPlayer.setUp(videoInfo.getLocalpath(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
        } else {
            // Any status other than 3 streams from the car's file host plus the source path.
            mVideoPlayer.setUp(NetworkUrls.CAR_HTTP_HOST_FILE + videoInfo
                    .getSrcPath(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
        }
        ImageLoader.getInstance().displayImage(NetworkUrls
                .CAR_HTTP_HOST_FILE + videoInfo.getThumbnail(), mVideoPlayer
                .thumbImageView, mOptions);
        mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
        setProgress();

        LatLonPoint latLonPoint1 = new LatLonPoint(videoInfo.getStartLat(),
                videoInfo
                        .getStartLng());
        // Zoom level 16 keeps the start point close enough to show street detail.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                latLonPoint1.getLatitude(), latLonPoint1.getLongitude()), 16));

        regeoMarker.setPosition(new LatLng(latLonPoint1.getLatitude(),
                latLonPoint1.getLongitude()));
    }

    /**
     * 设置进度条的值
     */
    private void setProgress() {
        // A size of 0 would divide by zero, so the bar is reset instead. With size 2000 and
        // currentsize 500, div is 0.25 and progress becomes 25.
        if (mVideoInfo.getSize() > 0) {
            double div = (mVideoInfo.getCurrentsize() * 1.0) / (mVideoInfo
                    .getSize() * 1.0);
            int progress = (int) (div * 100);
            // Truncation gives 0 for small fractions (15 of 2000 becomes 0.0075, then 0), and then
            // the bar is left unchanged.
            if (progress > 0) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(progress);
            }
        } else {
            mProgressBar.setProgress(0);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_download:
                // Clicks before any details have loaded do nothing.
                if (mVideoInfo != null) {
                    // status 0: not downloaded yet
                    if (mVideoInfo.getStatus() == 0) {
                        downloadFile(mVideoInfo);
                    } else {
                        // Every status other than 0 is handed to onDownLoad with the filename, and
                        // the choice of action is left to FileDownloadUtils.
                        FileDownloadUtils.getInstance(mContext).onDownLoad
                                (mVideoInfo.getFilename());
                    }
                }
                break;
        }
    }

    /**
     * Shows the download notice, builds a VideoFileInfo with status 1, updates the icon at once,
     * saves the record in the background, then queues the task.
     */
    private void downloadFile(VideoInfo eventinfo) {
        mRlDownloadNotify.setVisibility(View.VISIBLE);

        // The Handler is created on the UI thread, so the notice is hidden there after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlDownloadNotify.setVisibility(View.GONE);
            }
        }, 3000);

        // 开始下载
        final VideoFileInfo info = new VideoFileInfo();
        info.setOrgpath(eventinfo.getSrcPath());
        info.setFilename(eventinfo.getFilename());
        // The local path comes from VideoFileInfo.getCachFileName for the source path.
        info.setLocalpath(VideoFileInfo.getCachFileName(mContext, eventinfo
                .getSrcPath()));
        info.setUid(GlobalUserInfo.getUserInfo().getUserid());
        // Unlike VideoInfo, the stored thumbnail is a full URL with the car host prefixed.
        info.setThumbnail(NetworkUrls.CAR_HTTP_HOST_FILE + eventinfo
                .getThumbnail());
        info.setEventtype(eventinfo.getEventType());
        info.setStatus(1);
        info.setStarttime(eventinfo.getStartTime());
        info.setEndtime(eventinfo.getEndTime());

        // Calling the listener method directly updates the icon before the database write, because
        // this filename matches mVideoInfo's.
        setDownloadStatus(info.getFilename(), 1);


        AsyncTask<VideoFileInfo, Void, VideoFileInfo> at = new
                AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {

                    @Override
                    protected VideoFileInfo doInBackground(VideoFileInfo...
                                                                   videoFileInfos) {
                        try {
                            Dao<VideoFileInfo, Integer> dao = VideoFileInfo
                                    .getDao();
                            // ORMLite's createIfNotExists returns the existing row when one with
                            // the same id is found, otherwise the newly created one. On
                            // SQLException, null goes on to addTask.
                            VideoFileInfo o = dao.createIfNotExists
                                    (videoFileInfos[0]);
                            return o;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(VideoFileInfo o) {
                        FileDownloadUtils.getInstance(mContext).addTask(o);
                    }
                };
        at.execute(info);
    }

    /**
     * Assigned in initView; used by loadData, onResponse and onEvent to show or hide the overlays.
     */
    private FrameLayout mFlUnconnectToCar;
    private FrameLayout mFlFileDeleted;
    private LinearLayout mLlFileDeleted;

    @Override
    protected void onDestroy() {
        // The download listener and EventBus are released first so that no callback reaches this
        // activity while it is being destroyed.
        FileDownloadUtils.getInstance(mContext).releseListener(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        closeVideo();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AMap's MapView must be paused and resumed together with its activity.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Reacts only to the Wi-Fi success message, and only when nothing has loaded yet and the
        // connection is to the car. It then hides the overlay and requests the details.
        if (event.message.equals("event_message_connect_wifi_success")) {
            if (mVideoInfo == null && WifiUtils.isConnectToCar(mContext)) {
                mFlUnconnectToCar.setVisibility(View.GONE);
                onLoadingCoverRefresh();
            }
        }
    }
}
